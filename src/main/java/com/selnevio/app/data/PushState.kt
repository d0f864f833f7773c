/*
 * Wraps a single state string, compared by value as data.
 */
package com.selnevio.app.data

data class PushState(val state: String)

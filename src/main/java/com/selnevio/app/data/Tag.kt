/*
 * A tag with a nullable id and name; only name can be reassigned.
 */
package com.selnevio.app.data

data class Tag(val id: Int?, var name: String?)

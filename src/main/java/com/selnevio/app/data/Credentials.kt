/*
 * Pairs an optional token with an optional code, either of which may be null.
 */
package com.selnevio.app.data

data class Credentials (
    val token: String?,
    val code: String?
)

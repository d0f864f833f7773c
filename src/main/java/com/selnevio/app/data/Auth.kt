/*
 * Wraps Credentials in a single-field payload.
 */
package com.selnevio.app.data

data class Auth(
    val credentials: Credentials
)

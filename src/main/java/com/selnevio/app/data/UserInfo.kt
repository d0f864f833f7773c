/*
 * Pairs a session id with the User it belongs to.
 */
package com.selnevio.app.data

data class UserInfo(
    val sessionId: String,
    val user: User
)

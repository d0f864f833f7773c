/*
 * Holds a typed message with its id; only message can be reassigned.
 */
package com.selnevio.app.data

data class Spam(
    val id: Int,
    var message: String,
    val type: String
)

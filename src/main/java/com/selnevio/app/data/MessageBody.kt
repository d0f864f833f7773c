/*
 * Wraps one message text in a value object with generated equality and copy.
 */
package com.selnevio.app.data

data class MessageBody(val message: String)

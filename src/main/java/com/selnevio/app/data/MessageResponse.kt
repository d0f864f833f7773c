/*
 * Describes one message: its id, the User tied to it, the text and an Instant time.
 */
package com.selnevio.app.data

import org.threeten.bp.Instant

data class MessageResponse(val id: Int, val user: User, val message: String,
                           val time: Instant)

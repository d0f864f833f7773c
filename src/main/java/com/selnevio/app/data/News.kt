/*
 * Describes a news item with linked Company assets, channel, link, creation time and text.
 */
package com.selnevio.app.data

/**
 * The last three fields are nullable vars, so reaction counts, the user's choice and read state
 * can change in place.
 */
data class News(val assets: List<Company>,
                val channel: String,
                val createTime: Long,
                val id: Int,
                val link: String,
                val message: String,
                val title: String,
                var signalCount: Map<ReactionType, Int>?,
                var userChoice: ReactionType?,
                var wasRead: Boolean?)

/*
 * Pairs an optional ReactionType signal with an optional read flag, mirroring the userChoice and
 * wasRead fields of News.
 */
package com.selnevio.app.data

data class NewsReaction(val signal: ReactionType?,
                        val wasRead: Boolean?)

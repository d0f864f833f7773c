/*
 * Enumerates three reaction values, ordered SELL, BUY, then HOLD.
 */
package com.selnevio.app.data

enum class ReactionType {
    SELL, BUY, HOLD
}

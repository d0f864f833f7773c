/*
 * Three values held in History's nullable reaction field, so null and NONE both occur.
 */
package com.selnevio.app.data

enum class HistoryReaction() {
    LIKE, DISLIKE, NONE
}

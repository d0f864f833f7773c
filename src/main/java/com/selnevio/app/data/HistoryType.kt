/*
 * Two values held in History's nullable type field, which defaults to null.
 */
package com.selnevio.app.data

enum class HistoryType() {
    AUTO, MANUAL
}

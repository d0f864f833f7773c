/*
 * Enumerates broker kinds; it has one constant.
 */
package com.selnevio.app.data

enum class BrokerType {
    TINKOFF
}

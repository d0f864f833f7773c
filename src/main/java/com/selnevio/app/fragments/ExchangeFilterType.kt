/*
 * Enumerates seven exchange filter values; valueOf is case-sensitive, so All must be matched with
 * its mixed casing.
 */
package com.selnevio.app.fragments

enum class ExchangeFilterType {
    WW,
    GB,
    RU,
    DE,
    PL,
    All,
    CURRENCY,
}

/*
 * Orders portfolios by type with compareValues; each element must be a Portfolio, or the cast
 * throws.
 */
package com.selnevio.app.data

import java.util.Comparator

class PortfoliosByTypeComparator<T> : Comparator<T> {
    override fun compare(av: T, bv: T): Int {
        val s1 = (av as Portfolio).type
        val s2 = (bv as Portfolio).type
        return compareValues(s1, s2)
    }
}

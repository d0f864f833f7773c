/*
 * Orders companies with future dividends before those without: the flag is negated, and false
 * sorts before true.
 */
package com.selnevio.app.data

import java.util.Comparator

class AllCompaniesByDividendsComparator<T> : Comparator<T> {
    override fun compare(av: T, bv: T): Int {
        val b1 = !(av as Company).hasFutureDividends
        val b2 = !(bv as Company).hasFutureDividends
        return compareValues(b1, b2)
    }
}

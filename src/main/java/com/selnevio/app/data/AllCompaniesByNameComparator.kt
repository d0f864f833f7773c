/*
 * Orders companies by name; both arguments must be Company, or the cast throws ClassCastException.
 */
package com.selnevio.app.data

import java.util.Comparator

class AllCompaniesByNameComparator<T> : Comparator<T> {
    override fun compare(av: T, bv: T): Int {
        val s1 = (av as Company).name
        val s2 = (bv as Company).name
        return compareValues(s1, s2)
    }
}

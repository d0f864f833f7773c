/*
 * Sorts by percent, highest first, by swapping the arguments to compareValues; any element that is
 * not a DashboardItem makes the cast throw.
 */
package com.selnevio.app.fragments.analytic

import com.selnevio.app.data.DashboardItem

class PercentDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((second as DashboardItem).percent, (first as DashboardItem).percent)
    }
}

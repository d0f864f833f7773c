/*
 * Comparators for sorting assets. Each order comes as an ascending class and a descending one that
 * swaps the arguments. The keys are the name, fullSizeForSort, yieldByPortfolioId and
 * getTimeForSort, and compareValues puts a null key before any value.
 */
package com.selnevio.app.fragments.main

import com.selnevio.app.data.Asset
import com.selnevio.app.extensions.fullSizeForSort
import com.selnevio.app.extensions.yieldByPortfolioId

/**
 * Orders of the assets list (PortfolioFragment.sortAssets) and of the toolbar's yield.
 */
object Comparators {
    class NameAscComparator : Comparator<Asset> {
        override fun compare(a: Asset, b: Asset) = compareValues(a.data.name, b.data.name)
    }

    class NameDescComparator : Comparator<Asset> {
        override fun compare(a: Asset, b: Asset) = compareValues(b.data.name, a.data.name)
    }

    class SumAscComparator : Comparator<Asset> {
        /**
         * Example: sums of 30, 10 and 20 sort as 10, 20, 30 here and as 30, 20, 10 with
         * SumDescComparator.
         */
        override fun compare(a: Asset, b: Asset) = compareValues(a.fullSizeForSort(), b.fullSizeForSort())
    }

    class SumDescComparator : Comparator<Asset> {
        override fun compare(a: Asset, b: Asset) = compareValues(b.fullSizeForSort(), a.fullSizeForSort())
    }

    class YieldAscComparator : Comparator<Asset> {
        override fun compare(a: Asset, b: Asset) = compareValues(a.yieldByPortfolioId(), b.yieldByPortfolioId())
    }

    class YieldDescComparator : Comparator<Asset> {
        /**
         * Descending because a and b are swapped, so null yields end up last.
         */
        override fun compare(a: Asset, b: Asset) = compareValues(b.yieldByPortfolioId(), a.yieldByPortfolioId())
    }

    /**
     * By the first purchase; assets without transactions come first.
     */
    class DateAscComparator : Comparator<Asset> {
        override fun compare(a: Asset, b: Asset) = compareValues(a.getTimeForSort(), b.getTimeForSort())
    }

    class DateDescComparator : Comparator<Asset> {
        override fun compare(a: Asset, b: Asset) = compareValues(b.getTimeForSort(), a.getTimeForSort())
    }

    class ToolbarSortComparator : Comparator<Asset> {
        /**
         * Gives the same order as NameAscComparator.
         */
        override fun compare(a: Asset, b: Asset) = compareValues(a.data.name, b.data.name)
    }
}

/*
 * Applies a sort option: it stores the type and direction in Settings, moves the shared arrow into
 * the chosen row and turns it, colours the rows' labels, and refreshes the sort text and icon.
 * Every click but the first re-sorts the list.
 */
package com.selnevio.app.fragments.main

import android.view.View
import android.view.ViewGroup
import com.selnevio.app.cache.Enums.SortPortfolioType
import com.selnevio.app.utils.Settings
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * An option of the sort popup (0 name, 1 sum, 2 yield, 3 purchase): choosing it sorts by it,
 * choosing it again flips the order. The first click only restores the saved choice (isFirst).
 */
class FilterClickListener(
    private val index: Int,
    private val fragment: PortfolioFragment,
    private val isFirst: Ref.BooleanRef,
    private val colorUnselected: Int,
    private val colorSelected: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Example: with sum chosen and descending, tapping sum again sets ascending; tapping yield
        // keeps the direction and changes only the type.
        if (!isFirst.element && fragment.currentFilter == index)
            Settings.setSortPortfolioAscending(!Settings.isSortPortfolioAscending)
        Settings.setSortPortfolioType(when (index) {
            0 -> SortPortfolioType.NAME
            1 -> SortPortfolioType.SUM
            2 -> SortPortfolioType.YIELD
            else -> SortPortfolioType.DATE
        })
        val rotation = if (Settings.isSortPortfolioAscending) 180f else 0f
        (fragment.arrowView.parent as? ViewGroup)?.removeView(fragment.arrowView)
        fragment.layouts[index].addView(fragment.arrowView)
        fragment.arrowView.rotation = rotation
        fragment.layouts.forEachIndexed { j, layout ->
            fragment.setTextViewColor(layout.getChildAt(0), if (j == index) colorSelected else colorUnselected)
        }
        fragment.currentFilter = index
        fragment.setSortText()
        fragment.viewLayout.sort.animate().rotation(rotation).duration = 200
        // isFirst is cleared by the restoring click, so every later click re-sorts.
        if (isFirst.element) isFirst.element = false else fragment.updateItemsList()
    }
}

/*
 * Handles a tap on one of the sort headers of CompaniesActivity. Indexes 0 to 4 pick name, price,
 * yield, rating and maturity date, and any other index picks popularity. The arrow view then moves
 * from the old header to the tapped one, and the two header texts swap colours.
 */
package com.selnevio.app.activities

import android.view.View
import android.widget.FrameLayout
import com.selnevio.app.cache.Enums
import com.selnevio.app.utils.Settings
import kotlin.jvm.internal.Ref

class FilterClickListener(
    private val index: Int,
    private val activity: CompaniesActivity,
    private val layouts: Ref.ObjectRef<ArrayList<FrameLayout>>,
    private val isFirst: Ref.BooleanRef,
    private val colorUnselected: Int,
    private val colorSelected: Int,
): View.OnClickListener {
    override fun onClick(v: View) {
        when(index) {
            0 -> activity.setSortType(Enums.SortCompaniesType.NAME)
            1 -> activity.setSortType(Enums.SortCompaniesType.PRICE)
            2 -> activity.setSortType(Enums.SortCompaniesType.YIELD)
            3 -> activity.setSortType(Enums.SortCompaniesType.RATING)
            4 -> activity.setSortType(Enums.SortCompaniesType.MAT_DATE)
            else -> activity.setSortType(Enums.SortCompaniesType.POPULARITY)
        }
        // The order turns ascending only when the current header is tapped again while the order
        // is descending; any other tap sets it to descending.
        activity.setCompaniesAscending(activity.currentFilter == index && !Settings.isAscending)
        // The shared flag skips the search on the first click only, then clears itself so later
        // clicks run searchFilter.
        if (isFirst.element) {
            isFirst.element = false
        } else {
            activity.searchFilter(activity.searchFilter, activity.monthDate)
        }
        activity.arrowView.animate().cancel()
        activity.arrowView.animate().rotation(if (activity.isCompaniesAscending()) 180f else 0f).setDuration(200)
        activity.setSortText()
        activity.updateAnim()
        // This must run before currentFilter is updated, so the previous header loses the arrow
        // and its selected colour.
        val linearLayout = layouts.element[activity.currentFilter]
        linearLayout.removeView(activity.arrowView)
        activity.setTextViewColor(linearLayout.getChildAt(0), colorUnselected)
        activity.arrowView.rotation = 0f
        layouts.element[index].addView(activity.arrowView)
        activity.setTextViewColor(layouts.element[index].getChildAt(0), colorSelected)
        activity.currentFilter = index
    }
}

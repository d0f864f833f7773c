/*
 * Copies the expandable list's state into a shared flag and fades the type count as the list
 * expands.
 */
package com.selnevio.app.fragments.main

import android.view.View
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.fragment_portfolio.view.*
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * The open list of types shows every count, so the type line's own count fades out meanwhile.
 */
class ExpansionUpdateListener(private val view: View, private val isExpanded: Ref.BooleanRef) :
    ExpandableLayout.OnExpansionUpdateListener {
    override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
        // True only once fully expanded, and false while the list is opening or closing.
        isExpanded.element = state == ExpandableLayout.State.EXPANDED
        // Example: a half-open list, fraction 0.5, gives alpha 0.5.
        view.type_count.alpha = 1f - expansionFraction
    }
}

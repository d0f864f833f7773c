/*
 * Toggles the expandable list of asset types. A tap on an open list only collapses it. Otherwise
 * the list adapter is refilled from DataCache and then expanded.
 */
package com.selnevio.app.fragments.main

import android.view.View
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.TypeAsset
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * Opens the list of asset types, with the current counts and sums in the list's group order, or
 * closes it.
 */
class TypeLineClickListener(private val view: View, private val fragment: PortfolioFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Returning collapse()'s result ends the handler early, so closing never triggers a
        // refill.
        if (view.asset_types_el.isExpanded) return view.asset_types_el.collapse()
        fragment.typeAssetAdapter.setData(
            listOf(AssetType.STOCK, AssetType.BOND, AssetType.ETF, AssetType.CUSTOM, AssetType.CURRENCY).map {
                TypeAsset(it, DataCache.getAssetsByType(it).size, DataCache.getTotalAmountByType(it))
            })
        view.asset_types_el.expand()
    }
}

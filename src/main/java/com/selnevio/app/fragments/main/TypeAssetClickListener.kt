/*
 * Invoked with the asset type picked from the type list. It collapses that list, asks the
 * fragment's assets adapter for the type's first position, scrolls the asset recycler there with
 * no offset, and hands the position back to the fragment, which stores it and refreshes the type
 * line.
 */
package com.selnevio.app.fragments.main

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selnevio.app.data.AssetType
import kotlinx.android.synthetic.main.fragment_portfolio.view.*

/**
 * Closes the list of types and scrolls the assets to the chosen type's group.
 */
class TypeAssetClickListener(private val view: View, private val fragment: PortfolioFragment) :
    (AssetType) -> Unit {
    override fun invoke(type: AssetType) {
        view.asset_types_el.collapse()
        val header = fragment.assetsAdapter.getFirstPositionAssetByType(type)
        // -1 means the adapter has no row for this type, so nothing is scrolled and the fragment's
        // stored position stays as it was.
        if (header == -1) return
        // A group's header row counts as the group above it (AssetAdapter.isContainAsset), except
        // at the top: the type line takes the header's place, so the group's first asset goes on top.
        val position = if (header == 0) 0 else header + 1
        (view.assets_rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        fragment.scrollAssetsPosition = position
        fragment.updateTypeStatus(position)
    }
}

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
        val position = fragment.assetsAdapter.getFirstPositionAssetByType(type)
        if (position == -1) return
        (view.assets_rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        fragment.scrollAssetsPosition = position
        // position is the group's header row; the row after it is the group's first asset
        fragment.updateTypeStatus(position + 1)
    }
}

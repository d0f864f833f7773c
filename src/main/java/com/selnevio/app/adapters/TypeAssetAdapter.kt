/*
 * Lists asset-type summaries in a RecyclerView, showing a localized type label, the holding count
 * and an amount formatted for the current portfolio on each row. setData replaces the backing list
 * and redraws it. onBindViewHolder reads each TypeAsset and wires a row tap to onClickListener
 * with that asset's type. The class is open, so subclasses can override any of this binding.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.TypeAsset
import com.selnevio.app.utils.Formatter

open class TypeAssetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var assetTypes: MutableList<TypeAsset> = mutableListOf()
    var onClickListener: (AssetType) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CalendarAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_type_asset, parent, false))
    }

    override fun getItemCount(): Int {
        return assetTypes.size
    }

    fun setData(data: List<TypeAsset>) {
        assetTypes.clear()
        assetTypes.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view: View = holder.itemView
        val typeAsset: TypeAsset = assetTypes[position]
        // As an expression, this when must cover every AssetType, so adding a constant stops
        // compilation until it gets a label here.
        view.findViewById<TextView>(R.id.type_name_txt).text = when (typeAsset.type) {
            AssetType.STOCK -> SelneVioApp.instance.resources.getString(R.string.stocks)
            AssetType.BOND -> SelneVioApp.instance.resources.getString(R.string.bonds)
            AssetType.ETF -> SelneVioApp.instance.resources.getString(R.string.etf)
            AssetType.CUSTOM -> SelneVioApp.instance.resources.getString(R.string.customs)
            AssetType.CURRENCY -> SelneVioApp.instance.resources.getString(R.string.currency)
        }
        // The portfolio id is read from DataCache at bind time, so a change of portfolio shows
        // only after the rows are bound again.
        val amount = Formatter.currentAmount(
            typeAsset.amount,
            accuracy = 2,
            portfolioId = DataCache.currentPortfolioId
        )
        val count = "${Formatter.number(typeAsset.count, 2)} " +
                SelneVioApp.instance.applicationContext.resources.getString(
                    R.string.count
                )
        view.findViewById<TextView>(R.id.type_count_txt).text = "$count  $amount"
        view.setOnClickListener { onClickListener(typeAsset.type) }
        // For a count of 0 the row gets alpha 0.7 and is made non-clickable. This must come after
        // setOnClickListener, because setting a listener makes the view clickable again.
        view.alpha = if (typeAsset.count == 0) 0.7f else 1f
        view.isClickable = typeAsset.count != 0
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

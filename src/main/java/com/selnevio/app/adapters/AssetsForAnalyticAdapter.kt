/*
 * Binds dashboard assets to rows that show a round icon, the name, the amount in the user's
 * currency, and either the asset's share of the total or its last buy or sell count. setData
 * replaces the whole list and redraws every row, and each percentage is computed against the
 * list's current sum at bind time. Plain rows take the theme's text colour, while sell and buy
 * rows use fixed red and green.
 */
package com.selnevio.app.adapters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.DashboardAsset
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

open class AssetsForAnalyticAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var assets: MutableList<DashboardAsset> = mutableListOf()

    /**
     * A single scratch value that every bind reuses to resolve the text colour attribute.
     */
    val typedValue = TypedValue()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_asset_analytic, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return assets.size
    }

    /**
     * Clears and refills the adapter's own list rather than keeping the caller's list.
     */
    fun setData(data: List<DashboardAsset>) {
        assets.clear()
        assets.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView

        val dashboardAsset = assets[position]
        val asset = dashboardAsset.asset

        val companyCode = asset.data.companyCode
        // The bitmap arrives through a callback; Glide crops it to a circle and falls back to the
        // default icon if loading fails.
        ShareActions.getBitmap(companyCode) {
            Glide.with(SelneVioApp.instance)
                .load(it)
                .apply(RequestOptions.circleCropTransform())
                .error(DrawableUtils.getDefIcon())
                .into(itemView.findViewById<ImageView>(R.id.icon))
        }


        itemView.findViewById<TextView>(R.id.txt_name).text = asset.data.name
        itemView.findViewById<TextView>(R.id.text_amount).text =
            Formatter.currencyAmount(dashboardAsset.amount, Settings.getUserCurrency())

        // Resolves text_color into typedValue on each bind, so its data holds the colour used for
        // plain rows below.
        itemView.context.theme.resolveAttribute(R.attr.text_color, typedValue, true)

        // Share of the total; 0/0 (all amounts zero) shows as 100%
        val percent = if ((100.0 * dashboardAsset.amount / assets
                .sumByDouble { it.amount }).isNaN())
            // Example: with amounts 30 and 70, the row with 30 gets 100.0 * 30 / 100 = 30.0, shown
            // as "30.00%"; the total is summed again for every row that is bound.
            100.0
        else
            100.0 * dashboardAsset.amount / assets
                .sumByDouble { it.amount }
        // A history entry replaces the percentage with its side and count; the when covers null
        // and both TransactionType values.
        itemView.findViewById<TextView>(R.id.text_percent).text = when (dashboardAsset.history?.side) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            null -> "${String.format("%.2f", (percent))}%"
            Enums.TransactionType.SELL -> "${itemView.resources.getString(R.string.sell)} ${dashboardAsset.history?.count} ${itemView.resources.getString(
                R.string.count)}"
            Enums.TransactionType.BUY ->"${itemView.resources.getString(R.string.purchase)} ${dashboardAsset.history?.count} ${itemView.resources.getString(R.string.count)}"
        }
        when (dashboardAsset.history?.side) {
            null -> itemView.findViewById<TextView>(R.id.text_percent).setTextColor(typedValue.data)
            Enums.TransactionType.SELL -> itemView.findViewById<TextView>(R.id.text_percent).setTextColor(
                SelneVioApp.instance.resources.getColor(R.color.red))
            Enums.TransactionType.BUY -> itemView.findViewById<TextView>(R.id.text_percent).setTextColor(
                SelneVioApp.instance.resources.getColor(R.color.green))
        }
        // isCustom is nullable, and null counts as not custom.
        itemView.findViewById<ImageView>(R.id.icon_custom_item).visibility =
            if (asset.data.isCustom == true) View.VISIBLE else View.GONE
    }

    /**
     * A plain holder, so each bind looks up its views again with findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

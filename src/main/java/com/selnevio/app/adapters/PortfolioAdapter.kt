/*
 * Binds a list of Asset entries to RecyclerView rows, each showing a name, dividend percent text
 * with an optional tax note, count, total amount with an optional percent suffix, a custom-item
 * marker, an amount colour and a circular icon loaded through a callback. Data enters through
 * setData, which replaces the backing list and redraws every row. Each bind reads the global
 * Settings and Formatter values, so a settings change shows only after rows are rebound. Taps and
 * long taps pass the row's Asset to listener lambdas that do nothing by default.
 */
package com.selnevio.app.adapters

import android.graphics.Bitmap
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
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

class PortfolioAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; setData replaces its contents in
     * place rather than swapping the list object.
     */
    var assets = mutableListOf<Asset>()

    /**
     * Holds no view references, so every bind looks child views up by id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Invoked on a tap after the analytics event is sent.
     */
    var onClickListener: (item: Asset) -> Unit = {}
    var onLongClickListener: (item: Asset) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_potfolio, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {

        return assets.size
    }

    /**
     * Clearing then copying means later changes to the passed list's structure do not alter what
     * the adapter shows until setData runs again.
     */
    fun setData(data: List<Asset>) {
        assets.clear()
        assets.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = assets[position]

        view.findViewById<TextView>(R.id.text_name).text = item.data.name

        // The result is a formatted string, so the check below compares text against "0.0%" rather
        // than a number.
        val percent = Formatter.percentIn(item, item.getPercentTax())

        // The percent is shown only when future dividends exist and the text is not "0.0%"; bonds
        // show it bare, other types add the per-year suffix. The tax note is added in both cases
        // when taxes are on and the company has a fee, e.g. percentTaxes 13 gives " (-13%)".
        view.findViewById<TextView>(R.id.text_info).text =
            (if (item.data.hasFutureDividends && percent != "0.0%") {
                (if (item.data.type == AssetType.BOND) "$percent" else "$percent ${SelneVioApp.instance.applicationContext.resources.getString(R.string.percent_in_year)}")
            } else {
                SelneVioApp.instance.applicationContext.resources.getString(R.string.no_future_in_2020)

            }) + (if (Settings.isTaxes && Formatter.hasFee(item.companyId)) " (-${Settings.percentTaxes}%)" else "")

        view.findViewById<TextView>(R.id.text_type).text = "${Formatter.number(
            item.count,
            2
        )} ${SelneVioApp.instance.applicationContext.resources.getString(R.string.count)}"
        // Total is companyPrice times count; the percent suffix appears only for non-custom assets
        // whose price changed while Settings.isMarketPrice is on.
        view.findViewById<TextView>(R.id.text_amount).text = Formatter.amount(
            Formatter.companyPrice(item.data) * item.count,
            item.data
        ) + (if ((item.data.isPriceChanged() && item.data.isCustom != true) && (Settings.isMarketPrice || item.data.isCustom == true)) {
                " (" + Formatter.marketCustomPercent(item.data) + " %)"
            } else "")

        view.findViewById<ImageView>(R.id.icon_custom_item).visibility =
            if (item.data.isCustom == true) View.VISIBLE else View.GONE

        // With market price on, the custom price is compared with the company price: for example,
        // custom 90 against company 100 gives green, equal gives white and higher gives red.
        if (!Settings.isMarketPrice) {
            view.findViewById<TextView>(R.id.text_amount).setTextColor(SelneVioApp.instance.resources.getColor(R.color.white))
        } else {
            if (Formatter.companyCustomPrice(item.data) < Formatter.companyPrice(item.data)) {
                view.findViewById<TextView>(R.id.text_amount).setTextColor(SelneVioApp.instance.resources.getColor(R.color.green))
            } else if (Formatter.companyCustomPrice(item.data) == Formatter.companyPrice(item.data)) {
                view.findViewById<TextView>(R.id.text_amount).setTextColor(SelneVioApp.instance.resources.getColor(R.color.white))
            } else {
                view.findViewById<TextView>(R.id.text_amount).setTextColor(SelneVioApp.instance.resources.getColor(R.color.red))
            }
        }

        view.findViewById<ImageView>(R.id.icon).visibility =
                View.VISIBLE
        // The bitmap may be null; Glide crops it to a circle and falls back to def_icon on error.
        ShareActions.getBitmap(item.data.isin) { bitmap: Bitmap?->
            Glide.with(SelneVioApp.instance)
                .load(bitmap)
                .apply(RequestOptions.circleCropTransform())
                .error(SelneVioApp.instance.resources.getDrawable(R.drawable.def_icon))
                .into(view.findViewById<ImageView>(R.id.icon))
        }

        holder.itemView.setOnClickListener{
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapInTheList)
            onClickListener(item)
        }

        // Returning true consumes the long press, so the tap listener is not triggered as well.
        holder.itemView.setOnLongClickListener{
            onLongClickListener(item)
            true
        }
    }
}

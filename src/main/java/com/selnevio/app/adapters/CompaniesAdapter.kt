/*
 * Backs a RecyclerView list of search results in which each row shows a company's name or ISIN,
 * its asset type, an amount, a yield or dividend line, a credit rating bar set and a round icon.
 * setData replaces the list and redraws every row, while updateData appends a later page and
 * notifies only the new range. Both recompute anotherMarketId, which picks the single row that
 * carries the "another market" label. Row clicks go to the replaceable onClickListener.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.BuildConfig
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.SearchResponse
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.item_search.view.*

open class CompaniesAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Shared by both loaders: setData clears it before filling it, and updateData appends to it.
    var companies = mutableListOf<Company>()
    // Id of the first row whose market differs from the current one, or -1 when there is no such
    // row or no current market.
    var anotherMarketId = -1
    var onClickListener : (Company) -> Unit = { }

    // setData empties this list on every call.
    val defCompanies = arrayListOf(
        "QIWI",
        "Аэрофлот",
        "ВТБ",
        "Башнефть",
        "Газпром",
        "Газпром нефть",
        "Лукойл",
        "Магнит",
        "Мегафон",
        "МТС",
        "Роснефть",
        "Сбербанк",
        "Татнефть",
        "ФСК ЕЭС"
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))
    }

    override fun getItemCount() = companies.size

    fun setData(data: SearchResponse, currentMarket: String?) {
        companies.clear()
        if (Settings.scrollPosition > -1 || Settings.locale != "ru") defCompanies.clear()
        companies.addAll(data.assets + data.otherExchangesAssets)
        defCompanies.clear()
        // The search results come first and the other-exchange results after them, so for current
        // market "MOEX" and rows [A(MOEX), B(MOEX), C(SPB)], C's id is picked.
        anotherMarketId = companies.find { it.market != currentMarket }?.id ?: -1
        // With no current market every non-null market would differ, so the label is switched off
        // instead.
        if (currentMarket == null) anotherMarketId = -1
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val company = companies[position]

        // Only the one matching row shows the label, and never a currency row.
        view.another_market.visibility = if (company.id == anotherMarketId && company.type != AssetType.CURRENCY) View.VISIBLE else View.GONE

        // The text is set only for a positive date, but the layout is hidden otherwise, so stale
        // text from a recycled row never shows.
        if (company.matDate > 0) view.text_time.text = Formatter.expirationDate(company.matDate)
        view.layout_time.visibility = if (company.matDate > 0) View.VISIBLE else View.GONE

        // INVISIBLE keeps the line's space for currencies, where GONE would collapse it.
        view.text_info.visibility = if (company.type == (AssetType.CURRENCY)) View.INVISIBLE else View.VISIBLE

        view.rating.visibility = if (company.creditQuality?.isNotEmpty()== true) View.VISIBLE else View.GONE
        // A null or empty creditQuality becomes the string "null", so no rating bar shows. The bars
        // add up: an "a" grade shows A, B and C, "b" shows B and C, and "c" shows only C.
        view.A_rating.visibility = if (company.creditQuality?.toLowerCase()?.firstOrNull().toString().equals("a")) View.VISIBLE else View.GONE
        view.B_rating.visibility = if (company.creditQuality?.toLowerCase()?.firstOrNull().toString().equals("a") ||
            company.creditQuality?.toLowerCase()?.firstOrNull().toString().equals("b")) View.VISIBLE else View.GONE
        view.C_rating.visibility = if (company.creditQuality?.toLowerCase()?.firstOrNull().toString().equals("a") ||
            company.creditQuality?.toLowerCase()?.firstOrNull().toString().equals("b") ||
                company.creditQuality?.toLowerCase()?.firstOrNull().toString().equals("c")) View.VISIBLE else View.GONE

        // Stocks, ETFs and currencies show the amount in the main slot and the yield line below
        // it. Other types swap the two, showing the percent in the main slot and the amount below.
        if (company.type == AssetType.STOCK || company.type == AssetType.ETF || company.type == AssetType.CURRENCY) {
            view.text_info.text = if (company.yield > 0) "${SelneVioApp.instance.getText(R.string.div_in_year)} ${Formatter.percentIn(company)}" else SelneVioApp.instance.getText(R.string.no_future_in_2020)
            view.text_amount.text = Formatter.amount(company)
        } else {
            view.text_amount.text = Formatter.percentIn(company).toString()
            view.text_info.text = Formatter.amount(company)
        }

        // A null isIsin falls back to the company name.
        view.text_name.text = if (Settings.currentScreener.isIsin == true) company.isin else company.name
        view.text_type.text = Formatter.assetTypeToString(company.type)

        holder.itemView.setOnClickListener {onClickListener(company)}

        //custom portfolio icon
        view.icon_custom_item.visibility = if (company.isCustom == true) View.VISIBLE else View.GONE
        // Resets visibility that a recycled row may carry.
        view.icon.visibility = View.VISIBLE

        // The host is chosen by build type. Failed loads show the default icon, and RESOURCE
        // caches the circle-cropped result on disk.
        if (company.companyCode != null) {

                Glide.with(view.context)
                .load(
                    if (BuildConfig.BUILD_TYPE=="release") "https://api.dividend-app.example/media/icons/" + company.companyCode + ".png"
                    else "https://beta.dividend-app.example/media/icons/" + company.companyCode + ".png"
                )
                .apply(RequestOptions.circleCropTransform())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .error(DrawableUtils.defIcon)
                .into(view.icon)

            holder.itemView.alpha = if (company.hasFutureDividends) 1F else .5F
        } else {
                Glide.with(view.context)
                    .load(DrawableUtils.defIcon)
                    .apply(RequestOptions.circleCropTransform())
                    .into(view.icon)
        }

        // Sets the row's final opacity: full for a positive yield or a currency row, otherwise
        // half.
        holder.itemView.alpha = if (company.yield > 0 || company.type == AssetType.CURRENCY) 1F else .5F
    }

    // Old rows are unchanged and find scans from the start, so the id either stays on an earlier
    // row or lands on a new one. With 20 old and 10 new rows, only positions 20 to 29 are
    // notified.
    fun updateData(data: SearchResponse, currentMarket: String?) {
        val oldSize = companies.size
        companies.addAll(data.assets + data.otherExchangesAssets)
        anotherMarketId = companies.find { it.market != currentMarket }?.id ?: -1
        if (currentMarket == null) anotherMarketId = -1
        notifyItemRangeInserted(oldSize, companies.size - oldSize)
    }
}

/*
 * Builds a RecyclerView list of portfolio holdings in which each asset-type group gets a header
 * row before its first asset, and a closing info row follows the last asset when it is a currency
 * and the current portfolio is a broker one. setData flattens the assets into AssetItem rows and
 * records the id of the first asset of each type. onBindViewHolder compares each row's asset id
 * with those ids to pick the header text and visibility. Row kinds carry their layout resource, so
 * the view type is itself the layout that gets inflated. Asset rows show yields, counts, prices
 * and an expandable details block, and send price editing to the premium screen when premium is
 * not purchased.
 */
package com.selnevio.app.adapters

import android.content.Intent
import android.graphics.Bitmap
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.extensions.copyToBuffer
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.extensions.companyPrice
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.marketPrice
import com.selnevio.app.extensions.userPrice
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

import kotlinx.android.synthetic.main.item_asset.view.*
import kotlinx.android.synthetic.main.item_asset_type.view.*

class AssetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Flattened display rows, rebuilt by setData; a header row carries the first asset of its
    // group, so type lookups below also match headers.
    var assets: MutableList<AssetItem> = mutableListOf()
    var onMenuClickListener: ((Asset) -> Unit) = {}
    var onClickListener: ((Asset) -> Unit) = {}
    var onLongClickListener: ((Asset) -> Unit) = {}
    // Shared buffer: onBindViewHolder resolves the theme text colour into it before
    // setPercentColor reads typedValue.data, so setPercentColor relies on that bind step having
    // run.
    val typedValue = TypedValue()

    // Each of these holds the id (not the row index) of the first asset of that type in the last
    // setData input, or -1 when the type is absent.
    var stockAssetType : Int = -1
    var bondAssetType : Int = -1
    var etfAssetType : Int = -1
    var customAssetType : Int = -1
    var currencyAssetType : Int = -1
    var isShowDots: Boolean = true
    // When false, a header at row 0 is hidden even if it would otherwise show.
    var isShowFirstType: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Binding reads child views off holder.itemView only, so the holder needs no fields of its
        // own.
        return CalendarAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return assets.size
    }

    override fun getItemViewType(position: Int): Int {
        return assets[position].type.resourceId
    }

    // Example: data [stock id 5, stock id 7, currency id 9] with a broker portfolio gives rows
    // HEADER(5), ASSET(5), ASSET(7), HEADER(9), ASSET(9), TINKOFF_INFO(9). Only the first asset of
    // each type gets a header, so grouping depends on data already being ordered by type.
    fun setData(data: List<Asset>, isVisible: Boolean = false) {
        isShowFirstType = isVisible
        assets.clear()
        stockAssetType = data.firstOrNull { it.data.type == AssetType.STOCK }?.data?.id ?: -1
        bondAssetType = data.firstOrNull { it.data.type == AssetType.BOND }?.data?.id ?: -1
        etfAssetType = data.firstOrNull { it.data.type == AssetType.ETF }?.data?.id ?: -1
        customAssetType = data.firstOrNull { it.data.type == AssetType.CUSTOM }?.data?.id ?: -1
        currencyAssetType = data.firstOrNull { it.data.type == AssetType.CURRENCY }?.data?.id ?: -1

        data.forEach {
            val isNeedAddType = it.data.id == stockAssetType || it.data.id == bondAssetType || it.data.id == etfAssetType
                    || it.data.id == customAssetType || currencyAssetType == it.data.id
            val isNeedAddTinkoffInfo = data.lastOrNull() == it && it.data.type == AssetType.CURRENCY && DataCache.currentPortfolio.isBroker()
            if (isNeedAddType)
                assets.add(AssetItem(PortfolioAssetType.ASSET_TYPE, it))
            assets.add(AssetItem(PortfolioAssetType.ASSET, it))
            if (isNeedAddTinkoffInfo)
                assets.add(AssetItem(PortfolioAssetType.TINKOFF_INFO, it))
        }
        notifyDataSetChanged()
    }

    // Tells whether a row index lies in the block of the given type, using the first row index and
    // the one-past-last index found below.
    fun isContainsAssetByType(position: Int, type: AssetType): Boolean {
        val first = getFirstPositionAssetByType(type)
        val last = getLastPositionAssetByType(type)
        return isContainAsset(position, first, last)
    }

    fun getFirstPositionAssetByType(type: AssetType): Int {
        return assets.indexOfFirst { it.asset.data.type == type }
    }

    fun getLastPositionAssetByType(type: AssetType): Int {
        // Returns one past the index of the last row whose asset has the type; with no match
        // indexOf(null) is -1, so the result is 0. Example: rows [H, S1, S2] of stock type give
        // indexOf(S2)=2, so 3.
        return assets.indexOf(assets.lastOrNull { it.asset.data.type == type }).plus(1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder.itemView) {
            val item = assets[position]
            val asset = item.asset
            val data = item.asset.data
            when (item.type) {
                PortfolioAssetType.ASSET_TYPE -> {
                    // A header row is only visible when its asset is the recorded first asset of
                    // some type.
                    val isFound = (item.asset.data.id == stockAssetType || item.asset.data.id == bondAssetType || item.asset.data.id == etfAssetType
                            || item.asset.data.id == customAssetType|| item.asset.data.id == currencyAssetType)
                    type.visibility = if (isFound) View.VISIBLE else View.GONE
                    // A header with nothing after it is hidden, as is a leading header while
                    // isShowFirstType is false.
                    if (position == assets.size-1 || (position == 0 && !isShowFirstType)) type.visibility = View.GONE
                    if (data.id == stockAssetType) {
                        type.text = SelneVioApp.instance.getResources().getString(R.string.stocks)
                    }
                    if (data.id == bondAssetType) {
                        type.text = SelneVioApp.instance.getResources().getString(R.string.bonds)
                    }
                    if (data.id == etfAssetType) {
                        type.text = SelneVioApp.instance.getResources().getString(R.string.etf)
                    }
                    if (data.id == customAssetType) {
                        type.text = SelneVioApp.instance.getResources().getString(R.string.customs)
                    }
                    if (data.id == currencyAssetType) {
                        type.text = SelneVioApp.instance.getResources().getString(R.string.currency)
                    }
                }
                PortfolioAssetType.ASSET -> {
                    asset_name_txt.text = data.name
                    item_menu.visibility = if (isShowDots) View.VISIBLE else View.INVISIBLE
                    // Zero yield is detected by comparing the formatted text with "0.0%", so this
                    // depends on the exact output of Formatter.percentIn.
                    val yield = Formatter.percentIn(asset, asset.getPercentTax())
                    val yearYeild = Formatter.percentYearIn(asset, asset.getPercentTax())
                    val yieldText = when {
                        yield != "0.0%" -> when {
                            // Bond yields are shown without the per-year suffix.
                            data.type == AssetType.BOND -> "$yield"
                            else -> "$yield ${SelneVioApp.instance.applicationContext.resources.getString(R.string.percent_in_year)}"
                        }
                        else -> SelneVioApp.instance.applicationContext.resources.getString(R.string.no_future_in_2020)
                    }
                    // Same pattern for the current-year yield, but a zero result becomes an empty
                    // string, which isNotNeedYearYield then hides.
                    val yearYieldText = when {
                        yearYeild != "0.0%" -> when {
                            data.type == AssetType.BOND -> "$yearYeild"
                            else -> "$yearYeild ${resources.getString(R.string.percent_in_current_year, CalendarUtils.getCurrentYear().toString())}"
                        }
                        else -> {
                        ""
                    }
                    }
                    // Must run before setPercentColor below, which uses the resolved colour.
                    context.theme.resolveAttribute(R.attr.text_color, typedValue, true)
                    // Currency rows never show either yield line.
                    val isNotNeedYearYield = when {
                        data.type == AssetType.CURRENCY -> true
                        yearYieldText.isBlank() || !Settings.isShowYearYield -> true
                        else -> false
                    }
                    val isNotNeedYield = when {
                        data.type == AssetType.CURRENCY -> true
                        !Settings.isShowYield -> true
                        else -> false
                    }
                    asset_yield_txt.text = yieldText + Formatter.percentTaxForCompany(data)
                    asset_yield_txt.visibility = if (isNotNeedYield) View.GONE else View.VISIBLE
                    asset_yield_year_txt.text = yearYieldText + Formatter.percentTaxForCompany(data)
                    asset_yield_year_txt.visibility = if (isNotNeedYearYield) View.GONE else View.VISIBLE
                    asset_count_txt.text = Formatter.number(asset.count, 2) + " " + SelneVioApp.instance.applicationContext.resources.getString(R.string.count)
                    // Holding value is company price times count, coloured by
                    // Formatter.setColorForPrice.
                    asset_amount_txt.setText(Formatter.setColorForPrice(context, Formatter.amount(data.companyPrice() * asset.count, data)), TextView.BufferType.SPANNABLE)
                    // Because data.isCustom must not be true here, the inner clause reduces to
                    // Settings.isMarketPrice; premium is also required and currencies are
                    // excluded.
                    asset_percent_txt.visibility = if (data.isPriceChanged() && data.isCustom != true && (Settings.isMarketPrice || data.isCustom == true)
                    && data.type != AssetType.CURRENCY && Settings.isPremiumPurchased
                    ) View.VISIBLE else View.GONE
                    asset_percent_txt.text = Formatter.marketCustomPercent(data) + "%"
                    icon_custom_item.visibility = if (data.isCustom == true) View.VISIBLE else View.GONE
                    // Listeners are reassigned on every bind because recycled views would
                    // otherwise keep the previous row's asset.
                    item_menu.setOnClickListener {
                        onMenuClickListener.invoke(asset)
                    }
                    setPercentColor(asset, asset_percent_txt)
                    icon.visibility = View.VISIBLE
                    // The icon arrives through a callback; Glide crops it to a circle and uses the
                    // default icon as its error drawable when the load fails.
                    ShareActions.getBitmap(data.companyCode) { bitmap: Bitmap? ->
                        Glide.with(SelneVioApp.instance).load(bitmap)
                                .apply(RequestOptions.circleCropTransform()
                                ).error(DrawableUtils.getDefIcon())
                                .into(icon)
                    }
                    val nextDivident =  DataCache.getNextDividendByAssetId(asset.companyId)
                    isin_tv.text = asset.data.isin ?: "-"
                    isin_ll.setOnClickListener {
                        // Copies the ISIN to the clipboard with a confirmation text; the row is
                        // hidden below when the ISIN is null or empty.
                        asset.data.isin?.copyToBuffer(context, context.getString(R.string.copied_isin))
                    }
                    isin_ll.visibility = if (asset.data.isin.isNullOrEmpty()) View.GONE else View.VISIBLE
                    yield_tv.text = asset_yield_txt.text
                    premium_iv.visibility = if (Settings.isPremiumPurchased) View.GONE else View.VISIBLE
                    market_price_tv.text = "${Formatter.amount(data.marketPrice(), data)} " + "(${Formatter.amount(data.marketPrice() * asset.count, data)})"
                    custom_price_tv.text = "${Formatter.amount(data.userPrice(), data)} " + "(${Formatter.amount(data.userPrice() * asset.count, data)})"
                    custom_price_tv.visibility = if (Settings.isPremiumPurchased) View.VISIBLE else View.GONE
                                        // Without premium, tapping either price row opens
                                        // PremiumActivity with extra "from" set to "edit_price".
                                        if (!Settings.isPremiumPurchased) {
                        custom_price_ll.setOnClickListener {
                            val intent = Intent(context, PremiumActivity::class.java)
                            intent.putExtra("from", "edit_price")
                            context.startActivity(intent)
                        }
                        changing_price_ll.setOnClickListener {
                            val intent = Intent(context, PremiumActivity::class.java)
                            intent.putExtra("from", "edit_price")
                            context.startActivity(intent)
                        }
                    }
                    premium_changing_price_iv.visibility = if (Settings.isPremiumPurchased) View.GONE else View.VISIBLE
                    changing_price_tv.visibility = if (Settings.isPremiumPurchased) View.VISIBLE else View.GONE
                    // Mirrors the percent text set above, so it must come after asset_percent_txt
                    // is filled.
                    changing_price_tv.text = asset_percent_txt.text
                    nearest_payout_tv.text = if (nextDivident?.matDate != null) Formatter.date(nextDivident.paymentDate) else "-"
                    setPercentColor(asset, changing_price_tv)
                    card.setOnClickListener {
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapInTheList)
                        onClickListener(asset)
                    }
                    // Returning true consumes the long press so it is not also treated as a click.
                    holder.itemView.setOnLongClickListener {
                        onLongClickListener(asset)
                        true
                    }
                    // True when details start hidden, so the first tap rotates the arrow to 180
                    // degrees; expandAction returns the inverse, so later taps alternate 0, 180,
                    // 0.
                    var isAnim = details_l.visibility == View.GONE
                    more_info_tv.setOnClickListener {
                        details_l.visibility = if (details_l.visibility == View.VISIBLE) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                        isAnim = expandAction(more_info_tv, isAnim)
                    }
                }
                PortfolioAssetType.TINKOFF_INFO -> {}
            }
        }
    }

    // Colours a percent view by comparing user and company prices after formatting both with
    // Formatter.number, so prices equal at displayed precision count as equal. Green when the user
    // price is lower, red when higher, theme text colour when equal or when market prices are off.
    private fun setPercentColor(asset: Asset, view: TextView) {
        val data = asset.data
        if (!Settings.isMarketPrice) {
            view.setTextColor(typedValue.data)
        } else if (Formatter.number(data.userPrice()).toDoubleValue() < Formatter.number(data.companyPrice()).toDoubleValue()) {
            view.setTextColor(SelneVioApp.instance.resources?.getColor(R.color.green)!!)
        } else if (Formatter.number(data.userPrice()).toDoubleValue() == Formatter.number(data.companyPrice()).toDoubleValue()) {
            view.setTextColor(typedValue.data)
        } else {
            view.setTextColor(SelneVioApp.instance.getResources()!!.getColor(R.color.red))
        }
    }

    // Cancelling first stops a running rotation before a new one starts on fast repeated taps;
    // returns the flag for the next call.
    fun expandAction(arrow: ImageView, isAnim: Boolean): Boolean {
        arrow.animate().cancel()
        arrow.animate().rotation(if (isAnim) 180f else 0f).setDuration(200)
        return !isAnim
    }

    // Returns false when the type is absent. The range skips the header row unless the block
    // starts at row 0, and last is inclusive. Example: rows [H(cur)=3, C1=4] give first 3 and last
    // 5, so positions 4 and 5 match.
    private fun isContainAsset(position: Int, first: Int, last: Int): Boolean {
        if (first == -1) return false
        val from = if (first == 0) first else first + 1
        return from <= position && last >= position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // A data class, so indexOf in getLastPositionAssetByType finds rows by equal type and asset
    // rather than by identity.
    data class AssetItem(val type: PortfolioAssetType, val asset: Asset)

    // resourceId doubles as the RecyclerView view type, so each kind needs its own layout.
    enum class PortfolioAssetType(val resourceId: Int) {
        ASSET_TYPE(R.layout.item_asset_type),
        ASSET(R.layout.item_asset),
        TINKOFF_INFO(R.layout.item_asset_tinkoff_info)
    }
}

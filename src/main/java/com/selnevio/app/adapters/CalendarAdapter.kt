/*
 * Flattens a map of dividends keyed by month number into one list of header and dividend rows for
 * a RecyclerView calendar, and binds each row. setData builds the rows in month order 1 through
 * 13, where 13 is the yearly section, and stores the map, year and past-year flag before
 * refreshing; onBindViewHolder reads that stored state together with the global DataCache and
 * Settings values. Each row's layout resource id doubles as its view type, so onCreateViewHolder
 * inflates it directly. getTotalMonth, getMonth and getMonthPosition answer position-based queries
 * against the same row list, so they depend on setData having run first.
 */
package com.selnevio.app.adapters

import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Dividend
import com.selnevio.app.extensions.companyPrice
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

class CalendarAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each constant's layout id is returned by getItemViewType and inflated by onCreateViewHolder,
     * so every constant needs its own layout.
     */
    enum class DividendType(@LayoutRes val resourceId: Int) {
        MONTH_TEXT(R.layout.calendar_month_title),
        YEAR_TEXT(R.layout.calendar_year_title),
        DIVIDEND(R.layout.item_dividend)
    }

    data class Month(val month: Int)

    /**
     * MONTH_TEXT rows carry only a month, YEAR_TEXT rows carry neither field, and DIVIDEND rows
     * carry the dividend plus the month key it was listed under.
     */
    data class DividendItem(val type: DividendType, val dividend: Dividend? = null, val month: Int? = null)

    var onGraphClickListener: (month: Int) -> Unit = {}

    /**
     * Receives the month number of the header whose show-month button was tapped.
     */
    var onMonthClickListener: (month: Int) -> Unit = {}

    var clickToComment: (Dividend) -> Unit = {}

    /**
     * Called on a tap of a whole dividend row with the dividend and the isPastDate flag computed
     * while binding it.
     */
    var onLongClickListener: (Dividend, Boolean) -> Unit = { _, _ -> }

    /**
     * Fixes the order setData walks the map in, so months 1 to 12 come first and the yearly
     * section, key 13, comes last.
     */
    private val months =
        arrayListOf(
            Month(month = 1),
            Month(month = 2),
            Month(month = 3),
            Month(month = 4),
            Month(month = 5),
            Month(month = 6),
            Month(month = 7),
            Month(month = 8),
            Month(month = 9),
            Month(month = 10),
            Month(month = 11),
            Month(month = 12),
            Month(month = 13)
        )

    /**
     * Flattened rows; RecyclerView positions index straight into this list.
     */
    private val dividendItems = mutableListOf<DividendItem>()

    /**
     * Map from the last setData call, used for header totals and for hiding the yearly header.
     */
    private var dividends: Map<Int, List<Dividend>> = emptyMap()

    // month index of the yearly dividends section
    private val YEAR_MONTH = 13

    /**
     * Filled in init; its resourceId becomes the background of the overlay frame on dimmed
     * dividend rows.
     */
    val outValue: TypedValue = TypedValue()

    /**
     * Only used to decide whether a maturity date is shown; setData replaces this default.
     */
    private var year = 2020

    /**
     * When true, dividend rows in the yearly section are dimmed with the overlay.
     */
    private var isPastYear = false

    init {
        // Uses the application theme because the adapter is built without a context; resolveRefs
        // true makes resourceId point at the drawable itself.
        SelneVioApp.instance.theme
            .resolveAttribute(android.R.attr.selectableItemBackground,
                outValue,
                true)
    }

    /**
     * viewType is the layout id from getItemViewType; the holder is a bare wrapper and views are
     * looked up again on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
            .run(CalendarAdapter::ViewHolder)

    override fun getItemViewType(position: Int) = dividendItems[position].type.resourceId

    override fun getItemCount() = dividendItems.size

    /**
     * Example: data {1: [a, b], 13: [c]} yields MONTH_TEXT(1), a, b, MONTH_TEXT(2) through
     * MONTH_TEXT(12), YEAR_TEXT, c, fifteen rows. Months without dividends still get a header, and
     * keys outside 1 to 13 are ignored.
     */
    fun setData(data: Map<Int, List<Dividend>>, year: Int, isPastYear: Boolean) {
        dividendItems.clear()
        months.forEach { month ->
            if (month.month == YEAR_MONTH) {
                dividendItems.add(DividendItem(DividendType.YEAR_TEXT))
            } else {
                dividendItems.add(DividendItem(DividendType.MONTH_TEXT, month = month.month))
            }
            data[month.month]?.forEach {
                dividendItems.add(DividendItem(DividendType.DIVIDEND, it, month.month))
            }
        }

        this.isPastYear = isPastYear
        this.dividends = data
        this.year = year

        // The whole row list is rebuilt, so a full refresh is signalled rather than per-item
        // changes.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView

        // With no portfolios nothing is bound and a recycled view keeps its old content.
        if (DataCache.profile.portfolios.isNullOrEmpty()) {
            return
        }

        val item = dividendItems[position]
        when (item.type) {
            DividendType.MONTH_TEXT -> {
                view.findViewById<TextView>(R.id.text_month)
                    .text = Formatter.monthName(item.month ?: return)

                // The button is hidden when the map is empty or the current portfolio is a total
                // or broker portfolio.
                view.findViewById<FrameLayout>(R.id.btn_show_month)
                    .isVisible =
                    item.month != YEAR_MONTH && dividends.isNotEmpty() && !DataCache.currentPortfolio.isTotalOrBroker()

                view.findViewById<FrameLayout>(R.id.btn_show_month)
                    .setOnClickListener { item.month?.let(onMonthClickListener) }

                // Only dividends with showInChart exactly true count; null is excluded along with
                // false.
                val monthDividends = dividends[item.month]?.filter { it.showInChart == true } ?: arrayListOf()

                // Custom dividends add 0 unless Settings.isCalculateCustomPay is on; with taxes on
                // and hasFee set, the asset's percent is subtracted, e.g. 200 at 13 percent gives
                // 200 - 2 * 13 = 174. An asset missing from the cache falls back to 1 percent.
                val total = monthDividends.sumOf { div ->
                    val percent =
                        DataCache.getAssetById(div.companyId)?.getPercentTax() ?: 1

                    var profileAmount =
                        if (!div.isCustom || Settings.isCalculateCustomPay) {
                            div.profileAmount
                        } else {
                            0.0
                        }

                    if (Settings.isTaxes() && div.hasFee) {
                        profileAmount -= (profileAmount / 100) * percent
                    }

                    profileAmount
                }

                // A total of exactly 0 shows no text; the tax suffix uses the global Settings
                // percent and appears only when some counted dividend has a fee and the portfolio
                // is not TOTAL.
                view.findViewById<TextView>(R.id.text_total).text = if (total != 0.0) {
                    val plusAndTax = if (Settings.isTaxes()) {
                        if (monthDividends.any { it.hasFee && DataCache.currentPortfolio.type != Enums.PortfolioType.TOTAL }) {
                            " (-${Settings.getPercentTaxes()}%)"
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }

                    "+${Formatter.amount(total)}$plusAndTax"
                } else {
                    ""
                }
            }
            DividendType.DIVIDEND -> {
                val dividend = item.dividend ?: return

                // Views are recycled, so the overlay is hidden first and each condition below may
                // show it again.
                view.findViewById<FrameLayout>(R.id.frame)
                    .isVisible = false

                var isPastDate = false
                // A date already past, outside the yearly section, marks the row past, shows the
                // edit icon and makes the click callback receive true.
                if (dividend.date.toEpochMilli() < System.currentTimeMillis() && item.month != YEAR_MONTH) {
                    isPastDate = true
                    view.findViewById<FrameLayout>(R.id.frame)
                        .isVisible = true
                    view.findViewById<FrameLayout>(R.id.frame)
                        .setBackgroundResource(outValue.resourceId)

                    view.findViewById<ImageView>(R.id.edit)
                        .isVisible = true
                }

                // && binds tighter than ||, so this reads (isPastYear and yearly section) or
                // showInChart is false.
                if (isPastYear && item.month == YEAR_MONTH || dividend.showInChart == false) {
                    isPastDate = true
                    view.findViewById<FrameLayout>(R.id.frame)
                        .isVisible = true
                    view.findViewById<FrameLayout>(R.id.frame)
                        .setBackgroundResource(outValue.resourceId)
                }

                // Counted custom dividends get the overlay but leave isPastDate unchanged.
                if (dividend.isCustom && Settings.isCalculateCustomPay) {
                    view.findViewById<FrameLayout>(R.id.frame)
                        .isVisible = true
                    view.findViewById<FrameLayout>(R.id.frame)
                        .setBackgroundResource(outValue.resourceId)
                }

                // The foreground colour is set whether or not the frame is visible: one colour for
                // excluded dividends, another for all others.
                if (dividend.showInChart == false) {
                    view.findViewById<FrameLayout>(R.id.frame).foreground =
                        ColorDrawable(SelneVioApp.instance.resources.getColor(R.color.dont_calculate_div))
                } else {
                    view.findViewById<FrameLayout>(R.id.frame).foreground =
                        ColorDrawable(SelneVioApp.instance.resources.getColor(R.color.past_div))
                }

                // isPaid is nullable; only true shows the paid marker.
                view.findViewById<LinearLayout>(R.id.paid)
                    .isVisible = dividend.isPaid == true

                // Confirmation icons are never shown for custom dividends.
                view.findViewById<ImageView>(R.id.img_amount_confirmed)
                    .isVisible = dividend.amountConfirmed && !dividend.isCustom

                view.findViewById<ImageView>(R.id.img_time_confirmed)
                    .isVisible = dividend.timeConfirmed && !dividend.isCustom

                // A company missing from the cache is formatted as STOCK income.
                view.findViewById<TextView>(R.id.income).text =
                    Formatter.incomeType(DataCache.getCompanyById(dividend.companyId)?.type
                        ?: AssetType.STOCK)
                view.findViewById<TextView>(R.id.text_name)
                    .text = Formatter.company(dividend.companyId)

                view.findViewById<TextView>(R.id.cut_off_date).text =
                    dividend.buyBeforeDate?.let(Formatter::date) ?: ""
                view.findViewById<TextView>(R.id.payouts_date).text =
                    dividend.paymentDate?.let(Formatter::date) ?: ""
                // The maturity date appears only when its year equals the adapter's year; the
                // empty text otherwise also hides its line below.
                view.findViewById<TextView>(R.id.mat_date).text =
                    if (dividend.matDate == null || year != CalendarUtils.getYearFromTimestamp(dividend.matDate)) "" else Formatter.date(
                        dividend.matDate)
                view.findViewById<TextView>(R.id.text_type).text =
                    "${Formatter.assetTypeToString(dividend.companyId)}:"
                view.findViewById<TextView>(R.id.text_count).text =
                    Formatter.number(dividend.value, 2)

                if (!dividend.note.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.comment).text = dividend.note
                }

                // Rows in the yearly section hide all three date lines.
                view.findViewById<LinearLayout>(R.id.date_line)
                    .isVisible =
                    item.month != YEAR_MONTH && dividend.buyBeforeDate != null

                view.findViewById<LinearLayout>(R.id.payout_line).isVisible =
                    item.month != YEAR_MONTH && dividend.paymentDate != null

                // Depends on the mat_date text set above rather than on matDate itself.
                view.findViewById<LinearLayout>(R.id.mat_date_line).isVisible =
                    item.month != YEAR_MONTH && !view.findViewById<TextView>(R.id.mat_date).text.isNullOrEmpty()

                view.findViewById<LinearLayout>(R.id.comment_click)
                    .isVisible = !dividend.note.isNullOrEmpty()

                view.findViewById<ImageView>(R.id.icon_custom_item)
                    .isVisible = dividend.isCustom

                // Starts from companyAmount and drops the tax share when taxes apply, e.g. 50 at
                // 10 percent becomes 45.
                var fixedAmount = dividend.companyAmount

                view.setOnClickListener {
                    onLongClickListener(dividend, isPastDate)
                }

                view.findViewById<LinearLayout>(R.id.comment_click)
                    .setOnClickListener { clickToComment(dividend) }

                if (Settings.isTaxes() && dividend.hasFee) {
                    fixedAmount -=
                        (fixedAmount / 100) * (DataCache.getAssetById(dividend.companyId)?.getPercentTax()
                            ?: 1)
                }

                // Amount, tax percent, yield and icon are bound only when the company is cached;
                // otherwise those views keep what they last showed.
                DataCache.getCompanyById(dividend.companyId)
                    ?.let { company ->
                        view.findViewById<TextView>(R.id.text_amount).setText(
                            Formatter.setColorForPrice(view.context,
                                if (fixedAmount == 0.0) {
                                    // A zero amount is shown without the plus sign.
                                    Formatter.amount(fixedAmount, company)
                                } else {
                                    "+${Formatter.amount(fixedAmount,
                                        company)}"
                                },
                                true),
                            TextView.BufferType.SPANNABLE,
                        )

                        view.findViewById<TextView>(R.id.text_percent).text =
                            Formatter.percentTaxForCompanyById(dividend.companyId)

                        view.findViewById<TextView>(R.id.text_percent).isVisible = dividend.hasFee

                        // Yield is amount over position value, e.g. 45 / (150 * 10) * 100 = 3.0; 0
                        // / 0 gives NaN, which is shown as 0.
                        val percentFromPriceFloat =
                            (fixedAmount / (company.companyPrice() * dividend.value)) * 100

                        val percentFromPrice = Formatter.number(
                            if (percentFromPriceFloat.isNaN()) {
                                0.0
                            } else {
                                percentFromPriceFloat
                            }, 1)

                        view.findViewById<TextView>(R.id.price_percent).text =
                            String.format(SelneVioApp.instance.getString(R.string.percent_from_price),
                                percentFromPrice)

                        // The bitmap arrives through a callback and Glide loads it circle-cropped,
                        // with the default icon on error.
                        ShareActions.getBitmap(Formatter.companyCode(dividend.companyId)) { bitmap ->
                            Glide.with(view.context)
                                .load(bitmap)
                                .apply(RequestOptions.circleCropTransform())
                                .error(DrawableUtils.defIcon)
                                .into(view.findViewById<ImageView>(R.id.icon))
                        }
                    }

            }
            DividendType.YEAR_TEXT -> {
                // The header is hidden only when key 13 exists with an empty list; a missing key
                // leaves it visible, and a hidden header still occupies its position.
                view.isVisible = dividends[YEAR_MONTH]?.isEmpty() != true

                view.findViewById<TextView>(R.id.text_month).text =
                    SelneVioApp.instance.applicationContext.resources.getString(R.string.year_dividends_title)
            }
        }
    }

    /**
     * Same total as the month header but without the showInChart and custom-payment filters. Rows
     * without a month, such as the yearly header, give an empty string.
     */
    fun getTotalMonth(position: Int): String {
        val month = dividendItems[position].month

        return if (month != null) {
            val monthDividends = dividends[month] ?: arrayListOf()

            val total = monthDividends.sumOf { div ->
                val percent =
                    DataCache.getAssetById(div.companyId)?.getPercentTax() ?: 1
                var profileAmount = div.profileAmount

                if (Settings.isTaxes() && div.hasFee) {
                    profileAmount -= (profileAmount / 100) * percent
                }

                profileAmount
            }

            if (total != 0.0) {
                val plusAndTax = if (Settings.isTaxes()) {
                    if (monthDividends.any { it.hasFee && DataCache.currentPortfolio.type != Enums.PortfolioType.TOTAL }) {
                        " (-${Settings.getPercentTaxes()}%)"
                    } else {
                        ""
                    }
                } else {
                    ""
                }

                "+${Formatter.amount(total)}$plusAndTax"
            } else {
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Position 0 gives an empty string even though row 0 is the month 1 header; dividend rows give
     * the name of the month they belong to.
     */
    fun getMonth(position: Int) = if (position == 0) {
        ""
    } else {
        dividendItems[position].month?.let(Formatter::monthName) ?: ""
    }

    /**
     * The argument is used as a month number, and the result is the index of that month's header,
     * or -1 when none matches, as for 13. Example: data {1: [a, b]} makes getMonthPosition(2)
     * return 3.
     */
    fun getMonthPosition(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            dividendItems.indexOfFirst { it.type == DividendType.MONTH_TEXT && it.month == position }
        }
    }

    /**
     * Holds only the root view; onBindViewHolder finds child views itself.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

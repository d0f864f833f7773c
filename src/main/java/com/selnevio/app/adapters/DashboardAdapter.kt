/*
 * Builds and binds the rows of a dashboard list: one progress card per item, plus an optional
 * footer row of text. setData turns the incoming items into Dashboard entries and adds the footer
 * only when the dashboard type equals the gold string resource. Each entry's layout resource id
 * serves as the RecyclerView view type, so onCreateViewHolder inflates it directly.
 * onBindViewHolder shows each card's share as a percentage, resets its expandable asset list and
 * arrow, and wires a click that toggles both. clickTo stores positionForUpdate and rebinds that
 * row, which highlights it for 750 ms before the stored position is cleared again.
 */
package com.selnevio.app.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.DashboardItem
import com.selnevio.app.extensions.companyCurrencyPrice
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout

class DashboardAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var startDate = 0L


    /**
     * The layout id doubles as the view type, so the two layouts must have distinct ids.
     */
    enum class DashboardType(val resourceId: Int) {
        BOTTOM_TEXT(R.layout.txt_analytic),
        DASHBOARD(R.layout.item_analytic)
    }


    /**
     * isAnim tracks the arrow direction for the next click: true means the next click rotates the
     * arrow to 180 degrees.
     */
    data class Dashboard(val type: DashboardType, val dashboardItem: DashboardItem?, var isAnim: Boolean = false)

    class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }

    var total = 0.0
    var analytics = mutableListOf<Dashboard>()
    var dashboardType = ""
    /**
     * -1 means no row is waiting for a highlight; any other value is the index that clickTo asked
     * to flash.
     */
    var positionForUpdate: Int = -1
    val backgroundDialog = TypedValue()
    val backgroundClickDialog = TypedValue()

    /**
     * The theme attributes are resolved once, when the adapter is created;
     * backgroundDialog.resourceId later restores the card background after a highlight.
     */
    init {
        SelneVioApp.getInstance().theme.resolveAttribute(R.attr.background_for_card, backgroundDialog, true)
        SelneVioApp.getInstance().theme.resolveAttribute(R.attr.text_color, backgroundClickDialog, true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return com.selnevio.app.adapters.ViewHolder(v)
    }

    override fun getItemViewType(position: Int): Int {
        return analytics[position].type.resourceId
    }

    /**
     * Clears all rows before rebuilding, then refreshes the whole list, so it is fine to call
     * again on each data change.
     */
    fun setData(data: List<DashboardItem>, total: Double, dashboardType: String) {
        analytics.clear()
        this.dashboardType = dashboardType
        this.startDate = startDate
        data.forEach { analytics.add(Dashboard(DashboardType.DASHBOARD, it)) }
        // The footer goes after every card, so it is always the last row.
        if (dashboardType == SelneVioApp.getInstance().resources.getString(R.string.gold)) {
            analytics.add(Dashboard(DashboardType.BOTTOM_TEXT, null))
        }
        this.total = total
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return analytics.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = analytics[position]
        val itemView = holder.itemView
        when (item.type) {
            DashboardType.DASHBOARD -> {
                item.dashboardItem?.let { dashItem ->

                    if (itemView.findViewById<ExpandableLayout>(R.id.extras_percent).isExpanded) {
                        itemView.findViewById<ExpandableLayout>(R.id.extras_percent).collapse(false)
                    }

                    if (dashItem.assetList.isNotEmpty()) {
                        val assetsAnaliticAdapter = AssetsForAnalyticAdapter()
                        itemView.findViewById<RecyclerView>(R.id.recycler_assets).apply {
                            layoutManager = LinearLayoutManager(SelneVioApp.getInstance())
                            adapter = assetsAnaliticAdapter

                        }
                        // Largest amounts come first in the nested list.
                        assetsAnaliticAdapter.setData(dashItem.assetList.sortedByDescending { it.amount })
                    }

                    itemView.findViewById<ImageView>(R.id.arrow).visibility =
                        if (dashItem.assetList.isEmpty()) View.INVISIBLE else View.VISIBLE

                    itemView.findViewById<ImageView>(R.id.arrow).animate().cancel()
                    itemView.findViewById<ImageView>(R.id.arrow).animate().rotation(0f)
                    // The arrow has just been reset to 0 degrees, so the next click must rotate it
                    // to 180.
                    item.isAnim = true

                    if (positionForUpdate != -1) {
                        if (position == positionForUpdate) {
                            // briefly highlight the card selected via clickTo
                            itemView.findViewById<ConstraintLayout?>(R.id.analytic_card)?.setBackgroundResource(R.color.colorAccentAlpha)
                            // The background is reset on the main thread after 750 ms, and
                            // positionForUpdate is cleared at the same moment, so later rebinds do
                            // not flash the row again.
                            GlobalScope.launch(Dispatchers.IO) {
                                delay(750L)
                                launch(Dispatchers.Main) {
                                    positionForUpdate = -1
                                    itemView.findViewById<ConstraintLayout?>(R.id.analytic_card)?.setBackgroundResource(backgroundDialog.resourceId)
                                }
                            }
                        }
                    }

                    // With no secondColor, the share is relative to the sum over all rows:
                    // percents 30 and 10 give 30 * 100 / 40 = 75.0 for the first row. With a
                    // secondColor, it is relative to the item's own max, or to 0.0 if max is null.
                    val percentTotal =
                        if (dashItem.secondColor != null) dashItem.max ?: 0.0 else analytics.sumOf { it.dashboardItem?.percent ?: 0.0 }
                    val calcPercent = (dashItem.percent * 100 / percentTotal)

                    val pbPercent = itemView.findViewById<ProgressBar>(R.id.percent_pb)
                    pbPercent.max = 100
                    // A 0 / 0 result is NaN, and Kotlin's toInt turns NaN into 0, so the bar shows
                    // empty.
                    pbPercent.progress = calcPercent.toInt()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pbPercent.progressTintList = ColorStateList.valueOf(dashItem.firstColor)
                        pbPercent.progressBackgroundTintList =
                            ColorStateList.valueOf(dashItem.secondColor ?: Color.LTGRAY)
                    } else {
                        // Before Lollipop only the progress colour is applied; secondColor is not
                        // used.
                        pbPercent.progressDrawable.setColorFilter(dashItem.firstColor, PorterDuff.Mode.SRC_IN);
                    }

                    val percentValue = if (calcPercent.isNaN()) 0.0 else calcPercent
                    itemView.findViewById<TextView>(R.id.text_percent).text =
                        String.format("%.2f", percentValue) + "%"
                    itemView.findViewById<TextView>(R.id.txt_name).text = dashItem.name
                    itemView.findViewById<TextView>(R.id.amount).text = dashItem.amount
                    itemView.findViewById<ConstraintLayout>(R.id.analytic_card).setOnClickListener() { view ->
                        if (dashItem.assetList.isEmpty()) return@setOnClickListener

                        if (itemView.findViewById<ExpandableLayout>(R.id.extras_percent).isExpanded) {
                            itemView.findViewById<ExpandableLayout>(R.id.extras_percent).collapse()
                        } else itemView.findViewById<ExpandableLayout>(R.id.extras_percent).expand()

                        itemView.findViewById<ImageView>(R.id.arrow).animate().cancel()
                        itemView.findViewById<ImageView>(R.id.arrow).animate()
                            .rotation(if (item.isAnim) 180f else 0f).apply {
                                duration = 200L
                            }

                        // The flag flips after each tap, so taps rotate the arrow to 180 and back
                        // to 0 in turn.
                        item.isAnim = !item.isAnim
                    }
                }
            }
            DashboardType.BOTTOM_TEXT -> {
                // Portfolio total is the sum, over all assets, of price in the user's currency
                // times count.
                val portfolioAmount = DataCache.currentPortfolio.assets.sumOf { it.data.companyCurrencyPrice(Settings.getUserCurrency()) * it.count }
                // Looks for the card whose company name is exactly "Gold"; if there is none, the
                // footer text is left as it was.
                val dashItem = analytics.firstOrNull { it.dashboardItem?.company?.name == "Gold" }?.dashboardItem

                dashItem?.company?.let {
                    val companyCurrencyPrice = it.companyCurrencyPrice(Settings.getUserCurrency())
                    val text =
                        SelneVioApp.getInstance()
                            .getString(
                                R.string.gold_footer,
                                Formatter.amount(companyCurrencyPrice),
                                Formatter.amount(portfolioAmount)
                            )
                    itemView.findViewById<TextView>(R.id.txt_analytic).text = text
                }
            }
        }
    }

    /**
     * Rebinding only this row is enough, because onBindViewHolder applies the highlight when
     * position matches positionForUpdate.
     */
    fun clickTo(name: String) {
        positionForUpdate = getPositionByName(name)
        notifyItemChanged(positionForUpdate)
    }

    fun getPositionByName(name: String): Int {
        // Returns -1 when no card has this name.
        return analytics.indexOfFirst { it.dashboardItem?.name == name }
    }
}

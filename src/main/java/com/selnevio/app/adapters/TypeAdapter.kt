/*
 * Shows a list of portfolio groups, each row holding a heading and a nested list of that group's
 * assets. setData replaces the groups and redraws every row. On each bind, a row gets a fresh
 * PortfolioAdapter, filled with the group's assets sorted by the key and direction read from
 * Settings at that moment. Clicks and long clicks on an inner item are passed up through this
 * adapter's own listener properties, which the host sets. A single divider decoration is shared by
 * all inner lists.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.data.TypePortfolio
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.item_category.view.*

class TypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Read from the application's resources when the adapter is constructed, so
    // SelneVioApp.instance must already exist by then.
    private val typeList = arrayOf(SelneVioApp.instance.applicationContext.resources.getString(R.string.stocks),
            SelneVioApp.instance.applicationContext.resources.getString(R.string.bonds))
    var types: MutableList<TypePortfolio> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return types.size
    }

    // Copies the items into types rather than keeping the caller's list. notifyDataSetChanged then
    // rebinds every row, so each inner list is rebuilt and re-sorted.
    fun setData(data: List<TypePortfolio>) {
        types.clear()
        types.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder.itemView) {
            val portfolio = types[position]
            text_type.text = portfolio.type
            // A group with no assets hides only its heading; the row itself stays, holding an
            // empty inner list.
            if (portfolio.data.isEmpty()) {
                text_type.visibility = View.GONE
            } else {
                text_type.visibility = View.VISIBLE
            }
            // A new inner adapter on every bind keeps a recycled row from showing the items of the
            // group it last displayed.
            val adapter = PortfolioAdapter()

            // Recycled views keep their decorations, so this check stops a second divider being
            // stacked on each rebind.
            if (recycler_portfolio.itemDecorationCount < 1) {
                recycler_portfolio.addItemDecoration(dividerItemDecoration)
            }
            recycler_portfolio.layoutManager = LinearLayoutManager(SelneVioApp.instance)

            // The outer property is read when the click happens, so assigning onClickListener
            // after binding still takes effect.
            adapter.onClickListener = {
                onClickListener(it)
            }

            adapter.onLongClickListener = {
                onLongClickListener(it)
            }

            recycler_portfolio.adapter = adapter

            // isSortPortfolioAscending true sorts ascending and false sorts descending, for whichever key
            // is chosen.
            when (Settings.sortPortfolioType) {
                Enums.SortPortfolioType.NAME -> {
                    if (Settings.isSortPortfolioAscending) {
                        // Compares lowercased names so case does not split the order, putting
                        // "apple" before "Bond". Every asset's name must be non-null here.
                        adapter.setData(portfolio.data
                                .sortedBy { it.data.name!!.toLowerCase() })
                    } else {
                        adapter.setData(portfolio.data
                                .sortedByDescending { it.data.name!!.toLowerCase() })
                    }
                }
                Enums.SortPortfolioType.PRICE -> {
                    if (Settings.isSortPortfolioAscending) {
                        adapter.setData(portfolio.data
                                .sortedBy { Formatter.currentPrice(it.data) })
                    } else {
                        adapter.setData(portfolio.data
                                .sortedByDescending { Formatter.currentPrice(it.data) })
                    }
                }
                // Ranks by holding value, which is price times count. For example, a price of 12.5
                // with a count of 4 sorts as 50.
                Enums.SortPortfolioType.SUM -> {
                    if (Settings.isSortPortfolioAscending) {
                        adapter.setData(portfolio.data
                                .sortedBy { Formatter.currentPrice(it.data) * it.count })
                    } else {
                        adapter.setData(portfolio.data
                                .sortedByDescending { Formatter.currentPrice(it.data) * it.count })
                    }
                }
                Enums.SortPortfolioType.YIELD -> {
                    if (Settings.isSortPortfolioAscending) {
                        adapter.setData(portfolio.data.sortedBy { it.data.yield })
                    } else {
                        adapter.setData(portfolio.data.sortedByDescending { it.data.yield })
                    }
                }
                else -> {
                    // Any other sort type keeps the group's assets in their given order.
                    adapter.setData(portfolio.data)
                }
            }
        }
    }

    var onClickListener: (item: Asset) -> Unit = {}

    var onLongClickListener: (item: Asset) -> Unit = {}

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // This one instance is added to every inner RecyclerView this adapter binds.
    val dividerItemDecoration = DividerItemDecoration(SelneVioApp.instance, DividerItemDecoration.VERTICAL)
}

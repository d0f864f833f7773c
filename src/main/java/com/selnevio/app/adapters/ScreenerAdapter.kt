/*
 * Shows saved screeners in a RecyclerView, filling each item_screener row with the name, income
 * and market filter labels, price and yield ranges, and sector names looked up in DataCache. Data
 * comes in through setData, which replaces the contents of the backing list and redraws every row.
 * Deleting a row calls Settings.removeScreener and then reloads the list from
 * Settings.screenersList. Row taps go to onClickListener, which does nothing until a caller
 * assigns it.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Screener
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings

class ScreenerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var screeners: MutableList<Screener> = mutableListOf()
    var onClickListener: (Screener) -> Unit = {}

    /**
     * Empties and refills the same list instance rather than swapping the reference, so passing
     * this adapter's own list would leave it empty.
     */
    fun setData(data: List<Screener>) {
        screeners.clear()
        screeners.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return com.selnevio.app.adapters.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_screener, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return screeners.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.apply {
            val screener: Screener = screeners[position]
            findViewById<TextView>(R.id.name).visibility =
                    if (screener.name.isNullOrEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.name).text = screener.name ?: ""
            findViewById<TextView>(R.id.title).text =
                    Formatter.incomeFilterType(screener.type) + ", " + Formatter.marketFilterType(screener.market).toLowerCase()
            // A missing bound prints as nothing. For example, priceFrom null and priceTo 100 gives
            // "..100, " followed by the currency symbol.
            findViewById<TextView>(R.id.txt_price).text =
                    "${screener.priceFrom?.toInt() ?: ""}..${screener.priceTo?.toInt() ?: ""}, ${Formatter.currencySymbol}"
            findViewById<TextView>(R.id.txt_yield).text =
                    "${screener.yieldFrom?.toInt() ?: ""}..${screener.yieldTo?.toInt() ?: ""}%"
            // INVISIBLE rather than GONE keeps the space reserved, so the price and yield columns
            // stay aligned in rows that lack a range.
            findViewById<TextView>(R.id.txt_price).visibility =
                    if (screener.priceFrom == null && screener.priceTo == null) View.INVISIBLE else View.VISIBLE
            findViewById<TextView>(R.id.title_price).visibility =
                    if (screener.priceFrom == null && screener.priceTo == null) View.INVISIBLE else View.VISIBLE
            findViewById<TextView>(R.id.txt_yield).visibility =
                    if (screener.yieldTo == null && screener.yieldFrom == null) View.INVISIBLE else View.VISIBLE
            findViewById<TextView>(R.id.title_yield).visibility =
                    if (screener.yieldTo != null || screener.yieldFrom != null) View.VISIBLE else View.INVISIBLE

            // Joins the sector names with commas and leaves out the separator after the last
            // entry. A null or empty sectorList leaves the string empty, which hides sectors_line.
            var sectors = ""
            screener.sectorList?.forEach { sector ->
                sectors += "${DataCache.sectors.find { it.id == sector }?.name}" +
                        if (screener.sectorList!!.last() != sector) ", " else ""
            }
            findViewById<LinearLayout>(R.id.sectors_line).visibility =
                    if (sectors.isEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.txt_sectors).text = sectors

            // Listeners are set again on every bind because holders are recycled, and each lambda
            // captures the screener for this position.
            findViewById<ImageView>(R.id.del).setOnClickListener {
                removeScreener(screener)
            }
            setOnClickListener { onClickListener(screener) }
        }
    }

    /**
     * After a delete the list is reloaded from Settings, not edited in place, so the adapter shows
     * whatever Settings holds.
     */
    private fun removeScreener(screener: Screener) {
        Settings.removeScreener(screener)
        setData(Settings.screenersList)
    }

    class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }
}

/*
 * Shows dividend payments as item_review rows, newest first. setData sorts the incoming list by
 * date and copies it. onBindViewHolder looks up each dividend's company in DataCache, marks past
 * payments with an overlay and reduced opacity, deducts tax when settings ask for it, and fills in
 * the amount, tax percent and date.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Dividend
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings

class ReviewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var dividends: MutableList<Dividend> = mutableListOf()

    /**
     * The qualified name is required because inside this class a plain ViewHolder would mean the
     * nested two-argument class below, not the package-level one used here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        com.selnevio.app.adapters.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_review, parent, false)
        )

    fun setData(data: MutableList<Dividend>) {

        dividends.clear()

        if (data.size > 1)
            // Sorts the caller's list in place, so it is reordered as well; later dates come
            // first.
            data.sortByDescending { it.date }
        dividends.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dividends.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val div: Dividend = dividends[position]
        var amount = div.companyAmount
        val company = DataCache.getCompanyById(div.companyId)
        // Rows are only bound when DataCache knows the company for the dividend's companyId.
        if (company != null) {
            with(holder.itemView) {
                // Payments dated before now get the frame overlay and a half-transparent card;
                // both branches set both values so a recycled row is reset.
                if (div.date.toEpochMilli() < System.currentTimeMillis()) {
                    findViewById<FrameLayout>(R.id.frame).visibility = View.VISIBLE
                    findViewById<CardView>(R.id.card).alpha = 0.5f
                } else {
                    findViewById<FrameLayout>(R.id.frame).visibility = View.GONE
                    findViewById<CardView>(R.id.card).alpha = 1.0f
                }
                // Tax is deducted as a whole percent of amount, with 1 percent assumed if the
                // asset is not cached: 200.0 at tax 13 becomes 200.0 - 2.0 * 13 = 174.0.
                if (Settings.isTaxes() && Formatter.hasFee(div.companyId)) {
                    val tax: Int = DataCache.getAssetById(div.companyId)?.getPercentTax() ?: 1
                    amount = amount - amount / 100 * tax
                }
                // A zero amount is shown without the plus sign, and any other value gets a leading
                // +. The colored result is kept as a spannable.
                findViewById<TextView>(R.id.text_amount).setText(
                    Formatter.setColorForPrice(
                        context,
                        if (amount == 0.0) Formatter.amount(amount, company) else "+${Formatter.amount(
                            amount,
                            company
                        )}",
                        true
                    ), TextView.BufferType.SPANNABLE
                )
                findViewById<TextView>(R.id.text_percent).text = Formatter.percentTaxForCompanyById(div.companyId)
                findViewById<TextView>(R.id.text_date).text = Formatter.date(div.date)
            }
        }
    }

    /**
     * Attaches the given listener, or none when it is null, to the whole row view.
     */
    class ViewHolder(view: View, listener: View.OnClickListener?)
        : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener(listener)
        }
    }

}

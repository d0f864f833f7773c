/*
 * Shows a company's dividends as cards, newest date first, with the per-company amount after an
 * optional tax deduction, the dates and a tax-percent label. setData must run first: it stores the
 * company and the list, and onBindViewHolder reads both. Binding stops without changing the row
 * when the company or its currency is missing. A tap on a bound row passes a PayoutBody and the
 * dividend to onClickListener.
 */
package com.selnevio.app.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Company
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.PayoutBody
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings

class CutoffAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row order after setData, newest date first.
     */
    private val dividends = mutableListOf<Dividend>()
    /**
     * Null until setData runs; while null, onBindViewHolder leaves every row untouched.
     */
    private var company: Company? = null
    /**
     * Default is a no-op, so taps do nothing until a caller assigns a handler.
     */
    var onClickListener: (PayoutBody, Dividend) -> Unit = { _,_ ->}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return com.selnevio.app.adapters.ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_cut_off, parent, false))
    }

    /**
     * Sorts the caller's own list in place, so the caller sees the new order too. Lists of zero or
     * one item skip the sort. The whole list is redrawn.
     */
    fun setData(data: MutableList<Dividend>, company: Company) {
        this.company = company
        dividends.clear()
        if(data.size > 1) data.sortByDescending { it.date }
        dividends.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dividends.size
    }

    @SuppressLint("SetTextI18n", "DefaultLocale", "ResourceAsColor")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dividend = dividends[position]
        var amount = 0.0
        company?.let { company ->
            company.getCurrency()?.let {currency ->
                amount = dividend.getCompanyAmount(currency)
                // The click lambda captures this variable and reads it at tap time, so a tap does
                // nothing until the assignment at the end of this block has run.
                var payoutBody: PayoutBody? = null

                holder.itemView.run {
                    setOnClickListener {
                        payoutBody?.let {
                            onClickListener(it, dividend)
                        }
                    }
                    // Dividends dated before now get the overlay frame and a half-transparent
                    // card; later ones get neither.
                    if (dividend.date.toEpochMilli() < System.currentTimeMillis()){
                        findViewById<FrameLayout>(R.id.frame).visibility = View.VISIBLE
                        findViewById<CardView>(R.id.card).alpha = 0.5f
                    } else {
                        findViewById<FrameLayout>(R.id.frame).visibility = View.GONE
                        findViewById<CardView>(R.id.card).alpha = 1.0f
                    }
                    // Deduct the tax share from the payout when taxes are enabled
                    if (Settings.isTaxes() && Formatter.hasFee(dividend.companyId)){
                        // Takes the asset's tax percent off the amount, or 1 percent when the
                        // asset or its percent is missing. For example, 50.0 at 13 percent gives
                        // 50 / 100 * 13 = 6.5, leaving 43.5.
                        amount -= amount / 100 *
                                (DataCache.getAssetById(dividend.companyId)?.getPercentTax()?: 1)
                    }
                    findViewById<ImageView>(R.id.custom_pay).visibility =
                            if (dividend.isCustom) View.VISIBLE else View.INVISIBLE
                    findViewById<TextView>(R.id.payout).text =
                            Formatter.simpleDate(dividend.paymentDate)
                    findViewById<TextView>(R.id.text_cat_off_date).text =
                            if (dividend.buyBeforeDate != null) Formatter.simpleDate(dividend.buyBeforeDate) else ""
                    // A nonzero amount gets a leading plus sign, for example "+43.5" as the
                    // formatter renders it. Zero is shown without a sign.
                    findViewById<TextView>(R.id.text_amount).setText(
                            Formatter.setColorForPrice(
                                    context,
                                    if (amount == 0.0) Formatter.amount(amount,
                                            company?: return@run)
                                    else "+${Formatter.amount(amount, company?: return@run) }", true),
                            TextView.BufferType.SPANNABLE
                    )

                    findViewById<TextView>(R.id.text_percent).text =
                            Formatter.percentTaxForCompanyById(dividend.companyId)
                    // The label is hidden when the tax text is null or empty, and shown otherwise.
                    findViewById<TextView>(R.id.text_percent).visibility =
                            if (Formatter.percentTaxForCompanyById(dividend.companyId).isNullOrEmpty())
                                View.GONE
                            else View.VISIBLE
                    // The click payload is the payout as DataCache.getAllCustomPayouts lists it (the
                    // amount per unit), so that it can be edited or removed; the buy-before date may
                    // be null.
                    payoutBody = PayoutBody(
                            buyBeforeDate = dividend.buyBeforeDate?.toEpochMilli(),
                            paymentDate = dividend.paymentDate.toEpochMilli(),
                            amount = dividend.companyAmount / dividend.value,
                            companyCurrency = company?.getCurrency()
                    )
                }
            }
        }
    }

    /**
     * Sets the given listener on the row view when the holder is built.
     */
    class ViewHolder(view: View, listener: View.OnClickListener):
            RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }
}

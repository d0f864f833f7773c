/*
 * Keeps payouts sorted by date and shows each one as a dd.MM.yyyy date and an amount formatted
 * with a single currency code shared by all rows. addPayout and updatePayout append and then
 * re-sort. Every mutating method except clearDate calls notifyDataSetChanged, so all rows rebind.
 * getPayoutsMap exports the list keyed by date string. Clicking a row's card passes its Payout to
 * onClickListener.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.data.Payout
import com.selnevio.app.utils.Formatter
import kotlinx.android.synthetic.main.item_payout.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class PayoutAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var payouts = mutableListOf<Payout>()

    var onClickListener: (Payout) -> Unit = {}

    /**
     * This single currency applies to every row; addPayout and updateCurrency overwrite it.
     */
    var currency = "RUB"
    val myFormat = "dd.MM.yyyy" // mention the format you need
    /**
     * One formatter with a fixed locale is reused for every bind.
     */
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // package-level ViewHolder, not the nested one below
        return com.selnevio.app.adapters.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payout, parent, false))
    }

    override fun getItemCount() = payouts.size

    fun addPayout(payout: Payout, currency: String) {
        this.currency = currency
        payouts.add(payout)
        // sortBy is stable, so payouts with equal dates keep their insertion order.
        if(payouts.size > 1) {
            payouts.sortBy { it.date }
        }
        notifyDataSetChanged()
    }

    fun updatePayout(newPayout: Payout, oldPayout: Payout?) {
        // Removal matches by equals; a null or absent oldPayout removes nothing, so the call then
        // only adds newPayout.
        payouts.remove(oldPayout)
        payouts.add(newPayout)
        if(payouts.size > 1) {
            payouts.sortBy { it.date }
        }
        notifyDataSetChanged()
    }

    fun updateCurrency(currency: String) {
        this.currency = currency
        notifyDataSetChanged()
    }

    fun removePayout(payout: Payout) {
        payouts.remove(payout)
        notifyDataSetChanged()
    }

    /**
     * The keys come from date.toString(), not from the dd.MM.yyyy format, and associateBy keeps
     * the last entry for a duplicate key. For example, with two payouts on the same date, the
     * later one in sorted order wins.
     */
    fun getPayoutsMap() =
       payouts.associateBy( {it.date.toString()}, {it.payout})

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewParent = holder.itemView
        val model = payouts[position]

        viewParent.apply {
            txt_payout_date.text = dateFormatter.format(model.date)
            txt_payout.text = Formatter.currencyAmount(model.payout, currency)

            payout_card.setOnClickListener {
                onClickListener.invoke(model)
            }
        }
    }

    /**
     * Clears the list without notifying the adapter.
     */
    fun clearDate() = payouts.clear()

    class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view)
}

/*
 * Shows an asset's transaction history as a newest-first list, one row per History, with the row's
 * amount and fee in the company's currency. setData must run before binding: it sets company,
 * which onBindViewHolder dereferences with !!, and fills histories, which the add, update and
 * remove methods then change. Rows report taps through the settable lambdas. Reactions are toggled
 * on the History object itself before onClickReaction is called.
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
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Company
import com.selnevio.app.data.History
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.HistoryType
import com.selnevio.app.data.price
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list for the rows; the setters below redraw everything with notifyDataSetChanged
     * rather than per-item notices.
     */
    var histories:MutableList<History> = mutableListOf()
    /**
     * Each callback defaults to a no-op, so an unset one ignores its event.
     */
    var onClickListener:(History)->Unit = {}
    var onRemoveHistory:(History)->Unit = {}
    var onClickReaction:(History)->Unit = {}
    var onClickEditNote:(History)->Unit = {}
    var onClickAutoInfoListener:()->Unit = {}
    var company:Company?=null
    val myFormat = "dd.MM.yyyy"
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)


    class ViewHolder(view: View, listener: View.OnClickListener?) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return com.selnevio.app.adapters.ViewHolder(view)
    }

    /**
     * A null transactionData returns at once, leaving the old rows and company as they were. The
     * sort runs on the asset's own list, so that list is reordered too. Hiding AUTO entries
     * depends on the setting at call time.
     */
    fun setData(asset: Asset) {
        val transactions=asset.transactionData?:return
        company=asset.data
        histories.clear()
        if (transactions.size > 1) transactions.sortByDescending { it.time }
        if (!Settings.isNonShowAutoHistory) {
            histories.addAll(transactions)
        } else {
            histories.addAll(transactions.filter { history -> history.type != HistoryType.AUTO })
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = histories.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = histories[position]
        // Fee is looked up by the company's currency key. A null map or a missing key gives null,
        // which hides both fee views below.
        val fee=item.fees?.get(company!!.getCurrency())
        // Every listener is set again on each bind because row views are recycled and would
        // otherwise keep callbacks for an earlier item.
        holder.itemView.apply {
            findViewById<TextView>(R.id.text_type).text = when (item.side) {
                Enums.TransactionType.BUY -> resources.getString(R.string.purchase)
                Enums.TransactionType.SELL -> resources.getString(R.string.sell)
            }
            findViewById<TextView>(R.id.text_count).text = item.count.toString()

            findViewById<ImageView>(R.id.like_reaction).setOnClickListener {
                // Tapping the reaction that is already selected clears it. LIKE plus a like tap
                // gives NONE; LIKE plus a dislike tap gives DISLIKE.
                item.reaction =if(item.reaction == HistoryReaction.LIKE) HistoryReaction.NONE else HistoryReaction.LIKE
                updateReaction(holder.itemView,item)
                onClickReaction.invoke(item)
            }
            findViewById<ImageView>(R.id.dislike_reaction).setOnClickListener {
                item.reaction =if(item.reaction == HistoryReaction.DISLIKE) HistoryReaction.NONE else HistoryReaction.DISLIKE
                updateReaction(holder.itemView,item)
                onClickReaction.invoke(item)
            }
            findViewById<LinearLayout>(R.id.comment_click).setOnClickListener {
                onClickEditNote.invoke(item)
            }
            findViewById<TextView>(R.id.history_type).setOnClickListener {
                onClickAutoInfoListener.invoke()
            }
            updateReaction(holder.itemView,item)
            findViewById<TextView>(R.id.comment).text = item.note ?: resources.getString(R.string.edit_note)
            val isBroker = DataCache.currentPortfolio.isBroker()
            // INVISIBLE, not GONE, keeps the row layout the same whether or not delete is shown.
            findViewById<ImageView>(R.id.del).visibility = if (isBroker) View.INVISIBLE else View.VISIBLE
            findViewById<TextView>(R.id.history_type).visibility =
                if (item.type == HistoryType.AUTO) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.fee_txt).visibility = if(fee==null) View.INVISIBLE else View.VISIBLE
            findViewById<TextView>(R.id.fee_title).visibility = if(fee==null) View.INVISIBLE else View.VISIBLE
            company?.let {
                // Total is unit price in the company currency times count. For example, a price of
                // 12.5 and a count of 4 are formatted as 50.0.
                findViewById<TextView>(R.id.history_amount).text = (item.price(it.getCurrency()) * item.count).let { sum ->
                    Formatter.amount(sum, it)
                }
                if(fee!=null) findViewById<TextView>(R.id.fee_txt).text = Formatter.amount(fee, it)

            }
            findViewById<TextView>(R.id.text_date).text = Formatter.date(item.time)
            setOnClickListener {
                // Taps do nothing in total or broker portfolios, even though delete is only hidden
                // for broker ones.
                if (DataCache.currentPortfolio.isTotalOrBroker()) return@setOnClickListener
                onClickListener(item)
            }
            findViewById<ImageView>(R.id.del).setOnClickListener {
                if (DataCache.currentPortfolio.isTotalOrBroker()) return@setOnClickListener
                onRemoveHistory.invoke(item)
            }

        }
    }

    /**
     * Sets both backgrounds on every call, so a recycled row never keeps a highlight from its
     * previous item.
     */
    fun updateReaction(view:View,history:History) {
        view.findViewById<ImageView>(R.id.like_reaction).setBackgroundResource(if(history.reaction==HistoryReaction.LIKE)R.drawable.circle_like_selected else R.drawable.circle_like)
        view.findViewById<ImageView>(R.id.dislike_reaction).setBackgroundResource(if(history.reaction==HistoryReaction.DISLIKE)R.drawable.circle_dislike_selected else R.drawable.circle_dislike)
    }

    fun addHistory(history: History) {
        histories.add(history)
        // Keeps the list ordered newest first after adding, as setData orders it.
        if (histories.size > 1) histories.sortByDescending { it.time }
        notifyDataSetChanged()
    }

    fun updateHistory(newHistory: History, oldHistory: History?) {
        // Removal uses equals. A null or absent oldHistory removes nothing, but newHistory is still
        // added.
        histories.remove(oldHistory)
        histories.add(newHistory)
        if (histories.size > 1) histories.sortByDescending { it.time }
        notifyDataSetChanged()
    }


    /**
     * Only empties the list; no notify call is made here.
     */
    fun clearDate() {
        histories.clear()
    }

    fun removeHistory(history: History) {
        // Removal uses equals, and an absent item removes nothing, but the list is redrawn anyway.
        histories.remove(history)
        notifyDataSetChanged()
    }
}

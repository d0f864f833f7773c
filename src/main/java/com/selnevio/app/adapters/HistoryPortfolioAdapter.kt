/*
 * Shows a portfolio's buy and sell history as RecyclerView rows, one History per row. setData
 * fills the backing list, optionally dropping AUTO entries, and redraws everything.
 * onBindViewHolder fills each row from the History and its company: type, name, count, fee, note,
 * total amount, date and a round icon. Tapping like or dislike changes the History object in
 * place, redraws both icons through updateReaction, then passes it to onClickReaction. The click
 * callbacks are assignable lambdas that do nothing until set.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.data.History
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.HistoryType
import com.selnevio.app.data.price
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryPortfolioAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds no view references, so each bind looks up its child views by id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Backs getItemCount and onBindViewHolder; setData replaces its contents.
     */
    var histories: MutableList<History> = mutableListOf()

    var onMenuClickListener: ((asset: Asset) -> Unit) = { _ -> }
    /**
     * Called on a row tap with the asset found in DataCache for the row's company id.
     */
    var onClickListener: ((history: History, asset: Asset) -> Unit) = { _, _ -> }
    var onClickEditNote: ((history: History) -> Unit) = { _ -> }
    val typedValue = TypedValue()
    val myFormat = "dd.MM.yyyy"
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)
    /**
     * Called after a reaction tap has already changed the History's reaction, so the listener gets
     * the new value.
     */
    var onClickReaction: ((history: History) -> Unit) = { _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_portfolio_history, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return histories.size
    }

    /**
     * When Settings.isNonShowAutoHistory is true, AUTO entries are dropped: 5 histories with 2
     * AUTO give 3 rows.
     */
    fun setData(data: List<History>) {
        histories.clear()
        if (!Settings.isNonShowAutoHistory)
            histories.addAll(data)
        else
            histories.addAll(data.filter { it.type != HistoryType.AUTO })
        // Positions can all shift after filtering, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    /**
     * Sets both backgrounds from the one reaction value, so at most one shows selected and NONE
     * leaves both unselected.
     */
    fun updateReaction(view: View, history: History) {
        view.findViewById<ImageView>(R.id.like_reaction).setBackgroundResource(
                if (history.reaction == HistoryReaction.LIKE)
                    R.drawable.circle_like_selected
                else
                    R.drawable.circle_like
        )
        view.findViewById<ImageView>(R.id.dislike_reaction).setBackgroundResource(
                if (history.reaction == HistoryReaction.DISLIKE)
                    R.drawable.circle_dislike_selected
                else
                    R.drawable.circle_dislike
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderItem = holder.itemView
        val historyItem = histories[position]
        // Binding stops here when the history has no company, so none of the steps below run for
        // that row.
        val company = historyItem.company ?: return

        // Null when there is no fees map or no entry for the company's currency; null hides both
        // fee views below.
        val fee = historyItem.fees?.get(company.getCurrency())

        holderItem.findViewById<TextView>(R.id.text_type).text = when (historyItem.side) {
            Enums.TransactionType.BUY -> holderItem.resources.getString(R.string.purchase)
            Enums.TransactionType.SELL -> holderItem.resources.getString(R.string.sell)
        }

        holderItem.setOnClickListener {
            // Taps do nothing in the total portfolio, or when DataCache has no asset with the
            // company id.
            if (DataCache.currentPortfolio.isTotal) return@setOnClickListener
            val targetAsset = DataCache.getAssetById(company.id)

            if (targetAsset != null) {
                onClickListener(historyItem, targetAsset)
            }
        }

        holderItem.findViewById<ImageView>(R.id.like_reaction).setOnClickListener {
            // Tapping like when already LIKE resets to NONE; from NONE or DISLIKE it becomes LIKE.
            historyItem.reaction = if (historyItem.reaction == HistoryReaction.LIKE)
                HistoryReaction.NONE
            else
                HistoryReaction.LIKE
            updateReaction(holderItem, historyItem)
            onClickReaction(historyItem)
        }

        holderItem.findViewById<ImageView>(R.id.dislike_reaction).setOnClickListener {
            // Tapping dislike when already DISLIKE resets to NONE; from NONE or LIKE it becomes
            // DISLIKE.
            historyItem.reaction = if (historyItem.reaction == HistoryReaction.DISLIKE)
                HistoryReaction.NONE
            else
                HistoryReaction.DISLIKE
            updateReaction(holderItem, historyItem)
            onClickReaction(historyItem)
        }

        holderItem.findViewById<LinearLayout>(R.id.comment_click).setOnClickListener {
            onClickEditNote(historyItem)
        }

        holderItem.findViewById<TextView>(R.id.text_name).text = company.name
        holderItem.findViewById<TextView>(R.id.text_count).text = historyItem.count.toString()
        holderItem.findViewById<TextView>(R.id.history_type).visibility = if (historyItem.type == HistoryType.AUTO) View.VISIBLE else View.GONE
        // The fee value and its title are shown or hidden together.
        holderItem.findViewById<TextView>(R.id.fee_txt).visibility = if (fee == null) View.GONE else View.VISIBLE
        holderItem.findViewById<TextView>(R.id.fee_title).visibility = if (fee == null) View.GONE else View.VISIBLE
        if (fee != null) {
            holderItem.findViewById<TextView>(R.id.fee_txt).text = Formatter.amount(fee, company)
        }
        updateReaction(holderItem, historyItem)

        // A null note shows the edit_note string in its place.
        holderItem.findViewById<TextView>(R.id.comment).text = historyItem.note
                ?: holderItem.resources.getString(R.string.edit_note)
        // Total is the unit price in the company's currency times the count: price 12.5 and count
        // 4 gives 50, formatted for the company.
        holderItem.findViewById<TextView>(R.id.history_amount).text = Formatter.amount(price(historyItem, company.getCurrency()) * historyItem.count, company)
        holderItem.findViewById<TextView>(R.id.text_date).text = Formatter.date(historyItem.time)
        // The icon arrives through a callback with a bitmap; Glide then crops it to a circle and
        // shows DrawableUtils.defIcon if loading fails.
        ShareActions.getBitmap(company.companyCode) { bitmap ->
            Glide.with(SelneVioApp.getInstance())
                    .load(bitmap)
                    .apply(RequestOptions.circleCropTransform())
                    .error(DrawableUtils.defIcon)
                    .into(holderItem.findViewById<ImageView>(R.id.icon))
        }
    }
}

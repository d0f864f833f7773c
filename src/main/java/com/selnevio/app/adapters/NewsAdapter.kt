/*
 * Binds a list of News items to inflated item_news rows in a RecyclerView, filling each row's
 * title, date, channel, asset icon and buy/sell/hold reaction counters. Clicks are passed to the
 * lambda properties, which the host sets through the setter functions. A reaction click changes
 * the item's userChoice in place, redraws the counters through updateLikes, and then calls
 * onClickReaction. The host can later push server counts back with updateNews, passing the same
 * likes view. The articles list is the only shared state, and onBindViewHolder indexes into it by
 * adapter position.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.BuildConfig
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Company
import com.selnevio.app.data.News
import com.selnevio.app.data.ReactionType
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.item_news.view.*

class NewsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Mutated in place by setData, updateData, updateNews and the reaction click handlers, so the
    // host must call notifyDataSetChanged or use these methods after changing it directly.
    var articles: MutableList<News> = mutableListOf()
    var onClickBrokersListener: () -> Unit = {}
    // Receives the clicked item and its first asset, or null when assets is null or empty.
    var onClickListener: (News, Company?) -> Unit = { _, _ -> }
    var onClickToAddItemListener: (Company?) -> Unit = {}
    var isShowAll = true
    // The View argument is the row's likes_layout, which the host can pass back to updateNews to
    // refresh that row's counters.
    var onClickReaction: (News, ReactionType, View) -> Unit = {_, _, _ -> }
    // JvmName avoids a JVM signature clash with the setter Kotlin generates for the property of
    // the same name.
    @JvmName("setOnClickBrokers") fun setOnClickBrokersListener(l: () -> Unit) { onClickBrokersListener = l }
    @JvmName("setOnClick") fun setOnClickListener(l: (News, Company?) -> Unit) { onClickListener = l }
    @JvmName("setOnClickToAddItem") fun setOnClickToAddItemListener(l: (Company?) -> Unit) { onClickToAddItemListener = l }
    @JvmName("setOnReaction") fun setOnClickReaction(l: (News, ReactionType, View) -> Unit) { onClickReaction = l }

    class ViewHolder(view: View, listener: View.OnClickListener) :
        RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        return com.selnevio.app.adapters.ViewHolder(v)
    }

    // Clears and refills the existing list rather than replacing it, then redraws every row.
    fun setData(data: List<News>) {
        this.articles.clear()
        this.articles.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return articles.size
    }

    // Listeners are set again on every bind, so each one captures the item at this position and
    // not an item from an earlier bind of the recycled view.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val currentItem = articles[position]
        with(view) {
            description.text = currentItem.title
            txt_date.text = CalendarUtils.getDateByDateFormat(
                currentItem.createTime, "dd.M.yyyy HH:mm"
            )
            // A wasRead of true dims the text to 0.3; false or null keeps it at full opacity 1.
            txt_date.alpha = if (currentItem.wasRead == true) 0.3f else 1f
            description.alpha =  if (currentItem.wasRead != true) 1f else 0.3f
            source.text = currentItem.channel
            val assets = currentItem.assets
            // Hidden when the item has no assets or the current portfolio is a total or broker
            // portfolio.
            add_to.visibility =
                if (assets.isNullOrEmpty() ||
                    DataCache.getCurrentPortfolio().isTotalOrBroker()) View.GONE else View.VISIBLE
            // Shown only on the first row, and only when the app language is "ru".
            button_brokers.visibility =
                if (position == 0 && Settings.getLanguage() == "ru") View.VISIBLE
                else View.GONE
            // The icon is named after the first asset's companyCode, with a different host for
            // release builds than for any other build type; if loading fails, Glide shows the
            // default icon.
            if (!assets.isNullOrEmpty()) {
                Glide.with(context)
                    .load(
                        if (BuildConfig.BUILD_TYPE == "release") {
                            "https://api.portfolio.example/media/icons/${assets[0].companyCode}.png"
                        } else {
                            "https://beta.portfolio.example/media/icons/${assets[0].companyCode}.png"
                        }
                    )
                    .error(DrawableUtils.getDefIcon())
                    .apply(RequestOptions.circleCropTransform())
                    .into(icon)
            } else {
                // Loading the default explicitly also replaces any icon left over from a previous
                // item in the recycled view.
                Glide.with(context)
                    .load(DrawableUtils.getDefIcon())
                    .apply(RequestOptions.circleCropTransform())
                    .into(icon)
            }
            updateLikes(currentItem, this)

            // Picking the reaction that is already selected does nothing, so onClickReaction fires
            // only when the choice changes. Both the list entry with the same id and the bound
            // item are set before the counters are redrawn.
            buy.setOnClickListener {
                if (currentItem.userChoice == ReactionType.BUY) return@setOnClickListener
                articles.firstOrNull{it.id == currentItem.id}?.userChoice = ReactionType.BUY
                currentItem.userChoice = ReactionType.BUY
                updateLikes(currentItem, holder.itemView)
                onClickReaction(currentItem, ReactionType.BUY, likes_layout)
            }
            sell.setOnClickListener {
                if (currentItem.userChoice == ReactionType.SELL) return@setOnClickListener
                articles.firstOrNull{it.id == currentItem.id}?.userChoice = ReactionType.SELL
                currentItem.userChoice = ReactionType.SELL
                updateLikes(currentItem, holder.itemView)
                onClickReaction(currentItem, ReactionType.SELL, likes_layout)
            }

            hold.setOnClickListener {
                if (currentItem.userChoice == ReactionType.HOLD) return@setOnClickListener
                articles.firstOrNull{it.id == currentItem.id}?.userChoice = ReactionType.HOLD
                currentItem.userChoice = ReactionType.HOLD
                updateLikes(currentItem, holder.itemView)
                onClickReaction(currentItem, ReactionType.HOLD, likes_layout)
            }

            button_brokers.setOnClickListener {
                onClickBrokersListener()
            }

            description.setOnClickListener {
                onClickListener(currentItem, if (currentItem.assets.isNullOrEmpty()) null else currentItem.assets!![0])
            }

            add_to.setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationAddItemFromNews)
                onClickToAddItemListener(if (currentItem.assets.isNullOrEmpty()) null else currentItem.assets!![0])
            }
            add_to.visibility =
                if (DataCache.getCurrentPortfolio().isTotalOrBroker() || currentItem.assets.isNullOrEmpty())
                    View.GONE else View.VISIBLE
        }
    }

    // Behaves like setData: it replaces the contents in place and redraws all rows.
    fun updateData(listNews: List<News>) {
        this.articles.clear()
        this.articles.addAll(listNews)
        notifyDataSetChanged()
    }

    // If layout is null, only the stored item changes. No notify call is made, so the screen shows
    // the new counts only after that row is bound again.
    fun updateNews(post: News, layout: View?) {
        if (layout != null) {
            updateLikes(post, layout)
        }
        articles.firstOrNull{ it.id == post.id }?.also {
            it.signalCount = post.signalCount
            it.userChoice = post.userChoice
        }
    }

    // Redraws one row's reaction controls from post alone; it does not read articles.
    private fun updateLikes(post: News, layout: View) {
        with(layout) {
           // A missing map or missing key shows "0". For example, signalCount {BUY=3} shows 3, 0
           // and 0.
           buy_count.text = "${post.signalCount?.get(ReactionType.BUY) ?: "0"}"
           sell_count.text = "${post.signalCount?.get(ReactionType.SELL) ?: "0"}"
           hold_count.text = "${post.signalCount?.get(ReactionType.HOLD) ?: "0"}"
           // Only the reaction equal to userChoice gets its selected background; a null choice
           // leaves all three unselected.
           background_buy.setBackgroundResource(
                if (post.userChoice == ReactionType.BUY) {
                    R.drawable.background_for_buy_selected
                } else {
                    R.drawable.background_for_buy
                }
           )
            background_sell.setBackgroundResource(
                if (post.userChoice == ReactionType.SELL) {
                    R.drawable.background_for_sell_selected
                } else {
                    R.drawable.background_for_sell
                }
            )
            background_hold.setBackgroundResource(
                if (post.userChoice == ReactionType.HOLD) {
                    R.drawable.background_for_hold_selected
                } else {
                    R.drawable.background_for_hold
                }
            )
           // The selected reaction's count and title turn white; the others keep the color of
           // their own reaction.
           buy_count.setTextColor(
               resources.getColor(if (post.userChoice == ReactionType.BUY) { R.color.white }  else { R.color.buy})
           )
            sell_count.setTextColor(
                resources.getColor(if (post.userChoice == ReactionType.SELL) { R.color.white }  else { R.color.sell})
            )
            hold_count.setTextColor(
                resources.getColor(if (post.userChoice == ReactionType.HOLD) { R.color.white }  else { R.color.hold})
            )
            buy_title.setTextColor(
                resources.getColor(if (post.userChoice == ReactionType.BUY) { R.color.white }  else { R.color.buy})
            )
            sell_title.setTextColor(
                resources.getColor(if (post.userChoice == ReactionType.SELL) { R.color.white }  else { R.color.sell})
            )
            hold_title.setTextColor(
                resources.getColor(if (post.userChoice == ReactionType.HOLD) { R.color.white }  else { R.color.hold})
            )
        }
    }
}

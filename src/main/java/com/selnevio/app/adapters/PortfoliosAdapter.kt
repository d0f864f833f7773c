/*
 * Binds a list of portfolios into portfolio cards, working out each card's total value from its
 * assets' current prices and gating most actions behind premium status. The host fills the list
 * through setData with an offline flag and assigns the onClick callbacks. Each click handler reads
 * those callback properties when it fires, so they can be set after rows are bound. Offline mode
 * hides the edit, share and add-portfolio controls, and the isTotal flag switches a card to a
 * dark-on-light palette.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.R
import com.selnevio.app.data.Portfolio
import com.selnevio.app.extensions.currentPrice
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings

import kotlinx.android.synthetic.main.item_portfolio.view.*

class PortfoliosAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // setData replaces the contents of this list in place; the list object itself is not swapped.
    var portfolios: MutableList<Portfolio> = mutableListOf()
    // Read only during binding, so a new value shows on screen only after setData triggers a
    // rebind.
    var isOffline = false

    var onClickClose: () -> Unit = {}
    var onClickPremium: (String) -> Unit = {}
    var onClickAddPortfolio: () -> Unit = {}
    var onClickChangeTax: (Portfolio) -> Unit = {}
    var onClickSharePortfolio: (Portfolio) -> Unit = {}
    var onClickEditPortfolio: (Portfolio) -> Unit = {}
    // Receives the row's index in portfolios and the total computed for that row when it was
    // bound.
    var onClickAnalytic: (Int, Double) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_portfolio, parent, false)
        return com.selnevio.app.adapters.ViewHolder(view)
    }

    class ViewHolder(view: View, listener: View.OnClickListener?): RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }

    // Every row is redrawn through notifyDataSetChanged with no diffing, so even unchanged rows
    // are rebound.
    fun setData(data: List<Portfolio>, isOffline: Boolean) {
        this.isOffline = isOffline

        portfolios.clear()
        portfolios.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return portfolios.size
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Access is decided by id, so any row sharing the first entry's id is also unlocked for
        // free users.
        val model = portfolios[position]
        // Without premium only the first portfolio is accessible
        val isPurchased = Settings.isPremiumPurchased() || portfolios[0].id == model.id

        holder.itemView.apply {
            txt_portfolio_name.text = model.name
            txt_tax.text = if (Settings.isTaxes(model.id)) resources.getText(R.string.with_taxes) else resources.getText(R.string.without_taxes)
            clock.visibility = if (isPurchased) View.GONE else View.VISIBLE
            // Assets are sorted by name before pricing; for example, counts 3 at price 10.0 and 2
            // at price 5.0 give a total of 40.0 in the portfolio's currency.
            val assets = model.assets.sortedBy { it.data.name }

            val values: MutableList<Double> = mutableListOf()
            assets.forEach { asset ->
                val price = asset.data.currentPrice(model.id, Settings.getUserCurrency(model.id))
                values.add((price * asset.count.toDouble()))
            }

            val total = values.sum()
            txt_total.text = Formatter.currentAmount(total, 2, model.id)
            txt_perc_portfolio.text = resources.getString(R.string.yield_value).format(Formatter.totalPercent(assets, model.id))
            // The percent row is hidden on the total card, or when the formatter returns an empty
            // string.
            layout_percent.visibility = if (model.isTotal || Formatter.totalPercent(assets, model.id).isEmpty()) View.GONE else View.VISIBLE
            add_card.visibility = if (position == portfolios.size - 1) View.VISIBLE else View.GONE
            txt_total.setTextColor(if (model.isTotal) resources.getColor(R.color.black) else resources.getColor(R.color.white))
            btn_add_background.setBackgroundResource(if(model.isTotal) R.color.white else R.color.colorPrimary)
            img_analytics.setBackgroundResource(if (model.isTotal) R.drawable.ic_analytics_black else R.drawable.ic_analytics_white)
            img_edit.setBackgroundResource(if (model.isTotal) R.drawable.ic_edit_black_24dp else R.drawable.ic_edit_white_24dp)
            img_share.setBackgroundResource(if (model.isTotal) R.drawable.ic_share_black_24dp else R.drawable.ic_share_white_24dp)
            // INVISIBLE keeps the share button's space in the layout, while GONE on edit and add
            // collapses theirs.
            btn_share.visibility = if (model.isTotal || isOffline) View.INVISIBLE else View.VISIBLE
            btn_edit.visibility = if (isOffline) View.GONE else View.VISIBLE
            add_portfolio.visibility = if (isOffline) View.GONE else View.VISIBLE

            btn_share.setOnClickListener {
                if (isPurchased) onClickSharePortfolio(model) else onClickPremium("add_portfolio")
            }

            btn_add_background.setOnClickListener {
                if (isPurchased) {
                    // indexOf returns the first item equal to model, and that position is stored
                    // before the screen is closed.
                    Settings.setChoosePortfolioPosition(portfolios.indexOf(model))
                    onClickClose()
                }
                else onClickPremium("add_portfolio")
            }

            add_portfolio.setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToAddPortfolioBottom)
                // Checks premium directly rather than isPurchased, so free access to the first
                // portfolio does not extend to adding portfolios.
                if (Settings.isPremiumPurchased()) onClickAddPortfolio() else onClickPremium("add_portfolio")
            }

            btn_edit.setOnClickListener {
                if (isPurchased) onClickEditPortfolio(model) else onClickPremium("add_portfolio")
            }

            btn_analytics.setOnClickListener {
                // total comes from this bind, so the callback gets the value computed at the last
                // bind rather than a fresh one.
                if (isPurchased) onClickAnalytic(portfolios.indexOf(model), total) else onClickPremium("add_portfolio")
            }

            txt_tax.setOnClickListener {
                // Also checks premium directly, so changing the tax setting is locked even on the
                // first portfolio.
                if (Settings.isPremiumPurchased()) onClickChangeTax(model) else onClickPremium("add_portfolio")
            }
        }
    }
}

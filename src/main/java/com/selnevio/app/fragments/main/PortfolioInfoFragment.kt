/*
 * Shows a header for one portfolio, looked up in DataCache by the "portfolio_id" argument, with
 * its name, tax mode, total value and yield percentage. onViewCreated stores that id, fills the
 * views through updatePortfolio, then wires two taps. Tapping the total switches between market
 * and custom pricing. Tapping the percent row toggles taxes through Web on a background coroutine.
 * Without a premium purchase, either tap opens PremiumActivity instead. After each change the
 * host, cast to MainActivity, is asked to refresh its portfolio fragment.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.AssetType
import com.selnevio.app.extensions.currentPrice
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.setSafetyText
import com.selnevio.app.extensions.visible
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.fragment_info.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PortfolioInfoFragment : Fragment(R.layout.fragment_info) {

    lateinit var viewLayout: View

    /**
     * Exceptions from coroutines launched on scope reach this handler and are dropped, so a
     * failing tax update simply skips the refresh that follows it.
     */
    val handler = CoroutineExceptionHandler { _, exception -> }
    /**
     * With no dispatcher given, launched work runs on Dispatchers.Default.
     */
    val scope = CoroutineScope(Job() + handler)

    /**
     * Stays 0 unless the arguments supply an id.
     */
    var portfolioId: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLayout = view

        // With null arguments no id is read, nothing is shown and no listeners are set.
        this.arguments?.let {
            portfolioId = it.getInt("portfolio_id")

            updatePortfolio()

            txt_total.setOnClickListener {
                if (!Settings.isPremiumPurchased()) {
                    val intent = Intent(activity, PremiumActivity::class.java)
                    intent.putExtra("from", "edit_price")
                    startActivity(intent)
                } else {
                    Settings.setTypePrice(!Settings.isMarketPrice())
                    (activity as MainActivity).updatePortfolioFragment()
                    // Read after the toggle, so the snackbar names the mode just chosen.
                    val text = view.resources.getString(if (Settings.isMarketPrice()) {
                        R.string.set_market_price
                    } else {
                        R.string.set_custom_price
                    })
                    (activity as MainActivity).onCallSnack(text)
                }
            }

            layout_percent.setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxesHeader)

                if (!Settings.isPremiumPurchased()) {
                    val intent = Intent(activity, PremiumActivity::class.java)
                    intent.putExtra("from", "edit_price")
                    startActivity(intent)
                } else {
                    scope.launch {
                        Web.updatePortfolioTaxes(Settings.getPercentTaxes(),
                            !Settings.isTaxes())
                        // View updates must happen on the main thread, so the refresh hops there
                        // after the network call returns.
                        launch(Dispatchers.Main) {
                            updatePortfolio()
                            (activity as MainActivity).updatePortfolioFragment()
                        }
                    }
                }
            }

        }
    }

    fun updatePortfolio() {
        val portfolio = DataCache.getPortfolioById(portfolioId)
        txt_portfolio_name.setSafetyText(portfolio.name ?: "")
        val text = if (Settings.isTaxes(portfolio.id)) {
            getText(R.string.with_taxes)
        } else {
            getText(R.string.without_taxes)
        }
        txt_tax.setSafetyText(text)

        var assets = portfolio.assets.sortedBy { it.data.name }

        // Each asset's current price is taken in the portfolio's user currency and multiplied by
        // its count; 2 units at 10.0 plus 3 at 5.0 give 35.0.
        val totalAmounts = assets.map {
            val price = it.data.currentPrice(portfolioId, Settings.getUserCurrency(portfolioId))
            price * it.count
        }
        val totalAmount = totalAmounts.sum()
        txt_total.setSafetyText(Formatter.currentAmount(totalAmount, 2, portfolioId))

        // Currency assets still count toward the total above but are left out of the yield unless
        // that setting is on.
        if (!Settings.isYieldCurrency()) {
            assets = assets.filterNot { it.data.type == AssetType.CURRENCY }
        }

        txt_perc_portfolio.setSafetyText(String.format(getString(R.string.yield_value),
            Formatter.totalPercent(assets, portfolioId)))
        // A portfolio holding only currencies ends up hiding this row when currency yield is off.
        if (assets.isEmpty()) {
            layout_percent.gone()
        } else {
            layout_percent.visible()
        }

        if (portfolio.type == Enums.PortfolioType.TOTAL) {
            txt_tax.gone()
        } else {
            txt_tax.visible()
        }
    }

}

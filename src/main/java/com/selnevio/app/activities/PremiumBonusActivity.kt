/*
 * Fills the premium bonus screen with a fixed list of features and a summary of the user's active
 * subscriptions, both read from DataCache and related helpers when the screen is created. The
 * screen offers an update button, which opens PremiumActivity and closes this screen, plus close
 * and OK buttons and links to the policy pages. The update button is shown only to users without
 * an active yearly subscription who also fail the Settings.doYouHaveUnlimit() check.
 */
package com.selnevio.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.FeaturesAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums.PremiumType
import com.selnevio.app.data.Feature
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.PremiumProducts
import com.selnevio.app.utils.Settings

import kotlinx.android.synthetic.main.activity_premium_bonus.*

class PremiumBonusActivity : AppCompatActivity() {

    private var featuresAdapter = FeaturesAdapter()
    private val dividerItemDecoration = DividerItemDecoration(SelneVioApp.getInstance(),
        DividerItemDecoration.VERTICAL)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the layout is inflated
        // with it.
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_bonus)

        button_close.setBackgroundResource(R.drawable.ic_close_black_24dp)

        recycler_features.layoutManager = LinearLayoutManager(this)
        recycler_features.adapter = featuresAdapter
        recycler_features.addItemDecoration(dividerItemDecoration)

        // Either condition hides the button. For example, an active monthly plan alone, with
        // doYouHaveUnlimit() returning false, leaves the update button visible.
        val hasYearlyActive = DataCache.subscriptionsType.any { it.type == PremiumType.YEARLY && it.active }
        val hideUpdate = hasYearlyActive || Settings.doYouHaveUnlimit()

        btn_update.visibility = if (hideUpdate) View.GONE else View.VISIBLE

        // Seven rows in a fixed order, all with a third value of 0.
        val list = mutableListOf<Feature>()
        list.add(Feature(getString(R.string.bonus_add_portfolio), R.drawable.ic_business_center_white_24dp, 0))
        list.add(Feature(getString(R.string.bonus_change_history), R.drawable.ic_edit_white_24dp, 0))
        list.add(Feature(getString(R.string.bonus_disable_ads), R.drawable.ic_star_white_24dp, 0))
        list.add(Feature(getString(R.string.bonus_edit_price), R.drawable.ic_edit_white_24dp, 0))
        list.add(Feature(getString(R.string.bonus_taxes), R.drawable.ic_attach_money_white_24dp, 0))
        list.add(Feature(getString(R.string.bonus_want_more), R.drawable.ic_add_white_24dp, 0))
        list.add(Feature(getString(R.string.bonus_sync_data), R.drawable.ic_sync_black_24dp, 0))
        featuresAdapter.setData(list)

        subscription_info.text = getSubscriptionInfo()

        button_close.setOnClickListener {
            finish()
        }
        btn_ok.setOnClickListener {
            finish()
        }
        // finish() removes this screen, so pressing back from PremiumActivity does not return
        // here.
        btn_update.setOnClickListener {
            val intent = Intent(this, PremiumActivity::class.java)
            intent.putExtra("from", "update")
            startActivity(intent)
            finish()
        }
        text_privacy_policy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/privacy")))
        }
        text_terms_of_use.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/eula")))
        }

        // Android calls onCreate again when the activity is recreated, for instance on rotation,
        // so this line runs on every creation and not only on the first visit.
        Settings.plusCount()
    }

    // Builds one block of text per active subscription, in cache order. If a non-FOREVER entry has
    // no date, that entry and all later ones are dropped. For example, with three entries where
    // the second has no date, only the first block is returned. An empty list gives an empty
    // string.
    private fun getSubscriptionInfo(): String {
        var text = ""
        val activeSubscriptions = DataCache.activeSubscriptionsType

        activeSubscriptions.forEachIndexed { i, subscription ->
            val childText: String

            // Finds the purchase whose sku equals the subscription's productId. If none matches,
            // info is null and the early return below is taken.
            val info = DataCache.purchases.firstOrNull { it.sku == subscription.productId }
            childText = if (subscription.type != PremiumType.FOREVER) {
                // Without a purchase date, stop and return what has been collected so far
                val date = Formatter.date(
                    Formatter.getInstant(
                        info?.date
                    ) ?: return text
                )
                val type = Formatter.premiumType(subscription.type)
                val price = PremiumProducts.priceBySku(subscription.productId)

                this.resources.getString(R.string.current_subscription_info, date, type, price)
            } else {
                this.resources.getString(R.string.you_have_unlimit)
            }

            text += childText
            // Adds the separator only between blocks. With two entries, lastIndex is 1, so "\n\n"
            // is added after index 0 but not after index 1.
            if (activeSubscriptions.lastIndex > i) text += "\n\n"
        }

        return text
    }
}

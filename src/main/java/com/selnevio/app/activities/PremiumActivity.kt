/*
 * Builds the paywall from PremiumProducts. When a promo is active, the month offer is the promo
 * product. Each of the three buttons is bound to its product with the caller's tag. Price texts
 * are set only where a price is present, and the yearly saving line only when both the yearly and
 * the monthly price are above zero.
 */
package com.selnevio.app.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.selnevio.app.R
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.Premium
import com.selnevio.app.utils.PremiumProducts
import com.selnevio.app.utils.Settings

import kotlinx.android.synthetic.main.activity_premium.*

/**
 * The paywall. Callers name where it was opened from in the "from" extra, and a purchase is tagged
 * with it. It offers the month, year and lifetime products with the texts PremiumProducts prepares,
 * and buys through Premium; the screen closes once a purchase goes through.
 */
class PremiumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the window is created with it.
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        // A missing extra becomes an empty tag.
        val from = intent.getStringExtra("from") ?: ""
        val month = if (Settings.isPromoActivated()) PremiumProducts.premiumPromo else PremiumProducts.premium
        val year = PremiumProducts.subsPremiumYear
        val unlimited = PremiumProducts.premiumUnlimited

        button_close.setOnClickListener { finish() }

        // Without the store's prices the offers keep their plain titles and the error line shows.
        text_error.visibility = if (PremiumProducts.isErrorInit()) View.VISIBLE else View.GONE
        PremiumProducts.setTextForMonth(text_month, month)
        year.premiumPrice?.let { PremiumProducts.setTextForYear(text_year, it, it) }
        // A null price counts as zero, so the saving line is set only when both prices are known
        // and positive, which also keeps the !! below from failing.
        if (year.premiumPriceToDouble ?: 0.0 > 0.0 && month.premiumPriceToDouble ?: 0.0 > 0.0) {
            text_year_sale.text = PremiumProducts.getTextForPercentForYear(year.premiumPriceToDouble!!, month.premiumPriceToDouble!!)
        }
        unlimited.premiumPrice?.let { PremiumProducts.setTextForUnlimit(text_unlimited, it, "") }

        buy(btn_month, month, from)
        buy(btn_year, year, from)
        buy(btn_unlimited, unlimited, from)
    }

    private fun buy(button: View, product: Premium, from: String) {
        button.setOnClickListener {
            // The product's onPurchased is replaced on each click, so the last button pressed
            // decides what runs on success.
            product.onPurchased = { finish() }
            product.purchase(this, from)
        }
    }
}

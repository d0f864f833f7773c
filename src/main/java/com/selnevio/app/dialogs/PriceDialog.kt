/*
 * Lets the user override a company's price in the current portfolio, either with a typed value or
 * by restoring the price from Formatter.companyPrice. A setItem overload must run before
 * bindViews, because bindViews reads the lateinit company. bindViews then picks the currency,
 * fills the input hint and wires the buttons. Both buttons send an EditPrice through editPrice,
 * which calls the API off the main thread and returns the portfolio on the main thread. On success
 * the portfolio's first asset with the company's id goes to priceEdited and the dialog closes.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Company
import com.selnevio.app.data.EditPrice
import com.selnevio.app.data.Portfolio
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PriceDialog(activity: Activity): CustomDialog(activity){
    override var layout: Int
        get() = R.layout.price_dialog
        set(value) {}

    override fun bindViews(v: View) {
        v.findViewById<Button>(R.id.btn_undo).apply {
            // The undo button appears only when the company already carries a changed price.
            visibility = if(company.isPriceChanged()) View.VISIBLE else View.GONE
        }

        // RUB is chosen only when both the setting is RUB and the company's market is RU; a RUB
        // setting with a US-market company falls through to USD.
        if (Settings.currency == "RUB" && company.market == "RU") {
            v.findViewById<TextView>(R.id.txt_currency_ru).apply {
                visibility = View.VISIBLE
            }
            v.findViewById<TextView>(R.id.txt_currency_usd).apply {
                visibility = View.GONE
            }
            v.findViewById<EditText>(R.id.et_price).apply {
                // With no stored user price for this currency, the hint shows the formatted 0.0.
                hint = Formatter.number(company.userPrices["RUB"] ?: 0.0)
            }

            currency = "RUB"
        } else {
            v.findViewById<TextView>(R.id.txt_currency_ru).apply {
                visibility = View.GONE
            }
            v.findViewById<TextView>(R.id.txt_currency_usd).apply {
                visibility = View.VISIBLE
            }
            v.findViewById<EditText>(R.id.et_price).apply {
                hint = Formatter.number(company.userPrices["USD"] ?: 0.0)
            }

            currency = "USD"
        }

        v.findViewById<ImageButton>(R.id.close).setOnClickListener {
            dismiss()
        }
        v.findViewById<Button>(R.id.btn_undo).setOnClickListener {
            // Undo sends the price from Formatter.companyPrice in the dialog's currency instead of
            // a typed value.
            editPrice(
                EditPrice(company.id, Formatter.companyPrice(company), currency),
                success = {
                    var item: Asset? = null
                    it.assets.forEach{
                        // The item == null check keeps the first matching asset. If none matches,
                        // priceEdited is not called and the dialog stays open.
                        if(item == null && it.companyId == company.id) item = it
                    }

                    item?.apply {
                        priceEdited(this)
                        dismiss()
                    }
                },
                error = {}
            )
        }
        v.findViewById<Button>(R.id.btn_change).setOnClickListener {
            val price: Double?
            if(v.findViewById<EditText>(R.id.et_price).text.length==0) return@setOnClickListener
            price = v.findViewById<EditText>(R.id.et_price).text.toString().toDoubleOrNull()

            if(price == null) return@setOnClickListener
            editPrice(
                EditPrice(company.id, price, currency),
                success = {
                    var item: Asset? = null
                    it.assets.forEach{
                        if(item == null && it.companyId == company.id) item = it
                    }

                    item?.apply {
                        priceEdited(this)
                        dismiss()
                    }
                },
                error = {}
            )
        }
    }

    /**
     * Set through setItem; reading it earlier, as bindViews does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var company: Company
    fun setItem(item: Asset){
        company = item.data
    }

    fun setItem(item: Company){
        company = item
    }

    /**
     * Receives the updated asset after a successful edit; it does nothing by default.
     */
    var priceEdited: (Asset)->Unit = {}

    /**
     * Sends the new price for the current portfolio; success gets the returned portfolio on the
     * main thread, error gets the failure.
     */
    private fun editPrice(editPrice: EditPrice, success: (Portfolio) -> Unit, error: (Throwable) -> Unit) {
        // The handler reposts any failure of the request to the main thread before calling error.
        val handler = CoroutineExceptionHandler { _, e -> CoroutineScope(Dispatchers.Main).launch { error(e) } }
        // The scope names no dispatcher, so the request runs on Dispatchers.Default.
        CoroutineScope(Job() + handler).launch {
            val portfolio = SelneVioApp.instance.api.editPrice(DataCache.currentPortfolioId, editPrice).portfolio
            launch(Dispatchers.Main) { success(portfolio) }
        }
    }

    /**
     * bindViews overwrites this with RUB or USD, and every EditPrice sends it.
     */
    var currency: String = "RUB"
}

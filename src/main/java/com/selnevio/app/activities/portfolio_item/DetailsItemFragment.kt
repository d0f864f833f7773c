/*
 * Lets the user edit one portfolio asset's amount, unit price and total, keeping the three fields
 * in step, and sends the result to the server through Web.addItem. onViewCreated takes the asset
 * from PortfolioItemActivity, sets up input filters, visibility and click handlers, and builds
 * three TextWatchers that recompute each other's fields. onResume reloads the asset from the
 * activity and calls setItemId, which fills the fields and attaches the watchers once. onPause
 * detaches them again. The watchers share the fields portfolioItem, company, isAddedTextWatcher
 * and isPriceFocus.
 */
package com.selnevio.app.activities.portfolio_item

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.data.Company
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.EditItem
import com.selnevio.app.data.Asset
import com.selnevio.app.extensions.companyCurrency
import com.selnevio.app.extensions.companyCustomPrice
import com.selnevio.app.extensions.currentCompanyPrice
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.setSeparateValue
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.fragments.NoteItemDialog
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.MaxIntFilter
import com.selnevio.app.utils.MaxNumbersDotFilter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DetailsItemFragment : Fragment(R.layout.fragment_details_item) {

    /**
     * Copied from the activity in onViewCreated and again on every updatePortfolioItem, so edits
     * to the activity's item show up after a resume.
     */
    lateinit var portfolioItem: Asset
    lateinit var company: Company
    /**
     * Recomputes the total from amount × price; totalPriceTextWatcher detaches it while writing
     * the amount so the two do not trigger each other endlessly.
     */
    internal lateinit var amountTextWatcher: TextWatcher
    internal lateinit var totalPriceTextWatcher: TextWatcher
    private lateinit var priceTextWatcher: TextWatcher
    /**
     * Ensures setItemId attaches the watchers only once per resume; onPause resets it together
     * with removing them.
     */
    var isAddedTextWatcher = false
    /**
     * Holds the focus state of total_price_vol from the previous focus event, so the focus
     * listener can tell when focus is leaving that field.
     */
    var isPriceFocus = false

    override fun onResume() {
        super.onResume()
        updatePortfolioItem()
    }

    /**
     * Needs onViewCreated to have run first, because setItemId reads the lateinit watchers and the
     * view.
     */
    fun updatePortfolioItem(){
        portfolioItem = (activity as PortfolioItemActivity).portfolioItem
        company = (activity as PortfolioItemActivity).portfolioItem.data
        setItemId(company)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        portfolioItem = (activity as PortfolioItemActivity).portfolioItem
        // The number of decimals in the asset's custom price becomes the decimal limit for the
        // unit price field below.
        val countNumbersAfterDot = Formatter.getCountNumbersAfterDot(companyCustomPrice(portfolioItem.data))
        company = portfolioItem.data
        requireView().findViewById<LinearLayout>(R.id.comment_click).setOnClickListener {
            openCommentDialog()
        }

        // Adding from a TOTAL-type portfolio is not offered, so the save button is hidden there.
        requireView().findViewById<Button>(R.id.button_add).visibility = if (DataCache.currentPortfolio.type == Enums.PortfolioType.TOTAL) View.GONE else View.VISIBLE

        // The note label keeps its layout text unless the asset has a non-empty note.
        portfolioItem.note.let {
            if (it.isNullOrEmpty())
                return@let
            else{
                requireView().findViewById<TextView>(R.id.comment).text = portfolioItem.note
            }
        }

        // The second filter's decimal limit follows countNumbersAfterDot, so the price cannot be
        // typed with more decimals than the stored price has.
        requireView().findViewById<EditText>(R.id.price_vol_for_one).filters = arrayOf(
            MaxNumbersDotFilter(),
            MaxNumbersDotFilter(16, countNumbersAfterDot)
        )

        requireView().findViewById<EditText>(R.id.total_price_vol).filters = arrayOf(
            MaxNumbersDotFilter()
        )

        requireView().findViewById<EditText>(R.id.edit_amount).filters = arrayOf(MaxIntFilter(), MaxNumbersDotFilter(16,2))

        // Premium users get the editable price row; everyone else sees the read-only price row.
        requireView().findViewById<LinearLayout>(R.id.price).visibility = if (Settings.isPremiumPurchased()) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.edit_price).visibility = if (Settings.isPremiumPurchased()) View.VISIBLE else View.GONE
        // The reset-to-market-price row appears when isCustom is false or null, not only when it
        // is false.
        requireView().findViewById<LinearLayout>(R.id.default_price).visibility = if (company.isCustom != true) View.VISIBLE else View.GONE

        // Resets the unit price to the market price. It does nothing when the amount is empty or
        // the price already matches the market price, either as formatted text or as a number.
        requireView().findViewById<LinearLayout>(R.id.default_price).setOnClickListener{
            if (requireView().findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty())
                return@setOnClickListener

            if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty().not())
                if (Formatter.amount(
                        requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue(),
                        company
                    ) == requireView().findViewById<TextView>(R.id.market_price).text.toString()
                )return@setOnClickListener

            if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue() == requireView().findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue())
                return@setOnClickListener

            val price = currentCompanyPrice(company)
            val amount = requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
            // Writing the price field also fires priceTextWatcher, and the total is then written
            // again explicitly from the market price × amount.
            requireView().findViewById<EditText>(R.id.price_vol_for_one).setText(
                Formatter.number(currentCompanyPrice(
                    DataCache.setCustomPrice(company, price)))
            )
            requireView().findViewById<EditText>(R.id.total_price_vol).setText(
                Formatter.number(
                    currentCompanyPrice(
                        DataCache.setCustomPrice(company, price)) * amount.toDouble())
            )
        }

        requireView().findViewById<ImageView>(R.id.edit_price_btn).setOnClickListener{
            (activity as PortfolioItemActivity).openPremiumActivity()
        }

        // Recomputes the total only for whole-number amounts: with price 12.5 and amount "4" the
        // total becomes 50, while "4.5" fails isDigitsOnly and clears the total.
        amountTextWatcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(
                p0: CharSequence?,
                textStart: Int,
                countChange: Int,
                countText: Int
            ) {
                //just implementation
            }

            override fun onTextChanged(
                textForCheck: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty())
                    return
                val editTotalPrice = requireView().findViewById<EditText>(R.id.total_price_vol)
                // Detached so the total written here does not make totalPriceTextWatcher rewrite
                // the amount.
                editTotalPrice.removeTextChangedListener(totalPriceTextWatcher)

                if (textForCheck?.trim().isNullOrEmpty().not() && textForCheck != null && TextUtils.isDigitsOnly(
                        textForCheck
                    )
                ) {
                    // BigDecimal multiplication avoids binary rounding of the product before
                    // formatting; the price goes through toString so its decimal text is used as
                    // it stands.
                    requireView().findViewById<EditText>(R.id.total_price_vol).setText(
                        Formatter.number(
                            BigDecimal(companyCustomPrice(company).toString()).multiply(
                                BigDecimal(
                                    textForCheck.toString().replace(" ", "").trim()
                                )
                            ).toDouble(), isPriceChanged(company)
                        )
                    )
                } else{
                    requireView().findViewById<EditText>(R.id.total_price_vol).setText("")
                }

                editTotalPrice.addTextChangedListener(totalPriceTextWatcher)
            }
        }
        // On each price edit, recomputes the total as the new custom price × amount, then
        // reformats the price text with separators.
        priceTextWatcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(
                p0: CharSequence?,
                textStart: Int,
                countChange: Int,
                countText: Int
            ) {
                //just implementation
            }

            override fun onTextChanged(
                textForCheck: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Without an amount there is nothing to multiply, so the total is left untouched.
                if (requireView().findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty())
                    return
                val editTotalPrice = requireView().findViewById<EditText>(R.id.total_price_vol)
                editTotalPrice.removeTextChangedListener(totalPriceTextWatcher)

                if (!textForCheck.isNullOrEmpty()) {
                    val customPrice = textForCheck.toString().toDoubleValue()
                    val amount = requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
                    // The typed price is applied through DataCache.setCustomPrice, and the Company
                    // it returns gives both the price used and the isPriceChanged formatting flag.
                    requireView().findViewById<EditText>(R.id.total_price_vol).setText(
                        Formatter.number(
                            BigDecimal(companyCustomPrice(DataCache.setCustomPrice(company, customPrice)).toString()).multiply(BigDecimal(amount.toString())).toDouble(), isPriceChanged(
                                DataCache.setCustomPrice(company, customPrice)
                            )
                        )
                    )
                    // A trailing decimal point is left as typed, so the user can go on entering
                    // decimals before separator formatting runs.
                    if (textForCheck.last().toString() == ".")
                        return
                    val separateText = Formatter.numberSeparate(textForCheck.toString())
                    // The field is rewritten with separated digits, and this watcher is handed to
                    // the extension along with the field.
                    setSeparateValue(requireView().findViewById<EditText>(R.id.price_vol_for_one), separateText, this)
                }
                else{
                    requireView().findViewById<EditText>(R.id.total_price_vol).setText("")
                }

                editTotalPrice.addTextChangedListener(totalPriceTextWatcher)
            }
        }
        // When focus leaves the total field, the total is reset to custom price × amount, dropping
        // any partial total the user typed. isPriceFocus is true here only if the previous event
        // gave the field focus.
        requireView().findViewById<EditText>(R.id.total_price_vol).setOnFocusChangeListener{_, hasFocus ->
            if (isPriceFocus){
                if (requireView().findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty().not()){
                    // If totalPriceTextWatcher is attached, this write also recomputes the amount
                    // from the new total.
                    requireView().findViewById<EditText>(R.id.total_price_vol).setText(
                        Formatter.number(BigDecimal(companyCustomPrice(company).toString()).multiply(BigDecimal(requireView().findViewById<EditText>(R.id.edit_amount).text.toString().trim().toDouble().toString())).toDouble(), isPriceChanged(company))
                    )
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToPrice)
                }

            }
            isPriceFocus = hasFocus
        }
        // Derives a whole amount from the typed total: a total of 1000 at price 150 gives 6.67,
        // which toInt truncates to an amount of 6.
        totalPriceTextWatcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(
                p0: CharSequence?,
                textStart: Int,
                countChange: Int,
                countText: Int
            ) {
                //just implementation
            }

            override fun onTextChanged(
                textForCheck: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty())
                    return
                val editAmountCount = requireView().findViewById<EditText>(R.id.edit_amount)
                // Detached so the amount written here does not make amountTextWatcher overwrite
                // the total being typed.
                editAmountCount.removeTextChangedListener(amountTextWatcher)

                if (!textForCheck.isNullOrEmpty())
                    // Any exception while parsing or dividing is swallowed, so the amount simply
                    // stays as it was.
                    try {
                        requireView().findViewById<EditText>(R.id.edit_amount).setText(
                            (textForCheck.toString().toDoubleValue() / companyCustomPrice(company)).toInt()
                                .toString()
                        )
                        if (textForCheck.last().toString() == ".")
                            return
                        val separateText = Formatter.numberSeparate(textForCheck.toString())
                        setSeparateValue(requireView().findViewById<EditText>(R.id.total_price_vol), separateText, this)
                    } catch (e: Exception) {
                        // unparsable input is ignored
                    }
                else{
                    requireView().findViewById<EditText>(R.id.edit_amount).setText("")
                }

                editAmountCount.addTextChangedListener(amountTextWatcher)
            }
        }

        // Saves the asset. Empty fields, or an amount that is not a number, leave the screen as it
        // is.
        requireView().findViewById<Button>(R.id.button_add).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty()) return@setOnClickListener
            if (requireView().findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty()) return@setOnClickListener
            val amount = requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloatOrNull() ?: return@setOnClickListener
            val totalPrice = requireView().findViewById<EditText>(R.id.total_price_vol).text.toString()

            // When total, amount and price all equal what setItemId would show (say price 10,
            // amount "3", total the formatted 30), the screen closes without a request.
            if (totalPrice == Formatter.number(
                    companyCustomPrice(company) * requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
                        .toDouble(), isPriceChanged(company)
                )
                && requireView().findViewById<EditText>(R.id.edit_amount).text.toString() == Formatter.count(portfolioItem.count)
                && requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString() == Formatter.number(companyCustomPrice(company), isPriceChanged(company))){
                (activity as PortfolioItemActivity).closeWithResult()
                return@setOnClickListener
            }

            // A price equal to the displayed market price is normalised through Formatter.number;
            // any other value is the typed price parsed to a number.
            var customPrice: Double? = if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue() == requireView().findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue())
                Formatter.number(
                    currentCompanyPrice(company)
                ).toDoubleValue()
            else
                requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()

            // Currency is sent along with a custom price, and both become null below when the
            // price is the market price.
            var customCurrence: String? = companyCurrency(company)
            // a price equal to the market price is not stored as a custom one
            if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue() == requireView().findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue()) {
                customPrice = null
                customCurrence = null
            }

            // When ShareActions refuses another item, the limit dialog opens instead and no
            // request is made.
            if (ShareActions.canAddItem().not()) {
                (activity as PortfolioItemActivity).openDayLimitDialog()
                return@setOnClickListener
            }

            // The scope has its own Job and is not tied to the fragment, so the request keeps
            // running after the screen closes.
            CoroutineScope(Job() + Web.handler).launch {
                Web.addItem(company, customPrice, amount, DataCache.currentPortfolioId, customCurrence, false, null, null)
                launch(Dispatchers.Main) {
                    // Success is judged by the asset with this company's id being present in
                    // DataCache.currentPortfolio; if it is absent, the screen stays open.
                    val item = DataCache.currentPortfolio.assets.firstOrNull { it.companyId == company.id }
                    if (item != null) {
                        // The response may arrive after the screen is gone. In that case nothing
                        // closes.
                        if (activity == null)
                            return@launch
                        (activity as PortfolioItemActivity).closeWithResult()
                    }
                }
            }
        }
    }

    /**
     * Fills every field from the given Company and the amount from portfolioItem. The writes
     * happen before the watchers are attached on the first call, so they do not cascade; on later
     * calls with the watchers attached, the writes fire them.
     */
    fun setItemId(item: Company){
        // The tax switch hint is shown only when taxes are off in Settings and the asset has no
        // fee; the ofz label depends on the fee alone.
        requireView().findViewById<TextView>(R.id.switch_tax).visibility = if (Settings.isTaxes().not() && item.hasFee.not()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.ofz).visibility = if (item.hasFee.not()) View.VISIBLE else View.GONE

        requireView().findViewById<TextView>(R.id.text_count_type).text = Formatter.countType(item.type)
        // Both currency labels get a leading comma so they read as a suffix to the label before
        // them.
        requireView().findViewById<TextView>(R.id.text_currency_code).text = ", ${companyCurrency(item)}"
        requireView().findViewById<TextView>(R.id.text_currency_code_sum).text = ", ${companyCurrency(item)}"
        requireView().findViewById<EditText>(R.id.price_vol_for_one).setText(Formatter.number(companyCustomPrice(item), isPriceChanged(item)))
        requireView().findViewById<TextView>(R.id.market_price).text = Formatter.number(currentCompanyPrice(item))

        requireView().findViewById<TextView>(R.id.price_vol).text = Formatter.amount(companyCustomPrice(item), item)

        requireView().findViewById<EditText>(R.id.edit_amount).setText(Formatter.count(portfolioItem.count))
        // The total is computed from the amount text just written, parsed back: a count shown as
        // "5" at price 20 gives 100.
        requireView().findViewById<EditText>(R.id.total_price_vol).setText(Formatter.number(
            companyCustomPrice(item) * requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
                .toDouble(), isPriceChanged(company)))

        if (isAddedTextWatcher.not()) {
            requireView().findViewById<EditText>(R.id.edit_amount).addTextChangedListener(amountTextWatcher)
            requireView().findViewById<EditText>(R.id.total_price_vol).addTextChangedListener(totalPriceTextWatcher)
            requireView().findViewById<EditText>(R.id.price_vol_for_one).addTextChangedListener(priceTextWatcher)
            isAddedTextWatcher = true
        }
    }

    /**
     * Edits the asset's note in a dialog; the saved text is sent with the current portfolio and
     * company ids.
     */
    fun openCommentDialog() {
        val dialog = NoteItemDialog(activity as PortfolioItemActivity)
        if (dialog.isShow)
            return
        dialog.isShow = true
        dialog.noteText = portfolioItem.note ?: ""
        // The label and portfolioItem.note change only after editItem returns; if it throws, the
        // main-thread block is never reached.
        dialog.onSave = { text ->
            CoroutineScope(Job() + Web.handler).launch {
                SelneVioApp.instance.api.editItem(DataCache.currentPortfolioId, portfolioItem.companyId, EditItem(text))

                launch(Dispatchers.Main) {
                    // The response may arrive after the screen is gone; then there is no field
                    // to fill.
                    if (activity == null) return@launch
                    requireView().findViewById<TextView>(R.id.comment).text = text
                    portfolioItem.note = text
                }
            }
        }
        // Closing the dialog without saving changes nothing.
        dialog.onDismiss = {
        }
        dialog.show((activity as PortfolioItemActivity).supportFragmentManager, "edit_dialog")
    }

    // The extension functions in the call form this screen uses.
    private fun currentCompanyPrice(company: Company): Double = company.currentCompanyPrice()
    private fun isPriceChanged(company: Company): Boolean = company.isPriceChanged()
    /**
     * Passes the watcher to the extension with the field, the same way the two watchers that
     * reformat their own field use it.
     */
    private fun setSeparateValue(editText: EditText, number: String, watcher: TextWatcher) = editText.setSeparateValue(number, watcher)

    /**
     * Detaching here and clearing the flag lets the next onResume refill the fields without firing
     * the watchers, then attach each watcher exactly once.
     */
    override fun onPause() {
        super.onPause()
        isAddedTextWatcher = false
        requireView().findViewById<EditText>(R.id.edit_amount).removeTextChangedListener(amountTextWatcher)
        requireView().findViewById<EditText>(R.id.total_price_vol).removeTextChangedListener(totalPriceTextWatcher)
        requireView().findViewById<EditText>(R.id.price_vol_for_one).removeTextChangedListener(priceTextWatcher)
    }
}

/*
 * Shows one company holding's editable details inside AssetActivity (unit price, amount, computed
 * total, date, fee limits and note) and hands the result back to the activity to add or update it.
 * onViewCreated pulls asset and company from the activity and sets visibility from premium status,
 * total-or-broker portfolios and the ADD_ASSET/EDIT_ASSET option in the arguments. It then wires
 * the listeners. Two TextWatchers keep the total in step with the amount and price fields, and the
 * price watcher also stores the typed price through DataCache.setCustomPrice. setItemId fills
 * every field from a Company, and isNonChanged compares the fields with those loaded values to
 * drive the save and cancel buttons. setItemId reads viewLayout, so it can only run after
 * onViewCreated.
 */
package com.selnevio.app.activities.asset

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Company
import com.selnevio.app.dialogs.LimitDialog
import com.selnevio.app.extensions.countNumbersBeforeDot
import com.selnevio.app.extensions.currentCompanyPrice
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.numbersAfterDot
import com.selnevio.app.extensions.setSeparateValue
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.extensions.userPrice
import com.selnevio.app.fragments.AutoCustomPriceSwitchListener
import com.selnevio.app.fragments.NoteItemDialog
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.MaxIntFilter
import com.selnevio.app.utils.MaxNumbersDotFilter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import net.cachapa.expandablelayout.ExpandableLayout

@Suppress("DEPRECATION")
class DetailsItemFragment : Fragment(R.layout.fragment_details_item) {

    /**
     * Holding being edited, read from AssetActivity. It is used only through safe calls, so a null
     * asset gives an empty note and a count of 0.
     */
    var asset: Asset? = null
    /**
     * Company data for the holding; most handlers return early when it is null.
     */
    var company: Company? = null

    /**
     * Root view saved in onViewCreated. setItemId and updateMaxNumbersDotFilter read it, so
     * calling them earlier (for example through updateAsset) throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewLayout: View
    /**
     * Reused holder that openChangeDialog fills with the theme's background attribute; its
     * resourceId becomes the dialog window background.
     */
    val backgroundDialog = TypedValue()

    /**
     * Operation date. The date picker, setFirstDayDate and setCurrentDate change it, updateLabel
     * shows it, and button_add sends its timeInMillis.
     */
    var myCalendar: Calendar = CalendarUtils.getCalendar()
    /**
     * Pattern for the date field, formatted with Locale.US in updateLabel, so 31 December 2018
     * shows as 31.12.2018.
     */
    val myFormat = "dd.MM.yyyy"
    /**
     * Mode taken from the fragment arguments. ADD_ASSET hides save and cancel and starts the
     * amount at DEF_COUNT.
     */
    private var optionType = AssetActivity.OptionType.EDIT_ASSET

    /**
     * Flipped on each extras click: true rotates the arrow to 180 degrees, false rotates it back
     * to 0.
     */
    var isAnim = true

    /**
     * Starting amount in add mode, so the first total reads as 100 times the unit price.
     */
    private val DEF_COUNT = 100f

    /**
     * Re-reads asset and company from the activity and refills the fields through setItemId;
     * nothing is refilled when company is null.
     */
    fun updateAsset() {
        asset = (activity as AssetActivity).asset
        company = (activity as AssetActivity).assetData
        company?.let {
            setItemId(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLayout = view

        asset = (activity as AssetActivity).asset
        company = (activity as AssetActivity).assetData

        view.findViewById<LinearLayout>(R.id.comment_click).setOnClickListener {
            if (DataCache.currentPortfolio.isTotalOrBroker()) return@setOnClickListener
            openCommentDialog()
        }

        // Without premium only the read-only price row shows; with premium only the editable one
        // does. The market-price shortcut row is hidden for custom companies.
        view.findViewById<LinearLayout>(R.id.price).visibility = if (Settings.isPremiumPurchased) View.GONE else View.VISIBLE
        view.findViewById<LinearLayout>(R.id.edit_price).visibility = if (Settings.isPremiumPurchased) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.default_price).visibility = if (company?.isCustom == true) View.GONE else View.VISIBLE

        // Save is hidden for total or broker portfolios and while the activity is offline; buy and
        // sell are hidden only for total or broker portfolios.
        view.findViewById<Button>(R.id.button_save).visibility = if (DataCache.currentPortfolio.isTotalOrBroker()) View.GONE else if ((activity as AssetActivity).isOffline) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.button_buy).visibility = if (DataCache.currentPortfolio.isTotalOrBroker()) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.button_sell).visibility = if (DataCache.currentPortfolio.isTotalOrBroker()) View.GONE else View.VISIBLE

        // A missing type key falls back to EDIT_ASSET.
        optionType = AssetActivity.OptionType.valueOf(arguments?.getString("type", "EDIT_ASSET") ?: "")
        view.findViewById<Group>(R.id.edit_asset_gp).visibility = if (optionType == AssetActivity.OptionType.EDIT_ASSET) View.VISIBLE else View.GONE
        view.findViewById<Group>(R.id.add_asset_gp).visibility = if (optionType == AssetActivity.OptionType.ADD_ASSET) View.VISIBLE else View.GONE
        // The extras toggle is offered only when adding a company that no asset in the current
        // portfolio already holds.
        view.findViewById<LinearLayout>(R.id.extra_btn).visibility = if (optionType == AssetActivity.OptionType.ADD_ASSET && isFirstItem(company)) View.VISIBLE else View.GONE
        view.findViewById<ConstraintLayout>(R.id.check_price_for_new_item).visibility = if (optionType == AssetActivity.OptionType.ADD_ASSET && Settings.isPremiumPurchased) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.comment).text = asset?.note ?: ""

        view.findViewById<TextView>(R.id.custom_price_box).text = if (isFirstItem(company)) getString(R.string.auto_price_for_new) else getText(R.string.auto_price_for_old)
        view.findViewById<CheckBox>(R.id.check_auto_price).isChecked = Settings.isAutoCustomPrice
        view.findViewById<CheckBox>(R.id.check_auto_price).setOnCheckedChangeListener(AutoCustomPriceSwitchListener)

        // For total or broker portfolios the inputs are disabled rather than hidden.
        view.findViewById<EditText>(R.id.price_vol_for_one).isEnabled = !DataCache.currentPortfolio.isTotalOrBroker()
        view.findViewById<TextView>(R.id.total_price_vol).isEnabled = !DataCache.currentPortfolio.isTotalOrBroker()
        view.findViewById<EditText>(R.id.edit_amount).isEnabled = !DataCache.currentPortfolio.isTotalOrBroker()
        view.findViewById<EditText>(R.id.edit_asset_matdate).isEnabled = !DataCache.currentPortfolio.isTotalOrBroker()

        view.findViewById<LinearLayout>(R.id.comment_click).setOnClickListener {
            if (DataCache.currentPortfolio.isTotalOrBroker()) return@setOnClickListener
            openCommentDialog()
        }

        // Resets the unit price to the market price. It does nothing for total or broker
        // portfolios, for an empty amount, or when the formatted typed price already equals the
        // market price text. The numeric comparison inside catches the same match after parsing.
        // Otherwise the market price is stored as the custom price and written to the price field,
        // and to the total multiplied by the amount: a market price of 12.5 with amount 4 gives
        // 50.
        view.findViewById<LinearLayout>(R.id.default_price).setOnClickListener {
            if (DataCache.currentPortfolio.isTotalOrBroker()) return@setOnClickListener

            if (view.findViewById<EditText>(R.id.edit_amount).text.isEmpty()) return@setOnClickListener

            if (view.findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty() ||
                    Formatter.amount(view.findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue(), company ?: return@setOnClickListener) != view.findViewById<TextView>(R.id.market_price).text.toString()) {
                if (view.findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue() == view.findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue()) return@setOnClickListener
                val newPrice = company?.currentCompanyPrice() ?: return@setOnClickListener
                val newAmat = view.findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
                company ?: return@setOnClickListener
                view.findViewById<EditText>(R.id.price_vol_for_one).setText(
                        Formatter.number(DataCache.setCustomPrice(company ?: return@setOnClickListener, newPrice).currentCompanyPrice()))
                view.findViewById<TextView>(R.id.total_price_vol).text =
                        Formatter.number(DataCache.setCustomPrice(company ?: return@setOnClickListener, newPrice).currentCompanyPrice() * newAmat)
                // Limits are rebuilt because the new price may have a different digit count.
                updateMaxNumbersDotFilter()
            }
        }

        // DatePickerDialog months are zero-based like Calendar.MONTH, so they are stored
        // unchanged.
        val date = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, month)
            myCalendar.set(Calendar.DAY_OF_MONTH, day)
            updateLabel()
        }
        view.findViewById<EditText>(R.id.edit_asset_matdate).setOnClickListener {
            DatePickerDialog(activity as AssetActivity, DatePickerDialog.THEME_HOLO_LIGHT, date,
                    myCalendar[Calendar.YEAR], myCalendar[Calendar.MONTH],
                    myCalendar[Calendar.DATE]).show()
        }

        view.findViewById<ImageView>(R.id.edit_price_btn).setOnClickListener {
            (activity as AssetActivity).openPremiumActivity()
        }

        view.findViewById<Button>(R.id.button_buy).setOnClickListener {
            (activity as AssetActivity).openHistoryDialog(Enums.TransactionType.BUY)
        }
        view.findViewById<Button>(R.id.button_sell).setOnClickListener {
            (activity as AssetActivity).openHistoryDialog(Enums.TransactionType.SELL)
        }
        // Resets the date to today and refreshes the label before toggling the panel, so every
        // open or close discards a previously picked date.
        view.findViewById<LinearLayout>(R.id.extra_btn).setOnClickListener {
            setCurrentDate()
            updateLabel()
            if (view.findViewById<ExpandableLayout>(R.id.extras).isExpanded) {
                view.findViewById<ExpandableLayout>(R.id.extras).collapse()
            } else {
                view.findViewById<ExpandableLayout>(R.id.extras).expand()
            }
            // Any running rotation is cancelled before the next one starts.
            view.findViewById<ImageView>(R.id.arrow).animate().cancel()
            view.findViewById<ImageView>(R.id.arrow).animate().rotation(if (isAnim) 180f else 0f).setDuration(200)
            isAnim = !isAnim
        }

        //amount
        view.findViewById<EditText>(R.id.edit_amount).addTextChangedListener(object : TextWatcher {
            @SuppressLint("StringFormatInvalid")
            override fun afterTextChanged(editable: Editable?) {
                if (view.findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty()) return
                val cmp = company
                if (!editable?.trim().isNullOrEmpty() && editable != null && TextUtils.isDigitsOnly(editable)) {
                    val price = BigDecimal(view.findViewById<EditText>(R.id.price_vol_for_one).text.toString().replace(" ", ""))
                    if (cmp == null) return
                    val sum = price.multiply(BigDecimal(editable.toString().replace(" ", "").trim { it <= ' ' }))
                    val total = Formatter.number(sum.toDouble(), cmp.isPriceChanged())
                    view.findViewById<TextView>(R.id.total_price_vol).text = total
                    // A blank formatted result is treated as too large and replaced by the
                    // field-limit message.
                    if (view.findViewById<TextView>(R.id.total_price_vol).text.isNullOrBlank()) {
                        view.findViewById<TextView>(R.id.total_price_vol).text = view.resources.getString(R.string.field_limit_exceeded)
                    }
                } else {
                    view.findViewById<TextView>(R.id.total_price_vol).text = ""
                }
                // Runs after each edit so save and cancel follow isNonChanged.
                isShowCancelBtn()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        })

        //one
        var one: TextWatcher? = null
        // Held in a var so the watcher can pass itself to setSeparateValue while that extension
        // rewrites this same field.
        one = object : TextWatcher {
            // Each price edit stores the typed value as the company's custom price in DataCache.
            // It then sets the total from the returned company's userPrice times the amount, with
            // the amount turned into BigDecimal through its Float string. An empty amount leaves
            // everything untouched, and an empty price clears the total.
            override fun afterTextChanged(editable: Editable?) {
                if (view.findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty()) return
                if (!editable.isNullOrEmpty()) {
                    val price = editable.toString().toDoubleValue()
                    val amount = view.findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
                    val totalView = view.findViewById<TextView>(R.id.total_price_vol)
                    totalView.text = Formatter.number(DataCache.setCustomPrice(company ?: return, price).userPrice().toBigDecimal().multiply(BigDecimal(amount.toString())).toDouble(),
                            DataCache.setCustomPrice(company ?: return, price).isPriceChanged())
                    // A trailing dot means the number is still being typed, so regrouping is
                    // skipped, and so are the button and filter updates at the end.
                    if (editable.last().toString() == ".") return
                    val oldValue = Formatter.numberSeparate(editable.toString())
                    view.findViewById<EditText>(R.id.price_vol_for_one).setSeparateValue(oldValue, one ?: return)

                    if (view.findViewById<TextView>(R.id.total_price_vol).text.isNullOrBlank()) {
                        view.findViewById<TextView>(R.id.total_price_vol).text = view.resources.getString(R.string.field_limit_exceeded)
                    }
                } else {
                    view.findViewById<TextView>(R.id.total_price_vol).text = ""
                }
                isShowCancelBtn()
                // The price's digit counts feed the filters, so they are rebuilt after each
                // accepted price edit.
                updateMaxNumbersDotFilter()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        }
        view.findViewById<EditText>(R.id.price_vol_for_one).addTextChangedListener(one)

        // Restores every field from the company data, which discards the user's edits.
        view.findViewById<Button>(R.id.button_cancel).setOnClickListener {
            (company ?: return@setOnClickListener).apply {
                setItemId(this)
            }
        }
        // With no change, save just closes the activity; otherwise a confirmation dialog sends the
        // update.
        view.findViewById<Button>(R.id.button_save).setOnClickListener {
            if (view.findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty()) return@setOnClickListener
            if (view.findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty()) return@setOnClickListener
            if (isNonChanged()) {
                (activity ?: return@setOnClickListener).finish()
            } else {
                openChangeDialog()
            }
        }
        view.findViewById<Button>(R.id.button_add).setOnClickListener {
            if (view.findViewById<EditText>(R.id.price_vol_for_one).text.isNullOrEmpty()) return@setOnClickListener
            if (view.findViewById<EditText>(R.id.edit_amount).text.isNullOrEmpty()) return@setOnClickListener
            val count = view.findViewById<EditText>(R.id.edit_amount).text?.toString()?.toFloatOrNull() ?: return@setOnClickListener
            val cmp = company
            val price = view.findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()
            // By operator precedence this reads as (not auto price and company known and price not
            // changed) or not premium. Non-premium users never send a custom price. Premium users
            // send the typed price unless auto custom price is off and the price is unchanged.
            val customPrice = if (!Settings.isAutoCustomPrice && cmp != null && !cmp.isPriceChanged() || !Settings.isPremiumPurchased) null else price

            // ShareActions.canAddItem gates adding; when it returns false the daily limit dialog
            // is shown instead.
            if (ShareActions.canAddItem()) {
                (activity as AssetActivity).addItem(cmp ?: return@setOnClickListener,
                        customPrice,
                        count,
                        cmp.getCurrency(),
                        myCalendar.timeInMillis,
                        view.findViewById<TextView>(R.id.comment).text.toString())
            } else {
                LimitDialog(activity as AssetActivity, LimitDialog.Type.DAILY_LIMIT).customDialog.show()
            }
        }

        // Shows the current date even when company is null and setItemId does not run.
        updateLabel()
        company?.apply {
            setItemId(this)
        }
    }

    /**
     * Asks for confirmation before editing; no dialog opens when the amount does not parse. OK
     * sends the count. The typed price and the company currency are sent only when the typed price
     * differs numerically from the market price text; when they match, both go as null. Cancel
     * closes the activity without sending anything.
     */
    fun openChangeDialog() {
        val count = requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloatOrNull() ?: return
        // Resolved here so the window background can be applied once the dialog is shown.
        activity?.theme?.resolveAttribute(R.attr.background, backgroundDialog, true)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity as AssetActivity)
        builder.setMessage(R.string.edit_asset_dialog)
        builder.setPositiveButton("OK") { di: DialogInterface?, i: Int ->
            val cmp = company
            val price = if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()
                    == requireView().findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue()){
                cmp?.currentCompanyPrice()?.let { Formatter.number(it).toDoubleValue() } ?: return@setPositiveButton
            } else {
                requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()
            }
            val currency = if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()
                    != requireView().findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue()){
                cmp?.getCurrency()
            } else {
                null
            }
            val customPrice = if (requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()
                    != requireView().findViewById<TextView>(R.id.market_price).text.toString().toDoubleValue()){
                price
            } else {
                null
            }

            // The same daily gate as adding, shown here through the activity's own limit dialog.
            if (ShareActions.canAddItem()) {
                (activity as AssetActivity).updateItem(cmp ?: return@setPositiveButton, customPrice,
                        count, currency)
            } else {
                (activity as AssetActivity).openDayLimitDialog()
            }
        }
        builder.setNegativeButton(R.string.cancel) { di: DialogInterface?, i: Int ->
            (activity ?: return@setNegativeButton).finish()
        }
        val dialog: AlertDialog = builder.create()

        dialog.show()
        val window = dialog.window
        window?.setBackgroundDrawableResource(backgroundDialog.resourceId)
    }

    /**
     * Cancel and save show only in edit mode, and only once some field differs from the loaded
     * values; in add mode both stay hidden.
     */
    fun isShowCancelBtn() {
        requireView().findViewById<Button>(R.id.button_cancel).visibility =
                if (!isNonChanged() && optionType != AssetActivity.OptionType.ADD_ASSET) View.VISIBLE else View.GONE

        requireView().findViewById<Button>(R.id.button_save).visibility =
                if (isNonChanged() || optionType == AssetActivity.OptionType.ADD_ASSET) View.GONE else View.VISIBLE
    }

    /**
     * True when the total, amount and price texts all equal what setItemId writes for the company
     * and asset. An amount that does not parse counts as unchanged. A total that is not a number,
     * such as the field-limit message, makes toFloat throw, and that is caught as unchanged too;
     * sum is parsed only for that check.
     */
    fun isNonChanged(): Boolean {
        return try {
            val count = requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloatOrNull() ?: return true
            val sum = requireView().findViewById<TextView>(R.id.total_price_vol).text.toString().replace(" ", "").toFloat()
            requireView().findViewById<TextView>(R.id.total_price_vol).text.toString() ==
                    Formatter.number(count * (company?.userPrice() ?: 0.0), company?.isPriceChanged() ?: false)
                    && requireView().findViewById<EditText>(R.id.edit_amount).text.toString() == Formatter.count(asset?.count ?: 0f)
                    && requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString() ==
                    Formatter.number(company?.userPrice() ?: 0.0, company?.isPriceChanged() ?: false)
        } catch (e: NumberFormatException) {
            true
        }
    }

    /**
     * Picks the starting date first: the fixed first day when isContainFirstDay holds, otherwise
     * today. It then fills the currency suffixes, user price, market price, amount and total. The
     * amount is DEF_COUNT when adding, the held count when editing, or 0 without an asset; a
     * userPrice of 2.0 with 100 units gives a total of 200. Setting the price text fires the price
     * watcher, which also stores that price through setCustomPrice when the amount is already
     * filled. The total written last overrides what the watchers computed.
     */
    private fun setItemId(item: Company) {
        if (isContainFirstDay()) {
            setFirstDayDate()
        } else {
            setCurrentDate()
        }

        viewLayout.findViewById<TextView>(R.id.text_count_type).text = Formatter.countType(item.type)
        viewLayout.findViewById<TextView>(R.id.text_currency_code).text = ", ${item.getCurrency()}"
        viewLayout.findViewById<TextView>(R.id.text_currency_code_sum).text = ", ${item.getCurrency()}"
        viewLayout.findViewById<TextView>(R.id.fee_currency).text = ", ${item.getCurrency()}"

        viewLayout.findViewById<EditText>(R.id.price_vol_for_one).setText(Formatter.number(item.userPrice(), item.isPriceChanged()))
        viewLayout.findViewById<TextView>(R.id.market_price).text = Formatter.number(item.currentCompanyPrice())
        viewLayout.findViewById<TextView>(R.id.price_vol).text = Formatter.amount(item.userPrice(), item)
        val count = if (optionType == AssetActivity.OptionType.ADD_ASSET) DEF_COUNT else asset?.count ?: 0f
        viewLayout.findViewById<EditText>(R.id.edit_amount).setText(Formatter.count(count))
        viewLayout.findViewById<TextView>(R.id.total_price_vol).text = Formatter.number(item.userPrice() * count, company?.isPriceChanged() ?: false)

        // Buttons, input limits and the date label are refreshed last, once every field holds the
        // loaded values.
        isShowCancelBtn()
        updateMaxNumbersDotFilter()
        updateLabel()
    }

    /**
     * Opens the note editor prefilled with the asset note. A saved note goes to the activity's
     * editCommentItem, and dismissing does nothing.
     */
    private fun openCommentDialog() {
        NoteItemDialog(activity as AssetActivity).apply {
            if (isShow) return
            this.isShow = true
            this.noteText = asset?.note ?: ""
            this.onSave = { commentItem ->
                (this@DetailsItemFragment.activity as AssetActivity).editCommentItem(commentItem)
            }
            this.onDismiss = {
            }
        }.show((activity as AssetActivity).supportFragmentManager, "edit_dialog")
    }

    /**
     * Replaces the InputFilters of four fields. The price and fee filters are built from the digit
     * counts before and after the dot of the current price. The total's filter is built from
     * userPrice times amount. The amount gets MaxIntFilter with MaxNumbersDotFilter(16, 2).
     * Assigning filters drops the earlier ones, which is why this reruns after price changes.
     */
    @SuppressLint("StringFormatInvalid")
    fun updateMaxNumbersDotFilter() {
        val price = viewLayout.findViewById<EditText>(R.id.price_vol_for_one).text.toString().replace(" ", "").toDoubleValue()
        val count = viewLayout.findViewById<EditText>(R.id.edit_amount).text.toString().toDoubleValue()

        val oneAfter = price.numbersAfterDot
        val oneBefore = price.countNumbersBeforeDot
        viewLayout.findViewById<EditText>(R.id.price_vol_for_one).filters = arrayOf(
                MaxNumbersDotFilter(oneBefore, oneAfter)
        )

        viewLayout.findViewById<TextView>(R.id.total_price_vol).filters = arrayOf(
                MaxNumbersDotFilter(((company?.userPrice() ?: 0.0) * count).countNumbersBeforeDot,
                        ((company?.userPrice() ?: 0.0) * count).numbersAfterDot)
        )

        viewLayout.findViewById<EditText>(R.id.edit_amount).filters = arrayOf(
                MaxIntFilter(),
                MaxNumbersDotFilter(16, 2)
        )

        viewLayout.findViewById<EditText>(R.id.edit_fee).filters = arrayOf(
                MaxIntFilter(),
                MaxNumbersDotFilter(oneBefore, oneAfter)
        )
    }

    // 1546203600000 is 31.12.2018 00:00 at UTC+3; the result is decided by the last asset in the portfolio
    private fun isContainFirstDay(): Boolean {
        // For each asset, the check is whether any transaction time equals CalendarUtils.FIRST_DAY
        // in epoch milliseconds. An asset without transaction data counts as false, and an empty
        // portfolio leaves the result true.
        var check = true
        DataCache.currentPortfolio.assets.forEach { asset ->
            check = asset.transactionData?.filter {
                it.time.toEpochMilli() == CalendarUtils.FIRST_DAY
            }?.isNotEmpty() ?: false
        }
        return check
    }

    /**
     * Replaces the calendar with a fresh one from CalendarUtils instead of changing it in place;
     * the field changes only when updateLabel runs.
     */
    fun setCurrentDate() {
        myCalendar = CalendarUtils.getCalendar()
    }

    /**
     * Writes myCalendar into the date field; requireView throws once the fragment has no view.
     */
    fun updateLabel() {
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(sdf.format(myCalendar.time))
    }

    /**
     * Sets only the year, month and day, so the time-of-day fields keep whatever myCalendar held.
     * Month 11 is December because Calendar months start at 0.
     */
    private fun setFirstDayDate() {
        myCalendar[Calendar.YEAR] = 2018
        myCalendar[Calendar.MONTH] = 11
        myCalendar[Calendar.DAY_OF_MONTH] = 31
    }

    /**
     * True unless some asset in the current portfolio has data with the company's id; an empty
     * portfolio gives true.
     */
    private fun isFirstItem(company: Company?): Boolean {
        var check = true
        DataCache.currentPortfolio.assets?.forEach {
            if (company?.id == it.data.id) {
                check = false
                return@forEach
            }

        }
        return check
    }
}

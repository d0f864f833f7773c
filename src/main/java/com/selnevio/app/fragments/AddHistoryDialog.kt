/*
 * A bottom-sheet form for adding or editing one buy or sell history record of an asset. If the
 * caller sets `history` before the view is created, onViewCreated fills the fields from it, save
 * goes to onUpdate and delete goes to onRemove. Otherwise the form starts with the asset's price
 * in `currency`, today's date and an amount of 10, and save goes to onSave. The chosen date lives
 * in myCalendar, which the date picker writes and addHistory reads. Callers must set `asset` (for
 * new records) or `history`, plus `currency` and the callbacks, before the dialog is shown.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.selnevio.app.R
import com.selnevio.app.cache.Enums.TransactionType
import com.selnevio.app.data.Asset
import com.selnevio.app.data.History
import com.selnevio.app.extensions.getNumbersAfterDot
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.MaxNumbersDotFilter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.threeten.bp.DateTimeUtils

class AddHistoryDialog(activity: Activity? = null) : BottomSheetDialogFragment() {
    /**
     * The lazy fallback runs only on first access, so a null constructor argument works only once
     * the fragment is attached.
     */
    private val activity: Activity by lazy { activity ?: requireActivity() }
    lateinit var asset: Asset
    /**
     * Preselects the radio button for a new record; null preselects purchase.
     */
    var transactionType: TransactionType? = null

    var onClear: () -> Unit = {}

    /**
     * Key into the asset's and record's price maps, also shown as a suffix such as ", RUB" beside
     * the price and fee fields.
     */
    var currency: String = "RUB"

    var onSave: ((History) -> Unit) = {}
    var onRemove: ((History) -> Unit) = {}
    var onUpdate: ((History) -> Unit) = {}

    /**
     * Cleared in onDismiss.
     */
    var isShow: Boolean = false

    /**
     * Whether this lateinit field is initialized decides edit mode versus add mode throughout the
     * class.
     */
    lateinit var history: History

    /**
     * Holds the selected date, seeded from the record's time in edit mode or changed by the date
     * picker, and converted to an Instant when saving.
     */
    val myCalendar: Calendar = CalendarUtils.getCalendar()
    var onDismiss: () -> Unit = {}

    val myFormat = "dd.MM.yyyy"
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.history_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The bottom sheet's container view can only be found once the dialog is showing, so the
        // resize waits for the show listener.
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as BottomSheetDialog
            setupFullHeight(bottomSheetDialog)
        }
        return dialog
    }

    // Stretches the bottom sheet to the window height and expands it.
    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val sheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
        val behavior = sheet?.let { BottomSheetBehavior.from(it) }
        // The `!!` throws if the dialog has no design_bottom_sheet view.
        val layoutParams = sheet!!.layoutParams
        val windowHeight = getWindowHeight()
        layoutParams?.height = windowHeight
        sheet.layoutParams = layoutParams
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun getWindowHeight(): Int {
        val displayMetrics = DisplayMetrics()
        // The cast and `!!` throw if the context is null or is not an Activity.
        val activity = context as Activity?
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Values set by the caller (callbacks, asset, history) are not saved in the bundle, so a
        // recreated dialog closes itself instead of showing an unusable form.
        if (savedInstanceState != null) return dismiss()

        if (::history.isInitialized) {
            // The zone is set only in edit mode, so an existing record's date is shown in
            // GMT+03:00, while add mode formats the current time in the formatter's default zone.
            dateFormatter.timeZone = TimeZone.getTimeZone("GMT+03:00")
            myCalendar.timeInMillis = history.time.toEpochMilli()

            // If the record has no price for `currency`, the field shows 0.0 formatted.
            requireView().findViewById<EditText>(R.id.edit_price).setText(Formatter.number(history.prices?.get(currency) ?: 0.0))
            requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(dateFormatter.format(myCalendar.time))
            requireView().findViewById<EditText>(R.id.edit_amount).setText(history.count.toString())
            requireView().findViewById<Button>(R.id.button_save).text = resources.getText(R.string.change)
            requireView().findViewById<EditText>(R.id.edit_fee).setText(history.fee.toString())
            requireView().findViewById<Button>(R.id.button_delete).visibility = View.VISIBLE
            requireView().findViewById<RadioButton>(R.id.sell_type).isChecked = history.side == TransactionType.SELL
        } else if (transactionType == null)
            requireView().findViewById<RadioGroup>(R.id.type_group).check(R.id.purchase_type)
        else when (transactionType) {
            TransactionType.SELL -> requireView().findViewById<RadioGroup>(R.id.type_group).check(R.id.sell_type)
            TransactionType.BUY -> requireView().findViewById<RadioGroup>(R.id.type_group).check(R.id.purchase_type)
            else -> {}
        }

        requireView().findViewById<TextView>(R.id.text_currency_code).text = ", $currency"
        requireView().findViewById<TextView>(R.id.fee_currency).text = ", $currency"

        if (!::history.isInitialized) {
            requireView().findViewById<EditText>(R.id.edit_price).setText(Formatter.number(asset.data.prices[currency] ?: 0.0))
            requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(dateFormatter.format(CalendarUtils.currentTimeInMillis))
            requireView().findViewById<EditText>(R.id.edit_amount).setText("10")
            requireView().findViewById<Button>(R.id.button_delete).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.button_save).text = resources.getText(R.string.add_item)
            requireView().findViewById<Button>(R.id.button_delete).visibility = View.GONE
        }

        // The picker's month is zero-based like Calendar.MONTH, so it is stored directly; the time
        // of day already in myCalendar is kept.
        val date = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = month
            myCalendar[Calendar.DAY_OF_MONTH] = day
            updateLabel()
        }

        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setOnClickListener {
            val dialog = DatePickerDialog(
                activity,
                AlertDialog.THEME_HOLO_LIGHT,
                date,
                myCalendar[Calendar.YEAR],
                myCalendar[Calendar.MONTH],
                myCalendar[Calendar.DAY_OF_MONTH]
            )
            dialog.show()
        }

        requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
            // Only amount, price and date are required; the fee field is not checked before
            // parsing.
            if (requireView().findViewById<EditText>(R.id.edit_amount).text.isNotEmpty() &&
                requireView().findViewById<EditText>(R.id.edit_price).text.isNotEmpty() &&
                requireView().findViewById<EditText>(R.id.edit_asset_matdate).text.isNotEmpty()
            ) {
                // Passing the existing id makes the saved record replace the edited one; new
                // records get a null id.
                addHistory(if (::history.isInitialized) history.id else null)
            }
        }
        requireView().findViewById<Button>(R.id.button_delete).setOnClickListener {
            if (::history.isInitialized) onRemove(history)
            dismiss()
        }

        // Each price edit recomputes the decimal limit applied to the price and fee fields.
        requireView().findViewById<EditText>(R.id.edit_price).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateMaxNumbersDotFilter()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })

        updateMaxNumbersDotFilter()
    }

    private fun addHistory(id: Int?) {
        // toFloat throws NumberFormatException if the text does not parse as a number.
        val amount = requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toFloat()
        val price = requireView().findViewById<EditText>(R.id.edit_price).text.toString().toDoubleValue()
        val type = if (requireView().findViewById<RadioButton>(R.id.sell_type).isChecked) TransactionType.SELL else TransactionType.BUY
        val date = DateTimeUtils.toInstant(myCalendar)
        // Editing keeps the record's existing prices map; a new record starts with null.
        val prices = if (this::history.isInitialized) this.history.prices else null
        val fee = requireView().findViewById<EditText>(R.id.edit_fee).text.toString().toDoubleValue()
        val history = History(id, amount, currency, price, type, date, prices, fee, fees = null)

        // Edit mode is decided by whether `history` is initialized, not by the id; dismiss then
        // runs the onDismiss callback as well.
        if (this::history.isInitialized) onUpdate.invoke(history)
        else onSave.invoke(history)
        dismiss()
    }

    /**
     * Runs however the dialog closes, including after save, delete and the recreated-state early
     * dismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.isShow = false
        onDismiss.invoke()
    }

    /**
     * Builds a new formatter in the default time zone, so after a date is picked the label no
     * longer uses the GMT+03:00 zone set for edit mode.
     */
    private fun updateLabel() {
        val myFormat = "dd.MM.yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(sdf.format(myCalendar.time))
    }

    private fun updateMaxNumbersDotFilter() {
        val decimalsAfterDot = requireView().findViewById<EditText>(R.id.edit_price).text.toString().toDoubleValue().getNumbersAfterDot()
        requireView().findViewById<EditText>(R.id.edit_fee).filters = arrayOf(MaxNumbersDotFilter(16, decimalsAfterDot))
        requireView().findViewById<EditText>(R.id.edit_price).filters = arrayOf(MaxNumbersDotFilter(16, decimalsAfterDot))
        requireView().findViewById<EditText>(R.id.edit_amount).filters = arrayOf(MaxNumbersDotFilter(16, 0))
    }
}

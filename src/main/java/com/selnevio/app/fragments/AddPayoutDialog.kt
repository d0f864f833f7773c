/*
 * A bottom sheet where the user enters a payout sum and date; it stores nothing itself and hands
 * each result to callbacks that the caller supplies. If the caller sets `payout` before the sheet
 * is shown, it opens in edit mode: onResume fills the fields from that payout, and Save calls
 * onUpdate instead of onSave. The chosen date lives in myCalendar, which the date picker writes
 * and both save paths read. When currencyType is CUSTOM, Save calls onClear and then onUpdate once
 * per month over two years.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Payout
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.CalendarUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class AddPayoutDialog(activity : Activity? = null) : BottomSheetDialogFragment() {
    /**
     * Uses the activity passed to the constructor if there is one; otherwise it uses the host
     * activity, which is only available once the fragment is attached.
     */
    private val activity : Activity by lazy { activity ?: requireActivity() }
    val myCalendar = CalendarUtils.calendar
    val myFormat = "dd.MM.yyyy"
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)

    lateinit var payout : Payout
    lateinit var currencyType : AssetType
    var currency = "RUB"
    /**
     * The year in the GMT+03:00 zone; it is the first year of the custom monthly schedule.
     */
    val THIS_YEAR = Calendar.getInstance( TimeZone.getTimeZone( "GMT+03:00" )).get(Calendar.YEAR)

    var onSave : (payout : Payout) -> Unit = {}
    var onUpdate : (payout : Payout) -> Unit = {}
    var onRemove : (payout : Payout) -> Unit = {}
    var onClear : () -> Unit = {}
    var onDismiss : () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A sheet rebuilt from saved state closes itself, because the callbacks and payout set by
        // the caller are plain fields that are not restored.
        if (savedInstanceState != null) dismiss()
        // inflate the layout
        return inflater.inflate(R.layout.payout_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<TextView>(R.id.text_currency_code).text = ", $currency"

        // In edit mode the calendar moves to the payout's date, so the picker opens on it and
        // saving without picking keeps that date.
        if (::payout.isInitialized) {
            requireView().findViewById<EditText>(R.id.sum_payout).setText(payout.payout.toString())
            requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(dateFormatter.format(payout.date))
            myCalendar.timeInMillis = payout.date
        }

        // Only year, month and day are replaced, so the calendar's time of day carries into the
        // saved timestamp.
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = monthOfYear
            myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            updateLabel()
        }

        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setOnClickListener {
            val datePickerDialog : DatePickerDialog = DatePickerDialog(
                activity, AlertDialog.THEME_HOLO_LIGHT, dateSetListener,
                myCalendar[Calendar.YEAR],
                myCalendar[Calendar.MONTH],
                myCalendar[Calendar.DAY_OF_MONTH]
            )

            datePickerDialog.show()
        }

        requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
            val sumInput = requireView().findViewById<EditText>(R.id.sum_payout)
            // An empty sum or an empty date leaves the sheet open and saves nothing.
            if (sumInput.text.isEmpty()) return@setOnClickListener

            val dateInput = requireView().findViewById<EditText>(R.id.edit_asset_matdate)
            if (dateInput.text.isEmpty()) return@setOnClickListener

            // currencyType is lateinit, so it must be set before Save is tapped or this read
            // throws.
            if (currencyType == AssetType.CUSTOM)
                addCustomPayouts()
            else addPayout()
        }

        requireView().findViewById<Button>(R.id.button_delete).setOnClickListener {
            // Outside edit mode Delete only closes the sheet.
            if (::payout.isInitialized) onRemove(payout)
            dismiss()
        }
    }

    private fun addPayout() {
        if (::payout.isInitialized) {
            onUpdate(Payout(myCalendar.timeInMillis, requireView().findViewById<EditText>(R.id.sum_payout).text.toString().toDoubleValue()))
        }
        else onSave(Payout(myCalendar.timeInMillis, requireView().findViewById<EditText>(R.id.sum_payout).text.toString().toDoubleValue()))
        dismiss()
    }

    private fun addCustomPayouts() {
        val maxDays = myCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // The chosen day of month is reused for every month and cut down to that month's length,
        // so day 31 becomes 30 in April and 28 or 29 in February.
        val day = myCalendar[Calendar.DAY_OF_MONTH]
        // onClear runs before the 24 onUpdate calls, so the caller can drop older entries before
        // the new schedule arrives.
        onClear()
        // Two years of 12 months each, January of THIS_YEAR through December of the next year, all
        // with the same sum.
        for (i in THIS_YEAR .. THIS_YEAR + 1)
            for(j in 0..11) {
                val mCal = CalendarUtils.calendar
                // Today's day is dropped first, so the month set below does not roll over into
                // the next one before its length is read.
                mCal.set(Calendar.DAY_OF_MONTH, 1)
                mCal.set(Calendar.YEAR, i)
                mCal.set(Calendar.MONTH, j)
                mCal.set(Calendar.DAY_OF_MONTH, if (day > mCal.getActualMaximum(Calendar.DAY_OF_MONTH)) mCal.getActualMaximum(Calendar.DAY_OF_MONTH) else day)
                onUpdate(Payout (mCal.timeInMillis, requireView().findViewById<EditText>(R.id.sum_payout).text.toString().toDoubleValue()))
            }
        dismiss()
    }

    /**
     * The callback runs on every close, including the ones that follow Save and Delete.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }

    private fun updateLabel() {
        // Uses the same two-digit day, two-digit month and four-digit year pattern as the
        // pre-filled date.
        val simpleDateFormat = SimpleDateFormat(myFormat, Locale.US)
        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(simpleDateFormat.format(myCalendar.time))

    }
}

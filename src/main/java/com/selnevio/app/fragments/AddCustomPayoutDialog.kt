/*
 * Bottom sheet for entering or editing one payout: an amount, a pay date and an optional cut-off
 * date. The caller sets amount, payDate, cutOffDate, isCustom, currency and the callbacks before
 * showing it, and onResume copies those values into the views and calendars and wires the
 * listeners. The date pickers write into the two Calendar fields, and Save reads them back. Save
 * calls onAdd when amount is null and onUpdate otherwise, but only if something differs from the
 * starting values. Delete calls onRemove, and every dismissal ends in onDismiss.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.selnevio.app.R
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.MaxNumbersDotFilter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddCustomPayoutDialog(activity: Activity? = null) : BottomSheetDialogFragment() {
    /**
     * Lazy, so requireActivity runs only on first use, after the fragment is attached, when no
     * activity was passed to the constructor.
     */
    private val activity: Activity by lazy { activity ?: requireActivity() }

    /**
     * Writes the pay-date calendar into its field as day.month.year, for example 05.03.2024.
     */
    private fun updateMatDateLabel() {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        requireView().findViewById<EditText>(R.id.edit_asset_matdate)
            .setText(sdf.format(myCalendarPayDate.time))
    }

    private fun updateCutOffLabel() {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        requireView().findViewById<EditText>(R.id.edit_cut_off_date)
            .setText(sdf.format(myCalendarCutOffDate.time))
    }

    /**
     * Shown after the amount label as ", RUB" unless the caller changes it before onResume.
     */
    var currency: String = "RUB"

    /**
     * A null amount puts the dialog in add mode: Save reads "add" and calls onAdd; otherwise it
     * reads "change" and calls onUpdate.
     */
    var amount: Double? = null
    var payDate: Long? = null
    var cutOffDate: Long? = null
    /**
     * True shows Delete and keeps Save visible for an existing entry.
     */
    var isCustom: Boolean = false
    /**
     * Receives the parsed amount, the pay date in epoch millis and the cut-off date in millis, or
     * null when the cut-off field is empty.
     */
    var onAdd: (count: Double, payDate: Long?, cutOffDate: Long?) -> Unit =
        { _: Double, _: Long?, _: Long? -> }
    var onUpdate: (count: Double, payDate: Long?, cutOffDate: Long?) -> Unit =
        { _: Double, _: Long?, _: Long? -> }
    var onRemove: () -> Unit = {}
    var onDismiss: () -> Unit = {}

    /**
     * Hold the picked dates; the pickers write into them and Save reads their timeInMillis, so the
     * time of day is whatever the calendar already held.
     */
    val myCalendarPayDate = CalendarUtils.getCalendar()
    val myCalendarCutOffDate = CalendarUtils.getCalendar()

    val myFormat = "dd.MM.yyyy"
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The values and callbacks are plain properties that are not written to the Bundle, so a
        // restored instance would have only the defaults and closes itself.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.payout_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<TextView>(R.id.text_currency_code).text = ", $currency"
        requireView().findViewById<LinearLayout>(R.id.layout_buy_before_date).visibility =
            View.VISIBLE
        // INVISIBLE rather than GONE keeps the button's space, so an existing non-custom entry
        // shows no Save and no Delete but the layout stays the same.
        requireView().findViewById<Button>(R.id.button_save).visibility =
            if (amount == null || isCustom) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<Button>(R.id.button_delete).visibility =
            if (isCustom) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<Button>(R.id.button_save).text =
            getString(if (amount == null) R.string.add_item else R.string.change)

        requireView().findViewById<EditText>(R.id.sum_payout).filters = arrayOf<InputFilter>(
            MaxNumbersDotFilter(
                16,
                4
            )
        )
        // Only an existing entry pre-fills the amount; in add mode the field stays empty so Save's
        // empty check blocks it.
        if (amount != null) {
            requireView().findViewById<EditText>(R.id.sum_payout).setText(
                Formatter.number(
                    amount ?: 0.0
                )
            )
        }
        if (cutOffDate != null) {
            requireView().findViewById<EditText>(R.id.edit_cut_off_date)
                .setText(dateFormatter.format(cutOffDate))
            // Setting the calendar to the stored millis means an unchanged date yields the same
            // value at Save, so the change check treats it as equal.
            myCalendarCutOffDate.timeInMillis = cutOffDate!!
        }

        if (payDate != null) {
            requireView().findViewById<EditText>(R.id.edit_asset_matdate)
                .setText(dateFormatter.format(payDate))
            myCalendarPayDate.timeInMillis = payDate!!
        }

        // DatePicker months are zero-based like Calendar.MONTH, so the value is set as given, for
        // example March arrives as 2.
        val matDate =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                myCalendarPayDate.set(Calendar.YEAR, year)
                myCalendarPayDate.set(Calendar.MONTH, monthOfYear)
                myCalendarPayDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateMatDateLabel()
            }

        val beforeDate =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                myCalendarCutOffDate.set(Calendar.YEAR, year)
                myCalendarCutOffDate.set(Calendar.MONTH, monthOfYear)
                myCalendarCutOffDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateCutOffLabel()
            }

        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setOnClickListener {
            DatePickerDialog(
                activity,
                AlertDialog.THEME_HOLO_LIGHT, matDate, myCalendarPayDate.get(Calendar.YEAR),
                myCalendarPayDate.get(Calendar.MONTH),
                myCalendarPayDate.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        requireView().findViewById<EditText>(R.id.edit_cut_off_date).setOnClickListener {
            DatePickerDialog(
                activity,
                AlertDialog.THEME_HOLO_LIGHT, beforeDate, myCalendarPayDate.get(Calendar.YEAR),
                myCalendarPayDate.get(Calendar.MONTH),
                myCalendarPayDate.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Amount and pay date are required; an empty field makes Save do nothing. The cut-off date
        // is optional and becomes null when empty.
        requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.sum_payout).text.isEmpty()) return@setOnClickListener
            if (requireView().findViewById<EditText>(R.id.edit_asset_matdate).text.isEmpty()) return@setOnClickListener

            val payDate =
                if (requireView().findViewById<EditText>(R.id.edit_asset_matdate).text.isEmpty()) null else myCalendarPayDate.timeInMillis
            val dateCutOff =
                if (requireView().findViewById<EditText>(R.id.edit_cut_off_date).text.isEmpty()) null else myCalendarCutOffDate.timeInMillis
            // Compares dates by millis and the amount as text: the stored amount is formatted with
            // Formatter.number and checked against the field, so a field still showing exactly
            // that string counts as unchanged and fires no callback.
            if (!(payDate == this@AddCustomPayoutDialog.payDate && dateCutOff == this@AddCustomPayoutDialog.cutOffDate) || Formatter.number(
                    this@AddCustomPayoutDialog.amount ?: 0.0
                ) != requireView().findViewById<EditText>(R.id.sum_payout).text.toString()
            ) {
                // Add or update is chosen by whether amount was null when the dialog was set up,
                // not by isCustom.
                if (amount == null)
                    onAdd(
                        requireView().findViewById<EditText>(R.id.sum_payout).text.toString()
                            .toDoubleValue(), payDate, dateCutOff
                    )
                else
                    onUpdate(
                        requireView().findViewById<EditText>(R.id.sum_payout).text.toString()
                            .toDoubleValue(), payDate, dateCutOff
                    )
            } else {
                dismiss()
            }
            dismiss()
        }

        requireView().findViewById<Button>(R.id.button_delete).setOnClickListener {
            onRemove()
            dismiss()
        }
    }

    /**
     * Runs for every dismissal, including after Save, after Delete and the one in onCreateView for
     * a restored instance.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }
}

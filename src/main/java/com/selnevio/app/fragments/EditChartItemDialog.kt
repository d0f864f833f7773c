/*
 * Shows a bottom sheet for one chart asset, where the user can change its held count, flip a
 * dividend's paid and chart-inclusion flags, or jump to that asset's dividends or to note editing.
 * The caller fills the public fields (item, dividend, portfolio, flags, since/to and callbacks)
 * before the sheet appears, and onResume reads them to fill the views and attach listeners. Each
 * flag toggle changes the dividend object in place. A background coroutine then sends it through
 * Web.setDivInfoToDividend, and back on the main thread it calls onPaid and updateView. Dismissing
 * clears isShow and forwards to the onDismiss callback.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Dividend
import com.selnevio.app.data.Portfolio
import com.selnevio.app.utils.Formatter.companyPrice
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.Formatter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditChartItemDialog(activity: Activity? = null) : BottomSheetDialogFragment() {
    /**
     * Resolved on first use, so when no activity is passed the fragment must already be attached
     * at that point, or requireActivity throws.
     */
    private val activity: Activity by lazy { activity ?: requireActivity() }
    /**
     * Cleared in onDismiss; nothing in this class sets it to true.
     */
    var isShow = false
    /**
     * When null, onResume fills no views and attaches no listeners, so every button stays inert.
     */
    var item: Asset? = null
    var isOnlyOneItem = false
    var isPastDiv = false
    /**
     * since and to are passed unchanged to Web.setDivInfoToDividend with each flag toggle.
     */
    var since = 0L
    var to = 0L
    var onPaid: () -> Unit = { }
    var onDismiss: () -> Unit = { }
    /**
     * Receives the amount field parsed as a whole number, and only when parsing succeeds.
     */
    var onSave: (count: Int) -> Unit = { _ -> }
    var openDivForItem: (item: Asset) -> Unit = { _ -> }
    var onEditNoteClick: () -> Unit = { }
    var portfolio: Portfolio = Portfolio.emptyPortfolio
    // Failures of the background update are ignored
    val coroutineHandler =
    CoroutineExceptionHandler{
        _, _ ->
    }
    /**
     * The toggles change this object directly. When it is null they change nothing and no request
     * is sent.
     */
    var dividend: Dividend? = null

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
        ): View? {
    // The configuration fields and callbacks are plain vars that survive no recreation, so a
    // restored instance closes itself instead of showing empty data.
    if (savedInstanceState != null) dismiss()
    // Inflate the layout to use as dialog or embedded fragment
    return inflater.inflate(R.layout.edit_chart_item_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()

        item?.let { item ->
            requireView().findViewById<TextView>(R.id.text_name).text = item.data.name
            requireView().findViewById<EditText>(R.id.edit_amount).visibility = if (isPastDiv) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.price).visibility = if (isPastDiv) View.VISIBLE else View.GONE
            requireView().findViewById<Button>(R.id.button_save).visibility = if (isPastDiv) View.VISIBLE else View.GONE
            requireView().findViewById<Button>(R.id.button_div_for_item).visibility = if (isOnlyOneItem) View.GONE else View.VISIBLE
            requireView().findViewById<Button>(R.id.button_save).text = "${activity.getString(R.string.change)} ${Formatter.countType(item.data.type)}"
            requireView().findViewById<EditText>(R.id.edit_amount).setText(
                    Formatter.count(
                            item.count
                    )
            )
            // Total equals companyPrice times the typed amount; for example, price 12.5 with count
            // 4 gives 50, formatted according to item.data.
            requireView().findViewById<TextView>(R.id.total_price_vol).text =
                    Formatter.amount(
                            companyPrice(item.data) * requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toDoubleValue(),
                            item.data
                    )
            requireView().findViewById<Button>(R.id.button_div_for_item).text =
                    getString(
                            R.string.show_calendar_only,
                            item.data.name
                    )

            requireView().findViewById<EditText>(R.id.edit_amount).visibility = if (portfolio.isTotalOrBroker()) View.GONE else View.VISIBLE
            requireView().findViewById<Button>(R.id.button_save).visibility = if (portfolio.isTotalOrBroker()) View.GONE else View.VISIBLE

            updateView()

            requireView().findViewById<EditText>(R.id.edit_amount).addTextChangedListener(
                    object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            if (requireView().findViewById<EditText>(R.id.edit_amount).text.toString().isNotEmpty()) {
                                requireView().findViewById<LinearLayout>(R.id.price).visibility =
                                        View.VISIBLE
                                requireView().findViewById<TextView>(R.id.total_price_vol).text =
                                        Formatter.amount(
                                                companyPrice(item.data) * requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toDoubleValue(),
                                                item.data
                                        )
                            } else requireView().findViewById<LinearLayout>(R.id.price).visibility =
                                    View.INVISIBLE
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    }
            )

            requireView().findViewById<Button>(R.id.button_calculate_div).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The flag is flipped locally before the request, so the server receives
                        // the new value. A null dividend leaves this as a no-op.
                        dividend?.showInChart = !(dividend?.showInChart ?: false)
                        setDivInfoToDividend()
                    }
                }
            )
            requireView().findViewById<Button>(R.id.button_div_edit_paid).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            dividend?.isPaid = !(dividend?.isPaid ?: false)
                            setDivInfoToDividend()
                        }
                    }
            )
            requireView().findViewById<Button>(R.id.button_save).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Text such as "2.5" parses to null, so nothing is saved and the sheet
                            // stays open.
                            if (requireView().findViewById<EditText>(R.id.edit_amount).text.isEmpty()) return
                            requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toIntOrNull()?.let {
                                onSave.invoke(it)
                                dismiss()
                            }
                        }
                    }
            )

            requireView().findViewById<Button>(R.id.button_div_for_item).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            openDivForItem.invoke(item)
                            dismiss()
                        }
                    }
            )

            requireView().findViewById<Button>(R.id.button_div_edit_note).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            onEditNoteClick.invoke()
                            dismiss()
                        }
                    }
            )

            requireView().findViewById<TextView>(R.id.dismiss).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(view: View) {
                            dismiss()
                        }
                    }
            )
        }
    }

    /**
     * Compares the typed integer with the count truncated by toInt. For example, a count of 3.0
     * with text "3" gives false, while empty text gives null and so differs from any non-null
     * count.
     */
    fun isEdit(): Boolean {
        return requireView().findViewById<EditText>(R.id.edit_amount).text.toString().toIntOrNull() != item?.count?.toInt()
    }

    /**
     * The default portfolio id is read from DataCache at each call, not when the dialog is
     * created.
     */
    private fun setDivInfoToDividend(portfolioId: Int = DataCache.currentPortfolioId) {
        // Each call gets its own scope, and the handler swallows errors. A failed request
        // therefore skips onPaid and updateView, while the local flag change stays in place.
        CoroutineScope(Job() + coroutineHandler).launch {
            // A null dividend ends the coroutine here, before any request is made.
            Web.setDivInfoToDividend(
                    portfolioId,
                    dividend ?: return@launch,
                    since,
                    to
            )

            // Switches to the main thread because updateView touches views and onPaid may do the
            // same.
            launch(Dispatchers.Main) {
                onPaid.invoke()
                updateView()
            }
        }
    }

    /**
     * isShow is reset before the callback runs, so the callback already sees the sheet as closed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
        onDismiss.invoke()
    }

    /**
     * Redraws the two dividend buttons from the current flags. A null dividend shows no check icon
     * and the include label.
     */
    fun updateView() {
        if (dividend?.isPaid == true) requireView().findViewById<Button>(R.id.button_div_edit_paid).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_check_white_24dp,
                0,
                0,
                0
        )
        else requireView().findViewById<Button>(R.id.button_div_edit_paid).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
        )
        // The label names the action a tap will take: an included dividend offers exclusion, and
        // any other state offers inclusion.
        if (dividend?.showInChart == true) requireView().findViewById<Button>(R.id.button_calculate_div).setText(
                R.string.exclude_for_calculate
        )
        else requireView().findViewById<Button>(R.id.button_calculate_div).setText(R.string.include_for_calculate)
    }
}

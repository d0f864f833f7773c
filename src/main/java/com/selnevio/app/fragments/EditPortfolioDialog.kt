/*
 * Shows a bottom sheet for editing one portfolio's settings: its name, currency, whether taxes
 * apply and the fee percent, and whether it counts in the total; it also offers delete and a menu
 * for copying the portfolio by scale. The caller must set portfolio and the callbacks before
 * showing it. onResume fills the views from portfolio, Settings and DataCache, and wires listeners
 * that write into the currency and feePercent fields. Saving sends those fields, plus the switch
 * and checkbox states, through Web on a background coroutine. It then stores the taxes flag on the
 * main thread and calls onUpdate or onSave before dismissing.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Portfolio
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CurrencyUtils
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.shawnlin.numberpicker.NumberPicker

import java.util.Currency

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditPortfolioDialog(activity: Activity? = null) : BottomSheetDialogFragment() {
    /**
     * Uses the constructor argument when one was given, otherwise the host activity, resolved on
     * first access so that requireActivity is not called before the fragment is attached.
     */
    private val activity: Activity by lazy { activity ?: requireActivity() }
    /**
     * Must be assigned before the dialog resumes, because onResume reads it straight away.
     */
    lateinit var portfolio: Portfolio
    var portfolioName: String? = null
    var onDismiss: () -> Unit = {}
    var onSave: (String) -> Unit = {}
    var onRemove: () -> Unit = {}
    var onUpdate: () -> Unit = {}
    /**
     * A null value means the last spinner entry ("auto") is selected; saveSettings sends it as an
     * empty string.
     */
    var currency: String? = Settings.getPortfolioCurrency()
    /**
     * Holds the value shown by the picker; 13 is the fallback when the portfolio has no stored
     * fee.
     */
    var feePercent: Int = 13
    /**
     * The empty handler discards any exception thrown by coroutines on scope, so a failed Web call
     * ends that coroutine without any callback running.
     */
    val handler = CoroutineExceptionHandler { _, _ -> }
    val scope = CoroutineScope(Job() + handler)
    /**
     * Built from the raw constructor argument, which may be null, not from the lazy activity
     * property above.
     */
    val portfolioFromUrlDialog = AddPortfolioFromUrlDialog(activity)
    val menuPortfolioDialog = MenuPortfolioDialog()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A restored instance is dismissed because portfolio and the callbacks are assigned only
        // by the caller and are not in the saved state.
        if (savedInstanceState != null) dismiss()
        return inflater.inflate(R.layout.edit_portfolio_dialog, container, false)
    }

    /**
     * All setup runs again on every resume, and each listener is replaced rather than added;
     * nothing is set up when portfolio.name is null.
     */
    override fun onResume() {
        super.onResume()
        val checkBox = requireView().findViewById<CheckBox>(R.id.in_total_box)
        // Portfolios without settings default to being shown in the total.
        checkBox.isChecked = portfolio.settings?.showInTotal ?: true
        portfolio.name?.let {
            portfolioName = it

            // Hidden for the TOTAL type, or when at most one portfolio exists, since there is
            // nothing to total.
            requireView().findViewById<LinearLayout>(R.id.in_total).visibility =
                if (portfolio.type == Enums.PortfolioType.TOTAL || DataCache.getAllPortfolios().size <= 1)
                    View.GONE
                else
                    View.VISIBLE

            requireView().findViewById<ConstraintLayout>(R.id.btn_taxes).visibility =
                if (portfolio.isTotal()) View.GONE else View.VISIBLE

            requireView().findViewById<Switch>(R.id.sw_taxes).isChecked =
                Settings.isTaxes(portfolio.id)

            requireView().findViewById<Switch>(R.id.sw_taxes).setOnClickListener {
                Log.d(DataCache.TAP_TAG, "sw_taxes ${activity.componentName?.shortClassName}")
                // Users without premium are sent to the premium screen tagged "taxes". For premium
                // users, the picker follows the switch state after the click.
                if (!Settings.isPremiumPurchased()) {
                    val intent = Intent(activity, PremiumActivity::class.java)
                    intent.putExtra("from", "taxes")
                    startActivity(intent)
                } else {
                    requireView().findViewById<NumberPicker>(R.id.number_picker).visibility =
                        if (requireView().findViewById<Switch>(R.id.sw_taxes).isChecked) View.VISIBLE else View.GONE
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxes)
                }
            }

            requireView().findViewById<EditText>(R.id.edit_msg)
                .setText(Editable.Factory.getInstance().newEditable(portfolioName))

            // Delete is offered only outside MainActivity, with at least two portfolios, for a
            // non-TOTAL portfolio, and with premium.
            val isShowButton = activity !is MainActivity && DataCache.sizePortfolios >= 2 &&
                    portfolio.type != Enums.PortfolioType.TOTAL && Settings.isPremiumPurchased()
            requireView().findViewById<Button>(R.id.button_delete).visibility =
                if (isShowButton) View.VISIBLE else View.GONE

            requireView().findViewById<ImageView>(R.id.portfolio_menu).setOnClickListener {
                openPortfolioMenu()
            }

            // Each entry's index matches CurrencyUtils.getCurrencies(), and "auto" is appended
            // last; onItemSelected relies on this order.
            val list = ArrayList<String>()
            for (curr in CurrencyUtils.getCurrencies())
                Currency.getInstance(curr).let { list.add("${it.displayName}, ${CurrencyUtils.getSymbol(curr)}") }
            list.add(getString(R.string.auto))
            val adapter = ArrayAdapter(
                SelneVioApp.instance,
                android.R.layout.simple_spinner_dropdown_item,
                list
            )
            val spinner = requireView().findViewById<Spinner>(R.id.currency_spinner)
            spinner.adapter = adapter

            requireView().findViewById<NumberPicker>(R.id.number_picker).orientation =
                LinearLayout.HORIZONTAL
            requireView().findViewById<NumberPicker>(R.id.number_picker).value =
                portfolio.settings?.feePercent ?: feePercent
            // Reread from the picker so feePercent matches the value it actually shows.
            feePercent = requireView().findViewById<NumberPicker>(R.id.number_picker).value
            // No stored currency selects the trailing "auto" entry. Otherwise the entry at the
            // code's index in the currency list is selected.
            if (portfolio.settings?.currency == null)
                requireView().findViewById<Spinner>(R.id.currency_spinner).setSelection(list.size - 1)
            else {
                requireView().findViewById<Spinner>(R.id.currency_spinner)
                    .setSelection(
                        CurrencyUtils.getCurrencies().indexOf(portfolio.settings?.currency ?: return)
                    )
            }
            requireView().findViewById<Button>(R.id.button_save).setOnClickListener {
                saveSettings()
            }
            requireView().findViewById<Button>(R.id.button_delete).setOnClickListener {
                onRemove()
                dismiss()
            }

            requireView().findViewById<NumberPicker>(R.id.number_picker)
                .setOnValueChangedListener { _, _, newVal -> feePercent = newVal }
            requireView().findViewById<ConstraintLayout>(R.id.btn_taxes).setOnClickListener {
                Log.d(DataCache.TAP_TAG, "btn_taxes ${activity.componentName?.shortClassName}")
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToTaxes)
                if (!Settings.isPremiumPurchased()) {
                    val intent = Intent(activity, PremiumActivity::class.java)
                    intent.putExtra("from", "taxes")
                    startActivity(intent)
                } else {
                    // Tapping the row toggles the switch in code, so the row and the switch behave
                    // the same for premium users.
                    requireView().findViewById<Switch>(R.id.sw_taxes).isChecked =
                        !requireView().findViewById<Switch>(R.id.sw_taxes).isChecked

                    requireView().findViewById<NumberPicker>(R.id.number_picker).visibility =
                        if (requireView().findViewById<Switch>(R.id.sw_taxes).isChecked) View.VISIBLE else View.GONE
                }
            }
            requireView().findViewById<Spinner>(R.id.currency_spinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Example: with 5 currencies the list holds 6 entries, so position 5 gives
                    // null (auto) and position 2 gives getCurrencies()[2].
                    currency =
                        if (list.size == position + 1) null else CurrencyUtils.getCurrencies()[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            requireView().findViewById<ConstraintLayout>(R.id.btn_taxes).visibility =
                if (portfolio.isTotal()) View.GONE else View.VISIBLE

            // The picker shows only for non-total portfolios that already have taxes enabled.
            requireView().findViewById<NumberPicker>(R.id.number_picker).visibility =
                if (!portfolio.isTotal() && Settings.isTaxes(portfolio.id)) View.VISIBLE else View.GONE

            requireView().findViewById<TextView>(R.id.text_name).visibility =
                if (portfolio.isTotal()) View.GONE else View.VISIBLE

            requireView().findViewById<EditText>(R.id.edit_msg).visibility =
                if (portfolio.isTotal()) View.GONE else View.VISIBLE
        }
    }

    private fun saveSettings() {
        // An empty name aborts the save with no message. The text is not trimmed, so a name of
        // only spaces passes.
        if (requireView().findViewById<EditText>(R.id.edit_msg).text.isEmpty()) return

        val newName = requireView().findViewById<EditText>(R.id.edit_msg).text.toString()
        if (newName.isEmpty()) return

        // Total portfolios send no fee of their own, so the Web call receives the default 13.
        val newFeePercent = if (portfolio.isTotal()) null else feePercent
        // No dispatcher is in the scope's context, so the network call runs on
        // Dispatchers.Default; view access and callbacks are moved to Main below.
        scope.launch {
            Web.updatePortfolioSettings(
                currency ?: "",
                newFeePercent ?: 13,
                requireView().findViewById<Switch>(R.id.sw_taxes).isChecked,
                requireView().findViewById<CheckBox>(R.id.in_total_box).isChecked,
                portfolio.id
            )

            launch(Dispatchers.Main) {
                // Saved without an id, unlike Settings.isTaxes(portfolio.id), which is read in
                // onResume.
                Settings.setTaxes(requireView().findViewById<Switch>(R.id.sw_taxes).isChecked)
                // An unchanged name on a regular portfolio only needs onUpdate. A renamed
                // portfolio, or any TOTAL one, goes through onSave with the new name.
                if (newName == portfolioName && portfolio.type != Enums.PortfolioType.TOTAL)
                    onUpdate()
                else
                    onSave(newName)
                dismiss()
            }
        }
    }

    private fun openPortfolioMenu () {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToItemMenu)
        if (menuPortfolioDialog.isVisible) return // prevents double open
        // The menu holds no portfolio of its own; the scale action is bound here to the portfolio
        // this dialog edits.
        menuPortfolioDialog.onScale = { openCopyByScalePortfolioDialog(portfolio) }
        menuPortfolioDialog.show(childFragmentManager, "edit_dialog")
    }

    private fun openCopyByScalePortfolioDialog (portfolio: Portfolio) {
        if (portfolioFromUrlDialog.isVisible) return // prevents double open
        // Pre-fills the copy dialog with this portfolio's assets and name, with sharing turned
        // off.
        portfolioFromUrlDialog.assets = portfolio.assets
        portfolioFromUrlDialog.name = portfolio.name ?: ""
        portfolioFromUrlDialog.share = false
        portfolioFromUrlDialog.onDismiss = {}
        // After the copy is created, the copy dialog is closed and onUpdate runs. Then
        // saveSettings also saves this dialog's pending edits and dismisses it.
        portfolioFromUrlDialog.addPortfolio = { name, assets ->
            scope.launch {
                Web.createPortfolio(name, assets)
                launch(Dispatchers.Main) {
                    portfolioFromUrlDialog.dismiss()
                    onUpdate()
                    saveSettings()
                }
            }
        }
        portfolioFromUrlDialog.show(childFragmentManager, "add_portfolio_from_url")
    }

    /**
     * Runs the fragment's own dismiss handling first, then notifies the caller through the
     * onDismiss callback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }
}

/*
 * Shows a full-height bottom sheet for creating or editing a user-defined asset (name, type,
 * currency, price, nominal, maturity date and payouts) and sends it to the server through Web. Two
 * radio groups behave as one four-way type choice, and the chosen type drives which fields are
 * shown and sent. When a company is set before showing, the form is prefilled and saving updates
 * that asset instead of adding one. Network calls run in fresh coroutine scopes and switch to the
 * main dispatcher before touching views or invoking the caller's callbacks.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.R
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.adapters.PayoutAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.CustomItem
import com.selnevio.app.data.Payout
import com.selnevio.app.extensions.isPriceChanged
import com.selnevio.app.extensions.toDoubleValue
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.CurrencyUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.InputLessFilter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CustomItemDialog (activity : AppCompatActivity? = null) : BottomSheetDialogFragment() {
    /**
     * Prefers the activity passed to the constructor and otherwise falls back to the host; being
     * lazy, requireActivity is only reached on first use, after the fragment is attached.
     */
    private val activity : AppCompatActivity by lazy { activity ?: requireActivity() as AppCompatActivity }
    /**
     * When non-null before onViewCreated, the form is prefilled from it and its id is the target
     * of update and remove calls.
     */
    var company : Company? = null
    var isEdit : Boolean = false
    var isShow : Boolean = false
    var customName : String = ""
    val myFormat = "dd.MM.yyyy"
    /**
     * Formats the maturity date for display, e.g. day 5 of the third month shows as "05.03."
     * followed by the four-digit year.
     */
    val dateFormatter = SimpleDateFormat(myFormat, Locale.US)
    var currency : String = "USD"
    var currentType: AssetType = AssetType.STOCK
    var onDismiss : () -> Unit = {}
    var onCreate : () -> Unit = {}
    var onRemove : () -> Unit = {}
    /**
     * Guard shared by both type listeners so that clearing one group from inside the other's
     * listener is not treated as a new user choice.
     */
    var isChecking : Boolean = true
    /**
     * Holds the chosen maturity date; the date picker opens on it and a bond's matDate is read
     * from it on save.
     */
    val myCalendar : Calendar = CalendarUtils.getCalendar()
    private var payoutsAdapter : PayoutAdapter = PayoutAdapter()
    var onUpdate : (Asset) -> Unit = {}
    /**
     * Reused holder for the theme background attribute applied to the remove confirmation window.
     */
    val backgroundRemoveDialog = TypedValue()
    /**
     * The kotlinx CoroutineExceptionHandler companion is its context key, so this element takes
     * the exception-handler slot in each scope it is added to.
     */
    val handler : CoroutineExceptionHandler = CustomItemExceptionHandler(CoroutineExceptionHandler)

    /**
     * Listener for the second group (custom and ETF); a check here clears the first group so only
     * one of the four types is ever selected.
     */
    private val typeGroup2Listener : RadioGroup.OnCheckedChangeListener = object :  RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
            if (checkedId != -1) {
                if(isChecking) {
                    isChecking = false
                    // The other group's listener is detached while it is cleared so clearCheck
                    // does not call back into it, then reattached.
                    requireView().findViewById<RadioGroup>(R.id.type_group).setOnCheckedChangeListener(null)
                    requireView().findViewById<RadioGroup>(R.id.type_group).clearCheck()
                    requireView().findViewById<RadioGroup>(R.id.type_group).setOnCheckedChangeListener(typeGroupListener)
                    when(checkedId) {
                        R.id.our_type -> { updateItemType(AssetType.CUSTOM) }
                        R.id.etf_type -> { updateItemType(AssetType.ETF) }
                    }
                }
            }
            // Reset unconditionally, so a -1 callback from clearCheck also leaves the guard ready
            // for the next real choice.
            isChecking = true
        }
    }

    /**
     * Mirror of typeGroup2Listener for the first group (bond and stock), clearing the second group
     * on a check.
     */
    private val typeGroupListener : RadioGroup.OnCheckedChangeListener = object :  RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
            if (checkedId != -1) {
                if(isChecking) {
                    isChecking = false
                    requireView().findViewById<RadioGroup>(R.id.type_group_2).setOnCheckedChangeListener(null)
                    requireView().findViewById<RadioGroup>(R.id.type_group_2).clearCheck()
                    requireView().findViewById<RadioGroup>(R.id.type_group_2).setOnCheckedChangeListener(typeGroup2Listener)
                    when(checkedId) {
                        R.id.bond_type -> { updateItemType(AssetType.BOND) }
                        R.id.stock_type -> { updateItemType(AssetType.STOCK) }
                    }
                }
            }
            isChecking = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.custom_item_dialog, container, false);
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog: Dialog = super.onCreateDialog(savedInstanceState);
        // The bottom sheet view exists only once the dialog is shown, so the height is set in the
        // show listener.
        dialog.setOnShowListener (object : DialogInterface.OnShowListener{
            override fun onShow(di: DialogInterface?) {
                val bottomSheetDialog = di as BottomSheetDialog
                setupFullHeight(bottomSheetDialog);
            }
        });
        return dialog;
    }

    /**
     * Stretches the sheet container to the full window height and expands it, so it opens fully
     * instead of peeking.
     */
    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheet : FrameLayout = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        var behavior = BottomSheetBehavior.from(bottomSheet);
        var layoutParams: ViewGroup.LayoutParams? = bottomSheet.getLayoutParams();
        var windowHeight : Int = getWindowHeight();
        if(layoutParams != null) layoutParams.height = windowHeight
        bottomSheet.setLayoutParams(layoutParams)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Requires the context to be an Activity; the non-null assertion throws otherwise.
     */
    private fun getWindowHeight() : Int {
        // Calculate window height for fullscreen use
        var displayMetrics = DisplayMetrics();
        (getContext() as Activity?)!!.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated instance is dismissed at once, because company and the callback lambdas are
        // plain fields set by the caller and are not part of the saved state.
        if (savedInstanceState != null) return dismiss()
        // Default nominal for a new item; the save button requires this field to be non-empty even
        // for non-bond types.
        requireView().findViewById<EditText>(R.id.edit_nominal).setText("1000")
        requireView().findViewById<RadioGroup>(R.id.type_group).clearCheck()
        requireView().findViewById<RadioGroup>(R.id.type_group_2).clearCheck()
        requireView().findViewById<RadioGroup>(R.id.type_group).setOnCheckedChangeListener(typeGroupListener)
        requireView().findViewById<RadioGroup>(R.id.type_group_2).setOnCheckedChangeListener(typeGroup2Listener)
        val rb : RadioButton = requireView().findViewById<RadioButton>(R.id.stock_type)
        // Checking stock fires typeGroupListener, which clears the second group and calls
        // updateItemType(STOCK), so a new item starts as a stock.
        rb.isChecked= true

        requireView().findViewById<Button>(R.id.btn_currency).setOnClickListener {
            CurrencyUtils.openCurrencyDialog(activity, activity.layoutInflater, { updateCurrency(it) }, null, false)
        }

        requireView().findViewById<LinearLayout>(R.id.add_date).setOnClickListener {
            openAddPayoutDialog()
        }
        val nominal = requireView().findViewById<EditText>(R.id.edit_nominal)
        nominal.filters = arrayOf<InputFilter>(object : InputLessFilter() {})
        if(customName != "") { requireView().findViewById<EditText>(R.id.txt_name).setText(customName) }
        if(this.company != null) {
            setCompanyInfo(this.company!!)
        }
    }

    /**
     * Switches the form to edit mode: the add button becomes apply, remove becomes visible and
     * isEdit routes saving to updateCustomAsset.
     */
    private fun setCompanyInfo(company : Company) {
        requireView().findViewById<EditText>(R.id.txt_name).setText(company.name)
        requireView().findViewById<Button>(R.id.button_add).setText(R.string.added_asset_apply)
        isEdit = true
        requireView().findViewById<Button>(R.id.button_remove).visibility = View.VISIBLE
        // A company without a nominal shows the same 1000 default as a new item.
        requireView().findViewById<EditText>(R.id.edit_nominal).setText((company.nominal ?: 1000).toString())
        requireView().findViewById<RadioButton>(R.id.bond_type).isChecked = company.type == AssetType.BOND
        requireView().findViewById<RadioButton>(R.id.stock_type).isChecked = company.type == AssetType.STOCK
        requireView().findViewById<RadioButton>(R.id.etf_type).isChecked = company.type == AssetType.ETF
        // Each assignment can fire a type listener; the explicit updateItemType below sets the
        // views and currentType even if no listener changes anything.
        requireView().findViewById<RadioButton>(R.id.our_type).isChecked = company.type == AssetType.CUSTOM
        updateItemType(company.type)
        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(dateFormatter.format(company.matDate))
        // Moves the calendar to the stored date so the picker opens on it and saving without
        // touching the picker keeps it.
        myCalendar.timeInMillis = company.matDate
        currency = company.baseCurrency
        // Only the price in the base currency is shown; a missing entry shows as 0.
        requireView().findViewById<EditText>(R.id.price_vol_for_one).setText(Formatter.number(company.prices[currency] ?: 0.0, company.isPriceChanged()))
        company.payments?.forEach {
            payoutsAdapter.addPayout(Payout(it.key, it.value), currency)
        }
    }

    /**
     * The currency and type views are reapplied from the fields on every resume, and all click
     * listeners are reassigned here rather than in onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        updateCurrency(currency);
        updateItemType(currentType);

        val rvPayouts = requireView().findViewById<RecyclerView>(R.id.asset_payouts)

        rvPayouts.layoutManager = LinearLayoutManager(activity)
        rvPayouts.adapter = payoutsAdapter
        payoutsAdapter.onClickListener = {
            openAddPayoutDialog(it)
        }

        val dateListener = object:  DatePickerDialog.OnDateSetListener {
            // DatePicker and Calendar both count months from zero, so month is passed through
            // unchanged.
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }
        }

        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setOnClickListener {
            DatePickerDialog(activity, AlertDialog.THEME_HOLO_LIGHT, dateListener,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.button_remove).setOnClickListener {
            activity.theme.resolveAttribute(R.attr.background, backgroundRemoveDialog, true);
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.delete_confirm)
            builder.setMessage(R.string.delete_history_message)
            builder.setPositiveButton("OK") { dialog, which ->
                removeCustomItem()
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which ->
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()

            dialog.getWindow()?.setBackgroundDrawableResource(backgroundRemoveDialog.resourceId);
        }

        // Saving needs non-empty name, price and nominal; if any is empty the click does nothing
        // and no message is shown.
        requireView().findViewById<Button>(R.id.button_add).setOnClickListener {
            val name = requireView().findViewById<EditText>(R.id.txt_name).text.toString()
            if(name.isNotEmpty()) {
                val price = requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString()
                if(price.isNotEmpty()) {
                    val nominal = requireView().findViewById<EditText>(R.id.edit_nominal).text.toString()
                    if(nominal.isNotEmpty()) {
                        // Derives the market code from the currency; any currency other than the
                        // three listed falls back to "GB".
                        val country = when(currency) {
                            "EUR" -> "DE"
                            "RUB" -> "RU"
                            "USD" -> "WW"
                            else -> "GB"
                        }

                        var prices = mutableMapOf<String, Double>()
                        // Nominal and maturity date are sent only for bonds; for every other type
                        // both are null, whatever the hidden fields hold.
                        val actualNominal = if (currentType == AssetType.BOND) { requireView().findViewById<EditText>(R.id.edit_nominal).text.toString().toDoubleValue() } else null
                        val customName = requireView().findViewById<EditText>(R.id.txt_name).text.toString().trim()
                        val matDate = if (currentType == AssetType.BOND) myCalendar.timeInMillis else null
                        // The prices map always holds a single entry, keyed by the currently
                        // selected currency.
                        prices[currency] = requireView().findViewById<EditText>(R.id.price_vol_for_one).text.toString().toDoubleValue()

                        val customItem = CustomItem(baseCurrency =  currency, market = country, matDate = matDate, name = customName, nominal = actualNominal, payments = payoutsAdapter.getPayoutsMap(), prices = prices, type = currentType.toString())

                        if(isEdit) {
                            updateCustomAsset(customItem)
                        } else {
                            addCustomItem(customItem)
                        }
                    }
                }
            }
        }
    }

    private fun removeCustomItem() {
        // Each call builds its own scope, so the request is not cancelled when the dialog closes;
        // with no dispatcher given the Web call runs on Dispatchers.Default.
        CoroutineScope(Job() + handler).launch {
            Web.removeCustomItem(company?.id ?: 0)

            // Runs only after the Web call returns; if it throws, the handler receives the
            // exception, this block never runs and the dialog stays open.
            launch(Dispatchers.Main) {
                onRemove()
                dismiss();
            }
        }
    }

    /**
     * Adds to the portfolio currently selected in DataCache; on success a snackbar names the item
     * and portfolio and the dialog closes.
     */
    private fun addCustomItem(customItem: CustomItem) {
        CoroutineScope(Job() + handler).launch {
           Web.addCustomItem(DataCache.currentPortfolioId, customItem)

           launch(Dispatchers.Main)
            {
                var msg = String.format(getString(R.string.added_in_portfolio), customItem.name,  DataCache.currentPortfolio.name);
                (activity as MainActivity).onCallSnack(msg)
                dismiss();
            }
        }
    }

    /**
     * Sends the edited item for the company being edited; this method does not dismiss, so closing
     * the dialog is left to the onUpdate callback.
     */
    private fun updateCustomAsset(customItem: CustomItem) {
        CoroutineScope(Job() + handler).launch {
            var updatedAsset = Web.updateCustomAsset(company?.id ?: 0, DataCache.currentPortfolioId, customItem);

            launch(Dispatchers.Main)
            {
                onUpdate(updatedAsset!!);
            }
        }
    }

    /**
     * Only bonds show the maturity date, nominal and bond note; only the custom type relabels the
     * payouts header as monthly.
     */
    private fun updateItemType(itemType: AssetType) {
        requireView().findViewById<TextView>(R.id.payouts).text =
            if(itemType == AssetType.CUSTOM) getString(R.string.monthly_payout) else getText(R.string.added_asset_payouts)
        requireView().findViewById<LinearLayout>(R.id.matdate).visibility = if(itemType == AssetType.BOND) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.nominal).visibility = if(itemType == AssetType.BOND) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.txt_bond).visibility = if(itemType == AssetType.BOND) View.VISIBLE else View.GONE

        this.currentType = itemType;
    }

    /**
     * A null payout opens the payout dialog for a new entry; otherwise it edits that payout, and
     * onUpdate replaces that same original in the adapter.
     */
    private fun openAddPayoutDialog(payout : Payout? = null) {
        var addDialog = AddPayoutDialog(activity).apply {
            payout?.let { this.payout = it }
            this.currency = this@CustomItemDialog.currency
            this.currencyType = this@CustomItemDialog.currentType
        }

        addDialog.show(activity.supportFragmentManager, "new_dialog")

        // Assigning callbacks after show works because the payout dialog reads them only when the
        // user acts.
        addDialog.onSave = {
            payoutsAdapter.addPayout(it, currency)
        }

        addDialog.onUpdate = {
            payoutsAdapter.updatePayout(it, payout)
        }

        addDialog.onClear = {
            payoutsAdapter.clearDate()
        }

        addDialog.onRemove = {
            payoutsAdapter.removePayout(it)
        }
    }

    /**
     * Called from the currency picker and on resume; keeps the button symbol, code label, field
     * and payout adapter on the same currency.
     */
    fun updateCurrency(currency : String) {
        requireView().findViewById<Button>(R.id.btn_currency).text = CurrencyUtils.getSymbol(currency)
        requireView().findViewById<TextView>(R.id.text_currency_code).text = ", $currency"
        this.currency = currency;
        payoutsAdapter.updateCurrency(currency)
    }

    private fun updateLabel() {
        requireView().findViewById<EditText>(R.id.edit_asset_matdate).setText(
            dateFormatter.format(myCalendar.time)
        )
    }

    /**
     * Resets isShow before notifying the caller, so a callback that shows the dialog again sees it
     * as closed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false;
        onDismiss();
    }
}

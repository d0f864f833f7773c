/*
 * Edits a screener filter in a full-height bottom sheet and writes the result back to Settings.
 * The current screener is copied into input fields, and the user changes asset type, exchange,
 * yield and price ranges, the ISIN switch, sectors and payment month. onCreateDialog expands the
 * sheet once it is shown. onViewCreated wires every button and calls setData, which fills the
 * fields and starts getSectors, a background fetch that builds one chip per sector on the main
 * thread. assetFilter, exchangeFilter and currentScreener are shared working state: the picker
 * dialogs change them and saveData reads them to build the stored Screener.
 */
package com.selnevio.app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.selnevio.app.R
import com.selnevio.app.activities.BuildPortfolioActivity
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Screener
import com.selnevio.app.data.SectorData
import com.selnevio.app.extensions.toIntValue
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.filter_dialog.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ownerActivity is optional; when it is null the fragment's own activity is used instead. Several
 * handlers cast it to CompaniesActivity, so any other activity throws ClassCastException on those
 * paths.
 */
class FilterDialog(ownerActivity: Activity? = null) : BottomSheetDialogFragment() {
    /**
     * Lazy, so requireActivity is only called on first use, after attach; reading this before the
     * fragment is attached with a null argument would throw.
     */
    private val ownerActivity: Activity by lazy { ownerActivity ?: requireActivity() }

    /**
     * Cleared in onDismiss; nothing in this class sets it true.
     */
    var isShow = false
    var viewLayout: View? = null
    /**
     * Invoked by saveData after the new screener is stored in Settings and the sheet is dismissed.
     */
    var onUpdate: () -> Unit = {}

    /**
     * Read once from Settings when the fragment is built. Later paymentMonth edits are written
     * straight into this object, and openScreenDialog can swap it for another screener.
     */
    var currentScreener = Settings.currentScreener
    /**
     * Working copies of the type and market, changed by the picker dialogs and only persisted by
     * saveData or defaultFilter.
     */
    var assetFilter = currentScreener.type
    var exchangeFilter = currentScreener.market
    /**
     * Each flag says which way the next click turns its arrow: true rotates to 180, false back to
     * 0, and the flag flips after every click.
     */
    var isAnimSectors = true
    var isAnimPrice = true
    var isAnimYield = true
    /**
     * Rebuilt from the checked chips on every save, so it never keeps stale entries between saves.
     */
    private val chooseSectorList = ArrayList<Int>()

    /**
     * A chip's id is its index in this list, which lets saveData turn checked chip ids back into
     * sector ids.
     */
    private var sectorsList = ArrayList<SectorData>()

    /**
     * Seeds the date picker. The set listener overwrites its year and month, so the picker reopens
     * on the last chosen month.
     */
    var myCalendar: Calendar = CalendarUtils.getCalendar()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.filter_dialog, container, false)
    }

    /**
     * The height change waits for the show listener because the sheet container view only exists
     * once the dialog is showing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            setupFullHeight(bottomSheetDialog)
        }
        return dialog
    }

    /**
     * Finds the library's design_bottom_sheet container, which `!!` requires to exist. Its height
     * becomes the full window height and its state is forced to expanded, so the sheet opens fully
     * instead of at its peek height.
     */
    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheet =
            bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        val layoutParams = bottomSheet.layoutParams
        if (layoutParams != null) {
            layoutParams.height = windowHeight
        }
        bottomSheet.layoutParams = layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Height in pixels of the display the hosting Activity's window is on; this throws if context
     * is null or is not an Activity.
     */
    private val windowHeight: Int
        get() {
            val displayMetrics = DisplayMetrics()
            (context as Activity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment recreated from saved state is built with no argument, so it has the default
        // no-op onUpdate. It is closed instead of being shown without its caller's wiring.
        if (savedInstanceState != null) return dismiss()
        viewLayout = view

        // Opens BuildPortfolioActivity for a result, using the owner's RC_SIGN_IN value as the
        // request code; the result goes to CompaniesActivity, not to this sheet.
        requireView().get_lucky.setOnClickListener {
            val activity = (ownerActivity as CompaniesActivity)
            activity.startActivityForResult(Intent(ownerActivity, BuildPortfolioActivity::class.java), activity.RC_SIGN_IN)
        }

        setData(currentScreener)

        // Only year and month matter: the day is forced to 15, so picking 3 March 2024 stores 15
        // March 2024 (time of day kept from myCalendar), which updateLabel shows as 03/2024.
        val dateSetListener: DatePickerDialog.OnDateSetListener =
            DatePickerDialog.OnDateSetListener { _, year, month, _ ->
                myCalendar[Calendar.YEAR] = year
                myCalendar[Calendar.MONTH] = month
                myCalendar[Calendar.DAY_OF_MONTH] = 15
                currentScreener.paymentMonth = myCalendar.timeInMillis
                updateLabel()
            }

        // Clears the month back to the any-date state; updateLabel then hides this reset button
        // again.
        requireView().tv_def_date?.setOnClickListener {
            currentScreener.paymentMonth = null
            updateLabel()
        }

        requireView().btn_sectors?.setOnClickListener {
            if (view.extras.isExpanded) {
                view.extras.collapse()
            } else
                view.extras.expand()

            view.arrow.animate().cancel()
            // Animations are cancelled first, so a fast second click starts from wherever the
            // arrow is rather than queueing behind the first turn.
            view.arrow.animate().rotation(if (isAnimSectors) 180f else 0f).duration = 200
            isAnimSectors = !isAnimSectors
        }

        requireView().btn_show_isin?.setOnClickListener {
            // Toggles the switch; the `!!` throws if sw_isin is absent from the layout.
            requireView().sw_isin?.isChecked = !requireView().sw_isin?.isChecked!!
        }

        requireView().btn_percent?.setOnClickListener {
            // The range summary is refreshed only when the panel is being collapsed. Entering 2
            // and 8 gives "2..8%", and a blank side prints nothing, e.g. "2..%". If both fields
            // are empty the summary is hidden.
            if (requireView().extras_percent.isExpanded) {
                requireView().percent_txt_info.text =
                    "${requireView().yield_from.text?.toString()?.toIntValue() ?: ""}..${requireView().yield_to.text?.toString()?.toIntValue()
                        ?: ""}%"
                requireView().percent_txt_info.visibility = if (requireView().yield_from.text?.toString().isNullOrEmpty()
                    && requireView().yield_to.text?.toString().isNullOrEmpty()
                )
                    View.GONE else View.VISIBLE


                requireView().extras_percent.collapse()
            } else {
                // While expanded, the fields themselves show the range, so the summary line is
                // hidden.
                requireView().percent_txt_info.visibility = View.GONE
                requireView().extras_percent.expand()
            }

            requireView().arrow_percent.animate().cancel()
            requireView().arrow_percent.animate().rotation(if (isAnimYield) 180f else 0f).duration =
                200
            isAnimYield = !isAnimYield
        }

        requireView().btn_price?.setOnClickListener {
            if (requireView().extras_price.isExpanded) {
                // Same summary scheme as the yield panel, with the currency symbol appended, e.g.
                // "10..50, " followed by the symbol.
                requireView().price_txt_info.text =
                    "${requireView().price_from.text?.toString()?.toIntValue()
                        ?: ""}..${requireView().price_to.text?.toString()?.toIntValue() ?: ""}, ${Formatter.currencySymbol}"
                requireView().price_txt_info.visibility = if (requireView().price_from.text?.toString().isNullOrEmpty()
                    && requireView().price_to.text?.toString().isNullOrEmpty()
                )
                    View.GONE else View.VISIBLE
                requireView().extras_price.collapse()
            } else {
                requireView().price_txt_info.visibility = View.GONE
                requireView().extras_price.expand()
            }

            requireView().arrow_price.animate().cancel()
            requireView().arrow_price.animate().rotation(if (isAnimPrice) 180f else 0f).duration =
                200
            isAnimPrice = !isAnimPrice
        }

        requireView().btn_screener?.setOnClickListener {
            openScreenDialog()
        }

        requireView().btn_save?.setOnClickListener {
            saveData()
        }

        requireView().btn_asset.setOnClickListener {
            openAssetDialog()
        }

        requireView().btn_exchanges.setOnClickListener {
            openExchangeDialog()
        }

        requireView().btn_default.setOnClickListener {
            defaultFilter()
        }


        requireView().btn_show_date.setOnClickListener {
            DatePickerDialog(
                ownerActivity, AlertDialog.THEME_HOLO_LIGHT, dateSetListener,
                myCalendar[Calendar.YEAR],
                myCalendar[Calendar.MONTH],
                myCalendar[Calendar.DAY_OF_MONTH]
            ).show()
        }

    }

    /**
     * Pushes a screener into every field. Range bounds go through toInt, so a stored 4.7 shows as
     * 4 and is saved back as 4.0. Null bounds clear the field, so values from an earlier screener
     * do not linger.
     */
    private fun setData(currentScreener: Screener) {
        requireView().price_txt.text =
            "${resources.getString(R.string.cost)}, ${Formatter.currencySymbol}"

        if (currentScreener.yieldFrom != null)
            requireView().yield_from.setText(currentScreener.yieldFrom?.toInt().toString())
        else
            requireView().yield_from.text.clear()

        if (currentScreener.yieldTo != null)
            requireView().yield_to.setText(currentScreener.yieldTo?.toInt().toString())
        else
            requireView().yield_to.text.clear()

        if (currentScreener.priceFrom != null)
            requireView().price_from.setText(currentScreener.priceFrom?.toInt().toString())
        else
            requireView().price_from.text.clear()

        if (currentScreener.priceTo != null)
            requireView().price_to.setText(currentScreener.priceTo?.toInt().toString())
        else
            requireView().price_to.text.clear()


        // A null ISIN flag shows as off.
        requireView().sw_isin.isChecked = currentScreener.isIsin ?: false

        requireView().tv_asset.text = Formatter.incomeFilterType(currentScreener.type)
        requireView().tv_exchanges.text =
            Formatter.marketFilterType(currentScreener.market)

        // The summaries are built from the field text just set above, so they match what the
        // panels will show.
        requireView().price_txt_info.text =
            "${requireView().price_from.text?.toString()?.toIntValue()
                ?: ""}..${requireView().price_to.text?.toString()?.toIntValue() ?: ""}, ${Formatter.currencySymbol}"

        requireView().percent_txt_info.text =
            "${requireView().yield_from.text?.toString()?.toIntValue() ?: ""}..${requireView().yield_to.text?.toString()?.toIntValue()
                ?: ""}%"
        requireView().price_txt_info.visibility = if (requireView().price_from.text?.toString().isNullOrEmpty()
            && requireView().price_to.text?.toString().isNullOrEmpty()
        )
            View.GONE else View.VISIBLE

        requireView().percent_txt_info.visibility = if (requireView().yield_from.text?.toString().isNullOrEmpty()
            && requireView().yield_to.text?.toString().isNullOrEmpty()
        )
            View.GONE else View.VISIBLE

        // The count comes from the stored sector list, because the chips only appear after
        // getSectors finishes.
        requireView().sectors_count.text =
            Formatter.countSectors(currentScreener.sectorList?.size ?: 0)
        // getSectors returns at once and fills the chips later, while the date label is set
        // synchronously.
        getSectors()
        updateLabel()
    }

    /**
     * The screener chosen in ScreenerDialog only reloads the form; nothing reaches Settings until
     * the user saves.
     */
    private fun openScreenDialog() {
        val newFragment = ScreenerDialog(ownerActivity)
        newFragment.onUpdate = {
            currentScreener = it
            assetFilter = currentScreener.type
            exchangeFilter = currentScreener.market
            setData(currentScreener)
        }
        newFragment.show((ownerActivity as CompaniesActivity).supportFragmentManager, "new_dialog")
    }

    /**
     * Builds a new Screener from the current field values, stores it in Settings, closes the sheet
     * and notifies onUpdate.
     */
    private fun saveData() {
        chooseSectorList.clear()

        // Chip ids are indices into sectorsList. If the chips have not loaded yet, no ids are
        // checked and an empty sector list is saved.
        val chipsIds = requireView().sectors.checkedChipIds
        chipsIds.map {
            chooseSectorList.add(sectorsList[it].id)
        }

        val yieldFrom = if (requireView().yield_from.text.isNullOrEmpty()) null else
            requireView().yield_from.text.toString().toDouble()

        val yieldTo = if (requireView().yield_to.text.isNullOrEmpty()) null else
            requireView().yield_to.text.toString().toDouble()

        val priceFrom = if (requireView().price_from.text.isNullOrEmpty()) null else
            requireView().price_from.text.toString().toDouble()

        val priceTo = if (requireView().price_to.text.isNullOrEmpty()) null else
            requireView().price_to.text.toString().toDouble()

        val isIsin = requireView().sw_isin.isChecked
        // The arguments are positional: the upper bounds are passed before the lower ones (yieldTo
        // before yieldFrom, priceTo before priceFrom).
        Settings.currentScreener = Screener(
            assetFilter, exchangeFilter,
            yieldTo,
            yieldFrom,
            priceTo,
            priceFrom,
            chooseSectorList,
            isIsin = isIsin,
            paymentMonth = currentScreener.paymentMonth
        )
        // The sheet is dismissed before onUpdate runs, and Settings already holds the new screener
        // when the callback reads it.
        dismiss()
        onUpdate()
    }

    /**
     * Resets the form and immediately stores a screener with only type and market set to All. It
     * neither closes the sheet nor calls onUpdate.
     */
    private fun defaultFilter() {
        chooseSectorList.clear()
        assetFilter = AssetFilterType.All
        exchangeFilter = ExchangeFilterType.All
        requireView().sw_isin.isChecked = false
        requireView().yield_from.text.clear()
        requireView().yield_to.text.clear()
        requireView().price_to.text.clear()
        requireView().price_from.text.clear()
        requireView().sectors.clearCheck()

        requireView().price_txt_info.visibility = View.GONE
        requireView().percent_txt_info.visibility = View.GONE

        requireView().sectors_count.text = ""

        Settings.currentScreener = Screener(assetFilter, exchangeFilter)
        // currentScreener still refers to the object loaded earlier, not the one just put in
        // Settings, so this clears the month on the object that the label and saveData read.
        currentScreener.paymentMonth = null
        updateLabel()

        requireView().tv_asset.text =  Formatter.incomeFilterType(assetFilter)
        requireView().tv_exchanges.text = Formatter.marketFilterType(exchangeFilter)

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
    }

    /**
     * Shows a radio dialog preset to assetFilter. A type not covered below opens nothing. On OK,
     * the checked button is mapped back to a type, with STOCK when none is checked, and only the
     * label is updated.
     */
    private fun openAssetDialog() {
        val inflater = ownerActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.asset_layout, null)
        val rgp = dialogView.findViewById<RadioGroup>(R.id.asset_group)
        val stocks = dialogView.findViewById<RadioButton>(R.id.stocks)
        val bonds = dialogView.findViewById<RadioButton>(R.id.bonds)
        val custom = dialogView.findViewById<RadioButton>(R.id.customs)
        val all = dialogView.findViewById<RadioButton>(R.id.all)
        val etf = dialogView.findViewById<RadioButton>(R.id.etf)
        val ccy = dialogView.findViewById<RadioButton>(R.id.currencies)

        when (assetFilter) {
            AssetFilterType.All -> {
                all.isChecked = true
            }
            AssetFilterType.STOCK -> {
                stocks.isChecked = true
            }
            AssetFilterType.BOND -> {
                bonds.isChecked = true
            }
            AssetFilterType.CUSTOM -> {
                custom.isChecked = true
            }
            AssetFilterType.ETF -> {
                etf.isChecked = true
            }
            AssetFilterType.CURRENCY ->{
                ccy.isChecked = true
            }
            else -> return
        }



        // Built on the owner activity rather than the sheet's context; the cast throws for any
        // activity other than CompaniesActivity.
        val builder = AlertDialog.Builder(ownerActivity as CompaniesActivity)
        builder.setView(dialogView)
            .setPositiveButton(
                "OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, id: Int) {
                        assetFilter = when (rgp.checkedRadioButtonId) {
                            R.id.all -> {
                                AssetFilterType.All
                            }
                            R.id.bonds -> {
                                AssetFilterType.BOND
                            }
                            R.id.customs -> {
                                AssetFilterType.CUSTOM
                            }
                            R.id.stocks -> {
                                AssetFilterType.STOCK
                            }
                            R.id.etf -> {
                                AssetFilterType.ETF
                            }
                            R.id.currencies -> {
                                AssetFilterType.CURRENCY
                            }
                            else -> {
                                AssetFilterType.STOCK
                            }
                        }
                        requireView().tv_asset.text =  Formatter.incomeFilterType(assetFilter)
                    }

                })

        builder.create().show()

    }

    /**
     * Same pattern as the asset picker for markets. Here the preset has no fallback, and OK with
     * nothing checked selects WW.
     */
    private fun openExchangeDialog() {
        val inflater = ownerActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.exchanges_layout, null)
        val rgp = dialogView.findViewById<RadioGroup>(R.id.exchanges_group)
        val ww = dialogView.findViewById<RadioButton>(R.id.ww)
        val gb = dialogView.findViewById<RadioButton>(R.id.gb)
        val ru = dialogView.findViewById<RadioButton>(R.id.ru)
        val pl = dialogView.findViewById<RadioButton>(R.id.pl)
        val all = dialogView.findViewById<RadioButton>(R.id.all)
        val de = dialogView.findViewById<RadioButton>(R.id.de)
        val ccy = dialogView.findViewById<RadioButton>(R.id.currencies)

        when (exchangeFilter) {
            ExchangeFilterType.All -> {
                all.isChecked = true
            }
            ExchangeFilterType.WW -> {
                ww.isChecked = true
            }
            ExchangeFilterType.GB -> {
                gb.isChecked = true
            }
            ExchangeFilterType.RU -> {
                ru.isChecked = true
            }
            ExchangeFilterType.PL -> {
                pl.isChecked = true
            }
            ExchangeFilterType.DE -> {
                de.isChecked = true
            }
            ExchangeFilterType.CURRENCY -> {
                ccy.isChecked = true
            }
        }


        val builder = AlertDialog.Builder(ownerActivity as CompaniesActivity)
        builder.setView(dialogView)
            .setPositiveButton(
                "OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, id: Int) {
                        exchangeFilter = when (rgp.checkedRadioButtonId) {
                            R.id.all -> {
                                ExchangeFilterType.All
                            }
                            R.id.ww -> {
                                ExchangeFilterType.WW
                            }
                            R.id.pl -> {
                                ExchangeFilterType.PL
                            }
                            R.id.ru -> {
                                ExchangeFilterType.RU
                            }
                            R.id.gb -> {
                                ExchangeFilterType.GB
                            }
                            R.id.de -> {
                                ExchangeFilterType.DE
                            }
                            R.id.currencies -> {
                                ExchangeFilterType.CURRENCY
                            }
                            else -> {
                                ExchangeFilterType.WW
                            }
                        }
                        requireView().tv_exchanges.text =
                            Formatter.marketFilterType(exchangeFilter)
                    }

                })

        builder.create().show()
    }

    /**
     * Job() plus handler with no dispatcher runs Web.getSectors on Dispatchers.Default. Chip
     * building is then posted to the main thread, and any exception goes to handler.
     */
    private fun getSectors() {
        CoroutineScope(Job() + handler).launch {
            sectorsList = Web.getSectors()
            launch(Dispatchers.Main) {
                // A sheet closed before the sectors came has no view left to fill.
                if (view == null) return@launch
                // Old chips are dropped first, so a retry or a new screener does not add
                // duplicates.
                requireView().sectors.removeAllViews()
                for (sector in sectorsList) {
                    // Inflated without a parent; the ChipGroup supplies layout params when the
                    // chip is added.
                    val chip: Chip = layoutInflater.inflate(R.layout.empty_chip, null) as Chip
                    chip.text = sector.name
                    // The index doubles as the view id; saveData relies on this to map checked
                    // chips back to sectorsList.
                    chip.id = sectorsList.indexOf(sector)
                    // A chip starts checked when its sector id is in the current screener's sector
                    // list; a null list checks none.
                    chip.isChecked = currentScreener.sectorList?.contains(sector.id) ?: false
                    requireView().sectors.addView(chip)

                    chip.setOnClickListener {
                        // The count is recomputed from the group's checked ids on each tap, not
                        // kept as a running total.
                        requireView().sectors_count.text = Formatter.countSectors(
                            requireView().sectors.checkedChipIds.size
                        )
                    }

                }
            }
        }
    }

    /**
     * Shows the payment month as MM/yyyy in the US locale, e.g. 03/2024, or the any-date text when
     * it is null. The reset button is visible only while a month is set.
     */
    private fun updateLabel() {
        val myFormat = "MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        val sel = if (currentScreener.paymentMonth != null) sdf.format(currentScreener.paymentMonth)
        else resources.getString(R.string.any_date)
        requireView().tv_def_date.visibility =  if (currentScreener.paymentMonth != null) View.VISIBLE else View.GONE
        requireView().txt_date.text = sel
    }


    /**
     * The snackbar is anchored to the first child of the activity's content view and stays until
     * dismissed; its retry action simply runs getSectors again.
     */
    private fun onErrorSectorsSnack() {
        val contentView = ownerActivity.findViewById<View>(android.R.id.content) as ViewGroup
        Snackbar.make(
            contentView.getChildAt(0) as ViewGroup,
            R.string.error_connection,
            Snackbar.LENGTH_INDEFINITE
        ).apply {
            setAction(R.string.repeat) {
                getSectors()
            }
            show()
        }
    }

    /**
     * Initialised when the fragment is built, so it exists before getSectors uses it. Failures
     * surface off the main thread, so the snackbar is posted to Dispatchers.Main.
     */
    val handler = CoroutineExceptionHandler { _, throwable ->
        CoroutineScope(Dispatchers.Main).launch {
            onErrorSectorsSnack()
        }
    }
}

/*
 * Shows a full-height bottom sheet where the user builds a screener from an asset type, an
 * exchange, sector chips, yield and price ranges, a payment month and an ISIN switch, then saves
 * it through Settings.addScreener. onCreateDialog expands the sheet once it is shown.
 * onViewCreated starts the sector download and wires every control. The asset and exchange
 * pickers, the date picker and the chips each fill their own field, and addScreenerItem reads all
 * of them together when Add is tapped. Each sector chip's view id is its position in sectorsList,
 * which is how checked chips map back to sector ids. A failed sector download shows a snackbar
 * whose action retries it.
 */
package com.selnevio.app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.selnevio.app.R
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Screener
import com.selnevio.app.data.SectorData
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * The activity argument is optional. The lazy property below falls back to requireActivity() on
 * first use, so without an argument the fragment must already be attached when the activity is
 * first read.
 */
class AddScreenerDialog(activity: Activity? = null): BottomSheetDialogFragment() {
    private val activity: Activity by lazy { activity ?: requireActivity() }

    /**
     * Only onDismiss touches this flag, setting it back to false, so whatever shows the sheet has
     * to set it to true.
     */
    var isShow = false
    /**
     * The asset filter stays null until the asset dialog's OK is pressed, and addScreenerItem
     * saves nothing while it or exchangeFilter is null.
     */
    var assetFilter: AssetFilterType? = null
    /**
     * Null means any payment month; otherwise it holds epoch milliseconds for the 15th of the
     * chosen month.
     */
    var paymentMonth: Long? = null
    var exchangeFilter: ExchangeFilterType? = null
    /**
     * Runs after the screener is stored and before the sheet closes, so the caller can refresh its
     * list.
     */
    var onUpdate: () -> Unit = { }

    /**
     * Holds SectorData.id values rather than chip indices, and is rebuilt on every Add tap.
     */
    private val chooseSectorList = arrayListOf<Int>()
    /**
     * Replaced by each getSectors call; chip ids are indices into this list.
     */
    private var sectorsList = arrayListOf<SectorData>()

    /**
     * Each flag picks the arrow's next rotation (true turns it to 180) and flips on every tap,
     * independent of the layout's real expanded state.
     */
    var isAnimSectors = true
    var isAnimPrice = true
    var isAnimYield = true

    /**
     * Supplies the date picker's starting year, month and day and receives the user's choice, so
     * reopening the picker shows the last pick.
     */
    var myCalendar: Calendar = CalendarUtils.calendar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_screener_dialog, container, false)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The sheet container only exists after the dialog is shown, so the resize waits for the
        // show listener.
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dia ->
            setupFullHeight(dia as BottomSheetDialog)
        }

        return dialog
    }

    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // Throws if the dialog has no design_bottom_sheet view.
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        val layoutParams = bottomSheet.layoutParams

        // The sheet is made as tall as the display's pixel height, then forced into the expanded
        // state so it does not open at a partial height.
        val height = windowHeight
        layoutParams?.height = height
        bottomSheet.layoutParams = layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private val windowHeight: Int
        get() {
            val displayMetrics = DisplayMetrics()
            (context as Activity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated sheet closes at once, since fields such as assetFilter and the sector list
        // are plain properties that do not survive recreation.
        if (savedInstanceState != null) return dismiss()
        getSectors()

        requireView().findViewById<TextView>(R.id.price_txt).text = "${view.resources.getString(R.string.cost)}, ${Formatter.currencySymbol}"

        // Whatever day is tapped, the 15th of that month is stored; the stored milliseconds also
        // carry myCalendar's current time of day.
        val date =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                // The day is fixed to the middle of the chosen month
                myCalendar[Calendar.YEAR] = year
                myCalendar[Calendar.MONTH] = monthOfYear
                myCalendar[Calendar.DAY_OF_MONTH] = 15
                paymentMonth = myCalendar.timeInMillis
                updateLabel()
            }

        // Toggles the sector section. The arrow animation is cancelled first so that rapid taps do
        // not stack rotations.
        requireView().findViewById<LinearLayout>(R.id.btn_sectors).setOnClickListener {
            if(requireView().findViewById<ExpandableLayout>(R.id.extras).isExpanded)
                requireView().findViewById<ExpandableLayout>(R.id.extras).collapse()
            else
                requireView().findViewById<ExpandableLayout>(R.id.extras).expand()

            requireView().findViewById<ImageView>(R.id.arrow).animate().cancel()
            requireView().findViewById<ImageView>(R.id.arrow).animate().rotation(if(isAnimSectors) 180F else 0F)
                .setDuration(200)
            isAnimSectors = !isAnimSectors
        }

        // Tapping anywhere on the row flips the ISIN switch.
        requireView().findViewById<FrameLayout>(R.id.btn_show_isin).setOnClickListener {
            requireView().findViewById<Switch>(R.id.sw_isin).isChecked = !requireView().findViewById<Switch>(R.id.sw_isin).isChecked
        }

        // Same expand, collapse and arrow logic as the sector section, applied to the yield
        // section.
        requireView().findViewById<LinearLayout>(R.id.btn_percent).setOnClickListener {
            if(requireView().findViewById<ExpandableLayout>(R.id.extras_percent).isExpanded)
                requireView().findViewById<ExpandableLayout>(R.id.extras_percent).collapse()
            else
                requireView().findViewById<ExpandableLayout>(R.id.extras_percent).expand()

            requireView().findViewById<ImageView>(R.id.arrow_percent).animate().cancel()
            requireView().findViewById<ImageView>(R.id.arrow_percent).animate().rotation(if(isAnimYield) 180F else 0F)
                .setDuration(200)
            isAnimYield = !isAnimYield
        }

        // Same logic again for the price section.
        requireView().findViewById<LinearLayout>(R.id.btn_price).setOnClickListener {
            if(requireView().findViewById<ExpandableLayout>(R.id.extras_price).isExpanded)
                requireView().findViewById<ExpandableLayout>(R.id.extras_price).collapse()
            else
                requireView().findViewById<ExpandableLayout>(R.id.extras_price).expand()

            requireView().findViewById<ImageView>(R.id.arrow_price).animate().cancel()
            requireView().findViewById<ImageView>(R.id.arrow_price).animate().rotation(if(isAnimPrice) 180F else 0F)
                .setDuration(200)
            isAnimPrice = !isAnimPrice
        }

        requireView().findViewById<Button>(R.id.btn_add).setOnClickListener {
            addScreenerItem()
        }

        requireView().findViewById<FrameLayout>(R.id.btn_asset).setOnClickListener {
            openAssetDialog()
        }

        requireView().findViewById<FrameLayout>(R.id.btn_exchanges).setOnClickListener {
            openExchangeDialog()
        }

        requireView().findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        // Opens a holo-light date picker seeded from myCalendar, so after a pick it reopens at the
        // 15th of the chosen month.
        requireView().findViewById<ConstraintLayout>(R.id.btn_show_date).setOnClickListener {
            DatePickerDialog(
                activity, AlertDialog.THEME_HOLO_LIGHT, date, myCalendar[Calendar.YEAR],
                myCalendar[Calendar.MONTH],
                myCalendar[Calendar.DAY_OF_MONTH]
            ).show()
        }

    }

    /**
     * Catches any failure in the sector coroutine and moves to the main thread, because the
     * snackbar has to be shown on the UI thread.
     */
    val handler = CoroutineExceptionHandler { coroutineContext, throwable ->
        kotlinx.coroutines.CoroutineScope(Dispatchers.Main).launch {
            onErrorSectorsSnack()
        }
    }

    private fun getSectors() {
        // The job is local and nothing keeps it, so the request is not cancelled when the sheet
        // closes; the view check below covers that case.
        val job = Job()
        // With no dispatcher given, the download runs on the default dispatcher, off the main
        // thread.
        CoroutineScope(job + handler).launch {
            sectorsList = Web.getSectors()


            launch(Dispatchers.Main) {
                // A sheet closed before the sectors came has no view left to fill.
                if (view == null) return@launch
                for(data in sectorsList) {
                    // Each chip's id is the sector's position in sectorsList, so the third sector
                    // gets id 2.
                    requireView().findViewById<ChipGroup>(R.id.sectors).addView((layoutInflater.inflate(R.layout.empty_chip, null) as Chip).apply {
                            text = data.name
                            id = sectorsList.indexOf(data)

                        // Tapping a chip recounts the checked chips and refreshes the count label.
                        setOnClickListener {
                            requireView().findViewById<TextView>(R.id.sectors_count).text = Formatter.countSectors(requireView().findViewById<ChipGroup>(R.id.sectors).checkedChipIds.size)
                        }
                    })
                }

                // Sets the initial count once all chips have been added.
                requireView().findViewById<TextView>(R.id.sectors_count).text = Formatter.countSectors(requireView().findViewById<ChipGroup>(R.id.sectors).checkedChipIds.size)
            }
        }
    }

    private fun addScreenerItem() {
        // Cleared first so that repeated Add taps do not pile up earlier picks.
        chooseSectorList.clear()
        // Maps chip ids back through sectorsList: checked ids [0, 2] become the ids of the first
        // and third sectors.
        requireView().findViewById<ChipGroup>(R.id.sectors).checkedChipIds.forEach { chipId ->
            chooseSectorList.add(sectorsList[chipId].id)
        }

        // Returns silently, with no message, until both the asset and the exchange filter have
        // been chosen.
        if(assetFilter == null) return
        if(exchangeFilter == null) return

        val yieldFrom = if(requireView().findViewById<EditText>(R.id.yield_from).text.isNullOrEmpty()) null
        else requireView().findViewById<EditText>(R.id.yield_from).text.toString().toDouble()

        val yieldTo = if(requireView().findViewById<EditText>(R.id.yield_to).text.isNullOrEmpty()) null
        else requireView().findViewById<EditText>(R.id.yield_to).text.toString().toDouble()

        val priceFrom = if(requireView().findViewById<EditText>(R.id.price_from).text.isNullOrEmpty()) null
        else requireView().findViewById<EditText>(R.id.price_from).text.toString().toDouble()

        val priceTo = if(requireView().findViewById<EditText>(R.id.price_to).text.isNullOrEmpty()) null
        else requireView().findViewById<EditText>(R.id.price_to).text.toString().toDouble()

        val name = requireView().findViewById<EditText>(R.id.screener_name).text.toString()
        val showIsin =  requireView().findViewById<Switch>(R.id.sw_isin).isChecked

        // The upper bounds are passed before the lower bounds (yieldTo, then yieldFrom; priceTo,
        // then priceFrom), matching this constructor call's argument order.
        Settings.addScreener(
            Screener(
                assetFilter!!,
                exchangeFilter!!,
                yieldTo,
                yieldFrom,
                priceTo,
                priceFrom,
                chooseSectorList,
                name,
                showIsin,
                paymentMonth
            )
        )
        onUpdate()
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
    }

    /**
     * Builds the asset picker, pre-checks the radio button for the current filter and writes the
     * new filter only when OK is pressed; cancelling leaves assetFilter as it was.
     */
    private fun openAssetDialog() {
        val inflater = activity.layoutInflater
        val view: View = inflater.inflate(R.layout.asset_layout, null)

        val group = view.findViewById<RadioGroup>(R.id.asset_group)

        val stocks = view.findViewById<RadioButton>(R.id.stocks)
        val bonds = view.findViewById<RadioButton>(R.id.bonds)
        val customs = view.findViewById<RadioButton>(R.id.customs)
        val all = view.findViewById<RadioButton>(R.id.all)
        val etf = view.findViewById<RadioButton>(R.id.etf)
        val currency = view.findViewById<RadioButton>(R.id.currencies)

        assetFilter?.let {
            when(assetFilter!!) {
                AssetFilterType.All  -> all.isChecked = true
                AssetFilterType.STOCK -> stocks.isChecked = true
                AssetFilterType.BOND -> bonds.isChecked = true
                AssetFilterType.CUSTOM -> customs.isChecked = true
                AssetFilterType.ETF -> etf.isChecked = true
                AssetFilterType.CURRENCY -> currency.isChecked = true

            }
        }

        // The cast throws ClassCastException if the host activity is not a CompaniesActivity.
        val builder = AlertDialog.Builder(activity as CompaniesActivity)
        builder.setView(view)

        builder.setPositiveButton("OK") { dialog, _ ->
            assetFilter = when (group.checkedRadioButtonId) {
                R.id.stocks -> AssetFilterType.STOCK
                R.id.bonds -> AssetFilterType.BOND
                R.id.customs -> AssetFilterType.CUSTOM
                R.id.all -> AssetFilterType.All
                R.id.etf -> AssetFilterType.ETF
                R.id.currencies -> AssetFilterType.CURRENCY

                else -> AssetFilterType.STOCK
            }

            requireView().findViewById<TextView>(R.id.tv_asset).text = Formatter.incomeFilterType(
                assetFilter)
        }

        val alert = builder.create()
        alert.show()

    }

    /**
     * Mirrors openAssetDialog for exchanges; OK with nothing checked falls back to WW.
     */
    private fun openExchangeDialog() {
        val inflater = activity.layoutInflater
        val view: View = inflater.inflate(R.layout.exchanges_layout, null)

        val group = view.findViewById<RadioGroup>(R.id.exchanges_group)

        val ww = view.findViewById<RadioButton>(R.id.ww)
        val gb = view.findViewById<RadioButton>(R.id.gb)
        val ru = view.findViewById<RadioButton>(R.id.ru)
        val pl = view.findViewById<RadioButton>(R.id.pl)
        val all = view.findViewById<RadioButton>(R.id.all)
        val de = view.findViewById<RadioButton>(R.id.de)
        val currency = view.findViewById<RadioButton>(R.id.currencies)

        exchangeFilter?.let {
            when(exchangeFilter!!) {
                ExchangeFilterType.All -> all.isChecked = true
                ExchangeFilterType.WW -> ww.isChecked = true
                ExchangeFilterType.GB -> gb.isChecked = true
                ExchangeFilterType.RU -> ru.isChecked = true
                ExchangeFilterType.PL -> pl.isChecked = true
                ExchangeFilterType.DE -> de.isChecked = true
                ExchangeFilterType.CURRENCY -> currency.isChecked = true
            }
        }

        // This cast has the same CompaniesActivity requirement as in the asset dialog.
        val builder = AlertDialog.Builder(activity as CompaniesActivity)
        builder.setView(view)

        builder.setPositiveButton("OK") { dialog, _ ->
            exchangeFilter = when (group.checkedRadioButtonId) {
                R.id.ww -> ExchangeFilterType.WW
                R.id.gb -> ExchangeFilterType.GB
                R.id.ru -> ExchangeFilterType.RU
                R.id.de -> ExchangeFilterType.DE
                R.id.all -> ExchangeFilterType.All
                R.id.pl -> ExchangeFilterType.PL
                R.id.currencies -> ExchangeFilterType.CURRENCY

                else -> ExchangeFilterType.WW
            }

            requireView().findViewById<TextView>(R.id.tv_exchanges).text = Formatter.marketFilterType(exchangeFilter)
        }

        val alert = builder.create()
        alert.show()

    }

    /**
     * Shows the month as two-digit month and four-digit year in Locale.US, shows tv_def_date only
     * when a month is set, and uses the any_date text when paymentMonth is null.
     */
    private fun updateLabel() {
        val myFormat = "MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)

        val date = if(paymentMonth != null) sdf.format(paymentMonth!!) else resources.getString(R.string.any_date)

        requireView().findViewById<TextView>(R.id.tv_def_date).isVisible = paymentMonth != null

        requireView().findViewById<TextView>(R.id.txt_date).text = date
    }

    private fun onErrorSectorsSnack() {
        // Anchors the snackbar to the first child of the activity's content view, cast to
        // ViewGroup.
        val rootView: View = (activity.findViewById(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup

        val snackbar = Snackbar
            .make(rootView, R.string.error_connection, Snackbar.LENGTH_INDEFINITE)
            .apply {
                // The indefinite snackbar stays until its retry action runs getSectors again,
                // which fills the chips on success.
                setAction(R.string.repeat) {
                    getSectors()
                }
            }

        snackbar.show()
    }
}

/*
 * Shows one year of dividends as a scrolling calendar list and routes the user's taps on it to the
 * hosting MainActivity and to edit and note dialogs. The year arrives as a string argument in
 * onAttach, and onViewCreated turns it into a start and end date. onViewCreated also wires the
 * RecyclerView, a floating month header and the adapter callbacks, then invokes
 * onSetDividendsListener. Dividend maps come in through setData and go to CalendarAdapter. Edits
 * and note changes leave through the three listener properties or through a background call to
 * Web, after which onSetDividendsListener is invoked again.
 */
package com.selnevio.app.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.CalendarAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Dividend
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class YearFragment : Fragment(R.layout.fragment_year) {
    var currentYear = 0

    /**
     * These three callbacks default to no-ops, so the fragment works even when the host never sets
     * them.
     */
    var onForAssetCalendarListener: (Int) -> Unit = {}
    var onUpdateDividendsListener: (Int, Long, Double) -> Unit = { _, _, _ -> }
    var onSetDividendsListener: () -> Unit = {}
    @JvmName("setOnForAssetCalendar") fun setOnForAssetCalendarListener(listener: (Int) -> Unit) { onForAssetCalendarListener = listener }
    @JvmName("setOnUpdateDividends") fun setOnUpdateDividendsListener(listener: (Int, Long, Double) -> Unit) { onUpdateDividendsListener = listener }
    @JvmName("setOnSetDividends") fun setOnSetDividendsListener(listener: () -> Unit) { onSetDividendsListener = listener }

    private var scrollAssetsPosition = 0

    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat("dd/MM/yyyy")

    /**
     * Marks 1 January of CalendarUtils.currentYear, which isPastYear compares endDate against.
     */
    val currentYearDate =
        dateFormat.parse("01/01/${CalendarUtils.currentYear}")!!
    /**
     * These initializers run while currentYear is still 0, and onViewCreated reassigns both once
     * the year argument has been read.
     */
    private var endDate: Date =
        dateFormat.parse("01/01/${currentYear.plus(1)}")!!
    private var startDate: Date =
        dateFormat.parse("01/01/$currentYear")!!

    private fun isPastYear(): Boolean {
        // Compares against 1 January of this year, so this is true only for the years before it.
        return (endDate.time <= currentYearDate.time)
    }

    private var calendarAdapter = CalendarAdapter()
    /**
     * A value of -1 means all companies; any other value limits the calendar to one company and
     * makes the edit dialog's isOnlyOneItem true.
     */
    var companyId = -1

    /**
     * Holds the last map passed to setData.
     */
    var dividends: Map<Int, List<Dividend>> = mutableMapOf()

    /**
     * Used only by the note-saving coroutine in showDialog, which runs off the main thread, so the
     * handler moves back to Dispatchers.Main before touching the activity.
     */
    val coroutineHandler: CoroutineExceptionHandler = object : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // A note that could not be saved is reported with the screen's connection-error snack.
            CoroutineScope(Dispatchers.Main).launch {
                (activity as MainActivity?)?.onErrorSnack()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The year is stored as a string argument; when it is absent the year falls back to 0, and
        // a non-numeric string makes toInt throw.
        currentYear = arguments?.getString("year")?.toInt() ?: 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


            // The range starts on 1 January of the year and ends on 1 January of the next year, so
            // a year Y spans from 1 January Y up to, but not including, 1 January Y+1.
            endDate =
                dateFormat.parse("01/01/${currentYear.plus(1)}")!!
            startDate =
                dateFormat.parse("01/01/$currentYear")!!


        view.findViewById<RecyclerView>(R.id.recycler_calendar)
            .layoutManager = LinearLayoutManager(SelneVioApp.getInstance())
        view.findViewById<RecyclerView>(R.id.recycler_calendar).adapter =
            calendarAdapter
        // One dialog instance is kept per view, and the cast requires the host activity to be
        // MainActivity.
        editItemDialog =
            EditChartItemDialog(activity as MainActivity)

        view.findViewById<RecyclerView>(R.id.recycler_calendar)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = view.findViewById<RecyclerView>(R.id.recycler_calendar)
                        .layoutManager as LinearLayoutManager
                    // Subtracting 1 means the month header needs the first fully visible row at
                    // position 2 or later; for example, row 5 being first puts month and total for
                    // position 4 in the header. When no row is fully visible the call returns -1,
                    // which becomes -2 and hides the header.
                    var firstVisible =
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    firstVisible = firstVisible.minus(1)

                    if (firstVisible > 0) {
                        view.findViewById<ConstraintLayout>(R.id.month_line).visibility =
                            View.VISIBLE
                        scrollAssetsPosition = firstVisible
                        view.findViewById<TextView>(R.id.text_month).text =
                            calendarAdapter.getMonth(firstVisible)
                        view.findViewById<TextView>(R.id.text_total).text =
                            calendarAdapter.getTotalMonth(firstVisible)
                    } else {
                        view.findViewById<ConstraintLayout>(R.id.month_line).visibility =
                            View.INVISIBLE
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // The up button appears as soon as the list is scrolled more than one pixel
                    // from the top.
                    if (view.findViewById<RecyclerView>(R.id.recycler_calendar)
                            .computeVerticalScrollOffset() > 1
                    ) view.findViewById<FloatingActionButton>(R.id.btn_up).visibility =
                        View.VISIBLE else view.findViewById<FloatingActionButton>(R.id.btn_up).visibility =
                        View.GONE

                }
            })
        // The tapped month becomes a date on the 15th of that month in the fragment's year, passed
        // on as epoch milliseconds. Starting through the activity sends the result to MainActivity
        // under ADD_ITEM_CODE.
        calendarAdapter.onMonthClickListener = {
            var date = dateFormat.parse(
                "${
                    15
                }/${
                    it
                }/$currentYear"
            )!!
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationAddActive)
            val activity = activity as MainActivity
            val intent = Intent(activity, CompaniesActivity::class.java)
            intent.putExtra("month_long", date.time)
            activity.startActivityForResult(
                intent,
                MainActivity.ADD_ITEM_CODE
            )
        }
        calendarAdapter.clickToComment = {
            showDialog(it)
        }
        view.findViewById<RecyclerView>(R.id.recycler_calendar).scrollToPosition(8 )
        // SNAP_TO_START aligns the target row with the top of the list instead of scrolling only
        // until it becomes visible.
        calendarAdapter.onGraphClickListener = {
            Log.d(DataCache.TAP_TAG, "calendarAdapter.onGraphClickListener ChartsFragment")
            val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(
                SelneVioApp.getInstance()
            ) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            smoothScroller.targetPosition = it
            (view.findViewById<RecyclerView>(R.id.recycler_calendar)
                .layoutManager as LinearLayoutManager).startSmoothScroll(
                smoothScroller
            )
        }
        // The isShow check stops a second long press from reopening the dialog while it is already
        // showing.
        calendarAdapter.onLongClickListener = { item, paidTxtVisible ->
            val itemCompany = item.companyId
            val paidDate = item.date
            Log.d(DataCache.TAP_TAG, "calendarAdapter onLongClickListener ChartsFragment")
            if (!editItemDialog.isShow) {
                editItemDialog.isPastDiv = paidTxtVisible
                editItemDialog.dividend = item
                editItemDialog.isShow = true
                editItemDialog.since = startDate.time
                // Subtracting one millisecond gives the last instant of the year, so the dialog
                // receives an inclusive range.
                editItemDialog.to = endDate.time.minus(1)


                editItemDialog.isOnlyOneItem = companyId != -1
                // This is the matching asset from the current portfolio, copied with count set to
                // the dividend's value, or null if the portfolio holds no asset for that company.
                editItemDialog.item =
                    DataCache.getCurrentPortfolio().assets.firstOrNull { it.companyId == itemCompany }
                        ?.copy(count = item.value.toFloat())
                editItemDialog.portfolio = DataCache.getCurrentPortfolio()

                // Without premium, saving opens PremiumActivity tagged "change_history" and stores
                // nothing. With premium, the update is forwarded only when the dialog reports an
                // edit.
                editItemDialog.onSave = { divValue ->
                    if (!Settings.isPremiumPurchased) {
                        val intent = Intent(activity, PremiumActivity::class.java)
                        intent.putExtra("from", "change_history")
                        startActivity(intent)
                    } else {
                        Log.d(DataCache.TAP_TAG, "editItemDialog onSave ChartsFragment")
                        if (editItemDialog.isEdit()) {
                            onUpdateDividendsListener(
                                itemCompany,
                                item.dateForUpdate.toEpochMilli(),
                                divValue.toDouble()
                            )
                        }
                    }
                }
                editItemDialog.onPaid = {
                    onSetDividendsListener()
                }
                // Storing companyId narrows later dialogs to one company before the host is told
                // to show that asset and reload.
                editItemDialog.openDivForItem = { asset ->
                    companyId = asset.companyId
                    onForAssetCalendarListener(asset.companyId)
                    onSetDividendsListener()
                }
                editItemDialog.onEditNoteClick = {
                    showDialog(item)
                }
                activity?.supportFragmentManager?.let {
                    editItemDialog.show(it, "edit_dialog")
                }
            }
        }

        // Hiding the button first keeps it from flashing while the smooth scroll moves back to
        // position 0.
        view.findViewById<FloatingActionButton>(R.id.btn_up).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<FloatingActionButton>(R.id.btn_up).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.recycler_calendar).smoothScrollToPosition(0)
                view.findViewById<RecyclerView>(R.id.recycler_calendar).visibility = View.VISIBLE
            }
        })
        // This request runs last, after the adapter and every callback are in place.
        onSetDividendsListener.invoke()
    }


    lateinit var editItemDialog: EditChartItemDialog
    /**
     * The note is written onto the Dividend object before the network call, so it stays changed in
     * memory even if saving fails.
     */
    private fun showDialog(item: Dividend) {
        activity?.let { activity ->
            val dialog = NoteDialog(activity)
            if (dialog.isShow) return
            dialog.isShow = true
            dialog.noteTxt = item.note
            dialog.onSave = { txt ->
                item.note = txt
                CoroutineScope(Job() + coroutineHandler).launch {
                    Web.setDivInfoToDividend(
                        DataCache.currentPortfolioId,
                        item,
                        startDate.time,
                        endDate.time.minus(1)
                    )
                    // Dismissing the dialog and reloading happen only after
                    // Web.setDivInfoToDividend returns, and on the main thread because they touch
                    // the UI.
                    launch(Dispatchers.Main) {

                        dialog.dismiss()
                        onSetDividendsListener()
                    }
                }
            }
            dialog.onDismiss = {
            }
            dialog.show(
                (activity).supportFragmentManager,
                "edit_dialog"
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // This saves the last visible row to Settings; view is still present in onStop because the
        // view is destroyed only afterwards.
        Settings.calendarScrollPosition =
            (view!!.findViewById<RecyclerView>(R.id.recycler_calendar)
                .layoutManager as LinearLayoutManager)
                .findLastVisibleItemPosition()
    }

    /**
     * The adapter gets the year and whether that year is already over along with the map, so rows
     * can be shown as past or upcoming.
     */
    fun setData(dividends: Map<Int, List<Dividend>>) {


        calendarAdapter.setData(dividends, currentYear, isPastYear()
        )
        this.dividends = dividends
    }

    /**
     * The adapter converts the month into a list position first, and the view must already exist
     * or view!! throws.
     */
    fun scrollToMonth(position:Int){
        Log.d(DataCache.TAP_TAG, "calendarAdapter.onGraphClickListener ChartsFragment")


        val monthPosition = calendarAdapter.getMonthPosition(position)

        val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(
            SelneVioApp.getInstance()
        ) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = monthPosition
        (view!!.findViewById<RecyclerView>(R.id.recycler_calendar)
            .layoutManager as LinearLayoutManager).startSmoothScroll(
            smoothScroller
        )
    }
}

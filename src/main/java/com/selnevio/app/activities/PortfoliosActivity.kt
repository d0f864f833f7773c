/*
 * Shows the cached portfolios in a list and sends each action from the list or the header to a
 * dialog, another activity or a background coroutine; those actions are edit, rename, remove,
 * create, scale, broker import, analytics, share and paywall. onCreate builds the reusable
 * dialogs, wires the adapter callbacks and fills the adapter from DataCache.allPortfolios. Work
 * that changes data runs through the run* helpers, each in a coroutine with its own Job. The
 * isResetSettings flag is set after edits or a successful build result, and on back it decides
 * whether the main screen is restarted or this screen simply finishes.
 */
package com.selnevio.app.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.adapters.PortfoliosAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Portfolio
import com.selnevio.app.dialogs.ChoosePortfolioDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.fragments.AddPortfolioDialog
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog
import com.selnevio.app.fragments.AddTinkoffDialog
import com.selnevio.app.fragments.CreatePortfolioDialog
import com.selnevio.app.fragments.EditPortfolioDialog
import com.selnevio.app.fragments.TutorialTinkoffDialog
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PortfoliosActivity : AppCompatActivity() {

    /**
     * Created once in onCreate and reused, so each open checks isAdded instead of building a new
     * instance.
     */
    lateinit var editPortfolioDialog: EditPortfolioDialog
    lateinit var addPortfolioDialog: AddPortfolioDialog
    lateinit var addTinkoffDialog: AddTinkoffDialog
    lateinit var tutorialTinkoffDialog: TutorialTinkoffDialog

    /**
     * Built with the activity, filled in onCreate and filled again whenever the edit dialog
     * reports an update.
     */
    var portfoliosAdapter =  PortfoliosAdapter()
    /**
     * createPortfolio compares this with DataCache.profile.portfolios.size and shows a limit toast
     * instead of the create dialog once the count reaches it.
     */
    private val MAX_PORTFOLIOS = 999
    /**
     * Request code for BuildPortfolioActivity; onActivityResult acts only on results carrying this
     * same code.
     */
    private var RC_SIGN_IN = 101
    /**
     * Comes from the "is_offline" extra, is passed to the adapter and makes every onResume show
     * the connection snackbar.
     */
    var isOffline = false
    /**
     * When true, back restarts MainActivity instead of just finishing.
     */
    var isResetSettings = false
    /**
     * Evaluated once, when the activity object is constructed, from whatever DataCache holds then:
     * true if any portfolio has type TOTAL.
     */
    var isResetPosition = DataCache.allPortfolios.any { it.type == Enums.PortfolioType.TOTAL }

    /**
     * Only prints the stack trace, so a failure in these coroutines is neither shown to the user
     * nor rethrown.
     */
    val handler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }
    /**
     * Shows the server's message for the token in the broker dialog and hides its progress.
     */
    val handlerTinkoff = TinkoffErrorHandler(CoroutineExceptionHandler, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in place before the layout is inflated.
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolios)

        isOffline = intent.getBooleanExtra("is_offline", false)

        // These lateinit fields must be set before any listener below can open a dialog, or
        // reading them would throw.
        editPortfolioDialog = EditPortfolioDialog(this)
        addPortfolioDialog = AddPortfolioDialog(this)
        addTinkoffDialog = AddTinkoffDialog(this)
        tutorialTinkoffDialog = TutorialTinkoffDialog(this)

        findViewById<CardView>(R.id.get_lucky).setOnClickListener { openCreatePortfolioDialog() }
        findViewById<ImageView>(R.id.close).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.plus_portfolio).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToAddPortfolioHeader)
            openCreatePortfolioDialog()
        }

        val recyclerView = findViewById<RecyclerView>(R.id.portfolios_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = portfoliosAdapter

        portfoliosAdapter.onClickEditPortfolio = { openEditPortfolioDialog(it) }

        portfoliosAdapter.onClickClose = { onBackPressed() }
        portfoliosAdapter.onClickAddPortfolio = { openCreatePortfolioDialog() }
        // Uses the default start and end from CalendarUtils, read at the moment of the click.
        portfoliosAdapter.onClickAnalytic = { position, total -> openAnalytic(position, total) }
        portfoliosAdapter.onClickPremium = { openPaywall(it) }
        portfoliosAdapter.onClickChangeTax = { changeTax(it) }
        portfoliosAdapter.onClickSharePortfolio = { sharePortfolio(it.id) }

        portfoliosAdapter.setData(DataCache.allPortfolios, isOffline)
    }

    private fun createLuckyPortfolio() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationLuckyPortfolioFromAllPortfolios)

        val intent = Intent(this, BuildPortfolioActivity::class.java)
        // The result comes back to onActivityResult with RC_SIGN_IN.
        startActivityForResult(intent, RC_SIGN_IN)
    }

    override fun onResume() {
        super.onResume()

        if (isOffline) {
            onErrorSnack(R.string.error_connection_snack)
        }
    }

    private fun changeTax(portfolio: Portfolio) {
        // Each call gets a fresh Job and no dispatcher, so the work runs on Dispatchers.Default
        // and is not cancelled when this activity finishes.
        CoroutineScope(Job() + handler).launch {
            runChangeTax(this@PortfoliosActivity, portfolio)
        }
    }

    private fun openPaywall(from: String) {
        val intent = Intent(this, PremiumActivity::class.java)
        intent.putExtra("from", from)
        startActivity(intent)
    }

    private fun openAnalytic(
        portfolioPosition: Int,
        total: Double,
        start: Long = CalendarUtils.startDate.time,
        end: Long = CalendarUtils.endDate.time
    ) {

        // The range is passed as epoch milliseconds together with the adapter position and total
        // it was clicked with.
        val intent = Intent(SelneVioApp.getInstance(), AnalyticActivity::class.java)
        intent.putExtra("start_time", start)
        intent.putExtra("end_time", end)
        intent.putExtra("total", total)
        intent.putExtra("portfolio_position", portfolioPosition)
        startActivity(intent)
    }

    private fun openEditPortfolioDialog(portfolio: Portfolio) {
        // Stops a second tap from showing the same fragment instance twice.
        if (editPortfolioDialog.isAdded) return

        editPortfolioDialog.portfolio = portfolio
        editPortfolioDialog.portfolioName = portfolio.name
        // The callbacks are reassigned on every open so they capture the id of the portfolio being
        // edited now.
        editPortfolioDialog.onSave = {
            Log.d(DataCache.TAP_TAG, "editPortfolioDialog onSave " + componentName.shortClassName)
            editPortfolioName(portfolio.id, it)
        }
        // Setting the flag makes back restart the main screen so it sees the changed list.
        editPortfolioDialog.onUpdate = {
            portfoliosAdapter.setData(DataCache.allPortfolios, isOffline)
            isResetSettings = true
        }
        editPortfolioDialog.onRemove = {
            removePortfolio(portfolio.id)
            Log.d(DataCache.TAP_TAG, "editPortfolioDialog onRemove " + componentName.shortClassName)
        }
        editPortfolioDialog.show(supportFragmentManager, "edit_dialog")
    }

    private fun removePortfolio(portfolioId: Int) {
        CoroutineScope(Job() + handler).launch {
            runRemovePortfolio(this@PortfoliosActivity, portfolioId)
        }
    }

    private fun editPortfolioName(portfolioId: Int, name: String) {
        CoroutineScope(Job() + handler).launch {
            runEditPortfolioName(this@PortfoliosActivity, portfolioId, name)
        }
    }

    private fun openCreatePortfolioDialog() {
        if (addPortfolioDialog.isAdded) return

        // All three create options need premium; without it each one opens the paywall with source
        // "add_portfolio".
        addPortfolioDialog.setOnCreatePortfolio { if (Settings.isPremiumPurchased) createPortfolio() else openPaywall("add_portfolio") }
        addPortfolioDialog.setOnCreateLuckyPortfolio { if (Settings.isPremiumPurchased) createLuckyPortfolio() else openPaywall("add_portfolio") }
        addPortfolioDialog.setOnCreateTinkoffPortfolio { if (Settings.isPremiumPurchased) createTinkoffPortfolio() else openPaywall("add_portfolio") }
        // Scaling is not gated by premium.
        addPortfolioDialog.setOnScalePortfolio { openChoosePortfolioDialog() }

        addPortfolioDialog.show(supportFragmentManager, "add_portfolio")
    }

    private fun openChoosePortfolioDialog() {
        val dialog = ChoosePortfolioDialog(this, Enums.ChoosePortfolioType.SCALE)
        // The chosen portfolio goes into a from-URL dialog, then the chooser closes.
        dialog.onChoosePortfolio = {
            createScalePortfolio(it)
            dialog.dismiss()
        }
        dialog.customDialog.show()
    }

    private fun createScalePortfolio(portfolio: Portfolio) {
        val dialog = AddPortfolioFromUrlDialog(this)
        if (dialog.isVisible) return

        dialog.assets = portfolio.assets
        // A null name becomes an empty string; share is off, so the dialog only adds the copied
        // assets.
        dialog.name = portfolio.name ?: ""
        dialog.share = false
        dialog.onDismiss = ::createScalePortfolioOnDismiss
        dialog.addPortfolio = createScalePortfolioAddPortfolio(this, dialog)
        dialog.show(supportFragmentManager, "add_portfolio_from_url")
    }

    private fun createTinkoffPortfolio() {
        if (addTinkoffDialog.isAdded) return

        addTinkoffDialog.setOnOpenTutorialTinkoff { openTutorialTinkoffDialog() }
        // The progress bar is shown before the request starts; on failure handlerTinkoff deals
        // with the dialog.
        addTinkoffDialog.setOnGetTinkoffPortfolio {
            token, type ->
            run {
                addTinkoffDialog.showProgressBar()
                getTinkoffPortfolio(token, type)
            }
        }
        addTinkoffDialog.show(supportFragmentManager, "add_tinkoff")
    }

    private fun getTinkoffPortfolio(token: String, portfolioType: Enums.PortfolioType) {
        // Uses handlerTinkoff instead of handler so token errors reach the broker dialog.
        CoroutineScope(Job() + handlerTinkoff).launch { runGetTinkoffPortfolio(this@PortfoliosActivity, token, portfolioType) }
    }

    private fun openTutorialTinkoffDialog() {
        if (tutorialTinkoffDialog.isAdded) return

        tutorialTinkoffDialog.show(supportFragmentManager, "tutorial_tinkoff")
    }

    private fun createPortfolio() {
        // For example, with 998 portfolios the dialog opens; with 999 the limit toast is shown.
        if (DataCache.profile.portfolios.size < MAX_PORTFOLIOS) {
            val dialog = CreatePortfolioDialog(this)
            if (dialog.isShow) return

            dialog.isShow = true
            dialog.onSave = { createPortfolioOnSave(this, it) }
            dialog.onDismiss = {
                Log.d(DataCache.TAP_TAG, "createPortfolioDialog onSave " + componentName.shortClassName)
            }
            dialog.show(supportFragmentManager, "edit_dialog")
        }
        else Toast.makeText(this, R.string.portfolios_limit, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        // The flag is cleared first. When isResetPosition holds, the saved position becomes 1 if
        // there are at least two portfolios, otherwise 0; when it is false, the saved position is
        // left as it is.
        if (isResetSettings) {
            isResetSettings = false
            if (isResetPosition) Settings.choosePortfolioPosition =
                if (isResetPosition && DataCache.allPortfolios.size > 1) 1 else 0
            // Restart the main screen from scratch so it picks up the changed portfolios
            val intent = Intent(this, MainActivity::class.java).putExtra("from", "settings")
            // CLEAR_TASK removes this activity along with the rest of the task, so this branch
            // does not call finish.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else
            finish()
    }

    fun updateData() {
        // Public so code outside this class can trigger a refresh; onActivityResult calls it after
        // a successful build.
        CoroutineScope(Job() + handler).launch { runUpdateData(this@PortfoliosActivity) }
    }

    private fun onErrorSnack(stringId: Int) {
        // The snackbar is anchored to the first child of the content view, which must be a
        // ViewGroup or the cast throws.
        val contentView = findViewById<View>(android.R.id.content) as ViewGroup

        val snackbar = Snackbar.make(contentView.getChildAt(0) as ViewGroup, stringId, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    private fun sharePortfolio(portfolioId: Int) {
        Log.d(DataCache.TAP_TAG, "R.id.share " + componentName.shortClassName)
        ShareActions.sharePortfolio(this, portfolioId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the build screen refreshes data.
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            updateData()
            // The result overwrites the flag: a missing intent or a missing "is_resent" extra sets
            // it to false.
            isResetSettings = data?.getBooleanExtra("is_resent", false) ?: false
        }
    }


}

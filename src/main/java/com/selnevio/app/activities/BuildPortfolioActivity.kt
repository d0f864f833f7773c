/*
 * Loads generation settings from the API, fills chip groups for sectors, stock types and markets
 * and sets up an amount seek bar, then sends the chosen options as a LuckyBody to request a random
 * portfolio. getSettings starts in onCreate and fills settings, and the generate button does
 * nothing until that has happened. A non-empty result opens AddPortfolioFromUrlDialog. Confirming
 * it either creates a new portfolio or replaces the current portfolio's assets, chosen by the
 * is_update extra, and then finishes with RESULT_OK. Exceptions in the coroutines launched with
 * handler end in onErrorSnack on the main thread.
 */
package com.selnevio.app.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.NestedScrollView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.CurrentPortfolio
import com.selnevio.app.data.LuckyBody
import com.selnevio.app.data.LuckyPortfolioInfoResponse
import com.selnevio.app.data.SectorData
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BuildPortfolioActivity : AppCompatActivity() {

    private lateinit var settings: LuckyPortfolioInfoResponse
    /**
     * Replaced by settings.sectors once settings load; a checked sector chip's id is its index
     * here.
     */
    var sectorsList = arrayListOf<SectorData>()

    /**
     * Both bounds come from settings.maxAmount and settings.minAmount; step is the amount covered
     * by one seek bar unit.
     */
    var max = 0
    var min = 0
    val step = 100

    /**
     * min is still 0 here; totalPrice is set to min and then follows the seek bar once settings
     * load.
     */
    var totalPrice = min

    /**
     * Read from the is_update extra; it picks between creating a portfolio and rewriting the
     * current one.
     */
    var isUpdate = false

    /**
     * Posts to Main because onErrorSnack touches views, while the failing coroutine may be on a
     * background thread.
     */
    val handler = CoroutineExceptionHandler { _, _ -> CoroutineScope(Dispatchers.Main).launch {
        onErrorSnack()
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(this)
        super.onCreate(savedInstanceState)
        isUpdate = intent.getBooleanExtra("is_update", false)
        setContentView(R.layout.activity_build_portfolio)
        getSettings()

        findViewById<ImageView>(R.id.close).setOnClickListener { finish() }
        findViewById<Button>(R.id.get_lucky).setOnClickListener {
            findViewById<ProgressBar>(R.id.generate_portfolio).visibility = View.VISIBLE
            findViewById<Button>(R.id.get_lucky).visibility = View.INVISIBLE
            // settings is lateinit and read below, so a tap before it loads would throw; the
            // button and spinner are restored instead.
            if(!this::settings.isInitialized) {
                findViewById<ProgressBar>(R.id.generate_portfolio).visibility = View.GONE
                findViewById<Button>(R.id.get_lucky).visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Chip ids are list indexes. With nothing checked, ifEmpty sends every type, and
            // markets work the same way. Sectors have no fallback, so an empty list is sent.
            val types = findViewById<ChipGroup>(R.id.types).checkedChipIds.map {
                settings.stockTypes[it]
            }.ifEmpty { settings.stockTypes }

            val markets = findViewById<ChipGroup>(R.id.markets).checkedChipIds.map {
                settings.markets[it]
            }.ifEmpty { settings.markets }

            val sectors = findViewById<ChipGroup>(R.id.sectors).checkedChipIds.map {
                sectorsList[it].id
            }

            val body = LuckyBody (
                sum = totalPrice.toDouble(),
                currency = null,
                marketTypes = markets,
                stockTypes = types,
                sectors = sectors,
                includeZeroDivs = findViewById<AppCompatCheckBox>(R.id.null_yield).isChecked
            )
            getRandomPortfolio(body)
        }

        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Example: min 1000, progress 40 gives 1000 + 40*100 = 5000.
                totalPrice = min + progress*step
                findViewById<TextView>(R.id.txt_total).text = Formatter.currencyAmount(totalPrice, settings.currency)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {  }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {  }

        })
    }

    /**
     * The scope has no dispatcher, so the request runs on Dispatchers.Default and the child
     * launched on Main builds the views.
     */
    private fun getSettings() = CoroutineScope(Job() + handler).launch {
        val response = SelneVioApp.instance.api.getLuckySettings()
        // A null response changes no views and leaves settings uninitialized, so the click guard
        // keeps rejecting taps.
        if(response == null) return@launch
        settings = response
        launch(Dispatchers.Main) {
            sectorsList = settings.sectors
            sectorsList.forEach {
                val chip = layoutInflater.inflate(R.layout.empty_chip, null) as Chip
                chip.apply {
                    text = it.name
                    // indexOf gives the first equal entry, so equal sectors would share an id.
                    id = sectorsList.indexOf(it)
                    isChecked = it.initial
                }
                findViewById<ChipGroup>(R.id.sectors).addView(chip)
            }
            max = settings.maxAmount
            min = settings.minAmount
            // The bar starts at progress 0, so a default amount equal to min fires no change.
            totalPrice = min
            findViewById<TextView>(R.id.txt_total).text = Formatter.currencyAmount(totalPrice, settings.currency)
            findViewById<SeekBar>(R.id.seek_bar).apply {
                // Inside apply, max and progress are the SeekBar's own, so the activity fields
                // need qualified names. Example: min 1000, max 50000 gives 490 units.
                max = (this@BuildPortfolioActivity.max - this@BuildPortfolioActivity.min)/step
                // Integer division truncates. A default of 5050 with min 1000 gives progress 40,
                // so the shown amount becomes 5000.
                progress = (settings.defaultAmount - this@BuildPortfolioActivity.min)/step
            }
            settings.stockTypes.forEachIndexed { i, type ->
                val chip = layoutInflater.inflate(R.layout.empty_chip, null) as Chip
                chip.apply {
                    text = Formatter.assetTypeToString(type)
                    isChecked = settings.defaultStockTypes.contains(type)
                    id = i
                }
                findViewById<ChipGroup>(R.id.types).addView(chip)
            }
            settings.markets.forEachIndexed { i, market ->
                val chip = layoutInflater.inflate(R.layout.empty_chip, null) as Chip
                chip.apply {
                    text = Formatter.marketName(market)
                    isChecked = settings.defaultMarkets.contains(market)
                    id = i
                }
                findViewById<ChipGroup>(R.id.markets).addView(chip)
            }

            // With only one stock type there is nothing to choose, so the group is hidden.
            findViewById<ChipGroup>(R.id.types).visibility = if(settings.stockTypes.size > 1) View.VISIBLE else View.GONE

            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            findViewById<Button>(R.id.get_lucky).visibility = View.VISIBLE
            findViewById<NestedScrollView>(R.id.scroll).visibility = View.VISIBLE
        }
    }

    /**
     * Both branches restore the button on Main; the list is non-empty only when the response holds
     * assets.
     */
    private fun getRandomPortfolio(luckyBody: LuckyBody) = CoroutineScope(Job() + handler).launch {
        // A null response or a null portfolio counts as no assets found.
        val companies = getCompanies(luckyBody)?.portfolio?.assets ?: arrayListOf()
        launch(Dispatchers.Main) {
            findViewById<ProgressBar>(R.id.generate_portfolio).visibility = View.GONE
            findViewById<Button>(R.id.get_lucky).visibility = View.VISIBLE
            if(companies.isNotEmpty()) {
                openDialog(companies)
            } else emptyAssetsSnack()
        }
    }

    /**
     * Shown as a long Toast when the request succeeds but returns no assets.
     */
    fun emptyAssetsSnack(){
        Toast.makeText(this, R.string.no_assets_message, Toast.LENGTH_LONG).show()
    }

    fun openDialog(companiesForPortfolio: ArrayList<Asset>){
        val dialog = AddPortfolioFromUrlDialog(this).apply {
            share = false
            // This return is non-local from the inline apply, so it leaves openDialog entirely and
            // skips the show and the spinner reset below.
            if(isShow) return
            isShow = true
            assets = companiesForPortfolio
            // When updating, a null current name becomes "". Otherwise a name is generated that no
            // cached portfolio uses yet.
            name = if(isUpdate) DataCache.getCurrentPortfolio().name
                ?: "" else getPortfolioName(this@BuildPortfolioActivity.getString(R.string.portfolio), 1)
            onDismiss = {
            }
        }

        // The dialog is dismissed at once while the save keeps running. Only a save that does not
        // throw reaches the Main block that sets the result and finishes.
        dialog.addPortfolio = { _, array ->
            CoroutineScope(Job() + handler).launch {
                if(!isUpdate) {
                    // refCode is cleared before a new portfolio is created; the update path leaves
                    // it alone.
                    SelneVioApp.refCode = ""
                    Web.createPortfolio(dialog.name, array)
                } else {
                    val current = DataCache.getCurrentPortfolio()
                    // The generated assets replace the current portfolio's assets rather than
                    // being added to them.
                    current.assets = array
                    Web.addAssetsToPortfolio(DataCache.currentPortfolioId, current)
                }
                launch(Dispatchers.Main) {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationLuckyPortfolioGenerated)
                    dialog.dismiss()
                    Settings.generatedPortfolio = true
                    intent.putExtra("is_resent", true)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
            dialog.dismiss()
        }
        dialog.show(supportFragmentManager, "add_portfolio_from_url")
        findViewById<ProgressBar>(R.id.generate_portfolio).visibility = View.GONE
        findViewById<Button>(R.id.get_lucky).visibility = View.VISIBLE
    }

    /**
     * Tries numbers upward, rescanning all cached portfolios each time. If "Portfolio-1" and
     * "Portfolio-2" exist, the result is "Portfolio-3".
     */
    private fun getPortfolioName(portfolio: String, number: Int): String {
        val name = "$portfolio-$number"
        DataCache.getAllPortfolios().forEach {
            if(it.name == name) return getPortfolioName(portfolio, number + 1)
        }
        return name
    }

    /**
     * Returns the API result unchanged; callers treat null as no assets.
     */
    suspend fun getCompanies(luckyBody: LuckyBody): CurrentPortfolio? {
        return SelneVioApp.instance.api.getLuckyPortfolio(luckyBody)
    }

    fun onErrorSnack() {
        findViewById<ProgressBar>(R.id.generate_portfolio).visibility = View.GONE
        findViewById<Button>(R.id.get_lucky).visibility = View.VISIBLE
        // The snackbar is anchored to the first child of the content view, which is the inflated
        // layout root.
        val win: View = this.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        Snackbar.make(win, R.string.error_connection_snack, Snackbar.LENGTH_LONG).show()
    }
}

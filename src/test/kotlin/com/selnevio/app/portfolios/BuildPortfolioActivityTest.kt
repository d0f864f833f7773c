/*
 * Covers the lucky-portfolio builder: reaching it from the portfolio list or after the tutorial,
 * picking sectors, markets and a size, generating a suggestion and saving it through the sheet,
 * plus the path where nothing is found. build starts BuildPortfolioActivity from a given intent
 * and waits until the generate button is shown; chips lists a chip group's children in order.
 * generateAndSave records the company ids the sheet offers before saving, so they can be compared
 * with what the server stored. The tests run on a 2000dp-tall screen configuration.
 */
package com.selnevio.app.portfolios

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.activities.BuildPortfolioActivity
import com.selnevio.app.activities.DefaultOrLuckyActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.PortfoliosActivity
import com.selnevio.app.fragments.AddPortfolioDialog
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog
import com.selnevio.app.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BuildPortfolioActivityTest {

    private fun build(intent: Intent): BuildPortfolioActivity {
        val b = Robolectric.buildActivity(BuildPortfolioActivity::class.java, intent).setup().get()
        waitFor("lucky settings") { b.findViewById<View>(R.id.get_lucky).visibility == View.VISIBLE }
        return b
    }

    /**
     * Every child is cast to Chip, so a group holding any other kind of view would throw here.
     */
    private fun BuildPortfolioActivity.chips(group: Int) = findViewById<ChipGroup>(group).let { g -> (0 until g.childCount).map { g.getChildAt(it) as Chip } }

    /** Generates, then saves through the sheet; returns the asset ids that were offered. */
    private fun BuildPortfolioActivity.generateAndSave(): Set<Int> {
        findViewById<View>(R.id.get_lucky).performClick()
        val dialog = fragment<AddPortfolioFromUrlDialog>("add_portfolio_from_url")
        // The ids are read before the click, because saving finishes the activity along with the
        // sheet.
        val offered = dialog.assets.map { it.companyId }.toSet()
        dialog.click(R.id.button_add)
        waitFor("saved") { isFinishing }
        return offered
    }

    @Test
    fun picksSettingsGeneratesAndSavesAsNewPortfolio() {
        begin(premium = true)
        val list = Robolectric.buildActivity(PortfoliosActivity::class.java).setup().get()
        list.findViewById<View>(R.id.plus_portfolio).performClick()
        list.fragment<AddPortfolioDialog>("add_portfolio").click(R.id.lucky_portfolio)
        val request = shadowOf(list).nextStartedActivityForResult
        val b = build(request.intent)

        // Six sectors in this order, with the first three checked from the start.
        assertEquals(listOf("Energy", "Technology", "Finance", "Industrials", "Utilities", "Government"), b.chips(R.id.sectors).map { it.text.toString() })
        assertEquals(listOf(true, true, true, false, false, false), b.chips(R.id.sectors).map { it.isChecked })
        assertEquals(5, b.chips(R.id.markets).size)
        // Turning on the second market is what later puts an RU holding into the saved portfolio.
        b.chips(R.id.markets)[1].isChecked = true
        // The seek bar sets the total shown; at 40 the text contains 5.
        b.findViewById<SeekBar>(R.id.seek_bar).progress = 40
        assertTrue(b.findViewById<TextView>(R.id.txt_total).text.contains("5"))
        val offered = b.generateAndSave()

        assertEquals(Activity.RESULT_OK, shadowOf(b).resultCode)
        // The first generated portfolio appears on the server as Portfolio-1 and sets
        // Settings.generatedPortfolio.
        val saved = serverProfile().portfolios.first { it.name == "Portfolio-1" }
        assertEquals(offered, saved.assets.map { it.companyId }.toSet())
        assertTrue(saved.assets.any { it.data.market == "RU" })
        assertTrue(Settings.generatedPortfolio)

        // The builder's result is handed to the list as the framework would deliver it, and the
        // list must reload to show the new portfolio.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(b).resultIntent)
        waitFor("list refreshed") { list.portfoliosAdapter.portfolios.any { it.name == "Portfolio-1" } }
        // Back from the list starts MainActivity.
        list.onBackPressed()
        assertEquals(MainActivity::class.java.name, list.started().component?.className)
    }

    @Test
    fun emptyResultSaysSo() {
        begin(premium = true)
        val b = build(Intent(SelneVioApp.instance, BuildPortfolioActivity::class.java))
        // Only the sixth chip, Government, is left checked. Generating then finds no assets, shows
        // the no-assets toast and never opens the sheet.
        b.chips(R.id.sectors).forEachIndexed { i, chip -> chip.isChecked = i == 5 }
        b.findViewById<View>(R.id.get_lucky).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == b.getString(R.string.no_assets_message) }
        assertTrue(b.supportFragmentManager.findFragmentByTag("add_portfolio_from_url") == null)
    }

    @Test
    fun afterTutorialGoesOnOrReplacesCurrentPortfolioWithLuckyOne() {
        // Without premium, after the tutorial: next only finishes and starts nothing, while the
        // lucky option finishes and starts the builder.
        begin(premium = false)
        val next = Robolectric.buildActivity(DefaultOrLuckyActivity::class.java).setup().get()
        next.findViewById<View>(R.id.next).performClick()
        assertTrue(next.isFinishing)
        assertEquals(null, shadowOf(next).nextStartedActivity)

        val lucky = Robolectric.buildActivity(DefaultOrLuckyActivity::class.java).setup().get()
        lucky.findViewById<View>(R.id.get_lucky).performClick()
        assertTrue(lucky.isFinishing)
        val intent = lucky.started()
        assertEquals(BuildPortfolioActivity::class.java.name, intent.component?.className)

        val b = build(intent)
        val offered = b.generateAndSave()
        val portfolios = serverProfile().portfolios
        // On this path the suggestion replaces the current portfolio, so the server still has a
        // single portfolio named Portfolio, now holding exactly the offered ids.
        assertEquals(listOf("Portfolio"), portfolios.map { it.name })
        assertEquals(offered, portfolios[0].assets.map { it.companyId }.toSet())
    }
}

/*
 * Checks the transaction history screen for a portfolio made by a broker import plus one
 * hand-added item: listing, reacting, hiding automatic rows, saving a note and opening an asset.
 * setUp builds this state on the server and selects the portfolio, open starts HistoryActivity,
 * and row waits for a bound holder. savedTransaction reads a transaction back from the server
 * profile, so assertions check what was stored rather than what the adapter holds.
 */
package com.selnevio.app.portfolios

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.activities.HistoryActivity
import com.selnevio.app.activities.asset.AssetActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.HistoryReaction
import com.selnevio.app.data.HistoryType
import com.selnevio.app.fragments.NoteDialog
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistoryActivityTest {

    /** The current portfolio is an imported broker copy (auto-made transactions) with one bought by hand. */
    @Before
    fun setUp() {
        begin(premium = true)
        runBlocking {
            val broker = Web.getTinkoffPortfolio("t.demo-broker-token", Enums.PortfolioType.COMMON)
            Web.requestProfile()  // the import is filled by the next profile read
            // Adds an item to the first imported asset, then reads the profile again so DataCache
            // holds the new transaction.
            Web.addItem(DataCache.getPortfolioById(broker.id).assets[0].data, null, 5f, broker.id, null, true, null, null)
            Web.requestProfile()
            // Selecting this position makes it the portfolio HistoryActivity lists and the one
            // savedTransaction searches.
            Settings.choosePortfolioPosition = DataCache.getPortfolioPositionById(broker.id)
        }
    }

    private fun open() = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()

    private fun HistoryActivity.row(i: Int): View {
        val list = findViewById<RecyclerView>(R.id.assets_rv)
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * first throws when no transaction has the id; a null id matches a transaction whose id is
     * null.
     */
    private fun savedTransaction(id: Int?) = serverProfile().portfolios.first { it.id == DataCache.currentPortfolioId }
        .assets.flatMap { it.transactionData.orEmpty() }.first { it.id == id }

    @Test
    fun listsTransactionsSavesReactionHidesAutoOnesAndOpensAsset() {
        val a = open()
        // Four rows in all, with the hand-made transaction first.
        assertEquals(4, a.assetAdapter.itemCount)
        val manual = a.assetAdapter.histories[0]
        assertEquals(HistoryType.MANUAL, manual.type)
        assertEquals(manual.company!!.name, a.row(0).findViewById<TextView>(R.id.text_name).text.toString())

        a.row(0).findViewById<View>(R.id.like_reaction).performClick()
        waitFor("reaction saved") { savedTransaction(manual.id).reaction == HistoryReaction.LIKE }

        // Hiding automatic transactions leaves only the manual one, which shows row 1 is
        // automatic.
        a.findViewById<View>(R.id.btn_show_history_auto).performClick()
        assertEquals(listOf(manual.id), a.assetAdapter.histories.map { it.id })

        // Clicking a row opens AssetActivity with the transaction as JSON in history and an asset
        // extra, and finishes the history screen.
        a.row(0).performClick()
        val asset = a.started()
        assertEquals(AssetActivity::class.java.name, asset.component?.className)
        assertTrue(asset.getStringExtra("history")!!.contains("\"id\":${manual.id}"))
        assertTrue(asset.hasExtra("asset"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun savesNote() {
        val a = open()
        val history = a.assetAdapter.histories[1]
        // The note dialog comes up under the tag edit_dialog, and saving stores the text on the
        // transaction on the server.
        a.row(1).findViewById<View>(R.id.comment_click).performClick()
        val dialog = a.fragment<NoteDialog>("edit_dialog")
        dialog.requireView().findViewById<EditText>(R.id.edit_comment).setText("long hold")
        dialog.click(R.id.button_save)
        waitFor("note saved") { savedTransaction(history.id).note == "long hold" }
    }
}

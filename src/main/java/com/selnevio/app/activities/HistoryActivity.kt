/*
 * Shows the portfolio history from DataCache in a RecyclerView and handles the adapter's
 * callbacks. Reactions and saved notes are sent through Web.addHistory on a background coroutine,
 * and the list then reloads on the main thread. Tapping an entry opens AssetActivity with the
 * asset and history passed as JSON, then closes this screen. A row and its switch both toggle
 * Settings.showAutoHistory and reload the list, and onResume syncs the switch and the data again.
 */
package com.selnevio.app.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.asset.AssetActivity
import com.selnevio.app.adapters.HistoryPortfolioAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.History
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.fragments.NoteDialog
import com.selnevio.app.utils.Settings
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HistoryActivity : AppCompatActivity() {

    var total = 0.0
    var assetAdapter = HistoryPortfolioAdapter()

    var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        findViewById<RecyclerView>(R.id.assets_rv).layoutManager = LinearLayoutManager(SelneVioApp.instance)
        findViewById<RecyclerView>(R.id.assets_rv).adapter = assetAdapter

        // Reactions reuse addHistory, which sends the whole History object, note included, for its
        // company.
        assetAdapter.onClickReaction = { addHistory(it) }
        assetAdapter.onClickEditNote = {
            showNoteDialog(it)
        }
        assetAdapter.onClickListener = { history, asset ->
            openAssetHistory(history, asset)
            this.finish()
        }

        // Tapping the row does not toggle the switch itself, so this handler also sets the
        // switch's checked state; the switch's own handler below skips that step because the tap
        // has already toggled it.
        findViewById<ConstraintLayout>(R.id.btn_show_history_auto).setOnClickListener {
            Settings.showAutoHistory = !Settings.isNonShowAutoHistory
            findViewById<Switch>(R.id.sw_show_history_auto).isChecked = Settings.isNonShowAutoHistory
            assetAdapter.setData(DataCache.getPortfolioHistory())
        }
        findViewById<Switch>(R.id.sw_show_history_auto).setOnClickListener {
            Settings.showAutoHistory = !Settings.isNonShowAutoHistory
            assetAdapter.setData(DataCache.getPortfolioHistory())
        }

        findViewById<Switch>(R.id.sw_show_history_auto).isChecked = Settings.isNonShowAutoHistory


        findViewById<Button>(R.id.button_cancel).setOnClickListener {
            this.finish()
        }

    }

    private fun openAssetHistory(history: History, asset: Asset){
        val intent = Intent(this@HistoryActivity, AssetActivity::class.java)
        // AssetActivity gets both objects as Gson JSON strings under the keys "asset" and
        // "history" and must parse them back with matching types.
        intent.putExtra("asset", Gson().toJson(asset))
        intent.putExtra("history", Gson().toJson(history))
        startActivity(intent)

        this.finish()
    }

    private fun addHistory(history: History) {
        // With no dispatcher given, the block runs on Dispatchers.Default, and any exception it
        // throws goes to handler.
        CoroutineScope(Job() + handler).launch {
            // A history with no company is skipped, so nothing is sent and the list is not
            // reloaded.
            val company = history.company ?: return@launch
            val companyId = company.id

            Web.addHistory(history,  companyId)

            // Adapter updates touch views, so they run on the main thread.
            launch(Dispatchers.Main) {
                assetAdapter.setData(DataCache.getPortfolioHistory())
            }
        }
    }

    private fun showNoteDialog(history: History){
        val dialog = NoteDialog(this@HistoryActivity)
        if (dialog.isShow) return

        dialog.isShow = true
        // A null note opens the dialog with empty text.
        dialog.noteTxt = history.note ?: ""

        // The note is written into the same History object the adapter passed in, so the edit is
        // held there before it is sent.
        dialog.onSave = {
            history.note = it
            addHistory(history)
            dialog.dismiss()
        }

        dialog.onDismiss = {
        }

        dialog.show(supportFragmentManager, "edit_dialog")
    }

    override fun onResume() {
        super.onResume()
        findViewById<Switch>(R.id.sw_show_history_auto).isChecked = Settings.isNonShowAutoHistory
        assetAdapter.setData(DataCache.getPortfolioHistory())
    }

    /**
     * Takes uncaught exceptions from addHistory's coroutine and launches an empty block on the
     * main thread.
     */
    val handler = CoroutineExceptionHandler { _, _  ->
        CoroutineScope(Dispatchers.Main).launch{
        }
    }



}

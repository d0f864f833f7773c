/*
 * Shows one asset's transaction history in a list and lets the user add, edit, annotate or delete
 * entries, sending each change to the server in a background coroutine. On each resume it reads
 * the asset and any pending transaction type from the hosting AssetActivity, which it casts to
 * directly, then binds the adapter and wires its callbacks. Saves and removals run off the main
 * thread, then switch to Main to refresh the adapter and pass the returned portfolio to
 * updatePortfolio, which replaces the held asset and forwards it to the activity. Network failures
 * reach handler, which shows a connection snack.
 */
package com.selnevio.app.activities.asset

import android.content.Intent
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.HistoryAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums.TransactionType
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.History
import com.selnevio.app.data.Portfolio
import com.selnevio.app.data.item
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.fragments.AddHistoryDialog
import com.selnevio.app.fragments.NoteDialog
import com.selnevio.app.utils.Settings

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HistoryItemFragment : Fragment(R.layout.fragment_history_item) {

    /**
     * Set in onResume from the activity's asset and replaced in updatePortfolio; the save checks
     * and callbacks read it, so they need onResume to have run with a non-null asset.
     */
    private lateinit var asset: Asset

    private var historyAdapter = HistoryAdapter()

    /**
     * Filled by showRemoveDialog with the theme's background attribute, so the confirmation
     * dialog's window can use that resource.
     */
    val backgroundRemoveDialog = TypedValue()
    /**
     * Any failure in the coroutines launched with this handler shows the connection snack on the
     * main thread, unless the fragment has already detached by then.
     */
    val handler = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
            // The snack needs an attached activity; after detach, requireActivity would throw.
            if (activity == null) return@launch
            (requireActivity() as AssetActivity).callSnack(resources.getString(R.string.error_connection_snack))
        }
    }

    override fun onResume() {
        super.onResume()

        (requireActivity() as AssetActivity).currentHistoryType?.let {
            // Opens before the asset block below runs; openAddHistoryDialog takes the asset from
            // the activity, and its callbacks read the field only when the user saves, by which
            // time it has been set.
            openAddHistoryDialog(transactionType = it)
        }
        (requireActivity() as AssetActivity).restartCurrentHistoryType()
        (requireActivity() as AssetActivity).asset?.let { itAsset ->
            asset = itAsset

            // Views and listeners are rebound on every resume, and each callback assignment below
            // replaces the previous lambda rather than adding another.
            val recyclerAssetHistory = requireView().findViewById<RecyclerView>(R.id.asset_history)
            recyclerAssetHistory.layoutManager = LinearLayoutManager(requireActivity())
            recyclerAssetHistory.adapter = historyAdapter

            requireView().findViewById<Switch>(R.id.sw_show_history_auto)
                .isChecked = Settings.isNonShowAutoHistory


            // The row and the switch flip the same setting and reload the adapter from the held
            // asset; only the row copies the new value back to the switch, since a switch click
            // has already toggled itself.
            requireView().findViewById<ConstraintLayout>(R.id.btn_show_history_auto).setOnClickListener {
                Settings.setShowAutoHistory(!Settings.isNonShowAutoHistory)
                requireView().findViewById<Switch>(R.id.sw_show_history_auto)
                    .isChecked = Settings.isNonShowAutoHistory
                historyAdapter.setData(asset)
            }
            requireView().findViewById<Switch>(R.id.sw_show_history_auto).setOnClickListener {
                Settings.setShowAutoHistory(!Settings.isNonShowAutoHistory)
                historyAdapter.setData(asset)
            }

            historyAdapter.setData(itAsset)

            historyAdapter.onClickEditNote = {
                showNoteDialog(it)
            }
            historyAdapter.onClickAutoInfoListener = {
                (requireActivity() as AssetActivity).callSnack(
                    resources.getString(R.string.auto_history_info))
            }

            // Tapping an entry edits it: offline shows the error snack, without a premium purchase
            // the premium screen opens with "from" set to "change_history", otherwise the add
            // dialog opens prefilled with that entry.
            historyAdapter.onClickListener = { itHis ->
                if ((requireActivity() as AssetActivity).isOffline) {
                    (requireActivity() as AssetActivity).onErrorSnack()
                } else {
                    if (!Settings.isPremiumPurchased) {
                        val intent = Intent(requireActivity(), PremiumActivity::class.java)
                        intent.putExtra("from", "change_history")
                        startActivity(intent)
                    } else openAddHistoryDialog(itHis)
                }
            }
            historyAdapter.onRemoveHistory = { history ->
                if ((requireActivity() as AssetActivity).isOffline) {
                    (requireActivity() as AssetActivity).onErrorSnack()
                } else showRemoveDialog(history)
            }
            // A reaction is sent through the same addHistory path as a save, using the history the
            // adapter hands back.
            historyAdapter.onClickReaction = { history ->
                addHistory(history)
            }

            // Adding is hidden when DataCache.currentPortfolio.isTotalOrBroker() is true.
            requireView().findViewById<LinearLayout>(R.id.add_date).visibility =
                if (DataCache.currentPortfolio.isTotalOrBroker()) View.GONE else View.VISIBLE

            requireView().findViewById<LinearLayout>(R.id.add_date).setOnClickListener {
                if ((requireActivity() as AssetActivity).isOffline) {
                    (requireActivity() as AssetActivity).onErrorSnack()
                }else {
                    if (!Settings.isPremiumPurchased) {
                        val intent = Intent(requireActivity(), PremiumActivity::class.java)
                        intent.putExtra("from", "change_history")
                        startActivity(intent)
                    } else openAddHistoryDialog(null, null)
                }
            }

        }
    }

    private fun openAddHistoryDialog(history: History? = null, transactionType: TransactionType? = null) {
        // Returns without showing anything when currentPortfolioId is -1.
        if(DataCache.currentPortfolioId == -1) return
        val dialog = AddHistoryDialog(requireActivity())
        history?.let {
            dialog.history = it
        }
        (requireActivity() as AssetActivity).asset?.let {
            dialog.asset = it
            (requireActivity() as AssetActivity).company?.getCurrency()?.let { currency ->
                dialog.currency = currency
                dialog.transactionType = transactionType
                dialog.show((requireActivity() as AssetActivity)
                    .supportFragmentManager, "new_dialog")


                // A new SELL larger than the held count is refused with a snack, e.g. selling 5
                // when asset.count is 3; anything else goes through addHistory.
                dialog.onSave = { history ->
                    if (history.side == TransactionType.SELL && history.count > asset.count) {
                        (requireActivity() as AssetActivity).callSnack(resources.getString(R.string.negative_asset_count))
                    } else addHistory(history)
                }
                // An edited SELL is compared with the count of the entry being edited, or 0 when
                // there is none, so with no entry any SELL above 0 is refused.
                dialog.onUpdate = { updated ->
                    if (updated.side == TransactionType.SELL && updated.count > history?.count ?: 0f) {
                        (requireActivity() as AssetActivity).callSnack(resources.getString(R.string.negative_asset_count))
                    }else addHistory(updated)
                }
                dialog.onClear = { historyAdapter.clearDate() }
                dialog.onRemove = { history ->
                    showRemoveDialog(history)
                }
            }
        }
    }

    private fun showRemoveDialog(history: History) {
        (requireActivity() as AssetActivity).theme.resolveAttribute(R.attr.background, backgroundRemoveDialog, true)
        val alert = AlertDialog.Builder((requireActivity() as AssetActivity))
        alert.setTitle(R.string.delete_confirm)
        alert.setMessage(R.string.delete_history_message)
        // Deleting a BUY larger than the current count is refused with the negative-count snack,
        // e.g. removing a BUY of 10 while asset.count is 4.
        alert.setPositiveButton("OK") { _, _ ->
            if (history.side == TransactionType.BUY && history.count > asset.count) {
                (requireActivity() as AssetActivity).callSnack(resources.getString(R.string.negative_asset_count))
            }else {
                // A null transactionData counts as size 0 and takes the whole-asset branch; if
                // assetData or its id is null there, the click returns without removing anything.
                if ((asset.transactionData?.size ?: 0) > 1) {
                    this.removeHistoryItem(history)
                } else
                    // The last transaction goes together with the whole asset
                    Web.removeAsset((requireActivity() as AssetActivity).assetData?.id ?: return@setPositiveButton).also {
                        // The activity finishes 250 ms after removeAsset is called; activity?.
                        // skips this if the fragment has detached in the meantime.
                        Handler().postDelayed({
                            activity?.finish()
                        }, 250)
                    }
            }

        }
        alert.setNegativeButton(R.string.cancel) { _, _ -> }
        val alertDialog = alert.create()

        alertDialog.show()
        // Uses the resource id resolved into backgroundRemoveDialog at the top of this method.
        alertDialog.window?.setBackgroundDrawableResource(backgroundRemoveDialog.resourceId)
    }

    fun removeHistoryItem(history: History){
        // Each call builds a fresh scope with handler, not tied to the fragment's lifecycle, so
        // any failure shows the connection snack; a null history id is sent as -1.
        CoroutineScope(Job() + handler).launch {
            val response = SelneVioApp.getInstance().api.removeHistory(
                DataCache.currentPortfolioId,
                asset.data.id,
                history.id ?: -1)
            val portfolio = response.portfolio
            // Adapter and portfolio updates run on Main, as a child of the background coroutine,
            // after the response arrives.
            launch(Dispatchers.Main) {
                historyAdapter.removeHistory(history)
                updatePortfolio(portfolio)
            }

        }
    }
    private fun addHistory(history: History) {
        CoroutineScope(Job() + handler).launch {

            val portfolio = Web.addHistory(history, asset.companyId)
            // The returned portfolio is searched for this asset's company; if it is missing, the
            // adapter keeps its old data and a connection snack is shown.
            val pAsset = portfolio.item(asset.companyId)
            launch(Dispatchers.Main) {
                if (pAsset != null) {
                    historyAdapter.setData(pAsset)
                    updatePortfolio(portfolio)
                } else (requireActivity() as AssetActivity).callSnack(resources.getString(R.string.error_connection_snack))
            }
        }
    }

    fun updatePortfolio(portfolio: Portfolio) {
        // Returns when detached, and returns without change when no asset matches the activity's
        // company id, leaving the old asset in place.
        if(activity == null) return
        asset = portfolio.assets.firstOrNull { it.companyId == (requireActivity() as AssetActivity).company?.id } ?: return
        (requireActivity() as AssetActivity).updateItem(asset)
    }

    private fun showNoteDialog(history: History) {
        activity?.let { activity ->
            val dialog = NoteDialog(activity)
            // isShow is checked and set before showing; on save the note is written into the
            // passed history, which is resent through addHistory before the dialog is dismissed.
            if(dialog.isShow) return
            dialog.isShow = true
            // A null note opens as empty text.
            dialog.noteTxt = history.note ?: ""

            dialog.onSave = {
                history.note = it
                addHistory(history)
                dialog.dismiss()
            }
            dialog.onDismiss = {

            }
            dialog.show(activity.supportFragmentManager, "edit_dialog")
        }
    }
}

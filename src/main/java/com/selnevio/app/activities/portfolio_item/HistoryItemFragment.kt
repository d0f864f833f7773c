/*
 * Shows the transaction history of the asset held by the hosting PortfolioItemActivity and lets
 * premium users add, edit and delete entries. Adding and editing go through AddHistoryDialog,
 * whose callbacks send the change to the server api on a background coroutine. The returned
 * portfolio then refreshes the adapter on the main thread and reaches the activity through
 * updatePortfolio. Deleting asks for confirmation first, and deleting the last entry removes the
 * whole asset. The fragment always casts its activity to PortfolioItemActivity, whose
 * portfolioItem must be set before this view is created.
 */
package com.selnevio.app.activities.portfolio_item

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.HistoryAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web
import com.selnevio.app.data.History
import com.selnevio.app.data.Portfolio
import com.selnevio.app.data.Asset
import com.selnevio.app.data.item
import com.selnevio.app.extensions.getCurrency
import com.selnevio.app.fragments.AddHistoryDialog
import com.selnevio.app.utils.Settings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HistoryItemFragment: Fragment(R.layout.fragment_history_item) {
    /**
     * Copied from the activity in onViewCreated and replaced by updatePortfolio after each server
     * response; its count is what the sell and remove checks compare against.
     */
    lateinit var portfolioItem: Asset
    var historyAdapter = HistoryAdapter()
    /**
     * Filled by showRemoveDialog from the theme's background attribute so the delete dialog's
     * window matches the theme; the same object is reused on every call.
     */
    val backgroundRemoveDialog = TypedValue()
    // A failed request is reported as a connection error and the list is left as it was.
    private val handler = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
            (activity as PortfolioItemActivity).callSnack(R.string.error_connection_snack)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        portfolioItem=(activity as PortfolioItemActivity).portfolioItem
        requireView().findViewById<RecyclerView>(R.id.asset_history).layoutManager=LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.asset_history).adapter=historyAdapter
        historyAdapter.setData(portfolioItem)

        // Tapping a row opens the dialog with that entry for editing; users without premium go to
        // PremiumActivity instead, tagged with "change_history" as the source.
        historyAdapter.onClickListener = {
            if (!Settings.isPremiumPurchased()) {
                val premiumIntent = Intent(requireActivity(), PremiumActivity::class.java)
                premiumIntent.putExtra("from", "change_history")
                startActivity(premiumIntent)
            }
            else {
                openAddHistoryDialog(it)
            }
        }

        historyAdapter.onRemoveHistory = {
            showRemoveDialog(it)
        }

        // Opens an empty dialog for a new entry, behind the same premium check as row taps.
        requireView().findViewById<LinearLayout>(R.id.add_date).setOnClickListener {
            if (!Settings.isPremiumPurchased()) {
                val premiumIntent = Intent(requireActivity(), PremiumActivity::class.java)
                premiumIntent.putExtra("from", "change_history")
                startActivity(premiumIntent)
            }
            else {
                openAddHistoryDialog()
            }
        }
    }

    /**
     * A null history means a new entry; otherwise the dialog is given the tapped entry to edit.
     */
    private fun openAddHistoryDialog(history: History? = null) {
        // -1 means no current portfolio is selected, so no dialog opens, since every request below
        // needs a portfolio id.
        if (DataCache.currentPortfolioId==-1) {
            return
        }
        val dialog = AddHistoryDialog(activity as PortfolioItemActivity)
        if (history != null)
            dialog.history = history
        dialog.asset = (activity as PortfolioItemActivity).portfolioItem
        dialog.currency = (activity as PortfolioItemActivity).company.getCurrency()
        dialog.show((activity as PortfolioItemActivity).supportFragmentManager, "new_dialog")

        // A sale larger than the holding is refused before any request: selling 5 while
        // portfolioItem.count is 3 shows negative_asset_count and sends nothing.
        dialog.onSave = {
            if (it.side==Enums.TransactionType.SELL && it.count > portfolioItem.count) {
                (activity as PortfolioItemActivity).callSnack(R.string.negative_asset_count)
            }
            else {
                // With no dispatcher in the context, the request runs on Dispatchers.Default, and
                // any exception it throws goes to handler.
                CoroutineScope(Job() + handler).launch {
                    val response = SelneVioApp.instance.api.addHistory(it, DataCache.currentPortfolioId, portfolioItem.data.id)
                    launch(Dispatchers.Main) {
                        val newPortfolio = response.portfolio
                        // The asset is looked up by companyId in the returned portfolio; if it is
                        // missing, a connection error is shown and the list keeps its old rows.
                        val newItem = newPortfolio.item(portfolioItem.companyId)
                        if (newItem != null) {
                            historyAdapter.setData(newItem)
                            updatePortfolio(newPortfolio)
                        } else
                            (activity as PortfolioItemActivity).callSnack(R.string.error_connection_snack)
                    }
                }
            }
        }

        // Edits take the same path as onSave, including the same sell check and the same
        // addHistory call.
        dialog.onUpdate = {
            if (it.side==Enums.TransactionType.SELL && it.count > portfolioItem.count) {
                (activity as PortfolioItemActivity).callSnack(R.string.negative_asset_count)
            }
            else {
                CoroutineScope(Job() + handler).launch {
                    val response = SelneVioApp.instance.api.addHistory(it, DataCache.currentPortfolioId, portfolioItem.data.id)
                    launch(Dispatchers.Main) {
                        val newPortfolio = response.portfolio
                        val newItem = newPortfolio.item(portfolioItem.companyId)
                        if (newItem != null) {
                            historyAdapter.setData(newItem)
                            updatePortfolio(newPortfolio)
                        } else
                            (activity as PortfolioItemActivity).callSnack(R.string.error_connection_snack)
                    }
                }
            }
        }

        dialog.onClear = {
            historyAdapter.clearDate()
        }

        dialog.onRemove = {
            showRemoveDialog(it)
        }
    }

    /**
     * Reached both from a row's remove action and from the dialog's onRemove callback.
     */
    private fun showRemoveDialog(history: History) {
        (activity as PortfolioItemActivity).theme.resolveAttribute(R.attr.background, backgroundRemoveDialog, true)
        val builder = AlertDialog.Builder(activity as PortfolioItemActivity)
        builder.setTitle(R.string.delete_confirm)
        builder.setMessage(R.string.delete_history_message)
        // A buy larger than the current holding is refused: deleting a buy of 10 while
        // portfolioItem.count is 4 shows negative_asset_count, because the holding would drop
        // below zero.
        builder.setPositiveButton("OK") { dialogItem, which ->
            if (history.side==Enums.TransactionType.BUY && history.count > portfolioItem.count) {
                (activity as PortfolioItemActivity).callSnack(R.string.negative_asset_count)
            }
            else {
                // Only with two or more transactions is the single entry deleted on the server; a
                // null transactionData counts as 0 and goes to the whole-asset branch.
                if ((portfolioItem.transactionData?.size ?: 0) > 1) {
                    CoroutineScope(Job() + handler).launch {
                        // A history without an id is sent as -1.
                        val response = SelneVioApp.instance.api.removeHistory(DataCache.currentPortfolioId, portfolioItem.data.id, history.id ?: -1)
                        launch(Dispatchers.Main) {
                            // The row is removed locally from the adapter instead of being rebuilt
                            // from the returned portfolio, which only updates portfolioItem and
                            // the activity.
                            historyAdapter.removeHistory(history)
                            updatePortfolio(response.portfolio)
                        }
                    }
                }
                else {
                    // Removing the only transaction removes the whole asset and closes the screen
                    Web.removeAsset((activity as PortfolioItemActivity).company.id)
                    // Handler() binds to the current thread's looper, the main thread here, since
                    // dialog clicks run there; the activity closes 250 ms later.
                    Handler().postDelayed({
                        (activity as PortfolioItemActivity).closeWithResult()
                    },250)
                }
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        val dialog = builder.create()
        dialog.show()
        // Applies the background resolved at the top of this method to the shown dialog's window.
        dialog.window?.setBackgroundDrawableResource( backgroundRemoveDialog.resourceId)
    }

    /**
     * Marks the activity as updated even when no matching asset is found; otherwise it swaps in
     * the asset whose companyId equals the activity's company id and passes it to the activity.
     */
    fun updatePortfolio(portfolio: Portfolio) {
        (activity as PortfolioItemActivity).isUpdate = true
        val newItem = portfolio.assets.find { it.companyId==(activity as PortfolioItemActivity).company.id }
        if (newItem != null) {
            portfolioItem = newItem
            (activity as PortfolioItemActivity).updateItem(portfolioItem)
        }
    }
}

/*
 * Dialog for copying or moving one asset into another portfolio. The caller sets assetId, type and
 * onSuccess; type must be set before bindViews runs, because it picks the prompt text. Pressing OK
 * calls Web.cutCopyAsset off the main thread, then hands the chosen portfolio's name to onSuccess
 * on the main thread and dismisses. Any failure closes the dialog through handlerExp instead.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.cache.Web

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CutCopyDialog(activity: Activity) : CustomDialog(activity) {

    // Closes the dialog on the main thread if the cut/copy operation fails
    private val handlerExp = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
            this@CutCopyDialog.dismiss()
        }
    }

    /**
     * The setter ignores assignments, so layout always resolves to cut_copy_dialog.
     */
    override var layout: Int
        get() = R.layout.cut_copy_dialog
        set(value) {}

    var assetId = -1
    var type: Enums.CutCopyType = Enums.CutCopyType.COPY
    var onSuccess: (String) -> Unit = {}

    override fun bindViews(v: View) {
        // associate keeps insertion order, so the keys and values lists line up with spinner
        // positions. For example, with portfolios A(1), B(2, current) and C(3), the spinner shows
        // A and C, and position 1 maps to id 3.
        val selectPortfolios = DataCache.getAllPortfolios()
            .filter { !it.isTotalOrBroker && it.id != DataCache.getCurrentPortfolioId() }
            .associate { it.id to (it.name ?: "") }
        val listPortfolioView = ArrayAdapter(SelneVioApp.instance, R.layout.row_spinner, selectPortfolios.values.toList())
        v.findViewById<Spinner>(R.id.portfolio_spinner).background.setColorFilter(v.resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        val ids = selectPortfolios.keys.toList()
        v.findViewById<Spinner>(R.id.portfolio_spinner).adapter = listPortfolioView
        var portfolioId  = ids.getOrNull(v.findViewById<Spinner>(R.id.portfolio_spinner).selectedItemPosition)
        v.findViewById<TextView>(R.id.textView60).text = if (type == Enums.CutCopyType.COPY) getActivity().getText(R.string.copy_to_portfolio_promt) else getActivity().getText(R.string.move_to_portfolio_promt)
        v.findViewById<ImageButton>(R.id.close).setOnClickListener { dismiss() }
        v.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            CoroutineScope(Job() + handlerExp).launch {
                // If no portfolio qualifies, the position is -1 and indexing throws; handlerExp
                // then dismisses the dialog.
                val targetId = selectPortfolios.keys.toList()[v.findViewById<Spinner>(R.id.portfolio_spinner).selectedItemPosition]
                Web.cutCopyAsset(assetId, targetId, type)
                // This only runs if cutCopyAsset returned without throwing.
                launch(Dispatchers.Main) {
                    onSuccess.invoke(selectPortfolios.values.toList()[v.findViewById<Spinner>(R.id.portfolio_spinner).selectedItemPosition])
                    dismiss()
                }
            }
        }
    }
}

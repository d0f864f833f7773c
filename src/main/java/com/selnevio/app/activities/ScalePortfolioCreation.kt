/*
 * Creates a named portfolio from a list of assets on the server, then on the main thread closes
 * the add-from-URL dialog and reloads the activity's data. runCreateScalePortfolio builds the
 * helper and runs it in the caller's coroutine scope.
 */
package com.selnevio.app.activities


import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class ScalePortfolioCreation(
    private val activity: PortfoliosActivity,
    private val portfolioFromUrlDialog: AddPortfolioFromUrlDialog,
    private val name: String,
    private val array: ArrayList<Asset>
) {
    suspend fun CoroutineScope.create() {
        Web.createPortfolio(name, array)
        // Child of the caller's scope, so the dialog stays open until creation finishes.
        launch(Dispatchers.Main) {
            portfolioFromUrlDialog.dismiss()
            activity.updateData()
        }
    }
}

suspend fun CoroutineScope.runCreateScalePortfolio(
    activity: PortfoliosActivity, portfolioFromUrlDialog: AddPortfolioFromUrlDialog, name: String, array: ArrayList<Asset>
) = with(ScalePortfolioCreation(activity, portfolioFromUrlDialog, name, array)) { create() }

package com.selnevio.app.activities

import android.app.Dialog

import com.selnevio.app.cache.Web

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class ScalePortfolioCreation(
    private val activity: PortfoliosActivity,
    private val portfolioFromUrlDialog: Dialog,
    private val name: String,
    private val array: ArrayList<*>
) {
    suspend fun CoroutineScope.create() {
        Web.createPortfolio(name, array)
        // Dismissal waits for server creation; if createPortfolio throws, the dialog stays open.
        launch(Dispatchers.Main) {
            portfolioFromUrlDialog.dismiss()
            activity.updateData()
        }
    }
}

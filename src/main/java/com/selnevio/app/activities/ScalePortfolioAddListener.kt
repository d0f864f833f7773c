/*
 * Turns the activity's scaled-portfolio creation into a (String, ArrayList<Asset>) -> Unit
 * callback: each call runs runCreateScalePortfolio in a fresh coroutine whose failures go to the
 * activity's handler.
 */
package com.selnevio.app.activities

import com.selnevio.app.data.Asset
import com.selnevio.app.fragments.AddPortfolioFromUrlDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Callback taking a portfolio name and its asset list.
 */
internal class ScalePortfolioAddListener(
    private val activity: PortfoliosActivity,
    private val portfolioFromUrlDialog: AddPortfolioFromUrlDialog
) :
    Function2<String, ArrayList<Asset>, Unit> {
    /**
     * Returns as soon as the coroutine is launched; the portfolio is created later.
     */
    override fun invoke(name: String, array: ArrayList<Asset>) {
        // Each call starts a new scope with its own Job, so its work is not tied to any other
        // scope.
        CoroutineScope(Job() + activity.handler).launch {
            runCreateScalePortfolio(activity, portfolioFromUrlDialog, name, array)
        }
    }

}

/**
 * Returns the listener typed as a plain function, so callers need not know the class.
 */
fun createScalePortfolioAddPortfolio(activity: PortfoliosActivity, dialog: AddPortfolioFromUrlDialog): (String, ArrayList<Asset>) -> Unit =
    ScalePortfolioAddListener(activity, dialog)

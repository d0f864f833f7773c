/*
 * Turns a failed request's HTTP error body into a message on the activity's add dialog. On the
 * main thread it parses the body as JSON into ThrowableBody and maps three error codes to string
 * resources shown through onErrorSnack. In every case it then hides the dialog's progress bar.
 */
package com.selnevio.app.activities

import com.selnevio.app.R
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.ThrowableBody
import com.google.gson.Gson

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.HttpException

class TinkoffErrorHandler(
    key: CoroutineContext.Key<*>,
    private val activity: PortfoliosActivity
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Runs on the main thread because it updates the dialog.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A non-HTTP exception fails this cast, and a missing body makes fromJson return
                // null, so throwableBody.errorCode throws. Both cases, like parse errors, end in
                // the generic message in the catch.
                val errorBody = (exception as HttpException).response()?.errorBody()?.string()
                val throwableBody = Gson().fromJson(errorBody, ThrowableBody::class.java)
                when (throwableBody.errorCode) {
                    Enums.ErrorTinkoffType.INVALID_SCOPE -> {
                        activity.addTinkoffDialog.onErrorSnack(R.string.sandbox_token)
                    }
                    Enums.ErrorTinkoffType.UNAUTHORIZED -> {
                        activity.addTinkoffDialog.onErrorSnack(R.string.wrong_token)
                    }
                    Enums.ErrorTinkoffType.UNKNOWN -> {
                        activity.addTinkoffDialog.onErrorSnack(R.string.error_try_later)
                    }
                    else -> {}
                }

            } catch (ignored: Exception) {
                activity.addTinkoffDialog.onErrorSnack(R.string.error_try_later)
            }
            activity.addTinkoffDialog.hideProgressBar()
        }
    }
}

package com.selnevio.app.activities.asset

import android.view.View

import com.selnevio.app.R
import com.selnevio.app.data.ThrowableBody
import com.google.gson.Gson

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.fragment_message_item.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Re-enables the message input and shows a snack for a failed request;
 * status 403 means the message was rejected for blacklisted words.
 */
class CommentsExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val fragment: CommentsItemFragment
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * This may run off the main thread, so all view work is posted to Main. Once the fragment has
     * left its screen there is nothing to restore.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        CoroutineScope(Dispatchers.Main).launch {
            if (fragment.activity == null) return@launch
            fragment.requireView().progress_bar_send.visibility = View.INVISIBLE
            fragment.requireView().message.isEnabled = true

            fragment.activity?.let { act ->
                try {
                    val gson = Gson()
                    // A non-HTTP exception fails this cast and lands in the catch block. A missing
                    // error body parses to null, and both cases show the connection snack.
                    val errorResponse: ThrowableBody? = gson.fromJson(
                        (exception as HttpException).response()?.errorBody()?.string(),
                        ThrowableBody::class.java
                    )
                    // Only an explicit 403 status in the error body shows the blacklisted-words
                    // message.
                    if (errorResponse?.status != 403) {
                        (act as AssetActivity).callSnack(fragment.resources.getString(R.string.error_connection_snack))
                    } else {
                        (act as AssetActivity).callSnack(fragment.resources.getString(R.string.blacklist_words))
                    }

                } catch (e: Exception) {
                    (act as AssetActivity).callSnack(fragment.resources.getString(R.string.error_connection_snack))
                }
            }
        }
    }
}

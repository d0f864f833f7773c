/*
 * A dialog takes a promo code, checks it with Web.checkPromo on a background coroutine scope, and
 * applies the result on the main thread. A "PREMIUM" result sets Settings.promoActivated, hides
 * the error label, dismisses the dialog and passes the entered code to promoActivated. Any other
 * type, or an exception from the check, shows the error label. bindViews must run before any check
 * finishes, because the handler and the result block use the lateinit layoutView.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.Web
import com.selnevio.app.utils.Settings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.promo_dialog.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PromoDialog(activity: Activity) : CustomDialog(activity) {
    /**
     * The setter ignores assigned values, so layout always returns promo_dialog.
     */
    override var layout: Int
        get() = R.layout.promo_dialog
        set(value) {}
    /**
     * The caller sets this callback, and it runs only after a "PREMIUM" result. The default does
     * nothing.
     */
    var promoActivated: (String) -> (Unit) = {}

    lateinit var layoutView: View

    // A failed promo check shows the error label on the main thread
    private val coroutineHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
                layoutView.error_promo.visibility = View.VISIBLE
            }
        }
    }

    /**
     * No dispatcher is given, so launched work runs on Dispatchers.Default. The attached handler
     * receives exceptions from checkPromo.
     */
    val scope = CoroutineScope(Job() + coroutineHandler)

    override fun bindViews(v: View) {
        layoutView = v

        v.close.setOnClickListener {
            dismiss()
        }
        v.btn_change.setOnClickListener {
            // Empty input never reaches the network. A toast is shown instead.
            if (v.et_promo.text.toString().isNotEmpty()) {
                scope.launch {
                    val promo = Web.checkPromo(v.et_promo.text.toString())
                    // View changes and dismiss are switched to the main thread.
                    launch(Dispatchers.Main) {
                        // Any type other than exactly "PREMIUM" counts as rejected.
                        if (promo.type != "PREMIUM") {
                            layoutView.error_promo.visibility = View.VISIBLE
                        } else {
                            Settings.promoActivated = true
                            layoutView.error_promo.visibility = View.INVISIBLE
                            dismiss()
                            promoActivated(v.et_promo.text.toString())
                        }
                    }
                }
            } else {
                Toast.makeText(SelneVioApp.getInstance(), R.string.empty_promo, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

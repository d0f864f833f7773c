/*
 * The suppression allows JvmName on the open members below, which the compiler otherwise refuses.
 * A subclass supplies its layout by overriding either layout or getLayout, and binds its views in
 * bindViews; the Dialog is built once, lazily, and then reused.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.selnevio.app.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window

/**
 * Base of the small centred dialogs: the subclass names its layout (as `layout` or as
 * getLayout()/setLayout()) and binds its views; callers show it through customDialog.
 */
abstract class CustomDialog(@get:JvmName("hostActivity") val activity: Activity) {

    /**
     * Renamed on the JVM, like the layout accessors, because the layout property's getter and
     * setter would otherwise clash with these function names.
     */
    @JvmName("layoutFromGetter")
    open fun getLayout(): Int = 0

    @JvmName("layoutToSetter")
    open fun setLayout(value: Int) {}

    open var layout: Int
        @JvmName("layoutRes") get() = getLayout()
        @JvmName("layoutRes") set(value) = setLayout(value)

    abstract fun bindViews(v: View)

    /**
     * Built on first use, after the subclass has set its own fields.
     */
    @get:JvmName("customDialogValue")
    val customDialog: Dialog by lazy {
        Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The transparent window background lets only the inflated layout's own shape show.
            val view = activity.layoutInflater.inflate(layout, null)
            setContentView(view)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            bindViews(view)
        }
    }

    fun getCustomDialog(): Dialog = customDialog

    fun getActivity(): Activity = activity

    /**
     * Goes through customDialog, so calling it before the dialog has ever been used builds the
     * dialog first.
     */
    fun dismiss() = customDialog.dismiss()
}

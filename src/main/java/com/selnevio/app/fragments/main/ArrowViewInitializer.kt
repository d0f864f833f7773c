/*
 * Builds a new arrow ImageView on the application context, sized to its image and placed at the
 * end, vertically centred, of a FrameLayout parent.
 */
package com.selnevio.app.fragments.main

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp

/**
 * The arrow shown beside the chosen option of the sort popup; it points up for ascending.
 */
@Suppress("FunctionName")
internal fun ArrowViewInitializer(): ImageView = ImageView(SelneVioApp.instance).apply {
    // Drawn pointing down; FilterClickListener turns it 180 degrees for ascending.
    setImageResource(R.drawable.ic_arrow_down)
    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
}

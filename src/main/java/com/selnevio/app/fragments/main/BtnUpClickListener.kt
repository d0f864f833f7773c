/*
 * Click handler that logs the tap, jumps the news list in the given container straight to its top
 * and hides the up button.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class BtnUpClickListener(private val container: View) : View.OnClickListener {

    override fun onClick(v: View?) {

        Log.d(DataCache.TAP_TAG, "btn_up NewsFragment")

        container.findViewById<RecyclerView>(R.id.recycler_news).apply {
            // scrollToPosition jumps there without animation.
            scrollToPosition(0)
        }

        // The button is hidden once the list is back at position 0; nothing in this listener shows
        // it again.
        container.findViewById<FloatingActionButton>(R.id.btn_up).apply {
            visibility = View.GONE
        }
    }
}

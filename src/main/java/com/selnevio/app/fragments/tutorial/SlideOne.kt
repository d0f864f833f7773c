/*
 * Tutorial page that puts the slide_one text into the shared fragment_slide layout, whose root
 * view must be a TextView.
 */
package com.selnevio.app.fragments.tutorial

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selnevio.app.R

class SlideOne : Fragment(R.layout.fragment_slide) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as TextView).setText(R.string.slide_one)
    }
}

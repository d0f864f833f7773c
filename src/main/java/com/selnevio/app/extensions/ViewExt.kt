/*
 * Null-tolerant visibility helpers for View, plus a helper that loads an animation resource and
 * starts it on a view.
 */
package com.selnevio.app.extensions

import android.view.View
import android.view.animation.AnimationUtils

fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun View?.invisible() {
    this?.visibility = View.INVISIBLE
}

fun View?.gone() {
    this?.visibility = View.GONE
}

/**
 * The id must name an animation resource, or loading it fails.
 */
fun View.animate(id: Int) {
    val anim = AnimationUtils.loadAnimation(this.context, id)
    this.startAnimation(anim)
}

// The form the PIN screen calls: animate(view, id).
@JvmName("animateView")
fun animate(view: View, id: Int) = view.animate(id)

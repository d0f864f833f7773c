/*
 * A bitmap callback whose invoke ignores the bitmap and does nothing.
 */
package com.selnevio.app.data

import android.graphics.Bitmap

internal object SetColorsBitmapHandler : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {

    }
}

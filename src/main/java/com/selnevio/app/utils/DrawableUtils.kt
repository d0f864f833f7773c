/*
 * Drawable helpers. They pick the theme's fallback asset icon from Settings.style, rasterise any
 * drawable to a bitmap so Palette can read its colours, and resolve the theme's selectable-item
 * background. defIconCode chains the first two: it fetches the icon, runs it through getBitmap,
 * then takes the dominant colour, with transparent as the fallback when none is found.
 */
package com.selnevio.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.palette.graphics.Palette
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp

object DrawableUtils {

    /**
     * The default asset icon of the current theme, the one ShareActions.getBitmap falls back to.
     */
    val defIcon: Drawable
        /**
         * On the JVM this getter and getDefIcon() would have the same signature, so the JvmName
         * renames the getter. A new drawable is loaded on every read, which picks up a theme
         * change, and any style other than "dark" gets the light icon.
         */
        @JvmName("defIcon") get() = SelneVioApp.instance.resources.getDrawable(
            if (Settings.style == "dark") R.drawable.ic_dark_def_icon else R.drawable.ic_white_def_icon
        )

    fun getDefIcon(): Drawable = defIcon

    /**
     * The dominant colour of the default icon, read the way callers read an asset icon's colour.
     */
    val defIconCode: Int
        get() = Palette.from(getBitmap(defIcon)).generate().getDominantColor(Color.TRANSPARENT)

    /**
     * The drawable's own bitmap, or the drawable drawn at its intrinsic size (at least 1x1).
     */
    fun getBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable's own bitmap is handed back directly rather than drawn into a new one,
        // so whatever the caller does to it also affects the drawable.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Intrinsic sizes of zero or less, which drawables with no natural size report, are raised
        // to 1, because createBitmap rejects such sizes.
        val bitmap = Bitmap.createBitmap(
            maxOf(drawable.intrinsicWidth, 1), maxOf(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The theme's selectable-item background, shown over a selected item.
     */
    fun getSelectedItemDrawable(context: Context): Drawable? {
        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        val drawable = attributes.getDrawable(0)
        // The typed array is recycled only after the drawable has been read out of it.
        attributes.recycle()
        return drawable
    }
}

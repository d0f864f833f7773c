/*
 * Tints the button background with the primary color when the button matches idBottom, otherwise
 * with the theme's background_for_button color.
 */
package com.selnevio.app.extensions

import android.graphics.PorterDuff
import android.util.TypedValue
import android.widget.ImageButton
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R

fun ImageButton.setActiveBottom(idBottom : String){
    val typedValue = TypedValue()
    context.theme.resolveAttribute(R.attr.background_for_button, typedValue, true)
    // getResourceName returns the full package:type/name form, so idBottom must be given in that
    // form to match.
    background.setColorFilter(if (SelneVioApp.getInstance().resources.getResourceName(this.id) == idBottom) this.resources.getColor(R.color.colorPrimary) else typedValue.data, PorterDuff.Mode.SRC_ATOP)
}

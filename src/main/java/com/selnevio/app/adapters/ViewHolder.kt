/*
 * A plain RecyclerView holder that keeps only the inflated row view.
 */
package com.selnevio.app.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}

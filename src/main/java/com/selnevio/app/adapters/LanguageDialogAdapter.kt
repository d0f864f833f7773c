/*
 * Shows a list of (code, label) pairs as centered text rows built in code, with no layout file.
 * The row whose code equals Settings.language is marked selected at bind time. Clicking an
 * unselected row passes its code to onItemClick. setData replaces the whole list and rebinds every
 * row, so the highlight moves only when rows are bound again after the setting changes.
 */
package com.selnevio.app.adapters

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Settings

class LanguageDialogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * first is the code compared with Settings.language and passed to onItemClick; second is the
     * text shown in the row.
     */
    private val data = ArrayList<Pair<String, String>>()

    var onItemClick: ((String) -> Unit)? = null


    fun setData(data: List<Pair<String, String>>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context

        // An anonymous holder is enough because the row is a bare TextView with no child views to
        // look up.
        val viewHolder = object : RecyclerView.ViewHolder(createView(context)) {}

        viewHolder.itemView.setOnClickListener {
            // The position is read at click time, not at creation, because the holder is reused
            // for other rows; NO_POSITION appears while the item is removed or a layout is
            // pending.
            val position = viewHolder.adapterPosition
            if(position != RecyclerView.NO_POSITION) {
                // isSelected comes from onBindViewHolder, so clicking the current language does
                // nothing.
                if(!it.isSelected) {
                    onItemClick?.invoke(data[position].first)
                }
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = data[position].second
        holder.itemView.isSelected = Settings.language == data[position].first
    }


    private fun createView(context: Context): TextView {
        // Converts dp to pixels with the screen density; for example, 36dp at density 2.0 gives
        // 72px, and toInt truncates any fraction.
        val rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, context.resources.displayMetrics).toInt()
        val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val sideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()

        return TextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeight).apply {
                setMargins(sideMargin, 0, sideMargin, bottomMargin)
            }

            setTextColor(resources.getColor(R.color.button_filter_textcolor))

            background = resources.getDrawable(R.drawable.btn_language_settings)
            gravity = Gravity.CENTER

            // View.foreground is only available from API 23, so older devices get rows without
            // this overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                foreground = DrawableUtils.getSelectedItemDrawable(context)
        }
    }
}

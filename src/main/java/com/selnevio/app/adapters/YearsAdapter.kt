/*
 * Displays a list of year strings, one row per entry, replaced as a whole through setData. Each
 * row inflated from item_year shows its year, and the first and last rows hide their left and
 * right border views.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.data.Asset

class YearsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var years: MutableList<String> = mutableListOf()
    var onClickListener: (Asset) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AssetAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_year, parent, false))
    }

    override fun getItemCount(): Int = years.size

    /**
     * Copies the given items rather than keeping a reference to the list, then redraws all rows;
     * an empty list leaves zero rows.
     */
    fun setData(data: List<String>) {
        years.clear()
        years.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView

        view.findViewById<TextView>(R.id.year).text = years[position]

        if (position == 0) view.findViewById<View>(R.id.left_board).visibility = View.INVISIBLE
        // With a single year, both conditions hold and both borders are hidden.
        if (position == years.size - 1) view.findViewById<View>(R.id.right_board).visibility = View.INVISIBLE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

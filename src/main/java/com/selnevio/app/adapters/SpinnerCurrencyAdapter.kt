/*
 * Feeds a spinner one row per currency string by inflating spinner_layout and writing the string
 * into its currency TextView. getItem returns the raw string, and getItemId returns 0 for every
 * position.
 */
package com.selnevio.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.selnevio.app.R

class SpinnerCurrencyAdapter(context: Context, val currencies: ArrayList<String>) : BaseAdapter() {

    var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItem(position: Int): Any {
        return currencies[position]
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getCount(): Int {
        return currencies.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so each call inflates a new view with no parent.
        val view: View = inflater.inflate(R.layout.spinner_layout, null)
        view.findViewById<TextView>(R.id.currency).text = currencies[position]
        return view
    }
}

/*
 * Feeds portfolio names to a spinner: the closed view shows only the name, while drop-down rows
 * add a lock icon, an add button and an edit icon. A null name is replaced with "Default" on the
 * Portfolio object itself, so drawing changes the list's items. Add and edit taps go to the onAdd
 * and onEdit lambdas, and isEdit decides whether those controls appear.
 */
package com.selnevio.app.adapters

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selnevio.app.R
import com.selnevio.app.data.Portfolio
import com.selnevio.app.utils.Settings

/**
 * The same portfolios list backs ArrayAdapter's count and this class's lookups by position.
 */
class PortfoliosListAdapter(
    context: Context,
    private val portfolios: List<Portfolio>,
    private val isEdit : Boolean = true
) : ArrayAdapter<Portfolio>(
    context, 0, portfolios
) {
    /**
     * Receives the tapped row's name, with "Default" substituted for null.
     */
    var onEdit : (name : String) -> Unit = {}
    var onAdd : () -> Unit = {}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = View.inflate(context, R.layout.portfolio_title_spinner, null)
        // Writes the fallback into the model, not only into the view.
        if (portfolios[position].name==null){
            portfolios[position].name = "Default"
        }
        view.findViewById<TextView>(R.id.portfolio_name).text = portfolios[position].name
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = View.inflate(context, R.layout.portfolio_spinner, null)
        // The first row never shows the lock; other rows show it until premium is purchased.
        view.findViewById<ImageView>(R.id.lock).visibility = if (position == 0 || Settings.isPremiumPurchased) GONE else VISIBLE
        // The add row appears only on the first row when editing is allowed; the edit container is
        // visible on every row.
        if (position == 0 && isEdit) {
            view.findViewById<LinearLayout>(R.id.add_portfolio).visibility = VISIBLE
            view.findViewById<ConstraintLayout>(R.id.edit_portfolio).visibility = VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.add_portfolio).visibility = GONE
            view.findViewById<ConstraintLayout>(R.id.edit_portfolio).visibility = VISIBLE
        }
        view.findViewById<LinearLayout>(R.id.add_portfolio).setOnClickListener {
            onAdd()
        }
        view.findViewById<ImageView>(R.id.edit).setOnClickListener {
            if (portfolios[position].name == null){
                portfolios[position].name = "Default"
            }
            onEdit(portfolios[position].name?:"Default")
        }
        // The edit icon's visibility depends only on isEdit, the same for every row.
        view.findViewById<ImageView>(R.id.edit).visibility = if (isEdit) VISIBLE else GONE
        if (portfolios[position].name==null){
            portfolios[position].name = "Default"
        }
        view.findViewById<TextView>(R.id.portfolio_name).text =  portfolios[position].name
        return view
    }
}

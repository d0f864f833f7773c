/*
 * Lets the user pick a target portfolio for a copy, move or scale action. bindViews builds an
 * id-to-name map from DataCache.allPortfolios, shows the names in a spinner and sets the title by
 * type. On OK, the selected position is mapped back to an id, and that portfolio from DataCache is
 * handed to onChoosePortfolio.
 */
package com.selnevio.app.dialogs

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.Portfolio

class ChoosePortfolioDialog(activity: Activity, var type: Enums.ChoosePortfolioType)
  : CustomDialog(activity) {
  override fun getLayout(): Int = R.layout.choose_portfolio_dialog
  override fun setLayout(value: Int) { }

  var onChoosePortfolio: (Portfolio) -> Unit = { }

  override fun bindViews(v: View) {
    // mutableMapOf keeps insertion order, which is what lets the spinner position index the key
    // list. A repeated id overwrites the earlier name and leaves one entry.
    val portfolios = mutableMapOf<Int, String>();
    // The current portfolio is only offered as a target when scaling
    DataCache.allPortfolios
        .filter { !it.isTotalOrBroker() &&
            (it.id != DataCache.currentPortfolioId || type == Enums.ChoosePortfolioType.SCALE) }
        .forEach { portfolios[it.id] = it.name ?: "" }

    val adapter = ArrayAdapter(
        SelneVioApp.instance,
        R.layout.row_spinner,
        portfolios.values.toList()
    )
    v.findViewById<Spinner>(R.id.portfolio_spinner).apply {
      // Tints the spinner's background drawable black so that it matches the dialog.
      background.setColorFilter(v.resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
    }
    v.findViewById<Spinner>(R.id.portfolio_spinner).adapter = adapter
    v.findViewById<TextView>(R.id.title_tv).text = when (this.type) {
      Enums.ChoosePortfolioType.COPY -> activity.getText(R.string.copy_to_portfolio_promt)
      Enums.ChoosePortfolioType.CUT -> activity.getText(R.string.move_to_portfolio_promt)
      Enums.ChoosePortfolioType.SCALE -> activity.getText(R.string.scale_to_portfolio_promt)
    }

    v.findViewById<ImageButton>(R.id.close).setOnClickListener { dismiss() }
    v.findViewById<Button>(R.id.btn_ok).setOnClickListener {
      // The spinner position indexes the key list; this relies on keys and values sharing order.
      // With no target to choose, nothing is selected and OK does nothing.
      val id = portfolios.keys.toList().getOrNull(v.findViewById<Spinner>(
          R.id.portfolio_spinner).selectedItemPosition) ?: return@setOnClickListener
      // The dialog stays open here, so closing it after a choice is left to the callback.
      onChoosePortfolio(DataCache.getPortfolioById(id))
    }
  }
}

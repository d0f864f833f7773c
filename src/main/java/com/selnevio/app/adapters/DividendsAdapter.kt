/*
 * Shows a fixed list of dividends in a RecyclerView, one row per dividend. onBindViewHolder fills
 * each row from the Dividend, from company lookups by id through DataCache and Formatter, and from
 * the tax settings. The isYear and isPastYear flags decide whether the frame, the edit icon and
 * the date appear, and whether tapping a row calls onLongClickListener. The company icon comes
 * from ShareActions.getBitmap and is drawn by Glide.
 */
package com.selnevio.app.adapters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.data.Dividend
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions

class DividendsAdapter(private val dividends: List<Dividend>, val isYear: Boolean = false, val isPastYear: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Called from the plain click listener set in onBindViewHolder, not from a long click. It runs
     * only for a past dividend when isYear is false. The default does nothing.
     */
    var onLongClickListener: ((dividend: Dividend) -> Unit) = {}
    /**
     * Filled once in init with the theme's selectableItemBackground. Its resourceId becomes the
     * frame background on every bind that shows the frame.
     */
    val outValue = TypedValue()

    init {
        SelneVioApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun getDividends(): List<Dividend> {
        return dividends
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dividend, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dividends.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = dividends[position]

        // A dated-past row outside year mode gets a visible frame and edit icon. The else branch
        // hides both, because a recycled holder may still show them from an earlier row.
        if (item.date.toEpochMilli() < System.currentTimeMillis() && !isYear) {
            itemView.findViewById<FrameLayout>(R.id.frame).visibility = View.VISIBLE
            itemView.findViewById<FrameLayout>(R.id.frame).setBackgroundResource(outValue.resourceId)

            itemView.findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE
        } else {
            itemView.findViewById<FrameLayout>(R.id.frame).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.edit).visibility = View.GONE
        }

        // Runs after the branch above, which hid the frame in year mode. Here the frame is shown
        // again for a past year, but the edit icon stays hidden.
        if (isPastYear && isYear) {
            itemView.findViewById<FrameLayout>(R.id.frame).visibility = View.VISIBLE
            itemView.findViewById<FrameLayout>(R.id.frame).setBackgroundResource(outValue.resourceId)
        }


        itemView.findViewById<ImageView>(R.id.img_amount_confirmed).visibility = if (item.amountConfirmed) View.VISIBLE else View.GONE
        itemView.findViewById<ImageView>(R.id.img_time_confirmed).visibility = if (item.timeConfirmed) View.VISIBLE else View.GONE

        val company: Company? = DataCache.getCompanyById(item.companyId)
        // An id missing from DataCache is labelled as a STOCK income.
        itemView.findViewById<TextView>(R.id.income).text = Formatter.incomeType(company?.type ?: AssetType.STOCK)
        itemView.findViewById<TextView>(R.id.text_name).text = Formatter.company(item.companyId)
        itemView.findViewById<TextView>(R.id.text_date).text = Formatter.date(item.date)
        itemView.findViewById<TextView>(R.id.text_type).text = Formatter.companyType(item.companyId) + ":"
        itemView.findViewById<TextView>(R.id.text_count).text = Formatter.number(item.value, 2)
        itemView.findViewById<TextView>(R.id.text_date).visibility  = if (isYear) View.GONE else View.VISIBLE
        var amount = item.companyAmount
        itemView.setOnClickListener {
            // Repeats the check from binding, but reads the clock at tap time. A row bound before
            // its date becomes clickable once the date passes.
            if (item.date.toEpochMilli() < System.currentTimeMillis() && !isYear)
                onLongClickListener.invoke(item)
        }
        if (Settings.isTaxes && Formatter.hasFee(item.companyId)) {
            // Subtracts the tax share of the gross amount. For example, with companyAmount 200.0
            // and percentTaxes 13, amount = 200 - 200 / 100 * 13 = 174.
            amount -= item.companyAmount / 100.0 * Settings.percentTaxes
        }
        // The zero check uses the gross item.companyAmount. A zero dividend shows with no decimals and
        // without the "+" sign or the tax suffix.
        itemView.findViewById<TextView>(R.id.text_amount).text =
                if (item.companyAmount == 0.0)
                    Formatter.amount(amount, 0)
                else
                    ("+" + Formatter.amount(amount) +
                            (if (Settings.isTaxes && Formatter.hasFee(item.companyId)) " (-${Settings.percentTaxes}%)" else ""))

        // The company's ISIN is the lookup key. The result is circle-cropped into the icon view,
        // and def_icon is shown if the Glide load fails.
        ShareActions.getBitmap(Formatter.companyIsin(item.companyId)) {
            Glide.with(itemView.context)
                .load(it)
                .apply(RequestOptions.circleCropTransform())
                .error(SelneVioApp.getInstance().resources.getDrawable(R.drawable.def_icon))
                .into(itemView.findViewById<ImageView>(R.id.icon))
        }


    }
}

/*
 * Binds a list of recommended assets into item_recommendation rows of a RecyclerView. setData
 * replaces the whole list and forces a full refresh. onBindViewHolder then reads each Asset's data
 * to fill the maturity, rating icons, yield and amount texts, the icon and the row opacity. Row
 * taps hand that data object to onClickListener, which callers assign and which does nothing by
 * default.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.BuildConfig
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetType
import com.selnevio.app.data.Company
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Formatter

open class RecomAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; setData refills this same list
     * object instead of replacing it.
     */
    var companies: MutableList<Asset> = mutableListOf()

    var anotherMarketId = -1

    /**
     * Receives the Company held in a tapped row's Asset data; the default lambda ignores taps.
     */
    var onClickListener: (company: Company) -> Unit = {}

    override fun getItemCount(): Int = companies.size

    /**
     * Copies data into companies rather than keeping the caller's list, then redraws every row
     * because no finer-grained change is reported.
     */
    fun setData(data: ArrayList<Asset>) {
        companies.clear()
        companies.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recommendation, parent, false)
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        with(companies[position]) {
            val item = companies[position].data
            // Maturity text is only written when matDate is positive; otherwise layout_time is
            // hidden just below, so text left over from a recycled row is not seen.
            if (item.matDate > 0) {
                view.findViewById<TextView>(R.id.text_time).text =
                    Formatter.expirationDate(item.matDate)
            }
            // INVISIBLE rather than GONE keeps the space of the maturity block reserved when there
            // is no date.
            view.findViewById<LinearLayout>(R.id.layout_time).visibility =
                if (item.matDate > 0) View.VISIBLE else View.INVISIBLE
            view.findViewById<TextView>(R.id.text_info).visibility =
                if (item.type != AssetType.CURRENCY) View.VISIBLE else View.INVISIBLE
            // The whole rating block is removed when creditQuality is null or empty.
            view.findViewById<LinearLayout>(R.id.rating).visibility =
                if (item.creditQuality.isNullOrEmpty()) View.GONE else View.VISIBLE
            // The rating icons work as a cumulative scale keyed on the first letter: "a" shows A,
            // B and C, "b" shows B and C, and "c" shows C only. A null or empty creditQuality
            // becomes the string "null" and matches none of them.
            view.findViewById<ImageView>(R.id.A_rating).visibility =
                if (item.creditQuality?.toLowerCase()?.firstOrNull().toString() == "a")
                    View.VISIBLE
                else View.GONE
            view.findViewById<ImageView>(R.id.B_rating).visibility =
                if (item.creditQuality?.toLowerCase()?.firstOrNull().toString() == "a")
                    View.VISIBLE
                else if (item.creditQuality?.toLowerCase()?.firstOrNull().toString() == "b") View.VISIBLE
                else View.GONE
            view.findViewById<ImageView>(R.id.C_rating).visibility =
                if (item.creditQuality?.toLowerCase()?.firstOrNull().toString() == "a") View.VISIBLE
                else if (item.creditQuality?.toLowerCase()?.firstOrNull().toString() == "b")
                    View.VISIBLE
                else if (item.creditQuality?.toLowerCase()?.firstOrNull().toString() == "c") View.VISIBLE
                else View.GONE
            // Types other than stock, ETF and currency swap the two columns: percentIn goes to
            // text_amount and the amount to text_info.
            when {
                item.type != AssetType.STOCK && item.type != AssetType.ETF && item.type != AssetType.CURRENCY -> {
                    view.findViewById<TextView>(R.id.text_amount).text =
                        Formatter.percentIn(item).toString()
                    view.findViewById<TextView>(R.id.text_info).text =
                        Formatter.amount(item)
                }
                else -> {
                    // A positive yield gets the div_in_year label followed by percentIn, otherwise
                    // the no_future_in_2020 text; for a currency this text is set but stays hidden
                    // by the visibility rule above.
                    view.findViewById<TextView>(R.id.text_info).text =
                        if (item.yield > 0.0)
                            SelneVioApp.instance.getText(R.string.div_in_year).toString() + " " + Formatter.percentIn(
                                item
                            ).toString()
                        else SelneVioApp.instance.getText(R.string.no_future_in_2020)
                    view.findViewById<TextView>(R.id.text_amount).text = Formatter.amount(item)
                }
            }
            view.findViewById<TextView>(R.id.text_name).text = item.name
            view.findViewById<TextView>(R.id.text_type).text = Formatter.assetTypeToString(item.type)
            // The listener is set again on every bind, so a recycled row always reports the asset
            // it currently shows.
            view.setOnClickListener { onClickListener(item) }
            if (item.companyCode != null)
                // Release builds fetch the icon named by companyCode from one host and all other
                // builds from another. The image is circle-cropped, its transformed result is
                // cached on disk, and the default icon is shown if loading fails.
                Glide.with(view.context).load(
                    if (BuildConfig.BUILD_TYPE == "release") "https://api.portfolio-app.example/media/icons/${item.companyCode}.png"
                    else "https://beta.portfolio-app.example/media/icons/${item.companyCode}.png"
                )
                    .apply(RequestOptions.circleCropTransform())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .error(DrawableUtils.getDefIcon())
                    .into(view.findViewById(R.id.icon))
            else
                Glide.with(view.context).load(DrawableUtils.getDefIcon())
                    .apply(RequestOptions.circleCropTransform())
                    .into(view.findViewById(R.id.icon))
            // Rows are dimmed to half opacity unless yield is positive or the asset is a currency:
            // a stock with yield 0.0 gets alpha 0.5, while a currency with yield 0.0 stays at 1.0.
            holder.itemView.alpha = if (item.yield > 0.0 || item.type == AssetType.CURRENCY) 1.0f else 0.5f
        }
    }
}

/*
 * Displays a list of brokers in a RecyclerView. setData replaces the backing list and triggers a
 * full rebind, and onBindViewHolder fills each row with rating, name, position and a
 * circle-cropped icon. Click handlers are kept in function fields that are read when a click
 * happens, so a listener set after binding still takes effect.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.BuildConfig
import com.selnevio.app.R
import com.selnevio.app.data.Broker
import com.selnevio.app.utils.DrawableUtils
import kotlinx.android.synthetic.main.item_broker.view.*

class BrokerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // setData clears and refills this same list instance, so editing it directly also needs a
    // notify call to update the rows.
    var brokers: MutableList<Broker> = mutableListOf()
    // Defaults are no-ops, so clicks before any listener is set do nothing.
    var clickEmailListener:  () -> Unit = { }
    var onClickToBrokerListener: (String) -> Unit = { isin -> }
    @JvmName("setClickEmail") fun setClickEmailListener(l: () -> Unit) { clickEmailListener = l }
    @JvmName("setOnClickToBroker") fun setOnClickToBrokerListener(l: (String) -> Unit) { onClickToBrokerListener = l }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return com.selnevio.app.adapters.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_broker, parent, false))
    }

    fun setData(data: List<Broker>) {
        brokers.clear()
        brokers.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return brokers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = holder.itemView
        val model = brokers[position]
        // Only the last row shows the about block. With 5 brokers, only position 4 shows it.
        item.about.visibility = if (position == brokers.size - 1) View.VISIBLE else View.GONE
        item.broker_card.setOnClickListener { onClickToBrokerListener(model.isin)}
        item.txt_email.setOnClickListener { clickEmailListener() }

        item.txt_rating.text = model.rating.toString()
        item.txt_name.text = model.name
        item.txt_position.text = model.position.toString()

        // The icon URL is keyed by the broker's isin and uses the release host only for the
        // release build type. If loading fails, the default icon from DrawableUtils is shown.
        Glide
            .with(item.context)
            .load(if (BuildConfig.BUILD_TYPE == "release")
                "https://api.app.example/media/icons/${model.isin}.png"
                else "https://beta.app.example/media/icons/${model.isin}.png")
            .apply(RequestOptions.circleCropTransform())
            .error(DrawableUtils.getDefIcon())
            .into(item.icon)

    }

    class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }
}

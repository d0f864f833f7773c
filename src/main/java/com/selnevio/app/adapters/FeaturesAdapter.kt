/*
 * Lists feature cards, each showing an image and a text from its Feature. setData replaces the
 * whole list and redraws it. A tap on any card calls one shared callback that takes no argument.
 */
package com.selnevio.app.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.R
import com.selnevio.app.data.Feature

class FeaturesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds only the latest setData list.
     */
    private val features = mutableListOf<Feature>()
    /**
     * Called with no argument, so the handler cannot tell which card was tapped.
     */
    var onClickListener: () -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feature_card, parent, false))
    }

    override fun getItemCount(): Int {
        return features.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<Feature>) {
        features.clear()
        features.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.run {
            val feature = features[position]
            findViewById<ImageView>(R.id.img).setImageResource(feature.imageId)
            findViewById<TextView>(R.id.feature_txt).text = feature.text

            // Set again on every bind, so a recycled view always calls the current callback.
            setOnClickListener {
                onClickListener()
            }
        }
    }
}

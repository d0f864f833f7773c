/*
 * Lists MessageResponse items from the item_message layout, each showing elapsed time, nickname
 * and text, plus an icon only when the author's subscription is active. The menu button passes the
 * bound message to onMenuMessage. removeMessage drops one item and animates only that row, while
 * setData replaces everything and rebinds all rows.
 */
package com.selnevio.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.utils.Formatter
import kotlinx.android.synthetic.main.item_message.view.*

open class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Public and mutable; changing it directly without a notify call leaves the RecyclerView out
    // of step with the list.
    var messages = mutableListOf<MessageResponse>()

    var onMenuMessage: (MessageResponse) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
    }

    override fun getItemCount() = messages.size

    fun setData(data: List<MessageResponse>) {
        messages.clear()
        messages.addAll(data)
        notifyDataSetChanged()
    }

    fun removeMessage(message: MessageResponse) {
        // indexOf matches by equals and finds the first equal entry.
        val index = messages.indexOf(message)
        messages.removeAt(index)
        notifyItemRemoved(index)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]

        holder.itemView.apply {
            // Visibility is set in both cases because holders are recycled, so a stale icon from
            // an earlier row would otherwise remain.
            icon_custom_item.visibility = if(message.user.subscriptionActive) View.VISIBLE else View.GONE

            txt_date.text = Formatter.datePassed(message.time.toEpochMilli())
            txt_nickname.text = message.user.nickname
            txt_message.text = message.message

            // The listener is replaced on every bind, so it captures the message currently bound
            // to this recycled view.
            menu.setOnClickListener {
                onMenuMessage.invoke(message)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

/*
 * Bottom sheet for reporting a complaint. The spinner lists the message of each entry in
 * `DataCache.spamTypes`. The send button passes the matching entry of `spamList`, with the typed
 * text as its message, to `onSpamClick`. Spinner positions are used as indexes into `spamList`, so
 * the host must fill `spamList` in the same order and with at least as many entries. The text
 * field and its label are shown only for the `OTHER` type. Send leaves the sheet open; cancel
 * closes it, and every dismissal runs `onDismiss`.
 */
package com.selnevio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Spam
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MenuSpamDialog : BottomSheetDialogFragment() {
    var spamList: ArrayList<Spam> = arrayListOf()
    var onDismiss: () -> Unit = {}
    var onSpamClick: (Spam) -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.menu_spam_item, container, false)
    }

    override fun onResume() {
        super.onResume()

        // A fresh adapter is built on each resume from the current contents of
        // `DataCache.spamTypes`.
        val spinLayoutAdapter = ArrayAdapter(
            SelneVioApp.getInstance(),
            android.R.layout.simple_spinner_dropdown_item,
            DataCache.spamTypes.map { it.message })
        spinLayoutAdapter.setDropDownViewResource(R.layout.multiline_spinner)
        requireView().findViewById<Spinner>(R.id.spam_spinner).adapter = spinLayoutAdapter

        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }
        // The message is always replaced by the field's text, even when the field is hidden for
        // other types. It may therefore be empty or hold text typed under an earlier `OTHER`
        // selection.
        requireView().findViewById<Button>(R.id.button_send).setOnClickListener {
            // selected complaint type, with the user's text as its message
            val message = spamList[requireView().findViewById<Spinner>(R.id.spam_spinner).selectedItemPosition].copy(message = requireView().findViewById<EditText>(R.id.edit_msg).text.toString())
            onSpamClick(message)
        }

        requireView().findViewById<Spinner>(R.id.spam_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?, position: Int, id: Long
                ) {
                    val type = spamList[position].type

                    // `INVISIBLE` keeps the field's space in the layout, and switching types does
                    // not clear what was typed.
                    requireView().findViewById<EditText>(R.id.edit_msg).visibility =
                        if (type == "OTHER") View.VISIBLE else View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.text_name).visibility =
                        if (type == "OTHER") View.VISIBLE else View.INVISIBLE
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }
}

/*
 * Bottom sheet that proposes a missing asset by name. Send trims the name and ignores a blank one;
 * it then closes the sheet and posts the proposal in its own main-thread coroutine, so the request
 * and its toast outlive the sheet. Through setOnDismiss the host can run code every time the sheet
 * closes.
 */
package com.selnevio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.selnevio.app.R
import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.ProposedStockData
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bottom sheet asking for an asset the search does not find. The name, pre-filled with the search
 * text, is sent as a proposal; a toast tells whether it went through.
 */
class RequestItemDialog(private val searchText: String = "") : BottomSheetDialogFragment() {

    private var onDismiss: () -> Unit = {}

    fun setOnDismiss(onDismiss: () -> Unit) {
        this.onDismiss = onDismiss
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.request_item_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored sheet closes at once instead of showing the form again.
        if (savedInstanceState != null) return dismiss()
        val name = view.findViewById<EditText>(R.id.edit_name)
        name.setText(searchText)
        view.findViewById<Button>(R.id.btn_send).setOnClickListener {
            val stockName = name.text.toString().trim()
            if (stockName.isEmpty()) return@setOnClickListener
            // The application context is used because the sheet is dismissed before the toast and
            // its own context may be gone by then.
            val context = SelneVioApp.instance.applicationContext
            dismiss()
            CoroutineScope(Job() + Dispatchers.Main).launch {
                // Any exception from the request shows the connection-error toast instead of the
                // sent one.
                val message = try {
                    SelneVioApp.instance.api.sendRequestItem(ProposedStockData(stockName))
                    R.string.request_item_sent
                } catch (e: Exception) {
                    R.string.error_connection
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on every close, including the dismiss before sending and the one on restore.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }
}

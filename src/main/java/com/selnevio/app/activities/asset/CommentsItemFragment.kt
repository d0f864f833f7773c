/*
 * Shows an asset's comments in a list and lets the user post a new comment or report one as spam.
 * The first messages come from the host AssetActivity and go through setData, which drops
 * blacklisted ids, sorts by time and scrolls to the newest. A successful send passes the server's
 * returned list through the same path. Network calls run in fresh coroutine scopes carrying
 * handlerCoroutine, which restores the input and shows a snack on failure, while UI updates switch
 * back to Main. Reporting runs from the message menu dialog to the spam-type dialog to sendReport,
 * which blacklists the id locally and removes the message from the adapter.
 */
package com.selnevio.app.activities.asset

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.selnevio.app.R
import com.selnevio.app.adapters.MessageAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.data.Spam
import com.selnevio.app.fragments.MenuMessageDialog
import com.selnevio.app.fragments.MenuSpamDialog
import com.selnevio.app.utils.Settings

import kotlinx.android.synthetic.main.fragment_message_item.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CommentsItemFragment : Fragment(R.layout.fragment_message_item) {
    var assetId: Int? = null
    private var messageAdapter = MessageAdapter()
    var menuItemDialog: MenuMessageDialog? = null
    var viewLayout: View? = null

    /**
     * Registered under the standard CoroutineExceptionHandler key, so uncaught failures in the
     * sendMessage and sendReport coroutines are routed to CommentsExceptionHandler.
     */
    val handlerCoroutine: CoroutineExceptionHandler = CommentsExceptionHandler(CoroutineExceptionHandler, this)

    override fun onResume() {
        super.onResume()
        messageAdapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // assetId stays null if the activity has no asset data; then the send click sends nothing
        // and sendReport returns before calling the server.
        assetId = (activity as AssetActivity).assetData?.id
        menuItemDialog = MenuMessageDialog()

        viewLayout = view

        requireView().messages_recycler.layoutManager = LinearLayoutManager(activity)
        requireView().messages_recycler.adapter = messageAdapter
        messageAdapter.onMenuMessage = {
            openMenuMessage(it)
        }

        // This loading state lasts only until setData runs just below, which hides the progress
        // bar and shows either the list or the empty view.
        requireView().progress_bar.visibility = View.VISIBLE
        requireView().messages_recycler.visibility = View.GONE
        requireView().empty_comments.visibility = View.GONE
        requireView().send_message.visibility = View.INVISIBLE
        requireView().progress_bar_send.visibility = View.INVISIBLE

        setData((activity as AssetActivity).messagesList)

        requireView().message.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }

            override fun afterTextChanged(s: Editable?) {
                // The send button appears only for non-empty text; whitespace-only text still
                // counts as non-empty.
                requireView().send_message.visibility = if (s.toString().isEmpty()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            }

        })
        requireView().send_message.setOnClickListener {
            // Hiding the button and disabling the input stop the same text being sent twice while
            // the request runs; the success path or the exception handler enables the input again.
            requireView().send_message.visibility = View.INVISIBLE
            requireView().progress_bar_send.visibility = View.VISIBLE
            requireView().message.isEnabled = false
            val txt: String = requireView().message.text.toString()
            assetId?.let { it1 -> sendMessage(txt, it1) }
        }
    }

    private fun openMenuMessage(messageResponse: MessageResponse) {
        openMenuDialog(messageResponse)
    }
    private fun sendReport(spam: Spam, message: MessageResponse) {
        CoroutineScope(Job() + handlerCoroutine).launch {
            // Suspends until the report call returns; if it throws, the Main block below never
            // runs and the exception handler shows a connection-error snack instead.
            Web.setSpamForMessage(spam, assetId ?: return@launch, message.id)

            launch(Dispatchers.Main) {
                // The stored blacklist makes every later setData call filter this message out as
                // well, not only this adapter removal.
                addMessageToBlackList(message.id)
                successToast()
                messageAdapter.removeMessage(message)
            }
        }
    }



    fun addMessageToBlackList(messageId: Int) {
        Settings.addMessageToBlackList(messageId)
    }

    private fun sendMessage(txt: String, assetId: Int) {
        CoroutineScope(Job() + handlerCoroutine).launch {
            // The list the server returns after the post replaces the adapter contents through
            // setData.
            val messageList: ArrayList<MessageResponse> =
                Web.sendMessageByAssetId(txt, assetId)

            launch(Dispatchers.Main) {
                // Once the screen is left there is no list to update.
                if (activity == null) return@launch
                setData(messageList)
                requireView().message.setText("")
                requireView().message.isEnabled = true
                requireView().progress_bar_send.visibility = View.INVISIBLE
                (activity as AssetActivity).closeKeyboard()
                successToast()
            }
        }
    }

    fun successToast() {
        Toast.makeText(
            context,
            R.string.report_sent_successfully,
            Toast.LENGTH_SHORT
        ).show()
    }


    private fun openSpamDialog(
        messageResponse: MessageResponse,
    ) {
        val spamDialog = MenuSpamDialog()
        spamDialog.spamList = DataCache.spamTypes
        spamDialog.onSpamClick = { spam ->
            sendReport(spam, messageResponse)
            spamDialog.dismiss()
        }
        spamDialog.show((activity as AssetActivity).supportFragmentManager, "spam_dialog")
    }
    private fun openMenuDialog(
        messageResponse: MessageResponse,
    ) {
        // Does nothing while the menu is already visible; the report callback is rebound on each
        // open, so the report targets the message just tapped.
        if (menuItemDialog !== null && !menuItemDialog!!.isVisible) {
            menuItemDialog?.onReportMessage = {
                openSpamDialog(messageResponse)
            }
            menuItemDialog?.show(
                (activity as AssetActivity).supportFragmentManager, "spam_dialog"
            )
        }
    }

    fun setData(arrayList: ArrayList<MessageResponse>) {
        // Example: ids 1, 2 and 3 with 2 blacklisted leave two messages, sorted by ascending time,
        // and the recycler scrolls to index 1, the latest.
        val filteredMessages = arrayList.filter { !Settings.getBlackListForMessages().contains(it.id) }
        requireView().progress_bar.visibility = View.GONE
        requireView().messages_recycler.visibility = if (filteredMessages.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        requireView().empty_comments.visibility = if (filteredMessages.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        messageAdapter.setData(filteredMessages.sortedBy { it.time })
        if (filteredMessages.isNotEmpty()) {
            requireView().messages_recycler.scrollToPosition(filteredMessages.size - 1)
        }
    }
}

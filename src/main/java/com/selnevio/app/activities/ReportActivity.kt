/*
 * Collects a problem report from the user, dumps the device log to a file and uploads both to the
 * backend, falling back to an email share if the upload throws. onCreate creates the log file in
 * the app's external documents directory and starts a logcat dump into it. The send button checks
 * the email field, stops that process, asks for storage permission, then calls sendReportToBack.
 * That coroutine builds the text with getMessage and sends it with the file as a multipart part.
 * Any exception reaches handlerReport, which opens an email intent, while onDestroy deletes the
 * file and stops the process.
 */
package com.selnevio.app.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.Settings
import com.google.android.material.snackbar.Snackbar
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import kotlinx.android.synthetic.main.activity_report.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class ReportActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any click handler can run; onDestroy checks isInitialized before
     * touching it.
     */
    lateinit var logFile: File
    private val rxPermissions = RxPermissions(this)
    /**
     * A first logcat process starts as soon as the activity object is built; onCreate replaces
     * this reference with the one writing to logFile, and later destroy calls act on that
     * replacement.
     */
    private var process = Runtime.getRuntime().exec("logcat -d")

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        findViewById<EditText>(R.id.email).setText(Settings.email)


        toolbar.title = getText(R.string.report_a_problem)
        logFile = File(
            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath,
            "logcat.txt"
        )
        // An existing file from an earlier run is reused rather than recreated.
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        // The -d flag dumps the current buffer and exits, and -f sends that output to the file
        // instead of stdout.
        process = Runtime.getRuntime().exec("logcat -d -f ${logFile.absolutePath}")
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            Log.d(DataCache.TAP_TAG, "toolbar navigation ${componentName.shortClassName}")
            onBackPressed()
        }
        btn_send_report.setOnClickListener {
            Log.d(DataCache.TAP_TAG, "btn_send_report ${componentName.shortClassName}")
            // An empty email ends the click here with a snackbar, before any permission request or
            // upload.
            if (email.text.isNullOrEmpty()) {
                callSnack(R.string.email_is_empty)
                return@setOnClickListener
            }
            process.destroy()
            rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { granted ->
                    if (granted) {
                        // The button stays hidden while the upload runs; both the success block
                        // and handlerReport restore it.
                        progress_bar.visibility = View.VISIBLE
                        btn_send_report.visibility = View.INVISIBLE
                        sendReportToBack()
                    } else {
                        Snackbar.make(
                            (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup,
                            R.string.share_log_need_permission, Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
        }
    }

    private fun callSnack(messageId: Int) {
        // The snackbar is anchored on the first child of the content frame, which is the root of
        // the inflated layout.
        Snackbar.make(
            (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup,
            messageId, Snackbar.LENGTH_LONG
        ).show()
    }

    private fun sendReportToEmail() {
        try {
            val message = getMessage()
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "plain/text"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email)))
                putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.support_email_subject))
                putExtra(
                    Intent.EXTRA_TEXT,
                    message
                )
                // The authority is the package name plus ".provider", so it must match a provider
                // declared for the app.
                val uri = FileProvider.getUriForFile(
                    this@ReportActivity,
                    applicationContext.packageName + ".provider",
                    logFile
                )
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            startActivity(intent)
        } catch (e: Throwable) {
            // Any Throwable from building or starting the intent ends here, including when no
            // activity can handle it.
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show()
        }
    }

    // If the upload fails, fall back to sending the report by e-mail.
    private val handlerReport = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
            // This runs on the main dispatcher because it touches views, while the handler itself
            // is called on the failing coroutine's thread.
            sendReportToEmail()
            progress_bar.visibility = View.GONE
            btn_send_report.visibility = View.VISIBLE
        }
    }

    private fun sendReportToBack() {
        // The scope has its own Job and no dispatcher, so the body runs on Dispatchers.Default and
        // is not cancelled when the activity is destroyed.
        CoroutineScope(Job() + handlerReport).launch {
            val message = getMessage()
            delay(3000)
            val mediaType = "text/*".toMediaTypeOrNull() ?: return@launch
            val body: RequestBody = logFile.asRequestBody(mediaType)
            val logFileMultipart = MultipartBody.Part.createFormData(
                "text",
                logFile.name,
                body
            )
            // If this call throws, the coroutine fails, the success block below never runs, and
            // handlerReport starts the email fallback instead.
            SelneVioApp.getInstance().api.sendReport(message, logFileMultipart)

            launch(Dispatchers.Main) {
                // The file is deleted only after a successful upload; on failure it is kept so the
                // email can attach it.
                logFile.delete()
                progress_bar.visibility = View.GONE
                btn_send_report.visibility = View.VISIBLE
                callSnack(R.string.report_sent_successfully)
            }
        }
    }

    fun getMessage(): String {
        val reportText = findViewById<EditText>(R.id.logcatText).text.toString()
        val email = findViewById<EditText>(R.id.email).text.toString()
        val deviceId = android.provider.Settings.Secure.getString(
            contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        return reportText + "\n\n email - $email," +
                "\nuser id - ${Settings.sid}," +
                "\ntoken - ${Settings.token}," +
                "\n androidId - $deviceId," +
                "\n has premium - ${Settings.isPremiumPurchased}," +
                "\n taxes - ${Settings.isTaxes()}," +
                "\n language - ${Settings.language}," +
                "\nlocale - ${Settings.locale}" +
                "\n version - 1.86"
    }

    override fun onDestroy() {
        // The isInitialized check covers the case where onCreate failed before logFile was
        // assigned.
        if (::logFile.isInitialized && logFile.exists()) {
            logFile.delete()
        }
        process.destroy()
        super.onDestroy()
    }
}

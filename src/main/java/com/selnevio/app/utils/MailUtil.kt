/*
 * Sends a diagnostic log either by upload to the app's API or through an email app. Both paths
 * build a text that holds the user's message plus the account details, the device's ANDROID_ID,
 * feature flags, language, locale and version. sendLogToBack uploads the given file as a multipart
 * "text" part and reports the outcome through callbacks. sendLogToEmail starts an ACTION_SEND
 * intent that attaches logcat.txt from the app's external documents folder. In both, an exception
 * during setup ends in a short toast.
 */
package com.selnevio.app.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MailUtil {

    /**
     * asAttachment is not read here. The log file is deleted only after an upload succeeds, so it
     * stays for a retry after a failure.
     */
    fun sendLogToBack(context: Context, userId: String, token: String, message: String,
                      email: String, version: String, hasPremium: Boolean, hasTaxes: Boolean, language: String, locale: String,
                      asAttachment: Boolean, logFile: File, onComplete: () -> Unit, onError: () -> Unit) {
        try {
            val androidId = android.provider.Settings.Secure.getString(context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID)
            val completeMessage =
                    "$message\n\n email - $email,\nuser id - $userId,\ntoken - $token,\n androidId - $androidId" +
                            ",\n has premium - $hasPremium,\n taxes - $hasTaxes,\n language - $language,\nlocale - $locale" +
                            "\n version - $version"

            val body = "text/*".toMediaTypeOrNull()?.let {
                RequestBody.create(it, logFile)
            } ?: return

            val filePart = MultipartBody.Part.createFormData("text", logFile.name, body)

            CoroutineScope(Dispatchers.Main).launch {
                // runCatching turns any failure of sendReport into onError instead of letting it
                // escape the coroutine.
                val result = runCatching { SelneVioApp.instance.api.sendReport(completeMessage, filePart) }
                val code = result.getOrNull()
                val t = result.exceptionOrNull()
                // Success needs a non-null result and no exception. A call that returns null
                // counts as an error.
                if (code != null && t == null) {
                    logFile.delete()
                    onComplete()
                } else {
                    onError()
                }
            }
        } catch (e: Throwable) {
            // Catches only failures thrown before the coroutine starts, such as reading ANDROID_ID
            // or building the request body.
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    fun sendLogToEmail(context: Context, userId: String, token: String, message: String,
                       email: String, version: String, hasPremium: Boolean, hasTaxes: Boolean, language: String, locale: String) {
        try {
            // Throws if external storage is unavailable; the catch below turns that into the
            // toast.
            val path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
            val file = File(path, "logcat.txt")
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "plain/text"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            val androidId = android.provider.Settings.Secure.getString(
                    context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            val body =
                    "$message user id - $userId,\ntoken - $token,\n androidId - $androidId" +
                            ",\n has premium - $hasPremium,\n taxes - $hasTaxes,\n language - $language, \n" +
                            "locale - $locale,\n version - $version"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.support_email_subject))
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            emailIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider",
                            file))
            // With no app able to handle ACTION_SEND, this throws ActivityNotFoundException, which
            // ends in the toast.
            context.startActivity(emailIntent)
        } catch (e: Throwable) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }
}

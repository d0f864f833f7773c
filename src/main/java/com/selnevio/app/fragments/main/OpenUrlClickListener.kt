/*
 * Opens the given url with whatever app handles a view intent, started from the settings fragment
 * on click.
 */
package com.selnevio.app.fragments.main

import android.content.Intent
import android.net.Uri
import android.view.View

class OpenUrlClickListener(private val fragment: SettingsFragment, private val url: String) : View.OnClickListener {

    override fun onClick(v: View?) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        fragment.startActivity(i)
    }
}

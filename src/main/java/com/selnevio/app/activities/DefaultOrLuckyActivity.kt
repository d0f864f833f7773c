/*
 * Shows a tutorial screen whose picture depends on the app style and offers two exits: closing the
 * screen, or moving on to portfolio building in update mode.
 */
package com.selnevio.app.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.selnevio.app.R
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.Settings

class DefaultOrLuckyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default_or_lucky)

        // Only the exact value "dark" selects tutorial_6, and any other style gets
        // tutorial_6_dark.
        if (Settings.style == "dark") {
            findViewById<ImageView>(R.id.tutorial_view_1).setImageResource(R.drawable.tutorial_6)
        } else {
            findViewById<ImageView>(R.id.tutorial_view_1).setImageResource(R.drawable.tutorial_6_dark)
        }

        findViewById<Button>(R.id.next).setOnClickListener {
            finish()
        }

        // finish follows startActivity, which removes this screen, so going back from the
        // portfolio screen does not return here.
        findViewById<Button>(R.id.get_lucky).setOnClickListener {
            startActivity(Intent(this, BuildPortfolioActivity::class.java).putExtra("is_update", true))
            finish()
        }
    }
}

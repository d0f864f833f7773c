/*
 * Shows a fixed, ranked list of brokers in a RecyclerView under a titled toolbar with a back arrow
 * and a banner ad. The adapter is created with the activity and gets its click callbacks before it
 * receives data. A tap on a row opens a rating dialog for that broker, and a tap on the email
 * control opens a share chooser. Broker names are picked by display language here, so a language
 * change shows only after the activity is created again.
 */
package com.selnevio.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevio.app.R
import com.selnevio.app.adapters.BrokerAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Broker
import com.selnevio.app.dialogs.RatingDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.gms.ads.AdView

class BrokersActivity : AppCompatActivity() {
    private var brokersAdapter = BrokerAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so that any theme it applies is in effect
        // when the layout is inflated.
        setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brokers)

        val mAdView = findViewById<AdView>(R.id.adView)
        ShareActions.initAd(mAdView)

        val brokersRecycler = findViewById<RecyclerView>(R.id.recycler_brokers)
        val layoutManager = LinearLayoutManager(this)
        brokersRecycler.layoutManager = layoutManager
        brokersRecycler.adapter = brokersAdapter

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getText(R.string.brokers_top)

        // The adapter passes the tapped broker, and each tap builds a new RatingDialog for it.
        brokersAdapter.setOnClickToBrokerListener {
            Log.d(DataCache.TAP_TAG, "ratingDialog ${componentName.shortClassName}")
            RatingDialog(this, it).customDialog.show()
        }

        val drawable = resources.getDrawable(R.drawable.ic_arrow_back_white_24dp);
        toolbar.navigationIcon = drawable;
        // The back arrow acts like the system back key.
        toolbar.setNavigationOnClickListener {
            Log.d(DataCache.TAP_TAG, "toolbar navigation ${componentName.shortClassName}")
            onBackPressed()
        }

        brokersAdapter.setClickEmailListener {
            Log.d(DataCache.TAP_TAG, "click email ${componentName.shortClassName}")

            // Sends a plain-text message addressed to the app's email string resource, and the
            // chooser lets the user pick the sending app.
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:")
            intent.type = "text/plain"
            val emailArr = arrayOf(this.getString(R.string.email))
            intent.putExtra(Intent.EXTRA_EMAIL, emailArr)
            startActivity(Intent.createChooser(intent, ""))
        }

        // Each display name depends on Settings.language: the exact value "ru" gives the Russian
        // name, and any other value gives the English one.
        val brokersList = mutableListOf<Broker>()
        brokersList.add(Broker(if (Settings.language == "ru") "Сбербанк" else "Sberbank", "sber", 4.8f, 1))
        brokersList.add(Broker(if (Settings.language == "ru") "АО \"Тинькофф Банк\"" else "Tinkoff Bank", "RU000A100V79", 4.3f, 2))
        brokersList.add(Broker(if (Settings.language == "ru") "ВТБ" else "VTB", "vtbr", 4f, 3))
        brokersList.add(Broker(if (Settings.language == "ru") "ФГ БКС" else "BCS", "bks", 3.8f, 4))
        brokersList.add(Broker(if (Settings.language == "ru") "Группа Банка \"ФК Открытие\"" else "Bank Otkritie Financial Corporation", "RU000A0JXTN0", 3.6f, 5))
        brokersList.add(Broker(if (Settings.language == "ru") "ФИНАМ" else "FINAM", "finam", 3.5f, 6))
        brokersList.add(Broker(if (Settings.language == "ru") "АО \"АЛЬФА-БАНК\"" else " AO \"ALFA-BANK\"", "RU000A0JX5W4", 3.2f, 7))
        brokersList.add(Broker(if (Settings.language == "ru") "ООО \"АТОН\"" else "ATON", "aton", 3.1f, 8))
        brokersList.add(Broker(if (Settings.language == "ru") "ООО ИК \"Фридом Финанс\"" else "IC Freedom Finance LLC", "freedom", 2.9f, 9))
        brokersList.add(Broker(if (Settings.language == "ru") "Банк ГПБ (АО)" else "Gazprom Bank", "gazp", 2.7f, 10))

        // sortedBy returns a new list in ascending position order, so the order on screen depends
        // on each broker's position rather than on the order of the add calls.
        brokersAdapter.setData(brokersList.sortedBy { it.position })
    }
}

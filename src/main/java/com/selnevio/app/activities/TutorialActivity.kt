/*
 * Shows the tutorial pager with tab indicators and drives its Next button: earlier slides advance,
 * and the last slide either starts a monthly premium purchase or closes the screen. The premium
 * price is read once when the activity is constructed, and an empty price hides the offer in both
 * the button label and the click handler. The close icon appears only on the last slide. When the
 * activity is destroyed, an A/B test flag can open a further activity.
 */
package com.selnevio.app.activities

import android.os.Bundle
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isInvisible
import androidx.viewpager.widget.ViewPager
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.utils.PremiumProducts
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : AppCompatActivity() {
    private val sampleFragmentPagerAdapter = SampleFragmentPagerAdapter(supportFragmentManager)
    private var from: String? = null
    private val premiumMonth = PremiumProducts.premium490
    // Read once at construction; a null price becomes empty, which turns off every purchase path
    // below.
    private var price = premiumMonth.getPremiumPrice() ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the views inflated afterwards use it.
        this.setTheme()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)
        viewpager.adapter = sampleFragmentPagerAdapter
        sliding_tabs.setupWithViewPager(viewpager)

        from = intent.getStringExtra("from")
        ic_close.setOnClickListener {
            Log.d(DataCache.TAP_TAG, "ic_close ${componentName.shortClassName}")
            // Closing behaves exactly like the Back key.
            onBackPressed()
        }

        next.setOnClickListener {
            Log.d(
                DataCache.TAP_TAG,
                "next ${componentName.shortClassName}"
            )
            // Slide 4 is the last (premium) slide
            if (viewpager.currentItem != 4) {
                viewpager.currentItem = viewpager.currentItem + 1
            } else if (!Settings.isPremiumPurchased() && price.isNotEmpty()) {
                // Reached only on the last slide, for a user without premium, when a price is
                // known.
                openSubscribe()
            } else {
                // On the last slide with premium already bought, or with no price, Next simply
                // leaves the tutorial like Back.
                onBackPressed()
            }
        }
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                Log.d(
                    DataCache.TAP_TAG,
                    "onPageSelected $position ${TutorialActivity::class.java.simpleName}"
                )
                // isInvisible keeps the icon's layout space, so the row does not shift as slides
                // change.
                ic_close.isInvisible = position != 4
                if (position == 4 && !Settings.isPremiumPurchased() && price.isNotEmpty()) {
                    // The known price string is formatted into the trial label, so the button
                    // names the price on the premium slide.
                    next.text = getString(R.string.days_trial_month, price)
                } else {
                    next.text = getText(R.string.next_slide)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

    }

    private fun openSubscribe() {
        // The "tutorial" argument tags where the purchase was started.
        premiumMonth.purchase(this@TutorialActivity, "tutorial")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null test map or a missing key counts as off; the check runs on every destroy,
        // including recreation after a configuration change such as rotation.
        if (DataCache.currentAbTests?.get(Enums.AbTests.tutorialLucky) == true) {
            val intent = Intent(this, DefaultOrLuckyActivity::class.java)
            startActivity(intent)

        }
    }
}

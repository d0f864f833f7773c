/*
 * Shows one portfolio asset that arrives as JSON in the "company" intent extra. It fills a header
 * with the asset's name, ISIN, sector and icon, and builds a tabbed pager only after a background
 * dividend request for a four-year window returns. The tab set depends on whether the cache then
 * holds dividend data for the asset. Edits or removal of a custom asset go through a dialog and
 * set isUpdate. Closing then returns RESULT_OK with an "isUpdate" extra instead of finishing
 * silently.
 */
package com.selnevio.app.activities.asset

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Company
import com.selnevio.app.data.Yearly
import com.selnevio.app.dialogs.LimitDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.fragments.CustomItemDialog
import com.selnevio.app.utils.DrawableUtils
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PortfolioItemActivity : AppCompatActivity() {
    lateinit var portfolioItem: Asset
    lateinit var adapter: ViewAdapter
    lateinit var company: Company
    /**
     * Calendar year in UTC, read once when the activity object is built; a year Y makes the
     * dividend request ask for Y-2, Y-1, Y and Y+1.
     */
    val THIS_YEAR = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR)
    /**
     * Set to true only after the edit dialog reports an update; the close button and back press
     * read it to decide whether a result goes back.
     */
    var isUpdate = false
    /**
     * Built at construction with this activity as context, and shown only through
     * openDayLimitDialog.
     */
    private val dayLimitDialog = LimitDialog(this, LimitDialog.Type.DAILY_LIMIT)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_item)
        // All setup below hangs on this extra; without it the lateinit asset and company fields
        // are never assigned.
        val json = intent.getStringExtra("company")
        json?.let {
            portfolioItem = Gson().fromJson<Asset>(it, Asset::class.java)
            company = portfolioItem.data
            // The fetch runs off the main thread with Web.handler in the scope, and the pager is
            // built on Main only after getDivForAsset returns, so adapter stays uninitialized
            // until then.
            CoroutineScope(Job() + Web.handler).launch {
                Web.getDivForAsset(
                    Yearly(
                        arrayListOf(company.id),
                        arrayListOf(THIS_YEAR - 2, THIS_YEAR - 1, THIS_YEAR, THIS_YEAR + 1)
                    )
                )
                launch(Dispatchers.Main) {
                    // The review tab exists only when the cache holds dividend entries for this
                    // company id once the fetch is done.
                    val hasIncomeData = DataCache.getDividendsDataForAsset(company.id).isEmpty().not()
                    adapter = ViewAdapter(supportFragmentManager, hasIncomeData)
                    val viewPager = findViewById<ViewPager>(R.id.viewPager)
                    viewPager.adapter = adapter
                    // A limit of 4 keeps every page alive, since there are at most four, so
                    // switching tabs does not recreate fragments.
                    viewPager.offscreenPageLimit = 4
                    viewPager.currentItem = 0
                    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {}

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageSelected(position: Int) {
                            // Hides the soft keyboard left open by a text field on the page being
                            // left.
                            val view = window.currentFocus
                            view?.let { v ->
                                val imm =
                                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(v.windowToken, 0)
                            }
                            // The edit button is shown only on the details page, position 0, and
                            // only for custom assets.
                            findViewById<LinearLayout>(R.id.edit_item_btn).visibility =
                                if (position == 0 && company.isCustom == true) View.VISIBLE else View.GONE

                        }
                    })
                    findViewById<TabLayout>(R.id.sliding_tabs).setupWithViewPager(viewPager)
                }
            }

            findViewById<TextView>(R.id.asset_name).text = company.name
            findViewById<TextView>(R.id.asset_isin).text = company.isin

            // A missing sector becomes an empty string, which hides the sector label here.
            val companySector = portfolioItem.data.sectorData?.name ?: ""
            findViewById<TextView>(R.id.text_sector).text = companySector
            findViewById<TextView>(R.id.text_sector).visibility =
                if (companySector == "") View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.icon_custom_item).visibility =
                if (company.isCustom == true) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.edit_item_btn).visibility =
                if (company.isCustom == true) View.VISIBLE else View.GONE
            // This replaces the visibility set just above, so the sector label ends up hidden for
            // custom assets and shown for all others, even when the name is empty.
            findViewById<TextView>(R.id.text_sector).visibility =
                if (company.isCustom == true) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.close).setOnClickListener {
                if (isUpdate) closeWithResult()
                else finish()
            }
            // The icon comes from the ISIN through a callback; Glide crops it to a circle and
            // falls back to the default drawable on error.
            ShareActions.getBitmap(company.isin) { bitmap ->
                Glide.with(SelneVioApp.instance)
                    .load(bitmap)
                    .apply(RequestOptions.circleCropTransform())
                    .error(DrawableUtils.defIcon)
                    .into(findViewById<ImageView>(R.id.icon))
            }

            findViewById<LinearLayout>(R.id.edit_item_btn).setOnClickListener {
                // Users without premium go to the premium screen tagged "edit_price", as in
                // openPremiumActivity; only premium users get the edit dialog.
                if (!Settings.isPremiumPurchased()) {
                    val intent = Intent(this, PremiumActivity::class.java)
                    intent.putExtra("from", "edit_price")
                    startActivity(intent)
                } else {
                    editCustomItem(company)
                }
            }

        }
    }

    fun getAsset(): Asset {
        return portfolioItem
    }

    fun openPremiumActivity() {
        val intent = Intent(this, PremiumActivity::class.java)
        intent.putExtra("from", "edit_price")
        startActivity(intent)
    }

    fun openDayLimitDialog () {
        dayLimitDialog.customDialog.show()
    }

    /**
     * Wires the dialog callbacks. An update replaces the asset, refreshes the details page and
     * marks the screen updated. A removal deletes the asset through Web and closes with a result
     * at once.
     */
    private fun editCustomItem(company: Company) {
        val dialog = CustomItemDialog(this)

        if (dialog.isAdded) return

        dialog.company = company
        dialog.onDismiss = { }
        dialog.onUpdate = { portfolioItem ->
            this.portfolioItem = portfolioItem
            this.company = portfolioItem.data
            // Before the dividend request calls back there is no details page to refresh yet.
            if (this::adapter.isInitialized) (adapter.getItem(0) as DetailsItemFragment).updateAsset()
            isUpdate = true
            dialog.dismiss()
        }
        dialog.onRemove = {
            Web.removeAsset(company.id)
            closeWithResult()
        }
        dialog.show(supportFragmentManager, "new_dialog")
    }

    /**
     * Replaces the held asset and company without refreshing any page or setting isUpdate, so on
     * its own it sends no result back.
     */
    fun updateItem(item: Asset) {
        portfolioItem = item
        company = item.data
    }

    /**
     * The titles and getItem must agree by position. With isShowReview false there are three tabs,
     * Details, History and Settings, so position 1 gives history and 2 gives settings. With it
     * true there are four, and review sits at position 1.
     */
    class ViewAdapter(fm: FragmentManager, val isShowReview: Boolean) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Each fragment is created once per adapter and returned on every getItem call, which lets
         * editCustomItem cast item 0 to the details fragment.
         */
        private val detailsItemFragment = DetailsItemFragment()
        private val reviewItemFragment = ReviewItemFragment()
        private val settingsItemFragment = SettingsItemFragment()
        private val historyItemFragment = HistoryItemFragment()
        val tabTitles: MutableList<String> =
            ArrayList()

        init {
            tabTitles.clear()
            tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.details))
            if (isShowReview)
                tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.review))
            tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.history))
            tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.settings))
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> detailsItemFragment
                1 -> if (isShowReview) {
                    reviewItemFragment
                } else {
                    historyItemFragment
                }
                2 -> if (isShowReview) {
                    historyItemFragment
                } else {
                    settingsItemFragment
                }
                3 -> settingsItemFragment
                else -> settingsItemFragment
            }
        }

        override fun getCount(): Int {
            // The count comes from the title list, so the pager never asks for a position without
            // a title.
            return tabTitles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabTitles[position]
        }
    }

    fun callSnack(stringId: Int) {
        // The snackbar is anchored to the first child of the content frame, the root of this
        // activity's layout.
        val v =
            (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        val mSnackbar =
            Snackbar.make(v, stringId, Snackbar.LENGTH_SHORT)
        mSnackbar.show()
    }

    fun closeWithResult() {
        val data = Intent().apply {
            // The extra is always true, including after a removal, so the caller cannot tell an
            // edit from a deletion by this flag.
            putExtra("isUpdate", true)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onBackPressed() {
        // The result is set before the base handler finishes the activity, or the caller would
        // not get it.
        if (isUpdate) {
            closeWithResult()
        } else {
            finish()
        }
        super.onBackPressed()
    }
}

/*
 * Shows one portfolio asset, passed in as a JSON extra named "company", as a header above a tabbed
 * ViewPager. onCreate decodes the asset and fills the header at once, then fetches dividend data
 * in a background coroutine. Only after that fetch does it build ViewAdapter on the main thread,
 * so the Review tab exists only when DataCache holds dividends for the asset. Edits made through
 * CustomItemDialog replace portfolioItem and company and set isUpdate, so closing or going back
 * returns RESULT_OK with an "isUpdate" extra to the caller.
 */
package com.selnevio.app.activities.portfolio_item

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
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
import com.selnevio.app.data.Company
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Yearly
import com.selnevio.app.dialogs.LimitDialog
import com.selnevio.app.extensions.setTheme
import com.selnevio.app.fragments.CustomItemDialog
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_portfolio_item.*
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PortfolioItemActivity : AppCompatActivity() {

    /**
     * Written together in onCreate, onUpdate and updateItem, so company is kept equal to
     * portfolioItem.data.
     */
    lateinit var portfolioItem: Asset
    lateinit var company: Company
    /**
     * Assigned only on the main thread after the dividend request, so code outside that callback
     * must check isInitialized first.
     */
    lateinit var adapter: ViewAdapter

    /**
     * Never reset once true; decides whether close and back report a result to the caller.
     */
    var isUpdate = false

    private val dayLimitDialog = LimitDialog(this, LimitDialog.Type.DAILY_LIMIT)
    /**
     * Computed in UTC when the activity is constructed; for year Y the dividend request covers Y-2
     * through Y+1.
     */
    val THIS_YEAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.YEAR]

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the theme is in place before the layout is inflated.
        setTheme()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_item)

        intent.getStringExtra("company")?.let { item ->
            portfolioItem = Gson().fromJson(item, Asset::class.java)
            company = portfolioItem.data

            // Load dividends for the last two, current and next year before building the tabs
            CoroutineScope(Job() + Web.handler).launch {
                // The adapter below takes its dividends from DataCache, not from this call's
                // return value.
                Web.getDivForAsset(
                    Yearly(
                        arrayListOf(company.id),
                        arrayListOf(THIS_YEAR-2, THIS_YEAR-1, THIS_YEAR, THIS_YEAR+1)
                    )
                )
                launch(Dispatchers.Main) {
                    // Non-empty cached dividends give three tabs (Details, Review, History); empty
                    // ones give two (Details, History).
                    adapter = ViewAdapter(supportFragmentManager, DataCache.getDividendsDataForAsset(company.id).isNotEmpty())
                    val viewPager = findViewById<ViewPager>(R.id.viewPager)
                    viewPager.adapter = adapter
                    // The pager holds at most three pages, so a limit of 3 keeps every page alive
                    // while swiping.
                    viewPager.offscreenPageLimit = 3
                    viewPager.currentItem = 0
                    viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) { }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

                        override fun onPageSelected(position: Int) {
                            // Any open soft keyboard is hidden on a page switch, using the
                            // currently focused view's window token.
                            val view: View? = this@PortfolioItemActivity.window.currentFocus

                            view?.let { it ->
                                val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(it.windowToken, 0)
                            }

                            edit_item_btn.visibility = if (position != 0) View.GONE else {
                                if (company.isCustom == true) View.VISIBLE else View.GONE
                            }
                        }

                    })
                    findViewById<TabLayout>(R.id.sliding_tabs).setupWithViewPager(viewPager)
                }
            }

            // The header is filled right away, while the tabs wait for the dividend request.
            findViewById<TextView>(R.id.asset_name).text = company.name
            findViewById<TextView>(R.id.asset_isin).text = company.isin
            icon_custom_item.visibility = if (company.isCustom == true) View.VISIBLE else View.GONE
            edit_item_btn.visibility = if (company.isCustom == true) View.VISIBLE else View.GONE

            close.setOnClickListener {
                if (isUpdate) closeWithResult() else finish()
            }

            // The bitmap is looked up by ISIN and circle-cropped, with def_icon used if loading
            // fails.
            ShareActions.getBitmap(company.isin) { bitmap ->
                Glide.with(SelneVioApp.instance)
                    .load(bitmap)
                    .apply(RequestOptions.circleCropTransform())
                    .error(SelneVioApp.instance.resources.getDrawable(R.drawable.def_icon))
                    .into(findViewById<ImageView>(R.id.icon))
            }

            edit_item_btn.setOnClickListener {
                // Without a premium purchase the button opens PremiumActivity instead of the edit
                // dialog.
                if (!Settings.isPremiumPurchased())
                    openPremiumActivity()
                else
                    editCustomItem(company)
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

    fun openDayLimitDialog() {
        dayLimitDialog.getCustomDialog().show()
    }

    private fun editCustomItem(company: Company) {
        val newCustomDialog = CustomItemDialog(this)
        if (newCustomDialog.isAdded) return

        newCustomDialog.company = company
        newCustomDialog.onDismiss = {

        }
        newCustomDialog.onUpdate = {
            portfolioItem = it
            this.company = it.data

            // Before the dividend request calls back there is no details page to refresh yet.
            if (this::adapter.isInitialized) {
                // Position 0 always maps to the adapter's single detailsItemFragment, so the cast
                // matches and the visible page is refreshed.
                val fragment = adapter.getItem(0) as DetailsItemFragment
                fragment.updatePortfolioItem()
            }

            isUpdate = true
            newCustomDialog.dismiss()
        }
        // Removing the asset closes with RESULT_OK and isUpdate set, so the caller can refresh its
        // list.
        newCustomDialog.onRemove = {
            Web.removeAsset(company.id)
            closeWithResult()
        }
        newCustomDialog.show(supportFragmentManager, "new_dialog")
    }

    /**
     * Only replaces the stored asset; unlike onUpdate it neither sets isUpdate nor refreshes the
     * details page.
     */
    fun updateItem(item: Asset) {
        portfolioItem = item
        company = item.data
    }

    fun callSnack(stringId: Int) {
        val rootView = this.findViewById<View>(android.R.id.content)
        // The snackbar is anchored to the first child of the content frame, i.e. this activity's
        // inflated layout root.
        val view = (rootView as ViewGroup).getChildAt(0) as ViewGroup
        Snackbar.make(view, stringId, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The extra is always true; the caller treats any RESULT_OK from here as an update.
     */
    fun closeWithResult() {
        val intent = Intent()
        intent.putExtra("isUpdate", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * With no pending update this falls back to normal back handling.
     */
    override fun onBackPressed() {
        if (isUpdate) closeWithResult() else {
            super.onBackPressed()
            finish()
        }
    }

    /**
     * Tab positions follow tabTitles: with Review, 1 is Review and 2 is History; without it, 1 is
     * History.
     */
    class ViewAdapter(fm: FragmentManager, val isShowReview: Boolean) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Each fragment is created once per adapter, and getItem returns these same instances
         * every time.
         */
        val detailsItemFragment = DetailsItemFragment()
        val reviewItemFragment = ReviewItemFragment()
        val historyItemFragment = HistoryItemFragment()

        val tabTitles: MutableList<String> = ArrayList()

        init {
            tabTitles.clear()
            tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.details))
            if (isShowReview) tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.review))
            tabTitles.add(SelneVioApp.instance.applicationContext.resources.getString(R.string.history))
        }

        override fun getItem(position: Int): Fragment = when(position) {
            0 -> detailsItemFragment
            1 -> if (isShowReview) reviewItemFragment else historyItemFragment
            else -> historyItemFragment
        }

        override fun getCount(): Int = tabTitles.size

        override fun getPageTitle(position: Int): CharSequence = tabTitles[position]
    }
}

/*
 * Base fragment for a tab that lists companies in a paged RecyclerView and leaves the actual
 * searching to subclasses through searchFilter and getUpdateData. onResume starts a fresh search
 * from the activity's "company_name" extra. The scroll listener asks for further pages with an
 * offset that grows by 100. setData fills the list and updateData hands later pages to the
 * adapter; both reopen the isUpdated gate. The adapter is created in onViewCreated, so setData,
 * updateData and getRecyclerSize must not run before it.
 */
package com.selnevio.app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.CompaniesAdapter
import com.selnevio.app.data.SearchResponse
import com.selnevio.app.extensions.gone
import com.selnevio.app.extensions.setActiveBottom
import com.selnevio.app.extensions.visible
import com.selnevio.app.utils.Settings
import kotlinx.android.synthetic.main.fragment_companies.*
import kotlinx.android.synthetic.main.fragment_companies.view.*

abstract class TabBaseFragment : Fragment() {
    // Created in onViewCreated. Touching it earlier throws UninitializedPropertyAccessException.
    private lateinit var companiesAdapter: CompaniesAdapter
    // Offset sent to getUpdateData. It rises by 100 for each page request.
    var count = 0
    // Query passed along with page requests. onResume sends the extra straight to searchFilter()
    // and does not assign this field.
    var searchFilter = ""
    var oldPositionItem = 0
    var isUpdated = true
    // Root view kept for setButtonStyle, so that method is valid only after onViewCreated.
    lateinit var viewLayout: View

    abstract fun searchFilter(filterCondition: String)
    abstract fun getUpdateData(filterCondition: String, count: Int)

    override fun onResume() {
        super.onResume()
        // The host must be a CompaniesActivity, otherwise this cast throws ClassCastException.
        val companyName = (activity as CompaniesActivity).intent.getStringExtra("company_name")
        // A missing "company_name" extra clears the filter. The list is loaded again from its
        // first page, so paging starts again from there.
        count = 0
        searchFilter(companyName ?: "")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        companiesAdapter = CompaniesAdapter()

        viewLayout = view
        // The spinner stays visible until setData hides it.
        progressBar.visibility = View.VISIBLE
        companiesAdapter.onClickListener = { item -> (activity as CompaniesActivity).addItem(item) }
        request_active.setOnClickListener { (activity as CompaniesActivity).showRequestFragment() }
        add_custom_item.setOnClickListener {
            // Users without premium are sent to PremiumActivity with "from" set to "custom_item"
            // instead of adding an item.
            if (!Settings.isPremiumPurchased()) {
                var intent = Intent(activity, PremiumActivity::class.java)
                intent.putExtra("from", "custom_item")
                startActivity(intent)
            } else {
                (activity as CompaniesActivity).addCustomItem()
            }
        }

        // Both the layout manager and the divider use the application context rather than the
        // activity.
        recycler_items.layoutManager =
            LinearLayoutManager(SelneVioApp.getInstance().applicationContext)
        recycler_items.adapter = companiesAdapter
        val decoration =
            DividerItemDecoration(SelneVioApp.getInstance().applicationContext, DividerItemDecoration.VERTICAL)
        recycler_items.addItemDecoration(decoration)

        btn_up.setOnClickListener {
            recycler_items.scrollToPosition(0)
            btn_up.visibility = View.GONE
        }

        recycler_items.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Show the "scroll to top" button only when the list is scrolled away from the top
                if (recycler_items.computeVerticalScrollOffset() > 1) {
                    btn_up.visibility = View.VISIBLE
                } else {
                    btn_up.visibility = View.GONE
                }

                val linearLayoutManager: LinearLayoutManager = recycler_items.layoutManager as LinearLayoutManager
                // findLastVisibleItemPosition returns an index, and adding 1 makes it a count. On
                // an empty list it returns -1, giving 0, and 0 >= 0 lets a page request fire.
                val lastPosition = linearLayoutManager.findLastVisibleItemPosition() + 1

                // Load the next page when the end of the list is reached. isUpdated blocks further
                // page requests until updateData sets it back to true, so repeated scroll events
                // fire only one load.
                if (lastPosition >= getRecyclerSize() && isUpdated) {
                    // Example: 100 items with last visible index 99 gives 100 >= 100, so count
                    // goes from 0 to 100 and that offset is requested.
                    count += 100
                    isUpdated = false
                    getUpdateData(searchFilter, count)
                }
            }
        })
    }

    fun setData(data: SearchResponse) {
        progressBar.gone()
        // A new first page lets paging start again, also after a page request that failed.
        isUpdated = true

        if(data.assets.isNotEmpty()){
            empty_search.gone()
        } else {
            empty_search.visible()
        }

        // A false key sorts before true, so companies with future dividends come first. Because
        // sortedBy is stable, each group keeps its incoming order. copy leaves the caller's
        // response untouched.
        companiesAdapter.setData(data.copy(assets = ArrayList(data.assets.sortedBy { !it.hasFutureDividends })), null)

        // A saved position is applied only when it falls inside the new list.
        if (Settings.scrollPosition > 0 && data.assets.size > Settings.scrollPosition) {
            recycler_items.scrollToPosition(Settings.scrollPosition)
        }
    }

    fun updateData(data: SearchResponse) {
        isUpdated = true
        // The dividend-first sort covers only the items of this page.
        companiesAdapter.updateData(data.copy(assets = ArrayList(data.assets.sortedBy { !it.hasFutureDividends })), null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_companies, container, false)
    }

    fun getRecyclerSize(): Int {
        // Compared with the last visible position to detect the end of the list.
        return companiesAdapter.itemCount
    }

    // Example: market 1 gives "RU" when the locale is "ru" and "WW" otherwise. Any value other
    // than 1 or 2 takes the else branch.
    fun getCurrentMarket(activeMarket: Int): String {
        return when (activeMarket) {
            1 -> if (Settings.getLocale() != "ru") {
                "WW"
            } else {
                "RU"
            };

            2 -> if (Settings.getLocale() != "ru") {
                "GB"
            } else {
                "WW"
            };
            else -> if (Settings.getLocale() != "ru") {
                "RU"
            } else {
                "GB"
            };
        };
    }

    fun setButtonStyle(id: String) {
        // All three tab buttons get the same id, so each one can mark itself active or inactive.
        viewLayout.btn_1.setActiveBottom(id);
        viewLayout.btn_2.setActiveBottom(id);
        viewLayout.btn_3.setActiveBottom(id);
    }
}

/*
 * Drives the news tab of MainActivity under Robolectric against StubServer, covering paging, the
 * all/portfolio filter menu, reactions, opening a post in WebActivity, the push entry path and the
 * brokers banner. Each test starts the main screen through openNews or startMain, then reaches
 * views through root, which finds the attached NewsFragment again on every use. Rows come through
 * row, which scrolls before reading because RecyclerView binds holders only near the visible
 * window. serverPost reads the post back from the API, so assertions compare what the screen shows
 * with what the server stored. The default Locale is restored after each test because one test
 * changes it.
 */
package com.selnevio.app.news

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.webkit.WebView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.selnevio.app.R
import com.selnevio.app.activities.BrokersActivity
import com.selnevio.app.activities.CompaniesActivity
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.SplashActivity
import com.selnevio.app.activities.WebActivity
import com.selnevio.app.adapters.NewsAdapter
import com.selnevio.app.calendar.AppSteps
import com.selnevio.app.data.News
import com.selnevio.app.data.NewsReaction
import com.selnevio.app.data.ReactionType
import com.selnevio.app.fragments.main.NewsFragment
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NewsTest : AppSteps() {

    /**
     * Captured when JUnit builds the instance for a test, before the test body can change it, so
     * tearDown puts back the original.
     */
    private val locale = Locale.getDefault()
    /**
     * Set by openNews, or directly by a test; root, menu and the activity-result checks read it,
     * so none of them may run before it is assigned.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() = begin()

    @After
    fun tearDown() = Locale.setDefault(locale)

    /**
     * A getter rather than a stored value, so it always sees the current fragment; first throws if
     * the news tab was never opened.
     */
    private val root get() = (main.supportFragmentManager.fragments.first { it is NewsFragment } as NewsFragment).requireView()
    private fun list() = root.v<RecyclerView>(R.id.recycler_news)
    /**
     * scrollToPosition only requests a layout, so idle(200) runs before the holder is read; the !!
     * throws when the position still has no bound holder.
     */
    private fun row(position: Int): View {
        list().scrollToPosition(position)
        idle(200)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * Reads every row's description in adapter order, scrolling to each row in turn; with four
     * items it scrolls four times.
     */
    private fun titles() = (0 until list().adapter!!.itemCount).map { row(it).v<TextView>(R.id.description).text.toString() }
    /**
     * Always in the order buy, sell, hold, so one buy reads as ["1", "0", "0"].
     */
    private fun counts(v: View) = listOf(R.id.buy_count, R.id.sell_count, R.id.hold_count).map { v.v<TextView>(it).text.toString() }
    /**
     * Fetches getNews(0, 50, null) and picks the post by id; first throws when no post in that
     * result has the id.
     */
    private fun serverPost(id: Int) = runBlocking { api.getNews(0, 50, null) }.first { it.id == id }

    /**
     * Blocks until the adapter holds exactly count items, so the caller must know what the server
     * serves in its setup: 4 in most tests, 1 under the Russian locale, and 50 when 60 posts were
     * added, because the list stops at the first page.
     */
    private fun openNews(count: Int): View {
        main = startMain()
        main.tab(R.id.news_menu_item)
        waitUntil("news") { list().adapter!!.itemCount == count }
        return root
    }

    /**
     * The filter sheet is found by the tag edit_dialog; idle runs first so the fragment
     * transaction has committed and findFragmentByTag does not return null.
     */
    private fun menu(choice: Int) {
        root.v<View>(R.id.menu).performClick()
        idle()
        main.supportFragmentManager.findFragmentByTag("edit_dialog")!!.requireView().v<View>(choice).performClick()
    }

    @Test
    fun theNewsTabListsPostsLoadsTheNextPageAtTheEndAndScrollsBackUp() {
        // The 60 added posts plus the usual 4 make 64; the first page holds 50, so reaching its
        // end must load the remaining 14.
        StubServer.addPosts(60)
        openNews(50)
        assertEquals("Central banks hold their rates", row(0).v<TextView>(R.id.description).text.toString())
        assertEquals(View.GONE, root.v<View>(R.id.empty_news).visibility)
        list().smoothScrollToPosition(49)
        // Robolectric can take long over a smooth scroll through 50 rows
        waitUntil("next page", 60000) { list().adapter!!.itemCount == 64 }
        // Position 63 is the last of 64, and it holds the last added post.
        assertEquals("Post 60", row(63).v<TextView>(R.id.description).text.toString())
        // The up button shows only after the list has moved away from the top; clicking it returns
        // to position 0 and hides it again.
        waitUntil("up button") { root.v<View>(R.id.btn_up).visibility == View.VISIBLE }
        root.v<View>(R.id.btn_up).performClick()
        idle()
        assertEquals(0, (list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(View.GONE, root.v<View>(R.id.btn_up).visibility)
    }

    @Test
    fun aPostWithoutAnAssetListShowsNoAddButton() {
        openNews(4)
        val adapter = list().adapter as NewsAdapter
        // Round-trips the first article through Gson's JSON tree with the assets key removed,
        // giving a News parsed without any asset list; notifyItemChanged makes the row rebind with
        // it.
        adapter.articles[0] = Gson().fromJson(Gson().toJsonTree(adapter.articles[0]).asJsonObject.apply { remove("assets") }, News::class.java)
        adapter.notifyItemChanged(0)
        assertEquals(View.GONE, row(0).v<View>(R.id.add_to).visibility)
    }

    @Test
    fun theMenuSwitchesBetweenAllNewsAndThePortfoliosNews() {
        // The buy step gives the portfolio a holding that exactly one post refers to; without it
        // the portfolio filter matches nothing, as the empty-state test shows.
        buy(11, 3f)
        openNews(4)
        menu(R.id.current_news)
        waitUntil("portfolio news") { list().adapter!!.itemCount == 1 }
        assertEquals(listOf("Global Dividend ETF adds new holdings"), titles())
        menu(R.id.all_news)
        waitUntil("all news") { list().adapter!!.itemCount == 4 }
    }

    @Test
    fun withNoPostsTheEmptyStateShows() {
        // No holding is bought here, so the portfolio filter matches no post, the adapter empties
        // and the empty-state view appears.
        openNews(4)
        menu(R.id.current_news)
        waitUntil("empty") { root.v<View>(R.id.empty_news).visibility == View.VISIBLE }
        assertEquals(0, list().adapter!!.itemCount)
    }

    @Test
    fun aReactionIsSentAndTheCountsFollowWhileTheSameChoiceAgainDoesNothing() {
        openNews(4)
        // Row 3 shows the post whose server id is 1, which is why serverPost(1) is checked against
        // it.
        row(3).v<View>(R.id.buy).performClick()
        waitUntil("server count") { counts(row(3)) == listOf("1", "0", "0") && serverPost(1).userChoice == ReactionType.BUY }
        // someone else buys too: a request now would bring back 2
        runBlocking { api.setNewsReaction(NewsReaction(ReactionType.BUY, false), 1, StubServer.newSession()) }
        // The same choice again must leave the counts at 1; if the click had sent a request or
        // reloaded, the reaction from the other session would make it 2.
        row(3).v<View>(R.id.buy).performClick()
        idle()
        assertEquals(listOf("1", "0", "0"), counts(row(3)))
    }

    @Test
    fun changingAReactionMovesTheCountAndTheHighlight() {
        openNews(4)
        val post = row(3)
        post.v<View>(R.id.buy).performClick()
        waitUntil("buy") { counts(row(3)) == listOf("1", "0", "0") }
        // The row is looked up again instead of reusing post, because a rebind after the click may
        // give the position a different view.
        row(3).v<View>(R.id.sell).performClick()
        waitUntil("sell") { counts(row(3)) == listOf("0", "1", "0") }
        // The chosen count is drawn in white and the unchosen buy count returns to its own colour,
        // so the highlight moved from buy to sell.
        assertEquals(main.getColor(R.color.white), row(3).v<TextView>(R.id.sell_count).currentTextColor)
        assertEquals(main.getColor(R.color.buy), row(3).v<TextView>(R.id.buy_count).currentTextColor)
        // On the server the change moves the vote rather than adding one: BUY 0, SELL 1, HOLD 0.
        assertEquals(listOf(0, 1, 0), listOf(ReactionType.BUY, ReactionType.SELL, ReactionType.HOLD).map { serverPost(1).signalCount!![it] })
    }

    @Test
    fun openingAPostShowsTheArticleMarksItReadAndAddsItsCompany() {
        Settings.needPin = true
        openNews(4)
        row(3).v<View>(R.id.description).performClick()
        // Posts open with startActivityForResult. getBooleanExtra defaults to true here, so a
        // missing from_push extra fails the check as surely as a true one.
        val open = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, open.intent.component!!.className)
        assertEquals(false, open.intent.getBooleanExtra("from_push", true))
        // Opening the post is enough for the server to mark it read.
        waitUntil("read") { serverPost(1).wasRead == true }

        // WebActivity is built from the exact intent the list sent, so it shows the post that
        // intent carries.
        val web = Robolectric.buildActivity(WebActivity::class.java, open.intent).setup().get()
        assertEquals("https://news.example/posts/1", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // A reaction from the article screen updates the same server post that the list reads.
        web.findViewById<View>(R.id.hold).performClick()
        waitUntil("hold counted") { web.findViewById<TextView>(R.id.hold_count).text == "1" }
        assertEquals(ReactionType.HOLD, serverPost(1).userChoice)

        // This post has a company, so the add button is shown; it opens CompaniesActivity for that
        // company.
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.add_to).visibility)
        web.findViewById<View>(R.id.add_to).performClick()
        val add = shadowOf(web).nextStartedActivityForResult
        assertEquals(CompaniesActivity::class.java.name, add.intent.component!!.className)
        assertEquals("Northwind Energy", add.intent.getStringExtra("company_name"))
        // An OK result carrying an item makes the article screen return that same item as its own
        // result and finish.
        shadowOf(web).receiveResult(add.intent, Activity.RESULT_OK, Intent().putExtra("item", "{}"))
        assertTrue(web.isFinishing)
        assertEquals("{}", shadowOf(web).resultIntent.getStringExtra("item"))
    }

    @Test
    fun fromAPushBackLeadsToTheStartScreen() {
        main = startMain()
        // The post is serialized with Gson and passed as the news extra with from_push true, the
        // path a notification takes; the page loads asynchronously, hence the wait.
        val post = Gson().toJson(serverPost(2))
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("news", post).putExtra("from_push", true)).setup().get()
        waitUntil("page") { shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl == "https://news.example/posts/2" }
        // Back on this path starts SplashActivity and finishes the article screen.
        web.findViewById<View>(R.id.back).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
        assertTrue(web.isFinishing)
    }

    @Test
    fun theBrokersBannerOpensTheBrokersWhereOneIsRatedAndSupportWrittenTo() {
        // Under this locale the feed holds a single row, and that row carries the brokers button.
        Locale.setDefault(Locale("ru", "RU"))
        openNews(1)
        row(0).v<Button>(R.id.button_brokers).performClick()
        val brokersIntent = shadowOf(main).nextStartedActivity
        assertEquals(BrokersActivity::class.java.name, brokersIntent.component!!.className)

        val brokers = Robolectric.buildActivity(BrokersActivity::class.java, brokersIntent).setup().get()
        val list = brokers.findViewById<RecyclerView>(R.id.recycler_brokers)
        assertEquals(10, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.v<View>(R.id.broker_card).performClick()
        idle()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // A rating of 4 then btn_change closes the dialog, shows the thank-you toast and logs the
        // broker and the rating as 4.0 under the Analytics tag.
        dialog.findViewById<MaterialRatingBar>(R.id.rating).rating = 4f
        dialog.findViewById<Button>(R.id.btn_change).performClick()
        idle()
        assertTrue(!dialog.isShowing)
        assertEquals(brokers.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast())
        assertEquals("NotificationBrokerRating broker=sber rating=4.0", ShadowLog.getLogsForTag("Analytics").last().msg)

        // Position 9, the last of the 10 brokers, carries the support e-mail. The click starts a
        // chooser, and the ACTION_SEND intent it wraps is addressed to the app's email string.
        list.scrollToPosition(9)
        idle()
        list.findViewHolderForAdapterPosition(9)!!.itemView.v<View>(R.id.txt_email).performClick()
        val mail = shadowOf(brokers).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf(brokers.getString(R.string.email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }
}

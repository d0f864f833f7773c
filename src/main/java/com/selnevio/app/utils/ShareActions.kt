/*
 * Helpers for the app's share and display features: showing or hiding a banner ad, loading
 * per-ISIN icon bitmaps into DataCache.colors, rendering a view to an image, and enforcing a daily
 * item limit for non-premium users. Both sharePortfolio overloads call the sharing API on a
 * background coroutine, then switch to Main. There they build the message with getPortfolioDetails
 * and hand it to the system chooser. getPortfolioDetails builds one section per asset type through
 * getCompaniesByType, then adds the sold assets and a total from getTotal.
 */
package com.selnevio.app.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.selnevio.app.BuildConfig
import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.AssetType
import com.selnevio.app.extensions.currentPrice
import com.google.android.gms.ads.AdView
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ShareActions {

    /**
     * Exceptions from the share coroutines end here; the handler launches an empty coroutine on
     * Main, so a failed API call ends without a chooser appearing.
     */
    val handler = CoroutineExceptionHandler { _, _ ->
        CoroutineScope(Dispatchers.Main).launch {
        }
    }

    fun initAd(banner: AdView) {
        // Premium users get the banner hidden without any ad request being made.
        if (!Settings.isPremiumPurchased) {
            banner.loadAd(SelneVioApp.adReq)
            banner.visibility = View.VISIBLE
        } else {
            banner.visibility = View.GONE
        }
    }

    /**
     * onComplete may run synchronously (null ISIN or cache hit) or later from a Glide callback, so
     * callers must handle both.
     */
    fun getBitmap(isin: String?, onComplete: (bitmap: Bitmap?) -> Unit) {
        var iconId = R.drawable.ic_white_def_icon
        if (Settings.style == "dark") {
            iconId = R.drawable.ic_dark_def_icon
        }
        val drawable = SelneVioApp.instance.resources.getDrawable(iconId)
        // A null ISIN skips the network and rebuilds the default icon bitmap on every call.
        if (isin == null) {
            DataCache.colors[""] = DrawableUtils.getBitmap(drawable)
            onComplete(DataCache.colors[""])
            return
        }
        // The fallback icon is cached on failure too, so an ISIN whose download failed is not
        // retried while its entry stays in the cache.
        if (DataCache.colors.containsKey(isin)) {
            onComplete(DataCache.colors[isin])
        } else {
            try {
                // The icon host depends on the build type; the file name is the ISIN itself.
                Glide.with(SelneVioApp.instance)
                    .asBitmap()
                    .load(
                        if (BuildConfig.BUILD_TYPE == "release")
                            "https://api.icons.example/media/icons/$isin.png"
                        else
                            "https://beta.icons.example/media/icons/$isin.png"
                    )
                    .error(SelneVioApp.instance.resources.getDrawable(iconId))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            DataCache.colors[isin] = resource
                            onComplete(DataCache.colors[isin])
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            // Every failure path stores the theme's default icon, so onComplete
                            // always gets a bitmap rather than nothing.
                            DataCache.colors[isin] = DrawableUtils.getBitmap(drawable)
                            onComplete(DataCache.colors[isin])
                            super.onLoadFailed(errorDrawable)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            } catch (e: Exception) {
                DataCache.colors[isin] = DrawableUtils.getBitmap(drawable)
                onComplete(DataCache.colors[isin])
            }
        }
    }

    /**
     * The view must already be laid out, because Bitmap.createBitmap rejects a zero width or
     * height.
     */
    fun createBitmap(year: String, view: FrameLayout, onComplete: (bitmap: Bitmap) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Only the first child is drawn, so anything in the other children of the frame is
            // left out of the image.
            view.getChildAt(0).draw(canvas)
            val paint = Paint()
            paint.color = Color.WHITE
            paint.textSize = 25f
            // Alpha 100 out of 255 makes the year label semi-transparent; it is drawn 40 px from
            // the top-left corner.
            paint.alpha = 100
            canvas.drawText(year, 40f, 40f, paint)
            onComplete(bitmap)
        }
    }

    fun sharePortfolio(activity: Activity, portfolioId: Int = DataCache.currentPortfolioId) {
        CoroutineScope(Job() + handler).launch {
            val response = SelneVioApp.instance.api.sharePortfolio(portfolioId)
            launch(Dispatchers.Main) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationSharePortfolio)
                // A null refCode becomes empty, and getPortfolioDetails then leaves out the link
                // line.
                val text = getPortfolioDetails(portfolioId, response.refCode ?: "")
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                val shareIntent = Intent.createChooser(sendIntent, "")
                activity.startActivity(shareIntent)
            }
        }
    }

    /**
     * Same flow as the text-only overload, but it adds a forecast line and attaches the bitmap as
     * an image.
     */
    fun sharePortfolio(activity: Activity, bitmap: Bitmap, total: Double, portfolioId: Int) {
        CoroutineScope(Job() + handler).launch {
            val response = SelneVioApp.instance.api.sharePortfolio(portfolioId)
            launch(Dispatchers.Main) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationSharePortfolio)
                var text = getPortfolioDetails(portfolioId, response.refCode ?: "")
                text += activity.getString(R.string.prognos_in_year)
                text += " +${Formatter.amount(total)}"
                // With taxes on, the total is followed by the tax percent, e.g. " +1 200 (-13%)"
                // for a 13 percent setting.
                text += if (Settings.isTaxes()) " (-${Settings.getPercentTaxes()}%)\n\n" else "\n\n"

                // The bitmap is saved to the device gallery under a random numeric title, and the
                // returned content URI is what gets shared.
                val imagePath = MediaStore.Images.Media.insertImage(
                    SelneVioApp.instance.contentResolver,
                    bitmap, (0..99999).random().toString(), null)
                // An empty or null path means the insert failed; the share is silently dropped.
                if (imagePath.isNullOrEmpty())
                    return@launch

                val bmpUri = Uri.parse(imagePath)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
                shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                // Lets the receiving app read the gallery URI without its own storage permission.
                shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                shareIntent.type = "image/jpg"
                activity.startActivity(Intent.createChooser(
                    shareIntent, SelneVioApp.instance.applicationContext.resources.getString(R.string.share)))
            }
        }
    }

    /**
     * Returns "" when the portfolio has no asset of this type; otherwise it returns a header plus
     * one bullet per held asset.
     */
    private fun getCompaniesByType(type: AssetType, portfolioId: Int): String {
        val assets = DataCache.getPortfolioById(portfolioId).assets
        val companies = assets.map { it.data }.filter { it.type == type }
        if (companies.isEmpty()) return ""
        var result = "\n" + when (type) {
            AssetType.STOCK -> SelneVioApp.instance.getString(R.string.stocks)
            AssetType.BOND -> SelneVioApp.instance.getString(R.string.bonds)
            AssetType.ETF -> SelneVioApp.instance.getString(R.string.etfs)
            AssetType.CURRENCY -> SelneVioApp.instance.getString(R.string.currency)
            AssetType.CUSTOM -> SelneVioApp.instance.getString(R.string.customs)
        } + ":\n"
        companies.forEach { company ->
            val asset = assets.find { it.companyId == company.id }
            // Assets with zero count are skipped, but the header is still emitted. Example: stocks
            // with counts 3 and 0 give the header and one bullet.
            if ((asset?.count ?: 0f) > 0f) {
                result += "• ${Formatter.company(company.id)}\t\t" +
                        "${asset?.count}${SelneVioApp.instance.getString(R.string.count)}\n"
            }
        }
        return result
    }

    fun getPortfolioDetails(portfolioId: Int, refCode: String): String {
        var text = "${SelneVioApp.instance.getString(R.string.share_portfolio_txt)}\n\n"
        if (refCode.isNotEmpty()) {
            text += "${SelneVioApp.URL_FOR_SHARE}$refCode\n\n"
        }
        text += "${SelneVioApp.instance.getString(R.string.share_message)}\n"
        // Sections appear in AssetType declaration order.
        AssetType.values().forEach { type -> text += getCompaniesByType(type, portfolioId) }

        // Assets with count zero or below are listed by name only under the sold heading; they
        // also appear nowhere in the per-type lists.
        val sold = DataCache.getPortfolioById(portfolioId).assets.filter { it.count <= 0 }
        if (sold.isNotEmpty()) {
            text += "${SelneVioApp.instance.getString(R.string.sold)}:\n"
            sold.forEach { asset -> text += "${Formatter.company(asset.companyId)}\n" }
        }

        text += "\n"
        text += "${SelneVioApp.instance.getString(R.string.total_sum)} ${Formatter.currentAmount(getTotal(portfolioId), 2, portfolioId)}\n"
        return text
    }

    private fun getTotal(portfolioId: Int): Double {
        // Sums current price in the user's currency times count. Example: 2 × 10.0 + 0.5 × 4.0 =
        // 22.0; sorting only changes the order of addition.
        return DataCache.getPortfolioById(portfolioId).assets
            .sortedBy { it.data.name }
            .map { it.data.currentPrice(portfolioId, Settings.getUserCurrency(portfolioId)) * it.count }
            .sum()
    }

    /**
     * Has side effects: each allowed call uses up one slot of the daily quota stored in Settings.
     */
    fun canAddItem(): Boolean {
        if (Settings.isPremiumPurchased)
            return true

        // The day key is a formatted date string compared by equality, so the quota resets
        // whenever the date text changes.
        val today = SimpleDateFormat("dd/M/yyyy").format(Date())
        if (Settings.limitDate == today) {
            // Traced: the first call of a day sets the count to 1, and calls two to ten raise it
            // to 10. That gives ten true results; the eleventh call returns false.
            if (Settings.itemLimitAmount < 10) {
                Settings.itemLimitAmount++
                return true
            }
            return false
        }
        Settings.limitDate = today
        Settings.itemLimitAmount = 1
        return true
    }
}

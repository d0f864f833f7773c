/*
 * Drives a cold start end to end under Robolectric. The splash activity is built from a launcher
 * intent, and the main looper is pumped until it records its next activity. That intent is then
 * replayed into MainActivity, and the run waits for the user profile to load. Finally it dumps the
 * visible text and renders the decor view to a PNG. The helpers texts and idleUntil do the view
 * walk and the timed looper pumping.
 */
package com.selnevio.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selnevio.app.activities.MainActivity
import com.selnevio.app.activities.SplashActivity
import com.selnevio.app.cache.DataCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Robolectric plays the device. Starts the stand-in backend, points the
 * app's base-URL setting at it, launches SplashActivity as a launcher would, follows it to
 * MainActivity, prints what the screen shows and saves a picture of it as target/start-screen.png.
 * Not a test: run it with `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        Backend.begin(session = false) // the splash screen asks the backend for its own session
        println("Backend: ${com.selnevio.stubserver.StubServer.baseUrl}")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        var next: Intent? = null
        // Robolectric only records the activity the splash screen starts and never launches it, so
        // the intent is polled from the shadow while the looper runs.
        idleUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        println("SplashActivity opened ${next!!.component!!.shortClassName} with from=${next!!.getStringExtra("from")}")

        // visible() attaches the window, so the decor view gets laid out and has a size to draw
        // later.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        idleUntil { DataCache.userProfile != null }
        // A condition that never holds turns idleUntil into a fixed two-second pump of the looper.
        idleUntil(2000) { false } // let the screen draw what came back

        println("Portfolio from the backend: \"${DataCache.currentPortfolio.name}\", ${DataCache.currentPortfolio.assets.size} assets")
        println("The screen shows:")
        texts(main.window.decorView).forEach { println("  $it") }

        val root = main.window.decorView
        // coerceAtLeast(1) keeps createBitmap from failing if layout left the root at zero size.
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        // Quality 100 is ignored for PNG, which is lossless anyway.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath} (${root.width}x${root.height})")
    }

    /**
     * A depth-first walk that skips hidden subtrees entirely and keeps only non-blank TextView
     * text. Line breaks become spaces so each entry prints on one line.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }

    private fun idleUntil(millis: Long = 10000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        // done() is checked before each pump, so a condition that already holds returns at once.
        // On timeout the method just returns, and the next !! or printout shows what never
        // arrived.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/*
 * Starts at SplashActivity and follows the chain of started activities up to MAX_SCREENS, printing
 * each screen's visible texts and saving its screenshot as a PNG. show idles the main looper,
 * walks the views, and draws the decor view into a bitmap. nextScreen polls for the intent the
 * current screen started, and the loop ends early if none appears within 5 s. Each next screen is
 * built from that intent's component class, so it receives the extras the previous screen sent.
 */
package com.briretia.paylater

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briretia.paylater.moudle.splash.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: starts the backend stand-in, opens the launcher activity
 * with the app's Application as Android would, follows each screen it opens, and prints what each
 * screen shows and where its screenshot is saved (target/start-N-Name.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : BackendTest() {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        for (screen in 1..MAX_SCREENS) {
            show(screen, activity)
            // A null after 5 s ends the walk before MAX_SCREENS.
            val next = nextScreen(activity) ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // The cast only holds if the intent names an Activity class; the Intent itself carries
            // the extras.
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
    }

    private fun nextScreen(activity: Activity): Intent? {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun show(screen: Int, activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        val file = File("target/start-$screen-${activity.javaClass.simpleName}.png")
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a
        // 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN $screen ${activity.javaClass.simpleName}: ${texts.joinToString(" | ")} (screenshot ${file.path})")
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // isShown is false for a hidden or detached view, so the whole subtree is skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }

    private companion object {
        private const val MAX_SCREENS = 4
    }
}

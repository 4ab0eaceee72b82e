/*
 * Drives the share flow end to end under Robolectric. A web page is opened through the router, and
 * its JS bridge is sent share, saveImage and transferFileToDisk calls. The tests then read the
 * sheet's channel rows and the intents, toasts and MediaStore writes that the taps cause. openPage
 * must come first in each test, because it waits until the global config holds the share channel
 * list that the sheets build their rows from. For the saving tests, the shadow content resolver is
 * primed with the next insert id and an output stream, so the bytes written can be compared with
 * the source image.
 */
package com.briretia.paylater.share

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.application.BaseApplication
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.share.ui.ShareBottomSheetDialog
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import share.ShareDialogFragment
import sharemodel.ShareChannel
import sharemodel.ShareConfig
import sharemodel.ShareContent
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.io.ByteArrayOutputStream
import java.io.File

/** A page's share call opens the share sheet; its channels hand the content on or save the image. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareSheetTest : BackendTest() {
    /**
     * Routes to the default web view with the base URL plus "help" and builds the started activity
     * through its full lifecycle. It returns only once the config has arrived; a sheet shown
     * earlier would have no channels to list.
     */
    private fun openPage(): DefaultWebViewActivity {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        // The router only records the start on the application, so the test takes that intent and
        // starts the activity itself with Robolectric.
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val page = Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()
        // Coming to the foreground fetches the global config, which carries the share channels.
        idleUntil { (page.application as BaseApplication).globalConfigUtil.getGlobalConfig()?.shareChannelList }
        return page
    }

    /**
     * Waits for the sheet by its tag; the safe cast yields null until the fragment has been added.
     */
    private fun DefaultWebViewActivity.sheet(): ShareBottomSheetDialog =
        idleUntil { supportFragmentManager.findFragmentByTag("ShareBottomSheetDialog") as? ShareBottomSheetDialog }

    /** The channel names of each row the sheet shows. */
    private fun ShareBottomSheetDialog.rows(): List<List<String>> {
        // Each child of this container is one row of channels, held as a RecyclerView.
        val container = requireView().findViewById<LinearLayout>(R.id.ll_share_channels_container)
        return (0 until container.childCount).map { i ->
            val row = container.getChildAt(i) as RecyclerView
            // Measures at an exact 1080 px width with an unspecified height (spec 0), then lays
            // out at the measured height. Without this, the adapter binds no item views and
            // childCount stays 0.
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
            row.layout(0, 0, 1080, row.measuredHeight)
            (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.tv_channel_name).text.toString() }
        }
    }

    /**
     * rows() is called first only for its layout pass, so the item to tap exists as a child view.
     */
    private fun ShareBottomSheetDialog.tap(row: Int, name: String) {
        rows()
        val list = requireView().findViewById<LinearLayout>(R.id.ll_share_channels_container).getChildAt(row) as RecyclerView
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_channel_name).text == name }.performClick()
        // Runs the main looper's queued work so the click's effects are visible: the started
        // activity, the dismissal or the new rows.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** A small PNG image's bytes. */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // An 8 by 8 ARGB bitmap compressed as PNG at quality 100; these bytes are later compared
        // with what the resolver receives.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun thePagesShareShowsTheChannelsAndAChannelHandsTheTextToItsApp() {
        val page = openPage()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        // The reply callback is ignored; only the sheet the call opens is checked.
        webView.dispatch("share", """{"text":"Join me","url":"https://example.test/invite/7"}""") {}
        val sheet = page.sheet()
        // Row 0 holds the four app channels and row 1 holds the image, link and "More" channels,
        // in the config's order.
        assertEquals(
            listOf(listOf("WhatsApp", "Messenger", "SMS", "Viber"), listOf("Share image", "Copy link", "More")),
            sheet.rows(),
        )

        sheet.tap(0, "WhatsApp")
        val sent = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        // The shared text is the text, one space, then the url.
        assertEquals("Join me https://example.test/invite/7", sent.getStringExtra(Intent.EXTRA_TEXT))
        // Either state shows that picking a channel dismisses the sheet.
        assertTrue(sheet.isRemoving || !sheet.isAdded)

        // A page that names channels in "customize" gets only those.
        webView.dispatch("share", """{"text":"Hi","url":"https://example.test/x","customize":{"channels":["SMS"]}}""") {}
        // sheet() finds the new sheet by the same tag, since the first one was dismissed.
        val smsSheet = page.sheet()
        assertEquals(listOf(listOf("SMS")), smsSheet.rows())
        smsSheet.tap(0, "SMS")
        val sms = shadowOf(page).nextStartedActivity
        // SMS addresses an smsto: URI with no number and carries the text in sms_body, not in
        // EXTRA_TEXT.
        assertEquals(Uri.parse("smsto:"), sms.data)
        assertEquals("Hi https://example.test/x", sms.getStringExtra("sms_body"))
    }

    @Test
    fun theNumericTypeSheetListsTheConfigsChannelsAndHandsTheLinkToTheTappedApp() {
        val page = openPage()
        // Content type 1 with text and link. This sheet is looked up by its own tag and holds a
        // single grid, not rows.
        ShareDialogFragment.show(page.supportFragmentManager, ShareDialogFragment.ContentTypeInfo(1, "Join me", "https://example.test/invite/7"))
        val sheet = idleUntil { page.supportFragmentManager.findFragmentByTag("ShareDialogFragment") as? ShareDialogFragment }
        val grid = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The same fixed-width layout pass as in rows(), so the grid's cells exist.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        grid.layout(0, 0, 1080, grid.measuredHeight)
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) }
        // The config's text/link channels that have a numeric type: SHARE_IMAGE is not one.
        assertEquals(
            listOf("WhatsApp", "Messenger", "SMS", "Viber", "Copy link", "More"),
            cells.map { it.findViewById<TextView>(R.id.tv_channel_name).text.toString() },
        )

        // The second cell is the config's second channel, so its app package is expected below.
        cells[1].performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sent = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.facebook.orca", sent.`package`)
        assertEquals("Join me https://example.test/invite/7", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test
    fun saveImageCopiesTheShareImageIntoMediaStoreAndANonImageIsRefused() {
        val page = openPage()
        val png = File(page.cacheDir, "poster.png").apply {
            writeBytes(png())
        }
        val resolver = shadowOf(page.contentResolver)
        // Insert ids start at 1, so the saved image's URI is EXTERNAL_CONTENT_URI/1. That is the
        // URI whose output stream is registered next, so the bytes written there land in written.
        resolver.setNextDatabaseIdForInserts(1)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written)

        // Shows the sheet directly with empty text, one row holding only SHARE_IMAGE, and
        // SAVE_IMAGE in the third argument. The sheet shows SAVE_IMAGE once Share image is tapped,
        // as checked below.
        fun share(image: File) = ShareBottomSheetDialog.show(
            page.supportFragmentManager,
            ShareConfig(
                ShareContent("", "https://example.test/p", null, Uri.fromFile(image)),
                listOf(listOf(ShareChannel("SHARE_IMAGE", "Share image", null))),
                listOf(ShareChannel("SAVE_IMAGE", "Save image", null)),
                emptyMap(),
            ),
        )
        share(png)
        val sheet = page.sheet()
        // Tapping Share image replaces the rows with the save channel list.
        sheet.tap(0, "Share image")
        assertEquals(listOf(listOf("Save image")), sheet.rows())
        sheet.tap(0, "Save image")

        // The success toast comes after the copy finishes, so the test waits for it before reading
        // the resolver.
        idleUntil { ShadowToast.showedToast("Saved successfully").takeIf { it } }
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // The display name is a fixed prefix, digits and ".png"; the digits vary, so only the
        // pattern is checked.
        assertTrue(insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("atome_share_\\d+\\.png")))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(png.readBytes().contentEquals(written.toByteArray()))
        // Exactly one update follows the write, and it sets IS_PENDING to 0.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))

        // A file that is no image is not saved.
        idleUntil { page.supportFragmentManager.findFragmentByTag("ShareBottomSheetDialog")?.let { null } ?: true }
        share(File(page.cacheDir, "notes.txt").apply { writeText("not an image") })
        page.sheet().run { tap(0, "Share image"); tap(0, "Save image") }
        assertEquals("Failed to save", idleUntil { ShadowToast.getTextOfLatestToast().takeIf { it == "Failed to save" } })
        // The count is still one, so the failed save inserted no row.
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun thePagesSaveImageKeepsItsFileNameAndDataThatIsNoImageFails() {
        val page = openPage()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        val png = png()
        val resolver = shadowOf(page.contentResolver)
        resolver.setNextDatabaseIdForInserts(1)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written)
        // Sends saveImage with a data URL made of the PNG prefix and the base64 bytes. It waits
        // for the bridge's reply and returns its JSON as text.
        fun save(fileName: String, data: ByteArray): String {
            var reply: JSONObject? = null
            val type = "data:image/png;base64,"
            webView.dispatch("saveImage", JSONObject(mapOf(
                "fileName" to fileName, "contentType" to type, "imageData" to type + Base64.encodeToString(data, Base64.NO_WRAP),
            )).toString()) { reply = it as JSONObject }
            return idleUntil { reply }.toString()
        }

        // A successful save replies with success true and no error code.
        assertEquals("{\"success\":true}", save("receipt.png", png))
        assertEquals("receipt.png", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertTrue(png.contentEquals(written.toByteArray()))
        // Data that is no image is not saved; a missing field is refused before the host sees it.
        assertEquals("{\"success\":false,\"errorCode\":\"SAVING_FAILED\"}", save("notes.png", "not an image".toByteArray()))
        assertEquals("{\"success\":false,\"errorCode\":\"ARGS_INVALID\"}", save("", png))
        // Only the first call reached the resolver.
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun anImageThePageSendsInChunksIsItsShareImageAndAWrongMd5DropsIt() {
        val page = openPage()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        val png = png()
        // Uppercase hex with two digits per byte, the form the END chunk carries as its hash.
        val md5 = MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02X".format(it) }
        // Splits the PNG at byte 30 into two chunks, each base64-encoded on its own.
        val first = Base64.encodeToString(png.copyOfRange(0, 30), Base64.NO_WRAP)
        val rest = Base64.encodeToString(png.copyOfRange(30, png.size), Base64.NO_WRAP)
        // Returns the reply's nativeCode. The hash defaults to empty and is given only with END.
        fun send(uuid: String, status: String, data: String, hash: String = "") = idleUntil {
            var reply: JSONObject? = null
            webView.dispatch("transferFileToDisk", JSONObject(mapOf(
                "uuid" to uuid, "status" to status, "chunkData" to data, "fileName" to "poster.png", "hash" to hash,
            )).toString()) { reply = it as JSONObject }
            idleUntil { reply }
        }.getString("nativeCode")

        // A START sent again (a retried transfer) starts the file anew.
        assertEquals(
            listOf("SUCCESS", "SUCCESS", "SUCCESS"),
            listOf(send("p1", "START", first), send("p1", "START", first), send("p1", "END", rest, md5)),
        )
        // A wrong MD5 fails the transfer, a chunk of no transfer or an unknown status fails too.
        assertEquals(
            listOf("SUCCESS", "FAILED", "FAILED", "FAILED"),
            listOf(send("p2", "START", first), send("p2", "END", rest, "00"), send("p2", "PROCESSING", rest), send("p3", "DONE", rest)),
        )

        val resolver = shadowOf(page.contentResolver)
        resolver.setNextDatabaseIdForInserts(1)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written)
        // shareImageUuid names transfer p1, which completed above, so the share image is the file
        // rebuilt from its chunks.
        webView.dispatch("share", """{"text":"Poster","url":"https://example.test/p","shareImage":true,"shareImageUuid":"p1"}""") {}
        // With shareImage set, the image channel sits in row 1; tapping it leaves Save image in
        // row 0.
        page.sheet().run { tap(1, "Share image"); tap(0, "Save image") }
        idleUntil { ShadowToast.showedToast("Saved successfully").takeIf { it } }
        // The saved bytes equal the original PNG, so the repeated START kept no stale data and
        // both chunks were joined in order.
        assertTrue(png.contentEquals(written.toByteArray()))
    }
}

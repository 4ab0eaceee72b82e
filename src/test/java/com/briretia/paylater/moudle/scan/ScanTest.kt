/*
 * Runs the QR scan screen end to end against the backend. A user signs in by OTP and the screen
 * opens by its route. A code then reaches the screen either as a picked photo or as one camera
 * preview frame built from a generated QR matrix. Each test follows the intent the screen starts,
 * reads the checks the backend recorded in its state, or inspects the dialog the screen shows. The
 * CRC helper builds the checksum a card QR must end with, so the same code can be sent first wrong
 * and then right.
 */
package com.briretia.paylater.moudle.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.payment.create.CreatePaymentActivity
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import scanner.camera.CameraDevice

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /**
     * Drains started intents until one targets T, and every intent passed over is consumed. It
     * reads the queue of [from] first, and the app's queue when [from] is null or has nothing
     * left. generateSequence ends at the first null, so the block gives null while no matching
     * intent is queued.
     */
    private inline fun <reified T : Activity> next(from: Activity? = null): Intent = idleUntil {
        generateSequence { from?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == T::class.java.name }
    }

    /** [phone] signed in by OTP, then the scan screen opened by its route, the camera allowed. */
    private fun signedInScan(phone: String): QRCaptureActivity {
        // The user is stored with the +62 prefix while the OTP screen gets the bare number, and
        // the code is read back from the backend under the prefixed key.
        backend.seedUser(JSONObject("""{"phoneNumber": "+62$phone"}"""))
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone))
            .setup().get()
        otp.findViewById<TextView>(R.id.et_otp).text = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
        otp.findViewById<View>(R.id.btn_verify).performClick()
        // Waits until the global config holding qrSupportRules has loaded after sign-in, so the
        // scan screen has rules to match codes against.
        idleUntil { app.globalConfigUtil.getGlobalConfig()?.qrSupportRules }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With camera permission already granted and the scan guide marked as shown, the screen
        // goes straight to scanning.
        CommonCache.instance.setScanGuideShown(true)
        ARouter.getInstance().build("/path/newScan").navigation()
        return Robolectric.buildActivity(QRCaptureActivity::class.java, next<QRCaptureActivity>()).setup().get()
    }

    private fun qr(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)

    /** The camera sees [text]'s QR code: one preview frame, black modules on white. */
    private fun cameraSees(text: String) {
        val m = qr(text)
        idleUntil { CameraDevice.isOpen.takeIf { it } }
        // Builds a row-major luminance frame where index i maps to x = i % width and y = i /
        // width. With a 240-wide matrix, index 241 is module (1, 1). Dark modules become 0 and
        // light ones -1, which is 255 as an unsigned byte.
        CameraDevice.deliver(ByteArray(m.width * m.height) { if (m[it % m.width, it / m.width]) 0 else -1 }, m.width, m.height)
    }

    private fun webPageOpened(from: Activity): String =
        (next<DefaultWebViewActivity>(from).getSerializableExtra("arguments") as Argument).loadURL

    private fun AlertDialog.title(): String =
        findViewById<TextView>(app.resources.getIdentifier("alertTitle", "id", app.packageName))?.text.toString()

    private fun stateList(name: String) = backend.state().getJSONArray(name)

    @Test
    fun bnplQrFromAPickedPhotoIsCheckedAndOpensItsPaymentPage() {
        backend.post("__stub/merchants", """{"id": "m1"}""")
        val scan = signedInScan("81230000001")
        // Only one of these photo entries is shown, depending on the screen's state, so the first
        // visible one is clicked.
        val photo = listOf(R.id.ll_select_photo_only, R.id.fl_select_photo_and_active_code_photo, R.id.fl_select_photo_and_inactive_code_photo)
        idleUntil { photo.map { scan.findViewById<View>(it) }.firstOrNull { it.isShown } }.performClick()
        val pick = shadowOf(scan).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        val m = qr(backend.baseUrl + "qr/m/m1")
        val bitmap = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height) bitmap.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        // The matrix is drawn into a bitmap pixel by pixel and saved as a lossless PNG in the
        // cache dir. It is then handed back to the pick request as a file Uri.
        val file = File(app.cacheDir, "qr.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        assertTrue(webPageOpened(scan).endsWith("/qr/payment?merchantBrandId=m1"))
        // The last entry of qr_checks is the call this scan made.
        val check = stateList("qr_checks").let { it.getJSONObject(it.length() - 1) }
        assertEquals("m1", check.getString("merchantBrandId"))
        idleUntil { scan.isFinishing.takeIf { it } }
    }

    @Test
    fun aPayMerchantsQrOpensTheCreatePaymentPageForThatMerchant() {
        backend.post("__stub/pay-merchants", """{"id": "m-kiosk", "name": "Kiosk"}""")
        val scan = signedInScan("81230000004")
        cameraSees(backend.baseUrl + "qr/m/m-kiosk")
        val intent = next<CreatePaymentActivity>(scan)
        assertEquals("m-kiosk", intent.getStringExtra("merchantId"))
        val page = Robolectric.buildActivity(CreatePaymentActivity::class.java, intent).setup().get()
        assertEquals("Kiosk", idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }.toString())
        assertEquals("m-kiosk", stateList("qr_checks").let { it.getJSONObject(it.length() - 1) }.getString("merchantId"))
        idleUntil { scan.isFinishing.takeIf { it } }
    }

    @Test
    fun aCodeNoRuleMatchesShowsTheUnrecognisedGuide() {
        val scan = signedInScan("81230000002")
        // Sums both backend check lists, so the test can show that an unmatched code reaches
        // neither of them.
        val calls = { stateList("qr_checks").length() + stateList("card_qr_consults").length() }
        val before = calls()
        cameraSees("hello, not a payment code")
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("QR code not recognised", dialog.title())
        assertEquals(before, calls())
        assertTrue(!scan.isFinishing)
    }

    @Test
    fun aCardQrGoesToTheCardCallAndAWrongChecksumIsRefused() {
        val scan = signedInScan("81230000003")
        // The checksum is computed over the whole body, its last four characters included, and
        // appended as four hex digits. Appending 0000 instead gives a code the screen refuses.
        val body = "000201010212" + "5909TOKO MAJU" + "54055000" + "6304"
        cameraSees(body + "0000")
        val refused = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("This QR code is not valid", refused.title())
        // The refusal is dismissed before the corrected code is shown to the camera.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        cameraSees(body + crc(body))
        assertTrue(webPageOpened(scan).endsWith("/qr/payment-confirmation"))
        val consult = stateList("card_qr_consults").let { it.getJSONObject(it.length() - 1) }
        assertEquals("CAMERA", consult.getString("scanFrom"))
        assertEquals(body + crc(body), consult.getString("result"))
    }

    /** CRC-16/CCITT-FALSE, as an EMV QR's tag 63 carries it. */
    private fun crc(text: String): String {
        // Starts from an all-ones 16-bit register. Each byte is XORed into the high byte, then
        // eight shifts fold in 0x1021 whenever bit 15 was set, and the mask keeps 16 bits. "%04X"
        // pads the result to four uppercase digits, so 0x1A becomes 001A.
        var crc = 0xFFFF
        for (b in text.toByteArray()) {
            crc = crc xor (b.toInt() shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return "%04X".format(crc)
    }
}

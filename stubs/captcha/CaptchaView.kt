/*
 * Stand-in for the vendor slide-captcha view (the SDK and its web puzzle are not to be had). It
 * loads nothing: the hosts, app id and page URL in the options are taken and ignored. It shows the
 * hint, a slider and a close button. Letting go of the slider reports one attempt with a fresh
 * random request id, passed only when the slider reached the end; a failed attempt puts the slider
 * back to the start.
 */
package captcha

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.UUID

class CaptchaView(context: Context) : LinearLayout(context) {

    /** How the captcha is set up; only the hint is shown by this stand-in. */
    class Options {
        internal var hint: String = ""

        fun setAppId(appId: String) {}

        fun setDeviceId(deviceId: String) {}

        fun setMode(mode: String) {}

        fun setHint(hint: String) {
            this.hint = hint
        }

        fun setHtmlUrl(url: String) {}

        fun setExtraOptions(options: Map<String, Any>) {}

        fun setStaticHost(host: String) {}

        fun setApiHost(host: String) {}
    }

    /** Builds the puzzle from [options] and reports to [listener]; returns [RESULT_SUCCESS]. */
    fun initWithOptions(options: Options, listener: CaptchaListener): Int {
        removeAllViews()
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val close = TextView(context).apply {
            text = "\u2715"
            setOnClickListener { listener.onClose() }
        }
        val slider = SeekBar(context).apply {
            max = 100
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}

                override fun onStartTrackingTouch(bar: SeekBar) {}

                override fun onStopTrackingTouch(bar: SeekBar) {
                    val pass = bar.progress == bar.max
                    if (!pass) bar.progress = 0
                    listener.onSuccess(UUID.randomUUID().toString(), pass)
                }
            })
        }
        addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply { gravity = Gravity.END })
        addView(TextView(context).apply { text = options.hint })
        addView(slider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        listener.onReady()
        return RESULT_SUCCESS
    }

    companion object {
        const val RESULT_SUCCESS = 0
    }
}

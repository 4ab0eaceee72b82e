package drawable

import androidx.annotation.DrawableRes
import com.blankj.utilcode.util.Utils

/** Names an app drawable by its resource URI, the form the permission prompts' logos take. */
object DrawableUtils {
    fun getDrawable(@DrawableRes id: Int): String {
        val app = Utils.getApp()
        return "android.resource://" + app.packageName + "/" + id
    }
}

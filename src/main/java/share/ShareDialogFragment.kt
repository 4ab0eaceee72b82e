/*
 * Shows a bottom-sheet grid of share channels and, when one is tapped, sends the caller's text and
 * URL through that channel. The companion show packs a ContentTypeInfo and the channel list into
 * the arguments bundle. onCreate reads both back and fills the adapter, and onViewCreated attaches
 * the adapter and click listener to the grid. onShareChannelClick posts a fragment result, runs
 * the branch for the channel's type, logs an analytics event and dismisses the sheet. Text is
 * attached only when ContentTypeInfo.type is 1, except in the Viber branch, which always attaches
 * it.
 */
package share

import databinding.FragmentShareDialogBinding
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.GridLayoutManager
import com.briretia.core.analytics.PageInfo
import com.briretia.core.analytics.trackEvent
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.data.ShareChannelItemInfo
import com.briretia.core.utils.DimensionUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber

class ShareDialogFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentShareDialogBinding
    private lateinit var shareChannelAdapter: ShareChannelAdapter
    private lateinit var contentTypeInfo: ContentTypeInfo
    private lateinit var channels: List<ShareChannelItemInfo>
    /**
     * Used by both the GridLayoutManager and ChannelSpaceDecoration, so the column count and the
     * spacing math stay in step.
     */
    private val spanCount = 4
    /**
     * Resolved once in onCreate and shown by each branch that catches a failed launch of a
     * specific app.
     */
    private lateinit var errorMessage: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, com.briretia.commonbiz.R.style.CustomBottomSheetDialogTheme)
        errorMessage = getString(com.briretia.commonbiz.R.string.please_install_the_app_to_participate)
        // The !! makes the fragment crash on creation unless its arguments were filled in the way
        // the companion show fills them.
        contentTypeInfo = arguments?.getParcelable<ContentTypeInfo>("CONTENT_TYPE_INFO")!!
        channels = arguments?.getParcelableArrayList<ShareChannelItemInfo>("CHANNELS")!!

        // The adapter is built in onCreate and only attached to the RecyclerView in onViewCreated.
        shareChannelAdapter = ShareChannelAdapter()
        shareChannelAdapter.setList(channels)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, com.briretia.commonbiz.R.layout.fragment_share_dialog, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val layoutManager = GridLayoutManager(requireActivity(), spanCount)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        binding.recyclerView.layoutManager = layoutManager
        // Spacing between cells is 24dp converted to pixels, spread over 4 columns.
        binding.recyclerView.addItemDecoration(ChannelSpaceDecoration(spanCount, DimensionUtils.dpToPx(24)))
        binding.recyclerView.adapter = shareChannelAdapter

        shareChannelAdapter.setOnItemClickListener { adapter, _, position -> onShareChannelClick(adapter, position) }
    }

    /**
     * Resolves the tapped item by position from the adapter's data, then both the type dispatch
     * and the analytics channel name read that item's type.
     */
    private fun onShareChannelClick(adapter: BaseQuickAdapter<*, *>, position: Int) {
        val item = adapter.data[position] as ShareChannelItemInfo
        // The result is posted before any launch is tried, so the listener under SHARE_REQUEST_KEY
        // gets the item even if the chosen app is missing.
        setFragmentResult("SHARE_REQUEST_KEY", bundleOf("SHARE_ITEM_DATA" to item))
        // This one Intent is filled by the other, Messenger, WhatsApp and SMS branches; Viber
        // builds its own.
        val intent = Intent()
        // Channel types: 0 other, 1 Facebook, 2 Messenger, 3 WhatsApp, 4 SMS, 5 copy link, 6 Viber
        when ((adapter.data[position] as ShareChannelItemInfo).type) {
            0 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_OTHER")
                intent.action = Intent.ACTION_SEND
                // For any other content type, the send intent carries no MIME type and no text.
                if (contentTypeInfo.type == 1) {
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "${contentTypeInfo.textContent} ${contentTypeInfo.url}")
                }
                // The system chooser lets the user pick any app that handles ACTION_SEND, under
                // the title "Share to".
                startActivity(Intent.createChooser(intent, "Share to"))
            }

            1 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_FACEBOOK")
                // Facebook goes through the Facebook SDK dialog, with the text as the quote; for
                // content types other than 1 no dialog is shown.
                val shareLinkContent = if (contentTypeInfo.type == 1) {
                    ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(contentTypeInfo.url))
                        .setQuote(contentTypeInfo.textContent)
                        .build()
                } else {
                    null
                }
                if (shareLinkContent != null) {
                    ShareDialog(this).show(shareLinkContent, ShareDialog.Mode.AUTOMATIC)
                }
            }
            2 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_MESSAGER")
                try {
                    intent.action = Intent.ACTION_SEND
                    // Restricting the intent to one package makes startActivity throw when that
                    // app is absent, which the catch turns into the install-the-app toast.
                    intent.setPackage("com.facebook.orca")
                    if (contentTypeInfo.type == 1) {
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "${contentTypeInfo.textContent} ${contentTypeInfo.url}")
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    ToastUtils.showToast(errorMessage, ToastType.FAIL)
                }
            }
            3 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_WHATSAPP")
                try {
                    intent.action = Intent.ACTION_SEND
                    intent.setPackage("com.whatsapp")
                    if (contentTypeInfo.type == 1) {
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "${contentTypeInfo.textContent} ${contentTypeInfo.url}")
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    ToastUtils.showToast(errorMessage, ToastType.FAIL)
                }
            }
            4 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_SMS")
                try {
                    // ACTION_VIEW on a bare smsto: URI opens an SMS composer with no recipient,
                    // and sms_body pre-fills the message.
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse("smsto:")
                    if (contentTypeInfo.type == 1) {
                        intent.putExtra("sms_body", "${contentTypeInfo.textContent} ${contentTypeInfo.url}")
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    ToastUtils.showToast(errorMessage, ToastType.FAIL)
                }
            }
            5 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_COPY_LINK")
                val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                if (contentTypeInfo.type == 1) {
                    // The clip has no label, and its text is the same "text url" string, joined by
                    // one space, that the other branches send.
                    val clip = ClipData.newPlainText(null, "${contentTypeInfo.textContent} ${contentTypeInfo.url}")
                    clipboardManager.setPrimaryClip(clip)
                }
                // The success toast is shown whatever the content type.
                ToastUtils.showToast(getString(com.briretia.commonbiz.R.string.link_copied), ToastType.SUC)
            }
            6 -> {
                Timber.tag("ShareDialogFragment").d("TYPE_VIBER")
                // Unlike the other branches, this one sets text/plain and the text without
                // checking contentTypeInfo.type.
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, "${contentTypeInfo.textContent} ${contentTypeInfo.url}")
                sendIntent.setPackage("com.viber.voip")
                try {
                    startActivity(sendIntent)
                } catch (e: Exception) {
                    ToastUtils.showToast(errorMessage, ToastType.FAIL)
                }
            }
        }

        // Logged for every tap after the branch runs, even when the launch failed. The page is
        // always WebViewPage, and a type outside 0–6 is reported with an empty channel name.
        trackEvent(
            ActionOuterClass.Action.ShareChannelClick,
            PageInfo(Page.PageName.WebViewPage, null),
            extras = mapOf(
                "url" to contentTypeInfo.url,
                "channel" to when ((adapter.data[position] as ShareChannelItemInfo).type) {
                    0 -> "others"
                    1 -> "facebook"
                    2 -> "messager"
                    3 -> "whatsApp"
                    4 -> "sms"
                    5 -> "copyLink"
                    6 -> "viber"
                    else -> ""
                }
            )
        )
        // Closes the sheet after every tap, including when the share failed.
        dismiss()
    }

    /**
     * Share payload passed through the fragment arguments; type decides whether textContent and
     * url are shared, and only 1 is acted on here. It is parcelled by hand as an int followed by
     * two strings.
     */
    data class ContentTypeInfo(val type: Int, val textContent: String, val url: String) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ContentTypeInfo> {
                // Reads in the order writeToParcel writes: int, then textContent, then url. The !!
                // checks follow from both strings being non-null in Kotlin.
                override fun createFromParcel(parcel: Parcel) = ContentTypeInfo(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
                override fun newArray(size: Int): Array<ContentTypeInfo?> = arrayOfNulls(size)
            }
        }

        /**
         * Returns 0 because the parcel holds no file descriptors.
         */
        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(type)
            dest.writeString(textContent)
            dest.writeString(url)
        }
    }

    companion object {
        /**
         * By default the channel list comes from BridgeManager. Any exception thrown while
         * building or showing the dialog is logged with Timber and not rethrown, so the caller
         * gets no sign of failure.
         */
        fun show(fragmentManager: FragmentManager, contentTypeInfo: ContentTypeInfo, channels: ArrayList<ShareChannelItemInfo> = BridgeManager.getInstance().getShareChannels()) {
            try {
                val shareDialog = ShareDialogFragment()
                shareDialog.arguments = Bundle().apply {
                    putParcelable("CONTENT_TYPE_INFO", contentTypeInfo)
                    putParcelableArrayList("CHANNELS", channels)
                }
                // The fragment is added under the tag "ShareDialogFragment".
                shareDialog.show(fragmentManager, "ShareDialogFragment")
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}

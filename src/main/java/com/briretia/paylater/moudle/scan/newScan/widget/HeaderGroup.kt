/*
 * Header view for the scan screen. It inflates ScanHeaderBinding into itself and fills the title,
 * subtitle and icon from a HeaderConfig. All three parts start hidden, and setHeader shows each
 * part only when it has data for it.
 */
package com.briretia.paylater.moudle.scan.newScan.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils
import header.HeaderConfig
import databinding.ScanHeaderBinding

class HeaderGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    val binding: ScanHeaderBinding = ScanHeaderBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.qrHeaderTitle.isVisible = false
        binding.qrHeaderSubtitle.isVisible = false
        binding.qrHeaderIcon.isVisible = false
    }

    /**
     * Title and subtitle are only ever made visible here and never hidden, so an empty value
     * leaves them as they were. The icon is always shown and falls back to ic_scan_atome when
     * config.icon is null.
     */
    fun setHeader(config: HeaderConfig) {
        if (!config.title.isNullOrEmpty()) {
            binding.qrHeaderTitle.isVisible = true
            binding.qrHeaderTitle.text = config.title
        }
        if (!config.subtitle.isNullOrEmpty()) {
            binding.qrHeaderSubtitle.isVisible = true
            binding.qrHeaderSubtitle.text = config.subtitle
        }
        binding.qrHeaderIcon.isVisible = true
        binding.qrHeaderIcon.setImageDrawable(config.icon ?: StringUtils.getDrawable(R.drawable.ic_scan_atome))
    }
}

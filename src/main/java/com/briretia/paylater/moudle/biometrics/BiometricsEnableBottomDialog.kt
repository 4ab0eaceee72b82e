/*
 * Shows a bottom sheet that asks the user to turn on biometrics and reports a confirmation through
 * the fragment result API. showIfAbsent first looks up the tag, so calling it again while a sheet
 * is already attached does not add a second copy. The cancel button only dismisses the sheet. The
 * confirm button posts a bundle with BiometricsEnableConfirmed set to true under the request key
 * BiometricsEnableBottomDialog and then dismisses, so a listener for that key on the same
 * FragmentManager hears back only on confirm.
 */
package com.briretia.paylater.moudle.biometrics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.briretia.commonbiz.R
import com.briretia.core.utils.clickWithDebounce
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import timber.log.Timber

class BiometricsEnableBottomDialog : BottomSheetDialogFragment() {

    companion object {
        fun showIfAbsent(fragmentManager: FragmentManager) {
            try {
                val fragment = fragmentManager.findFragmentByTag("BiometricsEnableBottomDialog")
                if (fragment != null) return
                BiometricsEnableBottomDialog().show(fragmentManager, "BiometricsEnableBottomDialog")
            } catch (e: Exception) {
                // Exceptions from the lookup or from show, such as a commit made after the manager
                // has saved its state, are logged here instead of reaching the caller.
                Timber.e(e)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_biometrics_enable_bottom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    private fun initView(view: View) {
        view.findViewById<View>(R.id.bt_cancel)?.clickWithDebounce {
            dismissAllowingStateLoss()
        }
        //confirm
        view.findViewById<View>(R.id.bt_confirm)?.clickWithDebounce {
            setFragmentResult(
                "BiometricsEnableBottomDialog", bundleOf(
                    "BiometricsEnableConfirmed" to true
                )
            )
            dismissAllowingStateLoss()
        }
    }
}

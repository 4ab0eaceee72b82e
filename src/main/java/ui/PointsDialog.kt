package ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.briretia.paylater.R

/** The user's points: what they are worth off a purchase ([directOffsetWorth]). */
class ViewMyPoints {
    var directOffsetWorth: String? = null
        private set

    fun setDirectOffsetWorth(worth: String?) {
        directOffsetWorth = worth
    }
}

/**
 * The points dialog of the success page: what the points are worth (kept in its arguments), and a
 * button to see them, answered to the host as the fragment result [VIEW_MY_POINTS].
 */
class PointsDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.points_worth, requireArguments().getString(KEY_WORTH).orEmpty()))
            .setPositiveButton(R.string.view_my_points) { _, _ -> parentFragmentManager.setFragmentResult(VIEW_MY_POINTS, Bundle()) }
            .create()

    companion object {
        const val VIEW_MY_POINTS = "PointsDialog.viewMyPoints"
        private const val KEY_WORTH = "directOffsetWorth"

        fun show(fm: FragmentManager, points: ViewMyPoints) =
            PointsDialog().apply { arguments = bundleOf(KEY_WORTH to points.directOffsetWorth) }.show(fm, "PointsDialog")
    }
}

package ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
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

/** The points dialog of the success page: what the points are worth, and a button to see them. */
class PointsDialog : DialogFragment() {
    private var points: ViewMyPoints? = null
    private var onViewPoints: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.points_worth, points?.directOffsetWorth.orEmpty()))
            .setPositiveButton(R.string.view_my_points) { _, _ -> onViewPoints?.invoke() }
            .create()

    companion object {
        fun show(fm: FragmentManager, points: ViewMyPoints, onViewPoints: () -> Unit) =
            PointsDialog().also { it.points = points; it.onViewPoints = onViewPoints }.show(fm, "PointsDialog")
    }
}

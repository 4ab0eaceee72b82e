/* Stand-in for Fotoapparat's preview view (see io.fotoapparat.Fotoapparat): an empty frame. */
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Where the camera draws its preview. */
interface CameraRenderer

/** Where the user taps to focus. */
interface FocalPointSelector

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), CameraRenderer

/*
 * Contract to open a camera session, transform a photo string and consume a frame flow as a Kotlin
 * suspend call.
 */
package com.briretia.paylater.moudle.kyc.liveness;

import android.content.Context;

import kotlin.coroutines.Continuation;

public interface LivenessProcessor {

    t0.c_2 createCameraSession(Context context);

    String transformInput(String photo);

    Object processFrames(kotlinx.coroutines.flow.c_2 frames, Continuation continuation);
}

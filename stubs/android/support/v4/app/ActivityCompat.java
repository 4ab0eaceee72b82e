// Stand-in for the support library's android.support.v4.app.ActivityCompat, which ARouter
// (arouter-api 1.5.2, built against the support library) calls to start a route's activity. The
// app's release build had Jetifier map it onto androidx.core.app.ActivityCompat; this does the
// same by delegating there.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public final class ActivityCompat {
  private ActivityCompat() {}

  public static void startActivity(Context context, Intent intent, Bundle options) {
    ContextCompat.startActivity(context, intent, options);
  }

  public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
    androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
  }
}

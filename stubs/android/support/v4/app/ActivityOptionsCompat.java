// Stand-in for the support library's android.support.v4.app.ActivityOptionsCompat, the type of
// ARouter's Postcard.withOptionsCompat (arouter-api 1.5.2 is built against the support library;
// the app's release build had Jetifier map it onto androidx). ARouter only reads toBundle(); this
// wraps the AndroidX options.
package android.support.v4.app;

import android.os.Bundle;

public class ActivityOptionsCompat {
  private final androidx.core.app.ActivityOptionsCompat options;

  public ActivityOptionsCompat(androidx.core.app.ActivityOptionsCompat options) {
    this.options = options;
  }

  public Bundle toBundle() {
    return options.toBundle();
  }
}

/*
 * Contract that receives an activity's request code, result code and returned intent.
 */
package app.facebook;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

/*
 * Binds the settings screen's seven TextView entries: user, refresh, biometrics, change passcode,
 * forgot passcode, delete account and logout. Each is looked up once under the root given to the
 * constructor.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout activity_settings. */
public class ActivitySettingsBinding extends ViewDataBinding {
  public final TextView settingsUser;

  public final TextView settingsRefresh;

  public final TextView settingsBiometrics;

  public final TextView settingsChangePasscode;

  public final TextView settingsForgotPasscode;

  public final TextView settingsDeleteAccount;

  public final TextView settingsLogout;

  /**
   * The fields are final and set only here, so a binding always refers to the views of the root it
   * was built with; a new root needs a new binding.
   */
  public ActivitySettingsBinding(View root) {
    super(root);
    this.settingsUser = root.findViewById(R.id.settings_user);
    this.settingsRefresh = root.findViewById(R.id.settings_refresh);
    this.settingsBiometrics = root.findViewById(R.id.settings_biometrics);
    this.settingsChangePasscode = root.findViewById(R.id.settings_change_passcode);
    this.settingsForgotPasscode = root.findViewById(R.id.settings_forgot_passcode);
    this.settingsDeleteAccount = root.findViewById(R.id.settings_delete_account);
    this.settingsLogout = root.findViewById(R.id.settings_logout);
  }
}

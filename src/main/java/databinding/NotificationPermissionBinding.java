/*
 * Binds the notification-permission sheet: icon, title, description, allow and cancel texts, and a
 * divider, each looked up by id in the constructor. The static inflate builds the layout from its
 * own module's R, adds it to a parent when asked, and wraps the new view in a binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.commonbiz.R;

/** Binding for layout notification_permission, the notification-permission sheet. */
public class NotificationPermissionBinding extends ViewDataBinding {
  public final ImageView ivIcon;
  public final TextView tvTitle;
  public final TextView tvDesc;
  public final TextView tvAllow;
  public final TextView tvCancel;
  public final View viewDivider;

  public NotificationPermissionBinding(View root) {
    super(root);
    ivIcon = root.findViewById(R.id.iv_icon);
    tvTitle = root.findViewById(R.id.tv_title);
    tvDesc = root.findViewById(R.id.tv_desc);
    tvAllow = root.findViewById(R.id.tv_allow);
    tvCancel = root.findViewById(R.id.tv_cancel);
    viewDivider = root.findViewById(R.id.view_divider);
  }

  public static NotificationPermissionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is always the layout's own root. Attaching here
    // would return the parent instead, and the binding would search the wrong view.
    View view = inflater.inflate(R.layout.notification_permission, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(view);
    }
    return new NotificationPermissionBinding(view);
  }
}

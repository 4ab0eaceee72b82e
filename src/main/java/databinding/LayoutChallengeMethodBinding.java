package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.briretia.paylater.R;

/** Binding for layout layout_challenge_method: the step's icon and title, and its other way to verify. */
public class LayoutChallengeMethodBinding extends ViewDataBinding {
  public final ImageView challengeIcon;

  public final TextView challengeTitle;

  public final TextView otherMethodButton;

  public LayoutChallengeMethodBinding(View root) {
    super(root);
    this.challengeIcon = root.findViewById(R.id.challenge_icon);
    this.challengeTitle = root.findViewById(R.id.challenge_title);
    this.otherMethodButton = root.findViewById(R.id.other_method_button);
  }
}

// Stand-in for androidx.databinding.ViewDataBinding (AndroidX data-binding runtime, which the
// registry does not serve). A binding is the inflated layout's root plus the views the generated
// subclass looks up; the subclasses in package databinding are written as the data-binding
// compiler would generate them.
package androidx.databinding;

import android.view.View;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
  private final View root;

  private LifecycleOwner lifecycleOwner;

  protected ViewDataBinding(View root) {
    this.root = root;
  }

  public View getRoot() {
    return root;
  }

  /** The owner whose lifecycle the layout's LiveData expressions follow; they bind once it is set. */
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    this.lifecycleOwner = lifecycleOwner;
    executeBindings();
  }

  @Nullable
  public LifecycleOwner getLifecycleOwner() {
    return lifecycleOwner;
  }

  /** Applies the layout's expressions to its views; a binding with variables overrides it. */
  protected void executeBindings() {}
}

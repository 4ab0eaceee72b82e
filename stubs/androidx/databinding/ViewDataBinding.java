// Stand-in for androidx.databinding.ViewDataBinding (AndroidX data-binding runtime, which the
// registry does not serve). A binding is the inflated layout's root plus the views the generated
// subclass looks up; the subclasses in package databinding are written as the data-binding
// compiler would generate them.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
  private final View root;

  protected ViewDataBinding(View root) {
    this.root = root;
  }

  public View getRoot() {
    return root;
  }
}

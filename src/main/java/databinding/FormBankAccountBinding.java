package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.briretia.payment.R;

/** Binding for layout layout_bind_bank_account_form: the list of banks to link an account at. */
public class FormBankAccountBinding extends ViewDataBinding {
  public final RecyclerView list;

  public FormBankAccountBinding(View root) {
    super(root);
    this.list = root.findViewById(R.id.list);
  }
}

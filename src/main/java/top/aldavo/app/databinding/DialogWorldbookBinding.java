/*
 * Wraps the dialog_worldbook layout in one object holding its entry list and text input as final
 * fields. Both inflate overloads inflate the layout and hand the root to bind, which can also wrap
 * a view inflated elsewhere. bind either returns a fully populated binding or throws
 * NullPointerException naming the first id it could not find.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class DialogWorldbookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView entryList;

  @NonNull
  public final EditText worldbookEntriesInput;

  private DialogWorldbookBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView entryList,
      @NonNull EditText worldbookEntriesInput) {
    this.rootView = rootView;
    this.entryList = entryList;
    this.worldbookEntriesInput = worldbookEntriesInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWorldbookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWorldbookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the root's layout_ attributes be resolved against parent
    // without attaching it; attaching is done by hand just below, and needs a non-null parent or
    // addView throws.
    View root = inflater.inflate(R.layout.dialog_worldbook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWorldbookBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.entryList;
      RecyclerView entryList = ViewBindings.findChildViewById(rootView, id);
      if (entryList == null) {
        break missingId;
      }

      id = R.id.worldbookEntriesInput;
      EditText worldbookEntriesInput = ViewBindings.findChildViewById(rootView, id);
      if (worldbookEntriesInput == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout; it runs only after
      // both lookups have succeeded.
      return new DialogWorldbookBinding((LinearLayout) rootView, entryList,
          worldbookEntriesInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

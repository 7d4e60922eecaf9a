/*
 * Binds the dialog_title_close layout, whose root is a LinearLayout holding an ImageButton and a
 * TextView, to two typed fields. inflate builds the tree and passes its root to bind, which checks
 * both ids in turn and either builds the binding or throws NullPointerException naming the first
 * missing id.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class DialogTitleCloseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton dialogCloseButton;

  @NonNull
  public final TextView dialogTitleText;

  private DialogTitleCloseBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton dialogCloseButton, @NonNull TextView dialogTitleText) {
    this.rootView = rootView;
    this.dialogCloseButton = dialogCloseButton;
    this.dialogTitleText = dialogTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTitleCloseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTitleCloseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout root rather than parent; attaching is done by hand
    // just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_title_close, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTitleCloseBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.dialogCloseButton;
      ImageButton dialogCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogCloseButton == null) {
        break missingId;
      }

      // Reached only after dialogCloseButton was found, so when both views are missing the message
      // names dialogCloseButton.
      id = R.id.dialogTitleText;
      TextView dialogTitleText = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitleText == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type passes both lookups and then throws
      // ClassCastException here.
      return new DialogTitleCloseBinding((LinearLayout) rootView, dialogCloseButton,
          dialogTitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

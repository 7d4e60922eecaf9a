/*
 * Binds the login layout, whose root is a ScrollView, to typed fields for the two text inputs, the
 * button and the two text views. inflate builds the tree and passes its root to bind. bind finds
 * the views in alphabetical order and builds the binding only when all are present, or throws
 * naming the first absent one.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView errorMsg;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView toRegister;

  @NonNull
  public final EditText usernameInput;

  /**
   * Private, and reached only from bind once all lookups return views.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView errorMsg,
      @NonNull Button loginButton, @NonNull EditText passwordInput, @NonNull TextView toRegister,
      @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.errorMsg = errorMsg;
    this.loginButton = loginButton;
    this.passwordInput = passwordInput;
    this.toRegister = toRegister;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Typed as ScrollView to match the cast in bind.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater from attaching; a given parent only supplies the root's layout
    // params, and attaching is done just below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so after a break it names the view that was missing.
    int id;
    // Checks run from errorMsg through usernameInput. If toRegister is absent, the break leaves id
    // at R.id.toRegister, and the two later lookups never run.
    missingId: {
      id = R.id.errorMsg;
      TextView errorMsg = ViewBindings.findChildViewById(rootView, id);
      if (errorMsg == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.toRegister;
      TextView toRegister = ViewBindings.findChildViewById(rootView, id);
      if (toRegister == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // The ScrollView cast comes after all lookups, so a wrong root type gives a
      // ClassCastException only when every view was found.
      return new ActivityLoginBinding((ScrollView) rootView, errorMsg, loginButton, passwordInput,
          toRegister, usernameInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only one name is reported per failure, and the unchecked exception goes straight to the
    // caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

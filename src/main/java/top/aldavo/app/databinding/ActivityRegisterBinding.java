/*
 * Binds the six views of R.layout.activity_register, whose root is a ScrollView, to public final
 * fields. inflate builds the tree and passes it to bind, which finds each ID under the root. bind
 * throws on the first missing ID and otherwise returns a binding whose fields are all non-null.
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

public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Root is a ScrollView, not a LinearLayout, so getRoot and the cast in bind both use that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText confirmInput;

  @NonNull
  public final TextView errorMsg;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final TextView toLogin;

  @NonNull
  public final EditText usernameInput;

  /**
   * Reached only from bind once all six lookups have returned views of the declared types.
   */
  private ActivityRegisterBinding(@NonNull ScrollView rootView, @NonNull EditText confirmInput,
      @NonNull TextView errorMsg, @NonNull EditText passwordInput, @NonNull Button registerButton,
      @NonNull TextView toLogin, @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.confirmInput = confirmInput;
    this.errorMsg = errorMsg;
    this.passwordInput = passwordInput;
    this.registerButton = registerButton;
    this.toLogin = toLogin;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the ScrollView itself; with attachToParent true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its
    // resource name.
    int id;
    missingId: {
      // Order is alphabetical: if confirmInput and usernameInput are both absent, the message
      // names confirmInput.
      id = R.id.confirmInput;
      EditText confirmInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmInput == null) {
        break missingId;
      }

      id = R.id.errorMsg;
      TextView errorMsg = ViewBindings.findChildViewById(rootView, id);
      if (errorMsg == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.registerButton;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.toLogin;
      TextView toLogin = ViewBindings.findChildViewById(rootView, id);
      if (toLogin == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // A root of any class other than ScrollView throws ClassCastException here.
      return new ActivityRegisterBinding((ScrollView) rootView, confirmInput, errorMsg,
          passwordInput, registerButton, toLogin, usernameInput);
    }
    // Runs only after a break, turning the failing ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the item_role_edit layout. It has a LinearLayout root holding a
 * MaterialSwitch, name and persona EditTexts, and complete and remove Buttons. Both inflate
 * overloads inflate the layout and hand the root to bind. bind looks up the five controls in a
 * fixed order and either returns a binding whose fields are all non-null or throws naming the
 * first control it could not find. The private constructor only stores those references.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import top.aldavo.app.R;

public final class ItemRoleEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialSwitch roleAssistantCheck;

  @NonNull
  public final Button roleCompleteButton;

  @NonNull
  public final EditText roleNameInput;

  @NonNull
  public final EditText rolePersonaInput;

  @NonNull
  public final Button roleRemoveButton;

  private ItemRoleEditBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialSwitch roleAssistantCheck, @NonNull Button roleCompleteButton,
      @NonNull EditText roleNameInput, @NonNull EditText rolePersonaInput,
      @NonNull Button roleRemoveButton) {
    this.rootView = rootView;
    this.roleAssistantCheck = roleAssistantCheck;
    this.roleCompleteButton = roleCompleteButton;
    this.roleNameInput = roleNameInput;
    this.rolePersonaInput = rolePersonaInput;
    this.roleRemoveButton = roleRemoveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoleEditBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root is returned detached and without layout params taken from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoleEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so it returns the item root rather than parent. A non-null
    // parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.item_role_edit, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoleEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a failure can name the missing view.
    int id;
    // The first null lookup breaks out with id naming that control. Example: if rolePersonaInput
    // is missing, the switch, complete button and name input are found, roleRemoveButton is never
    // searched, and the exception names rolePersonaInput.
    missingId: {
      id = R.id.roleAssistantCheck;
      // The lookup is generic, so a view under this id that is not a MaterialSwitch makes this
      // assignment throw ClassCastException.
      MaterialSwitch roleAssistantCheck = ViewBindings.findChildViewById(rootView, id);
      if (roleAssistantCheck == null) {
        break missingId;
      }

      id = R.id.roleCompleteButton;
      Button roleCompleteButton = ViewBindings.findChildViewById(rootView, id);
      if (roleCompleteButton == null) {
        break missingId;
      }

      id = R.id.roleNameInput;
      EditText roleNameInput = ViewBindings.findChildViewById(rootView, id);
      if (roleNameInput == null) {
        break missingId;
      }

      id = R.id.rolePersonaInput;
      EditText rolePersonaInput = ViewBindings.findChildViewById(rootView, id);
      if (rolePersonaInput == null) {
        break missingId;
      }

      id = R.id.roleRemoveButton;
      Button roleRemoveButton = ViewBindings.findChildViewById(rootView, id);
      if (roleRemoveButton == null) {
        break missingId;
      }

      // Runs only when all five controls are present. The cast then requires the root to be a
      // LinearLayout, or it throws ClassCastException.
      return new ItemRoleEditBinding((LinearLayout) rootView, roleAssistantCheck,
          roleCompleteButton, roleNameInput, rolePersonaInput, roleRemoveButton);
    }
    // getResourceName yields the package:type/entry form of the failing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the selectable character library row layout, whose root is a LinearLayout, to a Material
 * check box and four text views. Both inflate overloads build the row and pass its root to bind.
 * bind checks each required child by ID in a fixed order and throws at the first absence. A
 * returned binding therefore holds five non-null, final view references tied to that one row.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import top.aldavo.app.R;

/**
 * The private constructor makes bind the only way to create an instance.
 */
public final class ItemCharacterLibrarySelectBinding implements ViewBinding {
  /**
   * Exposed through getRoot as the LinearLayout that bind cast it to.
   */
  private final LinearLayout rootView;

  public final MaterialCheckBox characterLibraryCheck;

  public final TextView characterLibraryInitial;

  public final TextView characterLibraryName;

  public final TextView characterLibraryPersona;

  public final TextView characterLibrarySource;

  /**
   * Receives only views that bind has already found, so it does no checking.
   */
  private ItemCharacterLibrarySelectBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox characterLibraryCheck,
      @NonNull TextView characterLibraryInitial, @NonNull TextView characterLibraryName,
      @NonNull TextView characterLibraryPersona, @NonNull TextView characterLibrarySource) {
    this.rootView = rootView;
    this.characterLibraryCheck = characterLibraryCheck;
    this.characterLibraryInitial = characterLibraryInitial;
    this.characterLibraryName = characterLibraryName;
    this.characterLibraryPersona = characterLibraryPersona;
    this.characterLibrarySource = characterLibrarySource;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterLibrarySelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent to supply layout parameters and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterLibrarySelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below does that, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_character_library_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind fails after an attach, the root remains added to the parent when the exception
    // propagates.
    return bind(root);
  }

  @NonNull
  public static ItemCharacterLibrarySelectBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Each break leaves id holding the ID whose lookup just failed. For example, a missing
    // characterLibraryName lets the check box and characterLibraryInitial pass, then exits with id
    // naming characterLibraryName.
    missingId: {
      id = R.id.characterLibraryCheck;
      MaterialCheckBox characterLibraryCheck = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryCheck == null) {
        break missingId;
      }

      id = R.id.characterLibraryInitial;
      TextView characterLibraryInitial = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryInitial == null) {
        break missingId;
      }

      id = R.id.characterLibraryName;
      TextView characterLibraryName = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryName == null) {
        break missingId;
      }

      id = R.id.characterLibraryPersona;
      TextView characterLibraryPersona = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryPersona == null) {
        break missingId;
      }

      id = R.id.characterLibrarySource;
      TextView characterLibrarySource = ViewBindings.findChildViewById(rootView, id);
      if (characterLibrarySource == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, which throws if the layout root is some other view
      // class.
      return new ItemCharacterLibrarySelectBinding((LinearLayout) rootView, characterLibraryCheck,
          characterLibraryInitial, characterLibraryName, characterLibraryPersona,
          characterLibrarySource);
    }
    // The exception message carries the package:type/entry name of the missing view rather than
    // its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the editable character library row layout, rooted in a LinearLayout, to typed references
 * for two buttons and four text views. The inflate overloads create the row and delegate to bind.
 * bind resolves each child by ID in a fixed order and stops with an exception at the first one
 * missing. A binding returned by any of the entry points therefore always has all six views
 * present.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

/**
 * Built only through bind, since the constructor is private.
 */
public final class ItemCharacterLibraryEditBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind has already cast it to LinearLayout.
   */
  private final LinearLayout rootView;

  public final Button libraryDeleteButton;

  public final Button libraryEditButton;

  public final TextView libraryEditInitial;

  public final TextView libraryEditName;

  public final TextView libraryEditPersona;

  public final TextView libraryEditSource;

  /**
   * Accepts views already checked by bind and performs no checks itself.
   */
  private ItemCharacterLibraryEditBinding(@NonNull LinearLayout rootView,
      @NonNull Button libraryDeleteButton, @NonNull Button libraryEditButton,
      @NonNull TextView libraryEditInitial, @NonNull TextView libraryEditName,
      @NonNull TextView libraryEditPersona, @NonNull TextView libraryEditSource) {
    this.rootView = rootView;
    this.libraryDeleteButton = libraryDeleteButton;
    this.libraryEditButton = libraryEditButton;
    this.libraryEditInitial = libraryEditInitial;
    this.libraryEditName = libraryEditName;
    this.libraryEditPersona = libraryEditPersona;
    this.libraryEditSource = libraryEditSource;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterLibraryEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, leaving the caller to place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterLibraryEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the attach is done separately below, so true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_character_library_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is called whether or not the root was attached, and its failures are not caught here.
    return bind(root);
  }

  @NonNull
  public static ItemCharacterLibraryEditBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // A failed lookup breaks out of the labelled block with id still set to that child's ID. For
    // example, if libraryEditName is absent, both buttons and libraryEditInitial pass and the
    // error names libraryEditName.
    missingId: {
      id = R.id.libraryDeleteButton;
      Button libraryDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryDeleteButton == null) {
        break missingId;
      }

      id = R.id.libraryEditButton;
      Button libraryEditButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryEditButton == null) {
        break missingId;
      }

      id = R.id.libraryEditInitial;
      TextView libraryEditInitial = ViewBindings.findChildViewById(rootView, id);
      if (libraryEditInitial == null) {
        break missingId;
      }

      id = R.id.libraryEditName;
      TextView libraryEditName = ViewBindings.findChildViewById(rootView, id);
      if (libraryEditName == null) {
        break missingId;
      }

      id = R.id.libraryEditPersona;
      TextView libraryEditPersona = ViewBindings.findChildViewById(rootView, id);
      if (libraryEditPersona == null) {
        break missingId;
      }

      id = R.id.libraryEditSource;
      TextView libraryEditSource = ViewBindings.findChildViewById(rootView, id);
      if (libraryEditSource == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root throws ClassCastException
      // at this point.
      return new ItemCharacterLibraryEditBinding((LinearLayout) rootView, libraryDeleteButton,
          libraryEditButton, libraryEditInitial, libraryEditName, libraryEditPersona,
          libraryEditSource);
    }
    // getResourceName turns the numeric ID into package:type/entry text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

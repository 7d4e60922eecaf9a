/*
 * Binds the avatar dot, image and initial views of the view_avatar layout. Unlike the item
 * bindings, inflate requires a parent, inflates the layout into it, and binds the parent itself.
 * As a result, the binding's root is the caller's view rather than a new one. bind resolves the
 * three children in order and returns a full binding or throws naming the first one missing.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class ViewAvatarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View avatarDot;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarInitial;

  private ViewAvatarBinding(@NonNull View rootView, @NonNull View avatarDot,
      @NonNull ImageView avatarImage, @NonNull TextView avatarInitial) {
    this.rootView = rootView;
    this.avatarDot = avatarDot;
    this.avatarImage = avatarImage;
    this.avatarInitial = avatarInitial;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Explicit check so a null parent fails with a clear NullPointerException before any
    // inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent. bind then searches beneath
    // parent, so the children must end up inside it.
    inflater.inflate(R.layout.view_avatar, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewAvatarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a failure can name the missing view.
    int id;
    // The first null lookup breaks here with id set. Example: if avatarImage is missing, avatarDot
    // is found, avatarInitial is never searched, and the message names avatarImage.
    missingId: {
      id = R.id.avatarDot;
      View avatarDot = ViewBindings.findChildViewById(rootView, id);
      if (avatarDot == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarInitial;
      TextView avatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (avatarInitial == null) {
        break missingId;
      }

      // No cast is applied: the root is kept as a plain View, so any view that contains the three
      // children can be bound.
      return new ViewAvatarBinding(rootView, avatarDot, avatarImage, avatarInitial);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

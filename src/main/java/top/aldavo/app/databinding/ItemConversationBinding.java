/*
 * Binds the conversation row layout, a LinearLayout root, to an AvatarView and four text views.
 * The inflate overloads create the row and call bind. bind resolves the children by ID in a fixed
 * order, throws on the first one missing, and otherwise builds the binding through the private
 * constructor.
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

import top.aldavo.app.R;
import top.aldavo.app.core.AvatarView;

/**
 * Instances exist only through bind, the sole caller of the private constructor.
 */
public final class ItemConversationBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final AvatarView avatar;

  public final TextView name;

  public final TextView preview;

  public final TextView time;

  public final TextView unreadPill;

  /**
   * Stores views that bind already found non-null.
   */
  private ItemConversationBinding(@NonNull LinearLayout rootView, @NonNull AvatarView avatar,
      @NonNull TextView name, @NonNull TextView preview, @NonNull TextView time,
      @NonNull TextView unreadPill) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.name = name;
    this.preview = preview;
    this.time = time;
    this.unreadPill = unreadPill;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the caller decides where the row goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so attachToParent set to true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // The labelled block sends every failed lookup to one error path, with id still naming the
    // child that was not found. For example, a missing time view exits after avatar, name and
    // preview pass.
    missingId: {
      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.unreadPill;
      TextView unreadPill = ViewBindings.findChildViewById(rootView, id);
      if (unreadPill == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even with all five children
      // present.
      return new ItemConversationBinding((LinearLayout) rootView, avatar, name, preview, time,
          unreadPill);
    }
    // Turns the failing ID into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

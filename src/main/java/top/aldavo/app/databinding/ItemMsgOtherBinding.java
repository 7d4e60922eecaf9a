/*
 * Holds typed references to the views of the item_msg_other layout: a LinearLayout root with an
 * attachments container, an AvatarView, and bubble, time and speaker TextViews, with no action
 * views. The inflate overloads inflate the layout and pass its root to bind. bind finds the five
 * children in a fixed order and builds the binding through the private constructor, or throws
 * naming the first one absent.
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

public final class ItemMsgOtherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachmentsContainer;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final TextView bubbleText;

  @NonNull
  public final TextView msgTime;

  @NonNull
  public final TextView speakerName;

  private ItemMsgOtherBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachmentsContainer, @NonNull AvatarView avatar,
      @NonNull TextView bubbleText, @NonNull TextView msgTime, @NonNull TextView speakerName) {
    this.rootView = rootView;
    this.attachmentsContainer = attachmentsContainer;
    this.avatar = avatar;
    this.bubbleText = bubbleText;
    this.msgTime = msgTime;
    this.speakerName = speakerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgOtherBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root comes back detached, without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgOtherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the item root. parent only supplies layout
    // params, and addView below throws NullPointerException if attachToParent is true while parent
    // is null.
    View root = inflater.inflate(R.layout.item_msg_other, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgOtherBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a failure can name the missing view.
    int id;
    // A null lookup breaks out with id still set. Example: with bubbleText absent,
    // attachmentsContainer and avatar are found, msgTime and speakerName are never searched, and
    // the exception names bubbleText.
    missingId: {
      id = R.id.attachmentsContainer;
      LinearLayout attachmentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsContainer == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bubbleText;
      TextView bubbleText = ViewBindings.findChildViewById(rootView, id);
      if (bubbleText == null) {
        break missingId;
      }

      id = R.id.msgTime;
      TextView msgTime = ViewBindings.findChildViewById(rootView, id);
      if (msgTime == null) {
        break missingId;
      }

      id = R.id.speakerName;
      TextView speakerName = ViewBindings.findChildViewById(rootView, id);
      if (speakerName == null) {
        break missingId;
      }

      // Runs only after all five lookups succeed. A root that is not a LinearLayout then fails
      // with ClassCastException.
      return new ItemMsgOtherBinding((LinearLayout) rootView, attachmentsContainer, avatar,
          bubbleText, msgTime, speakerName);
    }
    // getResourceName gives the readable package:type/entry form of the failing id for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

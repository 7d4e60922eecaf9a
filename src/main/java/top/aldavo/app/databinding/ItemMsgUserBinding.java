/*
 * Holds typed references to the views of the item_msg_user layout. These are a LinearLayout root,
 * delete, edit and recall action TextViews inside an actions row, an attachments container, an
 * AvatarView, and bubble, time and speaker labels. Unlike the assistant item, it has recall in
 * place of regenerate and speech, and no think box. Instances come only from bind, reached
 * directly or through inflate. bind resolves nine children in a fixed order and returns a binding
 * with every field non-null, or throws naming the first child it could not find.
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

public final class ItemMsgUserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionDelete;

  @NonNull
  public final TextView actionEdit;

  @NonNull
  public final TextView actionRecall;

  @NonNull
  public final LinearLayout attachmentsContainer;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final TextView bubbleText;

  @NonNull
  public final LinearLayout msgActions;

  @NonNull
  public final TextView msgTime;

  @NonNull
  public final TextView speakerName;

  private ItemMsgUserBinding(@NonNull LinearLayout rootView, @NonNull TextView actionDelete,
      @NonNull TextView actionEdit, @NonNull TextView actionRecall,
      @NonNull LinearLayout attachmentsContainer, @NonNull AvatarView avatar,
      @NonNull TextView bubbleText, @NonNull LinearLayout msgActions, @NonNull TextView msgTime,
      @NonNull TextView speakerName) {
    this.rootView = rootView;
    this.actionDelete = actionDelete;
    this.actionEdit = actionEdit;
    this.actionRecall = actionRecall;
    this.attachmentsContainer = attachmentsContainer;
    this.avatar = avatar;
    this.bubbleText = bubbleText;
    this.msgActions = msgActions;
    this.msgTime = msgTime;
    this.speakerName = speakerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root has no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the item root that bind expects. A
    // non-null parent is used only to create layout params.
    View root = inflater.inflate(R.layout.item_msg_user, parent, false);
    // Manual attach: with attachToParent true and a null parent, addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgUserBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a failure can name the missing view.
    int id;
    // Each null result breaks to the throw with id holding that view's identifier. Example: if
    // actionRecall is missing, actionDelete and actionEdit are found, id is R.id.actionRecall at
    // the break, and the six later lookups never run.
    missingId: {
      id = R.id.actionDelete;
      // Searches below rootView only. A view of another class under this id makes the assignment
      // throw ClassCastException.
      TextView actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.actionEdit;
      TextView actionEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionEdit == null) {
        break missingId;
      }

      id = R.id.actionRecall;
      TextView actionRecall = ViewBindings.findChildViewById(rootView, id);
      if (actionRecall == null) {
        break missingId;
      }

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

      id = R.id.msgActions;
      LinearLayout msgActions = ViewBindings.findChildViewById(rootView, id);
      if (msgActions == null) {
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

      // Built only when all nine lookups succeed. The root is cast last, so a non-LinearLayout
      // root throws ClassCastException instead of the missing-view message.
      return new ItemMsgUserBinding((LinearLayout) rootView, actionDelete, actionEdit, actionRecall,
          attachmentsContainer, avatar, bubbleText, msgActions, msgTime, speakerName);
    }
    // Turns the failing numeric id into its package:type/entry name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the item_msg_ai layout. These are a LinearLayout root,
 * four action TextViews inside an actions row, an attachments container, an AvatarView, the
 * bubble, time and speaker labels, and a think box with its header, chevron, label and text.
 * Instances come only from bind, which both inflate overloads call after inflating; the private
 * constructor just stores what bind found. bind checks every required child in a fixed order and
 * either returns a fully populated binding or throws, so each public field is non-null once an
 * instance exists.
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

public final class ItemMsgAiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionDelete;

  @NonNull
  public final TextView actionEdit;

  @NonNull
  public final TextView actionRegen;

  @NonNull
  public final TextView actionSpeech;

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

  @NonNull
  public final LinearLayout thinkBox;

  @NonNull
  public final TextView thinkChevron;

  @NonNull
  public final LinearLayout thinkHeader;

  @NonNull
  public final TextView thinkLabel;

  @NonNull
  public final TextView thinkText;

  private ItemMsgAiBinding(@NonNull LinearLayout rootView, @NonNull TextView actionDelete,
      @NonNull TextView actionEdit, @NonNull TextView actionRegen, @NonNull TextView actionSpeech,
      @NonNull LinearLayout attachmentsContainer, @NonNull AvatarView avatar,
      @NonNull TextView bubbleText, @NonNull LinearLayout msgActions, @NonNull TextView msgTime,
      @NonNull TextView speakerName, @NonNull LinearLayout thinkBox, @NonNull TextView thinkChevron,
      @NonNull LinearLayout thinkHeader, @NonNull TextView thinkLabel, @NonNull TextView thinkText) {
    this.rootView = rootView;
    this.actionDelete = actionDelete;
    this.actionEdit = actionEdit;
    this.actionRegen = actionRegen;
    this.actionSpeech = actionSpeech;
    this.attachmentsContainer = attachmentsContainer;
    this.avatar = avatar;
    this.bubbleText = bubbleText;
    this.msgActions = msgActions;
    this.msgTime = msgTime;
    this.speakerName = speakerName;
    this.thinkBox = thinkBox;
    this.thinkChevron = thinkChevron;
    this.thinkHeader = thinkHeader;
    this.thinkLabel = thinkLabel;
    this.thinkText = thinkText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgAiBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attach, so the returned root is detached and gets no
    // layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgAiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the new item root rather than the
    // parent, and bind runs on that root. A non-null parent still lets the inflater build layout
    // params for the root.
    View root = inflater.inflate(R.layout.item_msg_ai, parent, false);
    // Attaching is done by hand here. When attachToParent is true the parent must be non-null, or
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgAiBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a failure can name the missing view.
    int id;
    // Labeled block: the first lookup that returns null breaks out to the throw below, with id
    // still naming that view. Example: if thinkChevron is absent, actionDelete through thinkBox
    // are found, id is R.id.thinkChevron at the break, and thinkHeader, thinkLabel and thinkText
    // are never searched.
    missingId: {
      id = R.id.actionDelete;
      // The lookup searches beneath rootView, not rootView itself. If the found view is of a
      // different class than the declared local, the assignment throws ClassCastException.
      TextView actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.actionEdit;
      TextView actionEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionEdit == null) {
        break missingId;
      }

      id = R.id.actionRegen;
      TextView actionRegen = ViewBindings.findChildViewById(rootView, id);
      if (actionRegen == null) {
        break missingId;
      }

      id = R.id.actionSpeech;
      TextView actionSpeech = ViewBindings.findChildViewById(rootView, id);
      if (actionSpeech == null) {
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

      id = R.id.thinkBox;
      LinearLayout thinkBox = ViewBindings.findChildViewById(rootView, id);
      if (thinkBox == null) {
        break missingId;
      }

      id = R.id.thinkChevron;
      TextView thinkChevron = ViewBindings.findChildViewById(rootView, id);
      if (thinkChevron == null) {
        break missingId;
      }

      id = R.id.thinkHeader;
      LinearLayout thinkHeader = ViewBindings.findChildViewById(rootView, id);
      if (thinkHeader == null) {
        break missingId;
      }

      id = R.id.thinkLabel;
      TextView thinkLabel = ViewBindings.findChildViewById(rootView, id);
      if (thinkLabel == null) {
        break missingId;
      }

      id = R.id.thinkText;
      TextView thinkText = ViewBindings.findChildViewById(rootView, id);
      if (thinkText == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed. The root cast comes after them, so a root
      // that is not a LinearLayout fails with ClassCastException rather than the missing-view
      // message.
      return new ItemMsgAiBinding((LinearLayout) rootView, actionDelete, actionEdit, actionRegen,
          actionSpeech, attachmentsContainer, avatar, bubbleText, msgActions, msgTime, speakerName,
          thinkBox, thinkChevron, thinkHeader, thinkLabel, thinkText);
    }
    // Converts the numeric id into its package:type/entry resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the direct-message chat layout, whose root is a LinearLayout, to typed fields. Inflating
 * and binding work the same way as for the other screens: inflate builds the tree and passes its
 * root to bind. bind looks up the views alphabetically and builds the binding only when every one
 * is present. Otherwise it throws, naming the first absent view.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

/**
 * Keeps the root and final, non-null references to the looked-up views, fixed at construction.
 */
public final class ActivityDmChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addFriendButton;

  @NonNull
  public final ImageButton attachmentButton;

  @NonNull
  public final TextView attachmentProgress;

  @NonNull
  public final TextView attachmentSummary;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final Button blockButton;

  @NonNull
  public final TextView dmBanner;

  /**
   * Typed as a plain Button here, so the layout's jumpLatest view must be a Button or subclass, or
   * the lookup in bind throws a ClassCastException.
   */
  @NonNull
  public final Button jumpLatest;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final RecyclerView messagesList;

  @NonNull
  public final TextView peerName;

  @NonNull
  public final TextView peerStatus;

  @NonNull
  public final ImageButton sendButton;

  /**
   * Private, and called only from bind after all lookups return non-null views.
   */
  private ActivityDmChatBinding(@NonNull LinearLayout rootView, @NonNull Button addFriendButton,
      @NonNull ImageButton attachmentButton, @NonNull TextView attachmentProgress,
      @NonNull TextView attachmentSummary, @NonNull ImageButton backButton,
      @NonNull Button blockButton, @NonNull TextView dmBanner, @NonNull Button jumpLatest,
      @NonNull EditText messageInput, @NonNull RecyclerView messagesList,
      @NonNull TextView peerName, @NonNull TextView peerStatus, @NonNull ImageButton sendButton) {
    this.rootView = rootView;
    this.addFriendButton = addFriendButton;
    this.attachmentButton = attachmentButton;
    this.attachmentProgress = attachmentProgress;
    this.attachmentSummary = attachmentSummary;
    this.backButton = backButton;
    this.blockButton = blockButton;
    this.dmBanner = dmBanner;
    this.jumpLatest = jumpLatest;
    this.messageInput = messageInput;
    this.messagesList = messagesList;
    this.peerName = peerName;
    this.peerStatus = peerStatus;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns LinearLayout, matching the cast in bind, so callers get the root's real type without
    // casting.
    return rootView;
  }

  @NonNull
  public static ActivityDmChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false build the tree detached, with no parent to supply layout params for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDmChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params for the root, and attaching happens
    // separately through addView.
    View root = inflater.inflate(R.layout.activity_dm_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDmChatBinding bind(@NonNull View rootView) {
    // Kept outside the block so that after a break it names the lookup that failed.
    int id;
    // Lookups run from addFriendButton to sendButton. For example, if blockButton and peerName are
    // both absent, id is R.id.blockButton at the break, so only blockButton appears in the error.
    missingId: {
      id = R.id.addFriendButton;
      Button addFriendButton = ViewBindings.findChildViewById(rootView, id);
      if (addFriendButton == null) {
        break missingId;
      }

      id = R.id.attachmentButton;
      ImageButton attachmentButton = ViewBindings.findChildViewById(rootView, id);
      if (attachmentButton == null) {
        break missingId;
      }

      id = R.id.attachmentProgress;
      TextView attachmentProgress = ViewBindings.findChildViewById(rootView, id);
      if (attachmentProgress == null) {
        break missingId;
      }

      id = R.id.attachmentSummary;
      TextView attachmentSummary = ViewBindings.findChildViewById(rootView, id);
      if (attachmentSummary == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.blockButton;
      Button blockButton = ViewBindings.findChildViewById(rootView, id);
      if (blockButton == null) {
        break missingId;
      }

      id = R.id.dmBanner;
      TextView dmBanner = ViewBindings.findChildViewById(rootView, id);
      if (dmBanner == null) {
        break missingId;
      }

      id = R.id.jumpLatest;
      Button jumpLatest = ViewBindings.findChildViewById(rootView, id);
      if (jumpLatest == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messagesList;
      RecyclerView messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.peerName;
      TextView peerName = ViewBindings.findChildViewById(rootView, id);
      if (peerName == null) {
        break missingId;
      }

      id = R.id.peerStatus;
      TextView peerStatus = ViewBindings.findChildViewById(rootView, id);
      if (peerStatus == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // The root cast happens only after all lookups pass, so a root that is not a LinearLayout
      // fails here with a ClassCastException instead of the missing-view error.
      return new ActivityDmChatBinding((LinearLayout) rootView, addFriendButton, attachmentButton,
          attachmentProgress, attachmentSummary, backButton, blockButton, dmBanner, jumpLatest,
          messageInput, messagesList, peerName, peerStatus, sendButton);
    }
    // Turns the numeric id into its resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so no partly filled binding reaches the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

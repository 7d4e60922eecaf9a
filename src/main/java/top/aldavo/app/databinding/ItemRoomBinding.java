/*
 * Holds typed references to the item_room layout. Under a LinearLayout root it has title, id,
 * origin and stats labels, mode and visibility badges, a live-dot view, and an actions row with
 * publish, settings and delete Buttons. Instances come only from bind, which the inflate overloads
 * call after inflating. bind resolves eleven children in a fixed order and returns a binding whose
 * fields are all non-null, or throws naming the first child it could not find.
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

public final class ItemRoomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button deleteButton;

  /**
   * Declared as a plain View, so any view class under this id satisfies the lookup.
   */
  @NonNull
  public final View liveDot;

  @NonNull
  public final Button publishButton;

  @NonNull
  public final LinearLayout roomActions;

  @NonNull
  public final TextView roomIdLabel;

  @NonNull
  public final TextView roomModeBadge;

  @NonNull
  public final TextView roomOrigin;

  @NonNull
  public final TextView roomStats;

  @NonNull
  public final TextView roomTitle;

  @NonNull
  public final Button settingsButton;

  @NonNull
  public final TextView visibilityBadge;

  private ItemRoomBinding(@NonNull LinearLayout rootView, @NonNull Button deleteButton,
      @NonNull View liveDot, @NonNull Button publishButton, @NonNull LinearLayout roomActions,
      @NonNull TextView roomIdLabel, @NonNull TextView roomModeBadge, @NonNull TextView roomOrigin,
      @NonNull TextView roomStats, @NonNull TextView roomTitle, @NonNull Button settingsButton,
      @NonNull TextView visibilityBadge) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.liveDot = liveDot;
    this.publishButton = publishButton;
    this.roomActions = roomActions;
    this.roomIdLabel = roomIdLabel;
    this.roomModeBadge = roomModeBadge;
    this.roomOrigin = roomOrigin;
    this.roomStats = roomStats;
    this.roomTitle = roomTitle;
    this.settingsButton = settingsButton;
    this.visibilityBadge = visibilityBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the root detached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so it returns the item root that bind needs. A non-null
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.item_room, parent, false);
    // Manual attach: addView throws NullPointerException if attachToParent is true and parent is
    // null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoomBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a failure can name the missing view.
    int id;
    // Each null lookup breaks to the throw with id still holding that child's identifier. Example:
    // if roomOrigin is missing, the first six children through roomModeBadge are found, id is
    // R.id.roomOrigin at the break, and roomStats, roomTitle, settingsButton and visibilityBadge
    // are never searched.
    missingId: {
      id = R.id.deleteButton;
      // The generic lookup's result is checked against the declared type on assignment. A
      // non-Button view under deleteButton throws ClassCastException here, before any later
      // lookup.
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.liveDot;
      View liveDot = ViewBindings.findChildViewById(rootView, id);
      if (liveDot == null) {
        break missingId;
      }

      id = R.id.publishButton;
      Button publishButton = ViewBindings.findChildViewById(rootView, id);
      if (publishButton == null) {
        break missingId;
      }

      id = R.id.roomActions;
      LinearLayout roomActions = ViewBindings.findChildViewById(rootView, id);
      if (roomActions == null) {
        break missingId;
      }

      id = R.id.roomIdLabel;
      TextView roomIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (roomIdLabel == null) {
        break missingId;
      }

      id = R.id.roomModeBadge;
      TextView roomModeBadge = ViewBindings.findChildViewById(rootView, id);
      if (roomModeBadge == null) {
        break missingId;
      }

      id = R.id.roomOrigin;
      TextView roomOrigin = ViewBindings.findChildViewById(rootView, id);
      if (roomOrigin == null) {
        break missingId;
      }

      id = R.id.roomStats;
      TextView roomStats = ViewBindings.findChildViewById(rootView, id);
      if (roomStats == null) {
        break missingId;
      }

      id = R.id.roomTitle;
      TextView roomTitle = ViewBindings.findChildViewById(rootView, id);
      if (roomTitle == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.visibilityBadge;
      TextView visibilityBadge = ViewBindings.findChildViewById(rootView, id);
      if (visibilityBadge == null) {
        break missingId;
      }

      // Built only after all eleven lookups succeed. The root cast comes last, so a
      // non-LinearLayout root throws ClassCastException instead of the missing-view message.
      return new ItemRoomBinding((LinearLayout) rootView, deleteButton, liveDot, publishButton,
          roomActions, roomIdLabel, roomModeBadge, roomOrigin, roomStats, roomTitle, settingsButton,
          visibilityBadge);
    }
    // Converts the failing numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

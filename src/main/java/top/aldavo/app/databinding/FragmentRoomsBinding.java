/*
 * Binds the rooms fragment layout, whose root is a LinearLayout, to typed references for its nine
 * required child views, so callers avoid repeated lookups. Both inflate overloads build the layout
 * and pass its root to bind. bind looks up each child by ID in a fixed order and fails on the
 * first one absent. Only when all are found does it call the private constructor, whose final
 * fields fix the binding to one view tree for its lifetime.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class FragmentRoomsBinding implements ViewBinding {
  /**
   * getRoot returns this reference, typed as LinearLayout because bind casts the root to that
   * class before storing it.
   */
  private final LinearLayout rootView;

  public final Button createRoomButton;

  public final TextView libraryEmpty;

  public final RecyclerView libraryList;

  public final RecyclerView roomList;

  public final SwipeRefreshLayout swipeRefresh;

  public final TextView tabCharacters;

  public final TextView tabOriginal;

  public final TextView tabPurchased;

  public final TextView tabRecent;

  /**
   * Receives views that bind has already checked for null, and does no checking of its own.
   */
  private FragmentRoomsBinding(@NonNull LinearLayout rootView, @NonNull Button createRoomButton,
      @NonNull TextView libraryEmpty, @NonNull RecyclerView libraryList,
      @NonNull RecyclerView roomList, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tabCharacters, @NonNull TextView tabOriginal, @NonNull TextView tabPurchased,
      @NonNull TextView tabRecent) {
    this.rootView = rootView;
    this.createRoomButton = createRoomButton;
    this.libraryEmpty = libraryEmpty;
    this.libraryList = libraryList;
    this.roomList = roomList;
    this.swipeRefresh = swipeRefresh;
    this.tabCharacters = tabCharacters;
    this.tabOriginal = tabOriginal;
    this.tabPurchased = tabPurchased;
    this.tabRecent = tabRecent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoomsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no parent to build layout parameters for the root, and
    // the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoomsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false. The parent, when given, only
    // supplies layout parameters here, and the attach happens below through addView. So
    // attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_rooms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing child throws while the root is already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentRoomsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // The labelled block lets each failed lookup jump to the shared error path while id still
    // holds the failing ID. For example, if libraryList is absent, the createRoomButton and
    // libraryEmpty checks pass and id is left naming libraryList.
    missingId: {
      id = R.id.createRoomButton;
      Button createRoomButton = ViewBindings.findChildViewById(rootView, id);
      if (createRoomButton == null) {
        break missingId;
      }

      id = R.id.libraryEmpty;
      TextView libraryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (libraryEmpty == null) {
        break missingId;
      }

      id = R.id.libraryList;
      RecyclerView libraryList = ViewBindings.findChildViewById(rootView, id);
      if (libraryList == null) {
        break missingId;
      }

      id = R.id.roomList;
      RecyclerView roomList = ViewBindings.findChildViewById(rootView, id);
      if (roomList == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tabCharacters;
      TextView tabCharacters = ViewBindings.findChildViewById(rootView, id);
      if (tabCharacters == null) {
        break missingId;
      }

      id = R.id.tabOriginal;
      TextView tabOriginal = ViewBindings.findChildViewById(rootView, id);
      if (tabOriginal == null) {
        break missingId;
      }

      id = R.id.tabPurchased;
      TextView tabPurchased = ViewBindings.findChildViewById(rootView, id);
      if (tabPurchased == null) {
        break missingId;
      }

      id = R.id.tabRecent;
      TextView tabRecent = ViewBindings.findChildViewById(rootView, id);
      if (tabRecent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when every
      // child was found.
      return new FragmentRoomsBinding((LinearLayout) rootView, createRoomButton, libraryEmpty,
          libraryList, roomList, swipeRefresh, tabCharacters, tabOriginal, tabPurchased, tabRecent);
    }
    // getResourceName returns the package:type/entry form, so the message names the exact view
    // that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the social fragment layout, a LinearLayout root, to typed references for eleven required
 * child views, including the tab labels, the list with its refresh container, and the search row
 * with its input and button. The inflate overloads build the layout and send its root to bind.
 * bind resolves the children by ID in a fixed order and throws on the first one absent. Only a
 * full set reaches the private constructor, so every public field of a returned binding is
 * non-null and final.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * Every instance is built by bind, the only caller of the private constructor.
 */
public final class FragmentSocialBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as the LinearLayout that bind cast
   * it to.
   */
  private final LinearLayout rootView;

  public final TextView groupLabel;

  public final LinearLayout searchRow;

  public final RecyclerView socialList;

  public final SwipeRefreshLayout swipeRefresh;

  public final TextView tabAdd;

  public final TextView tabBlocked;

  public final TextView tabFriends;

  public final TextView tabMessages;

  public final TextView tabRequests;

  public final Button userSearchButton;

  public final EditText userSearchInput;

  /**
   * The constructor trusts its arguments, because bind passes only views it has already found.
   */
  private FragmentSocialBinding(@NonNull LinearLayout rootView, @NonNull TextView groupLabel,
      @NonNull LinearLayout searchRow, @NonNull RecyclerView socialList,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tabAdd,
      @NonNull TextView tabBlocked, @NonNull TextView tabFriends, @NonNull TextView tabMessages,
      @NonNull TextView tabRequests, @NonNull Button userSearchButton,
      @NonNull EditText userSearchInput) {
    this.rootView = rootView;
    this.groupLabel = groupLabel;
    this.searchRow = searchRow;
    this.socialList = socialList;
    this.swipeRefresh = swipeRefresh;
    this.tabAdd = tabAdd;
    this.tabBlocked = tabBlocked;
    this.tabFriends = tabFriends;
    this.tabMessages = tabMessages;
    this.tabRequests = tabRequests;
    this.userSearchButton = userSearchButton;
    this.userSearchInput = userSearchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root instance on every call, so callers can attach it or compare it against
    // a view's parent.
    return rootView;
  }

  @NonNull
  public static FragmentSocialBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach, which suits a caller that adds the
    // root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSocialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false, then calling addView, keeps the attach step separate.
    // The parent only shapes the layout parameters during inflation, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_social, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any lookup failure in bind surfaces here after the root may already have been added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSocialBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Each lookup overwrites id before it runs, so when a break reaches the error path, id
    // identifies the one child that was not found. For example, if tabBlocked is missing, the five
    // checks before it pass and the message names tabBlocked.
    missingId: {
      id = R.id.groupLabel;
      TextView groupLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupLabel == null) {
        break missingId;
      }

      id = R.id.searchRow;
      LinearLayout searchRow = ViewBindings.findChildViewById(rootView, id);
      if (searchRow == null) {
        break missingId;
      }

      id = R.id.socialList;
      RecyclerView socialList = ViewBindings.findChildViewById(rootView, id);
      if (socialList == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tabAdd;
      TextView tabAdd = ViewBindings.findChildViewById(rootView, id);
      if (tabAdd == null) {
        break missingId;
      }

      id = R.id.tabBlocked;
      TextView tabBlocked = ViewBindings.findChildViewById(rootView, id);
      if (tabBlocked == null) {
        break missingId;
      }

      id = R.id.tabFriends;
      TextView tabFriends = ViewBindings.findChildViewById(rootView, id);
      if (tabFriends == null) {
        break missingId;
      }

      id = R.id.tabMessages;
      TextView tabMessages = ViewBindings.findChildViewById(rootView, id);
      if (tabMessages == null) {
        break missingId;
      }

      id = R.id.tabRequests;
      TextView tabRequests = ViewBindings.findChildViewById(rootView, id);
      if (tabRequests == null) {
        break missingId;
      }

      id = R.id.userSearchButton;
      Button userSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (userSearchButton == null) {
        break missingId;
      }

      id = R.id.userSearchInput;
      EditText userSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (userSearchInput == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws even though all eleven
      // children were found.
      return new FragmentSocialBinding((LinearLayout) rootView, groupLabel, searchRow, socialList,
          swipeRefresh, tabAdd, tabBlocked, tabFriends, tabMessages, tabRequests, userSearchButton,
          userSearchInput);
    }
    // The ID is converted to its package:type/entry resource name so the exception text is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the main screen's layout, a LinearLayout root holding a bottom navigation bar, a frame
 * container, a title, a points badge and three image buttons, to typed fields. inflate builds the
 * tree and passes its root to bind. bind finds the views in alphabetical order, casts the root and
 * builds the binding. A missing view makes bind throw with that view's resource name, and a view
 * of the wrong class makes the matching assignment throw a ClassCastException.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import top.aldavo.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the Material BottomNavigationView, so the layout's bottomNav view must be that class
   * or a subclass.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageButton logoutButton;

  @NonNull
  public final TextView pointsBadge;

  @NonNull
  public final ImageButton roomSearchButton;

  @NonNull
  public final ImageButton themeToggle;

  @NonNull
  public final TextView toolbarTitle;

  /**
   * Private, and called only from bind after all lookups succeed, so none of these arguments is
   * null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageButton logoutButton, @NonNull TextView pointsBadge,
      @NonNull ImageButton roomSearchButton, @NonNull ImageButton themeToggle,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.logoutButton = logoutButton;
    this.pointsBadge = pointsBadge;
    this.roomSearchButton = roomSearchButton;
    this.themeToggle = themeToggle;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns LinearLayout rather than View, matching the cast in bind.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and no attaching, leaving the caller to place the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only a source of layout params here, and attaching happens separately through
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Set before each lookup, so when a break leaves the block it holds the id that failed.
    int id;
    missingId: {
      // Lookups run from bottomNav to toolbarTitle and stop at the first absent view. For example,
      // if logoutButton is missing, the break leaves id at R.id.logoutButton and the last four
      // lookups never run.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      ImageButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.pointsBadge;
      TextView pointsBadge = ViewBindings.findChildViewById(rootView, id);
      if (pointsBadge == null) {
        break missingId;
      }

      id = R.id.roomSearchButton;
      ImageButton roomSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (roomSearchButton == null) {
        break missingId;
      }

      id = R.id.themeToggle;
      ImageButton themeToggle = ViewBindings.findChildViewById(rootView, id);
      if (themeToggle == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The root cast runs only after all seven lookups succeed, so a root that is not a
      // LinearLayout fails with a ClassCastException here rather than the missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, fragmentContainer,
          logoutButton, pointsBadge, roomSearchButton, themeToggle, toolbarTitle);
    }
    // Turns the failing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked NullPointerException propagates to whichever inflate or bind call started the
    // lookups, and no binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

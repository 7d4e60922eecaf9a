/*
 * Binds the views of R.layout.activity_market_detail to twenty typed final fields and a
 * LinearLayout root, so callers reach each view without searching for it again. Both inflate
 * overloads build the view tree and pass it to bind. bind resolves each ID under the root and
 * casts it to the field's type. It calls the private constructor only after all twenty lookups
 * succeed. A missing ID ends binding with a NullPointerException naming that resource, and the
 * references never change after construction.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class ActivityMarketDetailBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and returned by getRoot, whose return type is
   * narrowed to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView balanceCaption;

  @NonNull
  public final TextView detailBackground;

  @NonNull
  public final ImageView detailCover;

  @NonNull
  public final FrameLayout detailCoverFallback;

  @NonNull
  public final TextView detailCoverInitial;

  @NonNull
  public final TextView detailDescription;

  @NonNull
  public final LinearLayout detailOpeningBox;

  @NonNull
  public final TextView detailOpeningRole;

  @NonNull
  public final TextView detailOpeningText;

  @NonNull
  public final LinearLayout detailRoles;

  @NonNull
  public final LinearLayout detailRolesBox;

  @NonNull
  public final TextView detailRolesHeading;

  @NonNull
  public final TextView detailScreenTitle;

  @NonNull
  public final TextView detailSeller;

  @NonNull
  public final TextView detailSummary;

  @NonNull
  public final LinearLayout detailTagRow;

  @NonNull
  public final TextView detailTitle;

  @NonNull
  public final TextView priceLabel;

  @NonNull
  public final Button purchaseButton;

  /**
   * Only bind calls this, after every lookup has succeeded, so each argument is a non-null view
   * already cast to its parameter type.
   */
  private ActivityMarketDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull TextView balanceCaption,
      @NonNull TextView detailBackground, @NonNull ImageView detailCover,
      @NonNull FrameLayout detailCoverFallback, @NonNull TextView detailCoverInitial,
      @NonNull TextView detailDescription, @NonNull LinearLayout detailOpeningBox,
      @NonNull TextView detailOpeningRole, @NonNull TextView detailOpeningText,
      @NonNull LinearLayout detailRoles, @NonNull LinearLayout detailRolesBox,
      @NonNull TextView detailRolesHeading, @NonNull TextView detailScreenTitle,
      @NonNull TextView detailSeller, @NonNull TextView detailSummary,
      @NonNull LinearLayout detailTagRow, @NonNull TextView detailTitle,
      @NonNull TextView priceLabel, @NonNull Button purchaseButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.balanceCaption = balanceCaption;
    this.detailBackground = detailBackground;
    this.detailCover = detailCover;
    this.detailCoverFallback = detailCoverFallback;
    this.detailCoverInitial = detailCoverInitial;
    this.detailDescription = detailDescription;
    this.detailOpeningBox = detailOpeningBox;
    this.detailOpeningRole = detailOpeningRole;
    this.detailOpeningText = detailOpeningText;
    this.detailRoles = detailRoles;
    this.detailRolesBox = detailRolesBox;
    this.detailRolesHeading = detailRolesHeading;
    this.detailScreenTitle = detailScreenTitle;
    this.detailSeller = detailSeller;
    this.detailSummary = detailSummary;
    this.detailTagRow = detailTagRow;
    this.detailTitle = detailTitle;
    this.priceLabel = priceLabel;
    this.purchaseButton = purchaseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attachToParent false, so the XML's layout parameters for the root
   * are not resolved against any container; the caller attaches getRoot itself.
   */
  @NonNull
  public static ActivityMarketDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because parent.addView
   * is then called directly. With false, parent may be null and only supplies layout parameters.
   */
  @NonNull
  public static ActivityMarketDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root pointing at the layout's own top view; with true the inflater would
    // return parent instead, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_market_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one from inflate. rootView must itself be a LinearLayout and
   * hold all twenty IDs among its descendants, or this throws rather than returning null.
   */
  @NonNull
  public static ActivityMarketDetailBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its
    // resource name.
    int id;
    // A break skips the return at the end of the block and leaves id set to the ID that failed,
    // which the two lines after the block turn into the message.
    missingId: {
      // Lookups run in alphabetical field order, so with both detailSeller and priceLabel absent
      // the error names detailSeller and priceLabel is never checked. The result is cast to the
      // local's type on assignment, so a view of another class throws ClassCastException before
      // the null check.
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.balanceCaption;
      TextView balanceCaption = ViewBindings.findChildViewById(rootView, id);
      if (balanceCaption == null) {
        break missingId;
      }

      id = R.id.detailBackground;
      TextView detailBackground = ViewBindings.findChildViewById(rootView, id);
      if (detailBackground == null) {
        break missingId;
      }

      id = R.id.detailCover;
      ImageView detailCover = ViewBindings.findChildViewById(rootView, id);
      if (detailCover == null) {
        break missingId;
      }

      id = R.id.detailCoverFallback;
      FrameLayout detailCoverFallback = ViewBindings.findChildViewById(rootView, id);
      if (detailCoverFallback == null) {
        break missingId;
      }

      id = R.id.detailCoverInitial;
      TextView detailCoverInitial = ViewBindings.findChildViewById(rootView, id);
      if (detailCoverInitial == null) {
        break missingId;
      }

      id = R.id.detailDescription;
      TextView detailDescription = ViewBindings.findChildViewById(rootView, id);
      if (detailDescription == null) {
        break missingId;
      }

      id = R.id.detailOpeningBox;
      LinearLayout detailOpeningBox = ViewBindings.findChildViewById(rootView, id);
      if (detailOpeningBox == null) {
        break missingId;
      }

      id = R.id.detailOpeningRole;
      TextView detailOpeningRole = ViewBindings.findChildViewById(rootView, id);
      if (detailOpeningRole == null) {
        break missingId;
      }

      id = R.id.detailOpeningText;
      TextView detailOpeningText = ViewBindings.findChildViewById(rootView, id);
      if (detailOpeningText == null) {
        break missingId;
      }

      id = R.id.detailRoles;
      LinearLayout detailRoles = ViewBindings.findChildViewById(rootView, id);
      if (detailRoles == null) {
        break missingId;
      }

      id = R.id.detailRolesBox;
      LinearLayout detailRolesBox = ViewBindings.findChildViewById(rootView, id);
      if (detailRolesBox == null) {
        break missingId;
      }

      id = R.id.detailRolesHeading;
      TextView detailRolesHeading = ViewBindings.findChildViewById(rootView, id);
      if (detailRolesHeading == null) {
        break missingId;
      }

      id = R.id.detailScreenTitle;
      TextView detailScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailScreenTitle == null) {
        break missingId;
      }

      id = R.id.detailSeller;
      TextView detailSeller = ViewBindings.findChildViewById(rootView, id);
      if (detailSeller == null) {
        break missingId;
      }

      id = R.id.detailSummary;
      TextView detailSummary = ViewBindings.findChildViewById(rootView, id);
      if (detailSummary == null) {
        break missingId;
      }

      id = R.id.detailTagRow;
      LinearLayout detailTagRow = ViewBindings.findChildViewById(rootView, id);
      if (detailTagRow == null) {
        break missingId;
      }

      id = R.id.detailTitle;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      id = R.id.priceLabel;
      TextView priceLabel = ViewBindings.findChildViewById(rootView, id);
      if (priceLabel == null) {
        break missingId;
      }

      id = R.id.purchaseButton;
      Button purchaseButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseButton == null) {
        break missingId;
      }

      // The cast runs only after every child lookup passed; a root of any other class throws
      // ClassCastException here.
      return new ActivityMarketDetailBinding((LinearLayout) rootView, backButton, balanceCaption,
          detailBackground, detailCover, detailCoverFallback, detailCoverInitial, detailDescription,
          detailOpeningBox, detailOpeningRole, detailOpeningText, detailRoles, detailRolesBox,
          detailRolesHeading, detailScreenTitle, detailSeller, detailSummary, detailTagRow,
          detailTitle, priceLabel, purchaseButton);
    }
    // getResourceName gives the package:type/entry form, so a missing detailTitle appears as a
    // name ending in :id/detailTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

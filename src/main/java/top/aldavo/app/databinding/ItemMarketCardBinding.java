/*
 * Binds the market card layout, a LinearLayout root, to eight required child views: four card text
 * views, a cover badge, a cover fallback frame with its initial, and a cover image. Both inflate
 * overloads build the card and pass its root to bind. bind looks each child up by ID in a fixed
 * order and throws on the first absence. A returned binding therefore has every field set,
 * including both the image and the fallback views.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

/**
 * Only bind creates instances, because the constructor is private.
 */
public final class ItemMarketCardBinding implements ViewBinding {
  /**
   * Returned by getRoot, already cast by bind to LinearLayout.
   */
  private final LinearLayout rootView;

  public final TextView cardSeller;

  public final TextView cardStats;

  public final TextView cardSummary;

  public final TextView cardTitle;

  public final TextView coverBadge;

  public final FrameLayout coverFallback;

  public final ImageView coverImage;

  public final TextView coverInitial;

  /**
   * Takes views that bind has already verified, so it does no checks.
   */
  private ItemMarketCardBinding(@NonNull LinearLayout rootView, @NonNull TextView cardSeller,
      @NonNull TextView cardStats, @NonNull TextView cardSummary, @NonNull TextView cardTitle,
      @NonNull TextView coverBadge, @NonNull FrameLayout coverFallback,
      @NonNull ImageView coverImage, @NonNull TextView coverInitial) {
    this.rootView = rootView;
    this.cardSeller = cardSeller;
    this.cardStats = cardStats;
    this.cardSummary = cardSummary;
    this.cardTitle = cardTitle;
    this.coverBadge = coverBadge;
    this.coverFallback = coverFallback;
    this.coverImage = coverImage;
    this.coverInitial = coverInitial;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarketCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached for the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarketCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; the parent only supplies layout parameters, and
    // addView below does the attach, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_market_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookup failures from bind propagate unchanged to the caller.
    return bind(root);
  }

  @NonNull
  public static ItemMarketCardBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // id is reassigned before each lookup, so a break carries the failing ID out of the block. For
    // example, if coverImage is absent, the first six checks pass, including coverFallback, and
    // the message names coverImage.
    missingId: {
      id = R.id.cardSeller;
      TextView cardSeller = ViewBindings.findChildViewById(rootView, id);
      if (cardSeller == null) {
        break missingId;
      }

      id = R.id.cardStats;
      TextView cardStats = ViewBindings.findChildViewById(rootView, id);
      if (cardStats == null) {
        break missingId;
      }

      id = R.id.cardSummary;
      TextView cardSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardSummary == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.coverBadge;
      TextView coverBadge = ViewBindings.findChildViewById(rootView, id);
      if (coverBadge == null) {
        break missingId;
      }

      id = R.id.coverFallback;
      FrameLayout coverFallback = ViewBindings.findChildViewById(rootView, id);
      if (coverFallback == null) {
        break missingId;
      }

      id = R.id.coverImage;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.coverInitial;
      TextView coverInitial = ViewBindings.findChildViewById(rootView, id);
      if (coverInitial == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws even though all eight children
      // were found.
      return new ItemMarketCardBinding((LinearLayout) rootView, cardSeller, cardStats, cardSummary,
          cardTitle, coverBadge, coverFallback, coverImage, coverInitial);
    }
    // getResourceName yields the package:type/entry form, which identifies the missing view in the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

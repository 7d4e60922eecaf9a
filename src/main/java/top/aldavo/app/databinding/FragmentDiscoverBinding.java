/*
 * Binds the fragment_discover layout: inflate creates the view tree, and bind resolves ten child
 * views by id into public final fields so callers never call findViewById themselves. Lookups run
 * one by one in alphabetical order of the field names. The first missing view aborts binding with
 * a NullPointerException, so a returned binding never holds a null field.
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
 * An instance holds strong references to the root and all ten children, so it keeps the whole
 * inflated tree reachable for as long as the instance itself is referenced.
 */
public final class FragmentDiscoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView marketGrid;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView sortHottest;

  @NonNull
  public final TextView sortLatest;

  @NonNull
  public final TextView sortPublic;

  @NonNull
  public final TextView sortRecommended;

  @NonNull
  public final LinearLayout sortRow;

  /**
   * Declared as SwipeRefreshLayout, so the view under this id must be one or a subclass; any other
   * ViewGroup there makes bind throw ClassCastException instead of the missing-view
   * NullPointerException.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout tagRow;

  private FragmentDiscoverBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView marketGrid, @NonNull Button searchButton,
      @NonNull EditText searchInput, @NonNull TextView sortHottest, @NonNull TextView sortLatest,
      @NonNull TextView sortPublic, @NonNull TextView sortRecommended,
      @NonNull LinearLayout sortRow, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull LinearLayout tagRow) {
    this.rootView = rootView;
    this.marketGrid = marketGrid;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.sortHottest = sortHottest;
    this.sortLatest = sortLatest;
    this.sortPublic = sortPublic;
    this.sortRecommended = sortRecommended;
    this.sortRow = sortRow;
    this.swipeRefresh = swipeRefresh;
    this.tagRow = tagRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so the root's
    // layout_ attributes are dropped; use the three-argument form when the parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_discover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoverBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup leaves this labeled block with id still set to the view it was looking
    // for; only when all ten succeed does control reach the return, otherwise it falls through to
    // the error path below.
    missingId: {
      id = R.id.marketGrid;
      // findChildViewById searches only beneath the root's children, never the root itself, and if
      // an id occurs twice the first match in child order wins.
      RecyclerView marketGrid = ViewBindings.findChildViewById(rootView, id);
      if (marketGrid == null) {
        break missingId;
      }

      id = R.id.searchButton;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.sortHottest;
      TextView sortHottest = ViewBindings.findChildViewById(rootView, id);
      if (sortHottest == null) {
        break missingId;
      }

      id = R.id.sortLatest;
      TextView sortLatest = ViewBindings.findChildViewById(rootView, id);
      if (sortLatest == null) {
        break missingId;
      }

      id = R.id.sortPublic;
      TextView sortPublic = ViewBindings.findChildViewById(rootView, id);
      if (sortPublic == null) {
        break missingId;
      }

      id = R.id.sortRecommended;
      TextView sortRecommended = ViewBindings.findChildViewById(rootView, id);
      if (sortRecommended == null) {
        break missingId;
      }

      id = R.id.sortRow;
      LinearLayout sortRow = ViewBindings.findChildViewById(rootView, id);
      if (sortRow == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tagRow;
      LinearLayout tagRow = ViewBindings.findChildViewById(rootView, id);
      if (tagRow == null) {
        break missingId;
      }

      return new FragmentDiscoverBinding((LinearLayout) rootView, marketGrid, searchButton,
          searchInput, sortHottest, sortLatest, sortPublic, sortRecommended, sortRow, swipeRefresh,
          tagRow);
    }
    // Example: if marketGrid is found but searchButton is not, id still holds searchButton's id
    // here, so the message names that resource and the remaining eight lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

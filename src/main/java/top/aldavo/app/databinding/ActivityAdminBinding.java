/*
 * Binds the admin screen's layout to typed view references. inflate builds the view tree from
 * R.layout.activity_admin and hands its root to bind, which looks up fourteen required child views
 * by ID in a fixed order and stores them in final fields of a new instance. Each lookup overwrites
 * one shared id variable, so the first view found missing decides the resource name in the thrown
 * exception. Callers use the public fields directly and getRoot for the top-level LinearLayout.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

/**
 * 包装 XML 布局的指定视图的直接引用，以避免在代码中执行 findViewById[ViewGroup] 带来的不便。
 */
public final class ActivityAdminBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind fills it by casting the view it receives,
   * so it holds the tree's top-level view rather than one of the looked-up children.
   */
  private final LinearLayout rootView;

  public final TextView auditLogs;

  public final ImageButton backButton;

  public final EditText cardCount;

  public final EditText cardNote;

  public final Spinner cardTypeSpinner;

  public final LinearLayout cardsList;

  public final Button generateCardsButton;

  public final Button refreshUsers;

  public final TextView statBalance;

  public final TextView statRooms;

  public final TextView statTopup;

  public final TextView statUsers;

  public final Button topupAnyButton;

  public final LinearLayout usersList;

  /**
   * Private so instances come only from bind, which passes each reference only after checking it
   * is non-null.
   */
  private ActivityAdminBinding(
      LinearLayout rootView,
      TextView auditLogs,
      ImageButton backButton,
      EditText cardCount,
      EditText cardNote,
      Spinner cardTypeSpinner,
      LinearLayout cardsList,
      Button generateCardsButton,
      Button refreshUsers,
      TextView statBalance,
      TextView statRooms,
      TextView statTopup,
      TextView statUsers,
      Button topupAnyButton,
      LinearLayout usersList) {
    this.rootView = rootView;
    this.auditLogs = auditLogs;
    this.backButton = backButton;
    this.cardCount = cardCount;
    this.cardNote = cardNote;
    this.cardTypeSpinner = cardTypeSpinner;
    this.cardsList = cardsList;
    this.generateCardsButton = generateCardsButton;
    this.refreshUsers = refreshUsers;
    this.statBalance = statBalance;
    this.statRooms = statRooms;
    this.statTopup = statTopup;
    this.statUsers = statUsers;
    this.topupAnyButton = topupAnyButton;
    this.usersList = usersList;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers get layout methods without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater, but attachment is always refused here. When
    // attachToParent is true, the root is added below instead, which needs a non-null parent or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view still throws even though the root may
    // already sit in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // 依次查找每个必需的视图，缺失时跳出并报告其资源名。
    int id;
    // Every failed check breaks out of this labeled block to the exception code and skips
    // construction; only a full pass reaches the return.
    missingId: {
      // id is set before each lookup so that, after a break, it still names the view that was not
      // found.
      id = R.id.auditLogs;
      TextView auditLogs = ViewBindings.findChildViewById(rootView, id);
      if (auditLogs == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cardCount;
      EditText cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.cardNote;
      EditText cardNote = ViewBindings.findChildViewById(rootView, id);
      if (cardNote == null) {
        break missingId;
      }

      id = R.id.cardTypeSpinner;
      Spinner cardTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cardTypeSpinner == null) {
        break missingId;
      }

      id = R.id.cardsList;
      LinearLayout cardsList = ViewBindings.findChildViewById(rootView, id);
      if (cardsList == null) {
        break missingId;
      }

      id = R.id.generateCardsButton;
      Button generateCardsButton = ViewBindings.findChildViewById(rootView, id);
      if (generateCardsButton == null) {
        break missingId;
      }

      id = R.id.refreshUsers;
      Button refreshUsers = ViewBindings.findChildViewById(rootView, id);
      if (refreshUsers == null) {
        break missingId;
      }

      id = R.id.statBalance;
      TextView statBalance = ViewBindings.findChildViewById(rootView, id);
      if (statBalance == null) {
        break missingId;
      }

      id = R.id.statRooms;
      TextView statRooms = ViewBindings.findChildViewById(rootView, id);
      if (statRooms == null) {
        break missingId;
      }

      id = R.id.statTopup;
      TextView statTopup = ViewBindings.findChildViewById(rootView, id);
      if (statTopup == null) {
        break missingId;
      }

      id = R.id.statUsers;
      TextView statUsers = ViewBindings.findChildViewById(rootView, id);
      if (statUsers == null) {
        break missingId;
      }

      id = R.id.topupAnyButton;
      Button topupAnyButton = ViewBindings.findChildViewById(rootView, id);
      if (topupAnyButton == null) {
        break missingId;
      }

      id = R.id.usersList;
      LinearLayout usersList = ViewBindings.findChildViewById(rootView, id);
      if (usersList == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new ActivityAdminBinding((LinearLayout) rootView, auditLogs, backButton, cardCount,
          cardNote, cardTypeSpinner, cardsList, generateCardsButton, refreshUsers, statBalance,
          statRooms, statTopup, statUsers, topupAnyButton, usersList);
    }
    // Turns the numeric ID into a readable name. For example, if cardNote is missing, id equals
    // R.id.cardNote and the message ends with a name in package:id/cardNote form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the chat screen's layout to typed fields so callers reach its views without looking them
 * up by id. Either inflate overload builds the view tree and then hands its root to bind, and bind
 * can also be called alone on a tree that already exists. bind looks up the views in a fixed order
 * and builds the binding only when all of them are found. Otherwise it throws, naming the first
 * view it could not find. Once built, the binding keeps the same views for its whole lifetime.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import top.aldavo.app.R;

/**
 * Holds one final, non-null reference per looked-up view, plus the root, so the field set stays
 * fixed after construction.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * This is the same DrawerLayout object as the public drawerLayout field, because bind passes the
   * cast root for both arguments.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final TextView agentModeBadge;

  @NonNull
  public final TextView agentStatusBanner;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageView chatBg;

  /**
   * Not found by id lookup: bind fills it by casting the root, so it is the top of the layout
   * rather than a child of it.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final ImageButton inviteButton;

  /**
   * Typed as FloatingActionButton, so the view with this id in the layout must be that class or a
   * subclass, or bind fails with a ClassCastException.
   */
  @NonNull
  public final FloatingActionButton jumpLatest;

  @NonNull
  public final ImageButton membersButton;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final RecyclerView messagesList;

  @NonNull
  public final TextView onlineCount;

  @NonNull
  public final LinearLayout onlineList;

  @NonNull
  public final ImageButton personaButton;

  @NonNull
  public final LinearLayout rolesList;

  @NonNull
  public final TextView roomName;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final LinearLayout summaryBanner;

  @NonNull
  public final TextView summaryChevron;

  @NonNull
  public final LinearLayout summaryHeader;

  @NonNull
  public final TextView summaryPreview;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView typingIndicator;

  private ActivityChatBinding(@NonNull DrawerLayout rootView, @NonNull TextView agentModeBadge,
      @NonNull TextView agentStatusBanner, @NonNull ImageButton backButton,
      @NonNull ImageView chatBg, @NonNull DrawerLayout drawerLayout,
      @NonNull LinearLayout drawerPanel, @NonNull ImageButton inviteButton,
      @NonNull FloatingActionButton jumpLatest, @NonNull ImageButton membersButton,
      @NonNull EditText messageInput, @NonNull RecyclerView messagesList,
      @NonNull TextView onlineCount, @NonNull LinearLayout onlineList,
      @NonNull ImageButton personaButton, @NonNull LinearLayout rolesList,
      @NonNull TextView roomName, @NonNull ImageButton sendButton,
      @NonNull LinearLayout summaryBanner, @NonNull TextView summaryChevron,
      @NonNull LinearLayout summaryHeader, @NonNull TextView summaryPreview,
      @NonNull TextView summaryText, @NonNull TextView typingIndicator) {
    this.rootView = rootView;
    this.agentModeBadge = agentModeBadge;
    this.agentStatusBanner = agentStatusBanner;
    this.backButton = backButton;
    this.chatBg = chatBg;
    this.drawerLayout = drawerLayout;
    this.drawerPanel = drawerPanel;
    this.inviteButton = inviteButton;
    this.jumpLatest = jumpLatest;
    this.membersButton = membersButton;
    this.messageInput = messageInput;
    this.messagesList = messagesList;
    this.onlineCount = onlineCount;
    this.onlineList = onlineList;
    this.personaButton = personaButton;
    this.rolesList = rolesList;
    this.roomName = roomName;
    this.sendButton = sendButton;
    this.summaryBanner = summaryBanner;
    this.summaryChevron = summaryChevron;
    this.summaryHeader = summaryHeader;
    this.summaryPreview = summaryPreview;
    this.summaryText = summaryText;
    this.typingIndicator = typingIndicator;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the layout is built detached and its root's layout
    // attributes are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater uses the parent only to create layout params for the root and does
    // not attach it, so attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run on the same root whether it was attached or not, so both paths produce the
    // same binding.
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still holds the id that failed when a break jumps
    // to the code after the block.
    int id;
    // Any failed lookup breaks out to the throw below, so the return inside is reached only when
    // all lookups succeed, and no partial binding is ever built.
    missingId: {
      id = R.id.agentModeBadge;
      // findChildViewById searches below rootView, and the result is cast to the declared field
      // type on assignment, so a view of a different class with this id gives a ClassCastException
      // rather than the missing-view error.
      TextView agentModeBadge = ViewBindings.findChildViewById(rootView, id);
      if (agentModeBadge == null) {
        break missingId;
      }

      id = R.id.agentStatusBanner;
      TextView agentStatusBanner = ViewBindings.findChildViewById(rootView, id);
      if (agentStatusBanner == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.chatBg;
      ImageView chatBg = ViewBindings.findChildViewById(rootView, id);
      if (chatBg == null) {
        break missingId;
      }

      // Cast directly instead of looked up, because the child search does not match the root
      // itself. This cast sits between lookups, so a missing agentModeBadge, agentStatusBanner,
      // backButton or chatBg is reported first, and a non-DrawerLayout root fails here before
      // drawerPanel is checked.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.inviteButton;
      ImageButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.jumpLatest;
      FloatingActionButton jumpLatest = ViewBindings.findChildViewById(rootView, id);
      if (jumpLatest == null) {
        break missingId;
      }

      id = R.id.membersButton;
      ImageButton membersButton = ViewBindings.findChildViewById(rootView, id);
      if (membersButton == null) {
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

      id = R.id.onlineCount;
      TextView onlineCount = ViewBindings.findChildViewById(rootView, id);
      if (onlineCount == null) {
        break missingId;
      }

      id = R.id.onlineList;
      LinearLayout onlineList = ViewBindings.findChildViewById(rootView, id);
      if (onlineList == null) {
        break missingId;
      }

      id = R.id.personaButton;
      ImageButton personaButton = ViewBindings.findChildViewById(rootView, id);
      if (personaButton == null) {
        break missingId;
      }

      id = R.id.rolesList;
      LinearLayout rolesList = ViewBindings.findChildViewById(rootView, id);
      if (rolesList == null) {
        break missingId;
      }

      id = R.id.roomName;
      TextView roomName = ViewBindings.findChildViewById(rootView, id);
      if (roomName == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.summaryBanner;
      LinearLayout summaryBanner = ViewBindings.findChildViewById(rootView, id);
      if (summaryBanner == null) {
        break missingId;
      }

      id = R.id.summaryChevron;
      TextView summaryChevron = ViewBindings.findChildViewById(rootView, id);
      if (summaryChevron == null) {
        break missingId;
      }

      id = R.id.summaryHeader;
      LinearLayout summaryHeader = ViewBindings.findChildViewById(rootView, id);
      if (summaryHeader == null) {
        break missingId;
      }

      id = R.id.summaryPreview;
      TextView summaryPreview = ViewBindings.findChildViewById(rootView, id);
      if (summaryPreview == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.typingIndicator;
      TextView typingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (typingIndicator == null) {
        break missingId;
      }

      // rootView is cast again and passed alongside drawerLayout, giving the binding two
      // references to the one root object.
      return new ActivityChatBinding((DrawerLayout) rootView, agentModeBadge, agentStatusBanner,
          backButton, chatBg, drawerLayout, drawerPanel, inviteButton, jumpLatest, membersButton,
          messageInput, messagesList, onlineCount, onlineList, personaButton, rolesList, roomName,
          sendButton, summaryBanner, summaryChevron, summaryHeader, summaryPreview, summaryText,
          typingIndicator);
    }
    // Converts the numeric id into its resource name, such as
    // top.aldavo.app:id/typingIndicator, so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in the lookup order is named, even if several are absent. The
    // error is an unchecked NullPointerException that propagates to whichever inflate or bind call
    // started the lookups.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

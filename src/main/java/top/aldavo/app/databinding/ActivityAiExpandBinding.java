/*
 * Binds the AI expand screen's layout to typed view references. inflate builds the tree from
 * R.layout.activity_ai_expand and passes its root to bind, which looks up ten required child views
 * in a fixed order and stores them in final fields. A single id variable tracks the current
 * lookup, so the first missing view names itself in the thrown exception. The fields are public
 * for direct use, while the top-level LinearLayout is reached through getRoot.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

/**
 * 包装 XML 布局的指定视图的直接引用，以避免在代码中执行 findViewById[ViewGroup] 带来的不便。
 */
public final class ActivityAiExpandBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button applyButton;

  public final ImageButton backButton;

  public final Button draftButton;

  public final EditText draftInput;

  public final TextView modelText;

  public final EditText promptInput;

  public final ImageButton sendButton;

  public final LinearLayout threadContainer;

  public final ScrollView threadScroll;

  public final TextView titleText;

  /**
   * Reachable only through bind, which calls it once all ten lookups have returned non-null views.
   */
  private ActivityAiExpandBinding(
      LinearLayout rootView,
      Button applyButton,
      ImageButton backButton,
      Button draftButton,
      EditText draftInput,
      TextView modelText,
      EditText promptInput,
      ImageButton sendButton,
      LinearLayout threadContainer,
      ScrollView threadScroll,
      TextView titleText) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.backButton = backButton;
    this.draftButton = draftButton;
    this.draftInput = draftInput;
    this.modelText = modelText;
    this.promptInput = promptInput;
    this.sendButton = sendButton;
    this.threadContainer = threadContainer;
    this.threadScroll = threadScroll;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiExpandBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no attaching takes place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiExpandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never does the attaching here. A true attachToParent adds the root manually, so
    // it needs a non-null parent or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_ai_expand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiExpandBinding bind(@NonNull View rootView) {
    // 依次查找每个必需的视图，缺失时跳出并报告其资源名。
    int id;
    // A break from any check leaves this block and falls through to the exception, so construction
    // is reached only when every view exists.
    missingId: {
      // id is updated before each lookup, which lets the exception below report the exact view
      // that failed.
      id = R.id.applyButton;
      Button applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.draftButton;
      Button draftButton = ViewBindings.findChildViewById(rootView, id);
      if (draftButton == null) {
        break missingId;
      }

      id = R.id.draftInput;
      EditText draftInput = ViewBindings.findChildViewById(rootView, id);
      if (draftInput == null) {
        break missingId;
      }

      id = R.id.modelText;
      TextView modelText = ViewBindings.findChildViewById(rootView, id);
      if (modelText == null) {
        break missingId;
      }

      id = R.id.promptInput;
      EditText promptInput = ViewBindings.findChildViewById(rootView, id);
      if (promptInput == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.threadContainer;
      LinearLayout threadContainer = ViewBindings.findChildViewById(rootView, id);
      if (threadContainer == null) {
        break missingId;
      }

      id = R.id.threadScroll;
      ScrollView threadScroll = ViewBindings.findChildViewById(rootView, id);
      if (threadScroll == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; otherwise it throws ClassCastException
      // instead of the missing-view error.
      return new ActivityAiExpandBinding((LinearLayout) rootView, applyButton, backButton,
          draftButton, draftInput, modelText, promptInput, sendButton, threadContainer, threadScroll,
          titleText);
    }
    // For example, if sendButton is absent, id still holds R.id.sendButton when the break happens,
    // and getResourceName turns it into a package:id/sendButton style name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

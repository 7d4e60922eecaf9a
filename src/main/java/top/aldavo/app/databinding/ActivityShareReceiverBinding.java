/*
 * Wraps the activity_share_receiver layout so callers reach its six child views through typed
 * final fields instead of repeated lookups. Both inflate overloads inflate the layout and pass the
 * result to bind, which can also be called directly on a view inflated elsewhere. bind resolves
 * every child in a fixed order and throws on the first one it cannot find. Only after that does it
 * build the instance through the private constructor, so a returned binding never holds a null
 * field.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.aldavo.app.R;

public final class ActivityShareReceiverBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot, which returns it typed as a LinearLayout
     * rather than a plain View.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final TextView selectedTarget;

    @NonNull
    public final MaterialButton sendButton;

    @NonNull
    public final TextView shareSummary;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final RecyclerView targetsList;

    /**
     * Only bind calls this, after every lookup has succeeded; each field is assigned once here and
     * never changes.
     */
    private ActivityShareReceiverBinding(@NonNull LinearLayout rootView, @NonNull ImageButton closeButton,
            @NonNull TextView selectedTarget, @NonNull MaterialButton sendButton,
            @NonNull TextView shareSummary, @NonNull TextView statusText,
            @NonNull RecyclerView targetsList) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.selectedTarget = selectedTarget;
        this.sendButton = sendButton;
        this.shareSummary = shareSummary;
        this.statusText = statusText;
        this.targetsList = targetsList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityShareReceiverBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no layout parameters from a container and is not
        // attached anywhere, so the caller must add getRoot to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityShareReceiverBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so parent only supplies layout parameters
        // here. Attachment happens in the next step, which means attachToParent true with a null
        // parent fails at addView.
        View root = inflater.inflate(R.layout.activity_share_receiver, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityShareReceiverBinding bind(@NonNull View rootView) {
        // 找到子 View 并绑定
        int id;
        ImageButton closeButton = ViewBindings.findChildViewById(rootView, R.id.closeButton);
        if (closeButton == null) {
            id = R.id.closeButton;
            // The message carries the resource name of the missing id, resolved through rootView's
            // resources, so the failure points at the exact layout entry.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        TextView selectedTarget = ViewBindings.findChildViewById(rootView, R.id.selectedTarget);
        if (selectedTarget == null) {
            id = R.id.selectedTarget;
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        MaterialButton sendButton = ViewBindings.findChildViewById(rootView, R.id.sendButton);
        if (sendButton == null) {
            id = R.id.sendButton;
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        TextView shareSummary = ViewBindings.findChildViewById(rootView, R.id.shareSummary);
        if (shareSummary == null) {
            id = R.id.shareSummary;
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        TextView statusText = ViewBindings.findChildViewById(rootView, R.id.statusText);
        if (statusText == null) {
            id = R.id.statusText;
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        RecyclerView targetsList = ViewBindings.findChildViewById(rootView, R.id.targetsList);
        if (targetsList == null) {
             id = R.id.targetsList;
             throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }

        // The cast runs after all six lookups, so a layout missing a child reports that view
        // first; a root that is not a LinearLayout then fails here with a ClassCastException.
        return new ActivityShareReceiverBinding((LinearLayout) rootView, closeButton, selectedTarget, sendButton, shareSummary, statusText, targetsList);
    }
}

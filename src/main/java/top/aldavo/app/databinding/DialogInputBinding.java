/*
 * Binds the dialog_input layout, a FrameLayout holding a single EditText, and exposes that
 * EditText as dialogEdit. Both inflate overloads end in bind. bind finds the EditText below the
 * root and throws a NullPointerException naming its id if it is absent; otherwise it wraps the
 * root and the field in a new instance.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class DialogInputBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final EditText dialogEdit;

    private DialogInputBinding(@NonNull FrameLayout rootView, @NonNull EditText dialogEdit) {
        this.rootView = rootView;
        this.dialogEdit = dialogEdit;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogInputBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogInputBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attachment is left to the next step, so when attachToParent is true, parent must not be
        // null.
        View root = inflater.inflate(R.layout.dialog_input, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogInputBinding bind(@NonNull View rootView) {
        int id = R.id.dialogEdit;
        EditText dialogEdit = ViewBindings.findChildViewById(rootView, id);
        if (dialogEdit == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        // rootView must be a FrameLayout; the cast only happens after the EditText lookup has
        // succeeded.
        return new DialogInputBinding((FrameLayout) rootView, dialogEdit);
    }
}

/*
 * Binds the dialog_persona layout, a LinearLayout holding a Button and an EditText, to typed
 * fields. The inflate overloads read the layout and pass the root to bind. bind checks
 * personaCompleteButton first and personaEdit second, throwing a NullPointerException for the
 * first one missing before any instance exists.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aldavo.app.R;

public final class DialogPersonaBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button personaCompleteButton;

    @NonNull
    public final EditText personaEdit;

    private DialogPersonaBinding(@NonNull LinearLayout rootView, @NonNull Button personaCompleteButton,
            @NonNull EditText personaEdit) {
        this.rootView = rootView;
        this.personaCompleteButton = personaCompleteButton;
        this.personaEdit = personaEdit;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPersonaBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is inflated without container layout parameters and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPersonaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the inflater from attaching; addView below does that only when
        // asked, which requires a non-null parent.
        View root = inflater.inflate(R.layout.dialog_persona, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPersonaBinding bind(@NonNull View rootView) {
        int id = R.id.personaCompleteButton;
        Button personaCompleteButton = ViewBindings.findChildViewById(rootView, id);
        if (personaCompleteButton == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        // id is reused for the second lookup so the error message below names whichever view is
        // currently being checked.
        id = R.id.personaEdit;
        EditText personaEdit = ViewBindings.findChildViewById(rootView, id);
        if (personaEdit == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        // The LinearLayout cast comes after both lookups, so a missing child is reported before a
        // wrong root type would be.
        return new DialogPersonaBinding((LinearLayout) rootView, personaCompleteButton, personaEdit);
    }
}

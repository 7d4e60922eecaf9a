/*
 * Binds the dialog_role_media layout, whose root is a ScrollView, to fifteen typed fields. Eight
 * of them carry avatar names, including a GridLayout, a MaterialSwitch and the app's AvatarView,
 * and seven carry a voice prefix. Both inflate overloads produce a root view and hand it to bind.
 * bind looks up each child in declaration order and throws on the first missing one. Only after
 * all fifteen succeed does it cast the root and call the private constructor, so every public
 * field of a returned binding is non-null.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import top.aldavo.app.R;
import top.aldavo.app.core.AvatarView;

public final class DialogRoleMediaBinding implements ViewBinding {
    /**
     * Typed as ScrollView so getRoot can return the scrolling container directly; bind enforces
     * that type with its cast.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final GridLayout avatarCandidates;

    @NonNull
    public final LinearLayout avatarEditSection;

    @NonNull
    public final Button avatarGenerateButton;

    @NonNull
    public final MaterialSwitch avatarOptimizeCheck;

    @NonNull
    public final Button avatarPromptButton;

    @NonNull
    public final EditText avatarPromptInput;

    @NonNull
    public final TextView avatarReadonlyHint;

    @NonNull
    public final AvatarView currentAvatar;

    @NonNull
    public final LinearLayout voiceEditSection;

    @NonNull
    public final Button voiceGenerateButton;

    @NonNull
    public final Button voicePlayButton;

    @NonNull
    public final EditText voicePreviewTextInput;

    @NonNull
    public final Button voicePromptButton;

    @NonNull
    public final EditText voicePromptInput;

    @NonNull
    public final TextView voiceReadonlyHint;

    /**
     * Several parameters share a type (five Buttons, three EditTexts, two LinearLayouts, two
     * TextViews). Reordering them here or in bind's call would still compile while wiring the
     * wrong view to a field.
     */
    private DialogRoleMediaBinding(@NonNull ScrollView rootView, @NonNull GridLayout avatarCandidates,
            @NonNull LinearLayout avatarEditSection, @NonNull Button avatarGenerateButton,
            @NonNull MaterialSwitch avatarOptimizeCheck, @NonNull Button avatarPromptButton,
            @NonNull EditText avatarPromptInput, @NonNull TextView avatarReadonlyHint,
            @NonNull AvatarView currentAvatar, @NonNull LinearLayout voiceEditSection,
            @NonNull Button voiceGenerateButton, @NonNull Button voicePlayButton,
            @NonNull EditText voicePreviewTextInput, @NonNull Button voicePromptButton,
            @NonNull EditText voicePromptInput, @NonNull TextView voiceReadonlyHint) {
        this.rootView = rootView;
        this.avatarCandidates = avatarCandidates;
        this.avatarEditSection = avatarEditSection;
        this.avatarGenerateButton = avatarGenerateButton;
        this.avatarOptimizeCheck = avatarOptimizeCheck;
        this.avatarPromptButton = avatarPromptButton;
        this.avatarPromptInput = avatarPromptInput;
        this.avatarReadonlyHint = avatarReadonlyHint;
        this.currentAvatar = currentAvatar;
        this.voiceEditSection = voiceEditSection;
        this.voiceGenerateButton = voiceGenerateButton;
        this.voicePlayButton = voicePlayButton;
        this.voicePreviewTextInput = voicePreviewTextInput;
        this.voicePromptButton = voicePromptButton;
        this.voicePromptInput = voicePromptInput;
        this.voiceReadonlyHint = voiceReadonlyHint;
    }

    /**
     * Returns ScrollView rather than View, narrowing the ViewBinding contract so callers can use
     * scrolling methods without a cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRoleMediaBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means no container layout parameters, and the ScrollView comes back
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRoleMediaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false stops the inflater from attaching, leaving addView below to do it; a true flag
        // with a null parent fails there.
        View root = inflater.inflate(R.layout.dialog_role_media, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRoleMediaBinding bind(@NonNull View rootView) {
        // id is set before each check so the message names the view just looked up; it is only
        // read when a check fails.
        int id;
        // findChildViewById searches the root's children and their descendants, not the root
        // itself, so the ScrollView's own id never matches here.
        GridLayout avatarCandidates = ViewBindings.findChildViewById(rootView, R.id.avatarCandidates);
        id = R.id.avatarCandidates;
        // getResourceName turns the integer id into its package:type/entry form, so the exception
        // text identifies the layout entry rather than a bare number.
        if (avatarCandidates == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        LinearLayout avatarEditSection = ViewBindings.findChildViewById(rootView, R.id.avatarEditSection);
        id = R.id.avatarEditSection;
        if (avatarEditSection == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        Button avatarGenerateButton = ViewBindings.findChildViewById(rootView, R.id.avatarGenerateButton);
        id = R.id.avatarGenerateButton;
        if (avatarGenerateButton == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // MaterialSwitch is a CompoundButton, so callers read and listen to its checked state the
        // same way as a checkbox.
        MaterialSwitch avatarOptimizeCheck = ViewBindings.findChildViewById(rootView, R.id.avatarOptimizeCheck);
        id = R.id.avatarOptimizeCheck;
        if (avatarOptimizeCheck == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        Button avatarPromptButton = ViewBindings.findChildViewById(rootView, R.id.avatarPromptButton);
        id = R.id.avatarPromptButton;
        if (avatarPromptButton == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        EditText avatarPromptInput = ViewBindings.findChildViewById(rootView, R.id.avatarPromptInput);
        id = R.id.avatarPromptInput;
        if (avatarPromptInput == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        TextView avatarReadonlyHint = ViewBindings.findChildViewById(rootView, R.id.avatarReadonlyHint);
        id = R.id.avatarReadonlyHint;
        if (avatarReadonlyHint == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // The result is assigned to the app's own AvatarView type, so the layout entry with this
        // id must be that class or a subclass, or the assignment fails with a ClassCastException.
        AvatarView currentAvatar = ViewBindings.findChildViewById(rootView, R.id.currentAvatar);
        id = R.id.currentAvatar;
        if (currentAvatar == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        LinearLayout voiceEditSection = ViewBindings.findChildViewById(rootView, R.id.voiceEditSection);
        id = R.id.voiceEditSection;
        if (voiceEditSection == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        Button voiceGenerateButton = ViewBindings.findChildViewById(rootView, R.id.voiceGenerateButton);
        id = R.id.voiceGenerateButton;
        if (voiceGenerateButton == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        Button voicePlayButton = ViewBindings.findChildViewById(rootView, R.id.voicePlayButton);
        id = R.id.voicePlayButton;
        if (voicePlayButton == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        EditText voicePreviewTextInput = ViewBindings.findChildViewById(rootView, R.id.voicePreviewTextInput);
        id = R.id.voicePreviewTextInput;
        if (voicePreviewTextInput == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        Button voicePromptButton = ViewBindings.findChildViewById(rootView, R.id.voicePromptButton);
        id = R.id.voicePromptButton;
        if (voicePromptButton == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        EditText voicePromptInput = ViewBindings.findChildViewById(rootView, R.id.voicePromptInput);
        id = R.id.voicePromptInput;
        if (voicePromptInput == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        TextView voiceReadonlyHint = ViewBindings.findChildViewById(rootView, R.id.voiceReadonlyHint);
        id = R.id.voiceReadonlyHint;
        if (voiceReadonlyHint == null) throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

        // The ScrollView cast comes last, after all fifteen lookups, so a missing child is
        // reported before a wrong root type. The arguments must follow the constructor's parameter
        // order exactly.
        return new DialogRoleMediaBinding((ScrollView) rootView, avatarCandidates, avatarEditSection, avatarGenerateButton,
                avatarOptimizeCheck, avatarPromptButton, avatarPromptInput, avatarReadonlyHint, currentAvatar,
                voiceEditSection, voiceGenerateButton, voicePlayButton, voicePreviewTextInput, voicePromptButton,
                voicePromptInput, voiceReadonlyHint);
    }
}

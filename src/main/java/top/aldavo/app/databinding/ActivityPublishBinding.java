/*
 * Binds the thirty-one views of R.layout.activity_publish, held in a LinearLayout root, to public
 * final fields. The fields include plain widgets, spinners, a radio group with its two radio
 * buttons, a Material ChipGroup and a MaterialSwitch. The two inflate overloads create the tree
 * and hand it to bind. bind looks up every ID, stops at the first one absent, and otherwise passes
 * the cast views to the private constructor. Since an instance exists only after every lookup
 * succeeded, code holding one can use any field without a null check.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import top.aldavo.app.R;

public final class ActivityPublishBinding implements ViewBinding {
  /**
   * Root of the inflated layout. getRoot returns it typed as LinearLayout, the same class bind
   * casts it to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addTagButton;

  @NonNull
  public final CheckBox agreementCheck;

  /**
   * Declared as ImageView, so the element with this ID may be an ImageView or any subclass of it;
   * another view class fails the cast in bind.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final EditText backgroundInput;

  @NonNull
  public final TextView coverEmpty;

  @NonNull
  public final ImageView coverPreview;

  @NonNull
  public final EditText customTagInput;

  @NonNull
  public final EditText descriptionInput;

  /**
   * freeMode, paidMode and priceModeGroup are bound as three separate fields, so the layout must
   * give an ID to each one, not only to the group.
   */
  @NonNull
  public final RadioButton freeMode;

  /**
   * Typed as the Material Components switch, so a plain framework Switch under this ID would fail
   * the cast in bind.
   */
  @NonNull
  public final MaterialSwitch openingEnabled;

  @NonNull
  public final EditText openingMessageInput;

  @NonNull
  public final Spinner openingRoleSelect;

  @NonNull
  public final RadioButton paidMode;

  @NonNull
  public final EditText priceInput;

  @NonNull
  public final RadioGroup priceModeGroup;

  @NonNull
  public final TextView publishStatus;

  @NonNull
  public final TextView publishTitle;

  @NonNull
  public final Button refreshRoomsButton;

  @NonNull
  public final Button removeCoverButton;

  @NonNull
  public final Button removeWallpaperButton;

  @NonNull
  public final TextView roomHint;

  @NonNull
  public final Spinner roomSelect;

  @NonNull
  public final Button saveDraftButton;

  @NonNull
  public final Button submitPublishButton;

  @NonNull
  public final EditText summaryInput;

  /**
   * Requires the Material ChipGroup class under this ID; any other ViewGroup here makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final ChipGroup tagGroup;

  @NonNull
  public final EditText titleInput;

  @NonNull
  public final Button uploadCoverButton;

  @NonNull
  public final Button uploadWallpaperButton;

  @NonNull
  public final TextView wallpaperEmpty;

  @NonNull
  public final ImageView wallpaperPreview;

  /**
   * Private so that bind is the only way to create an instance; it stores each already-checked
   * reference once in a final field.
   */
  private ActivityPublishBinding(@NonNull LinearLayout rootView, @NonNull Button addTagButton,
      @NonNull CheckBox agreementCheck, @NonNull ImageView backButton,
      @NonNull EditText backgroundInput, @NonNull TextView coverEmpty,
      @NonNull ImageView coverPreview, @NonNull EditText customTagInput,
      @NonNull EditText descriptionInput, @NonNull RadioButton freeMode,
      @NonNull MaterialSwitch openingEnabled, @NonNull EditText openingMessageInput,
      @NonNull Spinner openingRoleSelect, @NonNull RadioButton paidMode,
      @NonNull EditText priceInput, @NonNull RadioGroup priceModeGroup,
      @NonNull TextView publishStatus, @NonNull TextView publishTitle,
      @NonNull Button refreshRoomsButton, @NonNull Button removeCoverButton,
      @NonNull Button removeWallpaperButton, @NonNull TextView roomHint,
      @NonNull Spinner roomSelect, @NonNull Button saveDraftButton,
      @NonNull Button submitPublishButton, @NonNull EditText summaryInput,
      @NonNull ChipGroup tagGroup, @NonNull EditText titleInput,
      @NonNull Button uploadCoverButton, @NonNull Button uploadWallpaperButton,
      @NonNull TextView wallpaperEmpty, @NonNull ImageView wallpaperPreview) {
    this.rootView = rootView;
    this.addTagButton = addTagButton;
    this.agreementCheck = agreementCheck;
    this.backButton = backButton;
    this.backgroundInput = backgroundInput;
    this.coverEmpty = coverEmpty;
    this.coverPreview = coverPreview;
    this.customTagInput = customTagInput;
    this.descriptionInput = descriptionInput;
    this.freeMode = freeMode;
    this.openingEnabled = openingEnabled;
    this.openingMessageInput = openingMessageInput;
    this.openingRoleSelect = openingRoleSelect;
    this.paidMode = paidMode;
    this.priceInput = priceInput;
    this.priceModeGroup = priceModeGroup;
    this.publishStatus = publishStatus;
    this.publishTitle = publishTitle;
    this.refreshRoomsButton = refreshRoomsButton;
    this.removeCoverButton = removeCoverButton;
    this.removeWallpaperButton = removeWallpaperButton;
    this.roomHint = roomHint;
    this.roomSelect = roomSelect;
    this.saveDraftButton = saveDraftButton;
    this.submitPublishButton = submitPublishButton;
    this.summaryInput = summaryInput;
    this.tagGroup = tagGroup;
    this.titleInput = titleInput;
    this.uploadCoverButton = uploadCoverButton;
    this.uploadWallpaperButton = uploadWallpaperButton;
    this.wallpaperEmpty = wallpaperEmpty;
    this.wallpaperPreview = wallpaperPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for a screen that sets the root itself. It inflates with no parent, so the
   * root gets no layout parameters from any container.
   */
  @NonNull
  public static ActivityPublishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, since addView is called on it without a
   * check. When false, parent only lends layout parameters and the new root stays detached.
   */
  @NonNull
  public static ActivityPublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because attaching would make it return parent
    // rather than the layout root; the root is then added by hand below.
    View root = inflater.inflate(R.layout.activity_publish, parent, false);
    // Adding after inflation gives the same tree as attaching in the inflater, while root still
    // refers to the layout's own top view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree the caller inflated some other way. Every one of the thirty-one IDs must
   * be found under rootView, and rootView itself must be a LinearLayout.
   */
  @NonNull
  public static ActivityPublishBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its
    // resource name.
    int id;
    // Each failed check breaks out of this block with id holding the failing ID; reaching the end
    // of the block means all lookups passed.
    missingId: {
      // Checks follow alphabetical field order, from addTagButton to wallpaperPreview. If both
      // coverPreview and tagGroup are missing, only coverPreview is reported, because the block
      // stops at the first failure.
      id = R.id.addTagButton;
      Button addTagButton = ViewBindings.findChildViewById(rootView, id);
      if (addTagButton == null) {
        break missingId;
      }

      id = R.id.agreementCheck;
      CheckBox agreementCheck = ViewBindings.findChildViewById(rootView, id);
      if (agreementCheck == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.backgroundInput;
      EditText backgroundInput = ViewBindings.findChildViewById(rootView, id);
      if (backgroundInput == null) {
        break missingId;
      }

      id = R.id.coverEmpty;
      TextView coverEmpty = ViewBindings.findChildViewById(rootView, id);
      if (coverEmpty == null) {
        break missingId;
      }

      id = R.id.coverPreview;
      ImageView coverPreview = ViewBindings.findChildViewById(rootView, id);
      if (coverPreview == null) {
        break missingId;
      }

      id = R.id.customTagInput;
      EditText customTagInput = ViewBindings.findChildViewById(rootView, id);
      if (customTagInput == null) {
        break missingId;
      }

      id = R.id.descriptionInput;
      EditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.freeMode;
      RadioButton freeMode = ViewBindings.findChildViewById(rootView, id);
      if (freeMode == null) {
        break missingId;
      }

      id = R.id.openingEnabled;
      // The generic lookup is cast to MaterialSwitch when assigned. A wrong class under this ID
      // therefore throws ClassCastException here, not the missing-view error.
      MaterialSwitch openingEnabled = ViewBindings.findChildViewById(rootView, id);
      if (openingEnabled == null) {
        break missingId;
      }

      id = R.id.openingMessageInput;
      EditText openingMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (openingMessageInput == null) {
        break missingId;
      }

      id = R.id.openingRoleSelect;
      Spinner openingRoleSelect = ViewBindings.findChildViewById(rootView, id);
      if (openingRoleSelect == null) {
        break missingId;
      }

      id = R.id.paidMode;
      RadioButton paidMode = ViewBindings.findChildViewById(rootView, id);
      if (paidMode == null) {
        break missingId;
      }

      id = R.id.priceInput;
      EditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = R.id.priceModeGroup;
      RadioGroup priceModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (priceModeGroup == null) {
        break missingId;
      }

      id = R.id.publishStatus;
      TextView publishStatus = ViewBindings.findChildViewById(rootView, id);
      if (publishStatus == null) {
        break missingId;
      }

      id = R.id.publishTitle;
      TextView publishTitle = ViewBindings.findChildViewById(rootView, id);
      if (publishTitle == null) {
        break missingId;
      }

      id = R.id.refreshRoomsButton;
      Button refreshRoomsButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshRoomsButton == null) {
        break missingId;
      }

      id = R.id.removeCoverButton;
      Button removeCoverButton = ViewBindings.findChildViewById(rootView, id);
      if (removeCoverButton == null) {
        break missingId;
      }

      id = R.id.removeWallpaperButton;
      Button removeWallpaperButton = ViewBindings.findChildViewById(rootView, id);
      if (removeWallpaperButton == null) {
        break missingId;
      }

      id = R.id.roomHint;
      TextView roomHint = ViewBindings.findChildViewById(rootView, id);
      if (roomHint == null) {
        break missingId;
      }

      id = R.id.roomSelect;
      Spinner roomSelect = ViewBindings.findChildViewById(rootView, id);
      if (roomSelect == null) {
        break missingId;
      }

      id = R.id.saveDraftButton;
      Button saveDraftButton = ViewBindings.findChildViewById(rootView, id);
      if (saveDraftButton == null) {
        break missingId;
      }

      id = R.id.submitPublishButton;
      Button submitPublishButton = ViewBindings.findChildViewById(rootView, id);
      if (submitPublishButton == null) {
        break missingId;
      }

      id = R.id.summaryInput;
      EditText summaryInput = ViewBindings.findChildViewById(rootView, id);
      if (summaryInput == null) {
        break missingId;
      }

      id = R.id.tagGroup;
      ChipGroup tagGroup = ViewBindings.findChildViewById(rootView, id);
      if (tagGroup == null) {
        break missingId;
      }

      id = R.id.titleInput;
      EditText titleInput = ViewBindings.findChildViewById(rootView, id);
      if (titleInput == null) {
        break missingId;
      }

      id = R.id.uploadCoverButton;
      Button uploadCoverButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadCoverButton == null) {
        break missingId;
      }

      id = R.id.uploadWallpaperButton;
      Button uploadWallpaperButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadWallpaperButton == null) {
        break missingId;
      }

      id = R.id.wallpaperEmpty;
      TextView wallpaperEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperEmpty == null) {
        break missingId;
      }

      id = R.id.wallpaperPreview;
      ImageView wallpaperPreview = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperPreview == null) {
        break missingId;
      }

      // The root cast runs last; a top-level element other than LinearLayout throws
      // ClassCastException only after all child checks passed.
      return new ActivityPublishBinding((LinearLayout) rootView, addTagButton, agreementCheck,
          backButton, backgroundInput, coverEmpty, coverPreview, customTagInput, descriptionInput,
          freeMode, openingEnabled, openingMessageInput, openingRoleSelect, paidMode, priceInput,
          priceModeGroup, publishStatus, publishTitle, refreshRoomsButton, removeCoverButton,
          removeWallpaperButton, roomHint, roomSelect, saveDraftButton, submitPublishButton,
          summaryInput, tagGroup, titleInput, uploadCoverButton, uploadWallpaperButton,
          wallpaperEmpty, wallpaperPreview);
    }
    // Turns the numeric ID into its package:type/entry name, e.g. one ending in :id/roomSelect, so
    // the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

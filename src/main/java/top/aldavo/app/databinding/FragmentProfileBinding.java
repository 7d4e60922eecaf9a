/*
 * Binds the fragment_profile layout, whose root is a ScrollView, exposing forty-five child views
 * as public final fields: TextViews, Buttons, one MaterialButton, three Spinners, a SeekBar, an
 * EditText, two ImageViews, LinearLayouts and one AvatarView. inflate builds the tree and passes
 * its root to bind, and bind can also wrap a tree inflated by other means. bind checks each id in
 * alphabetical order of field name and stops at the first absent view with a NullPointerException
 * naming it, so every constructed binding has all forty-five references set.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.aldavo.app.R;
import top.aldavo.app.core.AvatarView;

/**
 * Instances exist only through bind because the constructor is private; the class and every field
 * are final, so references cannot be swapped after binding, though the views themselves stay
 * mutable.
 */
public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Fields follow the same alphabetical order as the lookups and constructor arguments; a field
   * added out of order still works but must be passed in the matching constructor position.
   */
  @NonNull
  public final TextView accountLabel;

  @NonNull
  public final Button addPersonaButton;

  @NonNull
  public final MaterialButton appearanceButton;

  @NonNull
  public final TextView balancePoints;

  @NonNull
  public final Button bgDeleteButton;

  @NonNull
  public final TextView bgEmptyHint;

  @NonNull
  public final ImageView bgPreview;

  @NonNull
  public final Button bgUploadButton;

  @NonNull
  public final TextView cardExpiry;

  @NonNull
  public final TextView cardTier;

  @NonNull
  public final Button checkUpdateButton;

  @NonNull
  public final TextView currentVersion;

  @NonNull
  public final ImageView editNameIcon;

  /**
   * entryAdmin, entryDms and entryPublish are LinearLayouts, so bind accepts any LinearLayout
   * subclass under these ids; any children they hold get no fields here and must be reached
   * through these containers.
   */
  @NonNull
  public final LinearLayout entryAdmin;

  @NonNull
  public final LinearLayout entryDms;

  @NonNull
  public final LinearLayout entryPublish;

  @NonNull
  public final TextView fontSizePreview;

  @NonNull
  public final Button fontSizeSave;

  @NonNull
  public final SeekBar fontSizeSlider;

  @NonNull
  public final TextView freePoints;

  @NonNull
  public final Button goPublishButton;

  @NonNull
  public final Button goRoomsButton;

  @NonNull
  public final LinearLayout marketRecords;

  @NonNull
  public final LinearLayout marketSection;

  @NonNull
  public final Button modelSave;

  @NonNull
  public final Spinner modelSelect;

  @NonNull
  public final LinearLayout monthlyCardInfo;

  @NonNull
  public final TextView monthlyPoints;

  @NonNull
  public final LinearLayout personasList;

  @NonNull
  public final TextView pricingContent;

  @NonNull
  public final AvatarView profileAvatar;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView publishedCount;

  @NonNull
  public final LinearLayout purchaseLinks;

  @NonNull
  public final TextView purchasedCount;

  @NonNull
  public final Spinner reasoningSelect;

  @NonNull
  public final Button redeemButton;

  @NonNull
  public final EditText redeemInput;

  @NonNull
  public final TextView redeemMsg;

  @NonNull
  public final TextView soldCount;

  @NonNull
  public final TextView statPublished;

  @NonNull
  public final TextView statRooms;

  @NonNull
  public final TextView thinkingHint;

  @NonNull
  public final Spinner thinkingSelect;

  @NonNull
  public final TextView totalPoints;

  /**
   * Takes the root and forty-five views in the exact order bind passes them; many parameters share
   * a type, so swapping two TextView arguments would compile and wire the wrong view to a field.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull TextView accountLabel,
      @NonNull Button addPersonaButton, @NonNull MaterialButton appearanceButton,
      @NonNull TextView balancePoints, @NonNull Button bgDeleteButton,
      @NonNull TextView bgEmptyHint, @NonNull ImageView bgPreview, @NonNull Button bgUploadButton,
      @NonNull TextView cardExpiry, @NonNull TextView cardTier, @NonNull Button checkUpdateButton,
      @NonNull TextView currentVersion, @NonNull ImageView editNameIcon,
      @NonNull LinearLayout entryAdmin, @NonNull LinearLayout entryDms,
      @NonNull LinearLayout entryPublish, @NonNull TextView fontSizePreview,
      @NonNull Button fontSizeSave, @NonNull SeekBar fontSizeSlider, @NonNull TextView freePoints,
      @NonNull Button goPublishButton, @NonNull Button goRoomsButton,
      @NonNull LinearLayout marketRecords, @NonNull LinearLayout marketSection,
      @NonNull Button modelSave, @NonNull Spinner modelSelect,
      @NonNull LinearLayout monthlyCardInfo, @NonNull TextView monthlyPoints,
      @NonNull LinearLayout personasList, @NonNull TextView pricingContent,
      @NonNull AvatarView profileAvatar, @NonNull TextView profileName,
      @NonNull TextView publishedCount, @NonNull LinearLayout purchaseLinks,
      @NonNull TextView purchasedCount, @NonNull Spinner reasoningSelect,
      @NonNull Button redeemButton, @NonNull EditText redeemInput, @NonNull TextView redeemMsg,
      @NonNull TextView soldCount, @NonNull TextView statPublished, @NonNull TextView statRooms,
      @NonNull TextView thinkingHint, @NonNull Spinner thinkingSelect,
      @NonNull TextView totalPoints) {
    // No null checks are needed here because bind rejects every missing view before calling this
    // constructor.
    this.rootView = rootView;
    this.accountLabel = accountLabel;
    this.addPersonaButton = addPersonaButton;
    this.appearanceButton = appearanceButton;
    this.balancePoints = balancePoints;
    this.bgDeleteButton = bgDeleteButton;
    this.bgEmptyHint = bgEmptyHint;
    this.bgPreview = bgPreview;
    this.bgUploadButton = bgUploadButton;
    this.cardExpiry = cardExpiry;
    this.cardTier = cardTier;
    this.checkUpdateButton = checkUpdateButton;
    this.currentVersion = currentVersion;
    this.editNameIcon = editNameIcon;
    this.entryAdmin = entryAdmin;
    this.entryDms = entryDms;
    this.entryPublish = entryPublish;
    this.fontSizePreview = fontSizePreview;
    this.fontSizeSave = fontSizeSave;
    this.fontSizeSlider = fontSizeSlider;
    this.freePoints = freePoints;
    this.goPublishButton = goPublishButton;
    this.goRoomsButton = goRoomsButton;
    this.marketRecords = marketRecords;
    this.marketSection = marketSection;
    this.modelSave = modelSave;
    this.modelSelect = modelSelect;
    this.monthlyCardInfo = monthlyCardInfo;
    this.monthlyPoints = monthlyPoints;
    this.personasList = personasList;
    this.pricingContent = pricingContent;
    this.profileAvatar = profileAvatar;
    this.profileName = profileName;
    this.publishedCount = publishedCount;
    this.purchaseLinks = purchaseLinks;
    this.purchasedCount = purchasedCount;
    this.reasoningSelect = reasoningSelect;
    this.redeemButton = redeemButton;
    this.redeemInput = redeemInput;
    this.redeemMsg = redeemMsg;
    this.soldCount = soldCount;
    this.statPublished = statPublished;
    this.statRooms = statRooms;
    this.thinkingHint = thinkingHint;
    this.thinkingSelect = thinkingSelect;
    this.totalPoints = totalPoints;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment; the root's layout_ attributes are
    // then ignored because there is no parent to create layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own; when attachToParent is true the root is added by hand,
    // which needs a non-null parent, and bind runs after that attachment.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose tree contains these ids; it neither inflates nor modifies anything, it
   * only searches and casts.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup assigns id first, so when a check breaks out of this block id names exactly the
    // view that was missing; control cannot fall off the end of the block normally because its
    // last statement returns.
    missingId: {
      id = R.id.accountLabel;
      // findChildViewById returns null if the root is not a ViewGroup and otherwise asks each
      // direct child in turn; a ScrollView hosts at most one direct child, so the search runs
      // through that single subtree.
      TextView accountLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountLabel == null) {
        break missingId;
      }

      id = R.id.addPersonaButton;
      Button addPersonaButton = ViewBindings.findChildViewById(rootView, id);
      if (addPersonaButton == null) {
        break missingId;
      }

      id = R.id.appearanceButton;
      // The assignment to MaterialButton checks the type, so a plain Button under this id makes
      // bind fail with ClassCastException here rather than with the missing-view message.
      MaterialButton appearanceButton = ViewBindings.findChildViewById(rootView, id);
      if (appearanceButton == null) {
        break missingId;
      }

      id = R.id.balancePoints;
      TextView balancePoints = ViewBindings.findChildViewById(rootView, id);
      if (balancePoints == null) {
        break missingId;
      }

      id = R.id.bgDeleteButton;
      Button bgDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (bgDeleteButton == null) {
        break missingId;
      }

      id = R.id.bgEmptyHint;
      TextView bgEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (bgEmptyHint == null) {
        break missingId;
      }

      id = R.id.bgPreview;
      ImageView bgPreview = ViewBindings.findChildViewById(rootView, id);
      if (bgPreview == null) {
        break missingId;
      }

      id = R.id.bgUploadButton;
      Button bgUploadButton = ViewBindings.findChildViewById(rootView, id);
      if (bgUploadButton == null) {
        break missingId;
      }

      id = R.id.cardExpiry;
      TextView cardExpiry = ViewBindings.findChildViewById(rootView, id);
      if (cardExpiry == null) {
        break missingId;
      }

      id = R.id.cardTier;
      TextView cardTier = ViewBindings.findChildViewById(rootView, id);
      if (cardTier == null) {
        break missingId;
      }

      id = R.id.checkUpdateButton;
      Button checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateButton == null) {
        break missingId;
      }

      id = R.id.currentVersion;
      TextView currentVersion = ViewBindings.findChildViewById(rootView, id);
      if (currentVersion == null) {
        break missingId;
      }

      id = R.id.editNameIcon;
      ImageView editNameIcon = ViewBindings.findChildViewById(rootView, id);
      if (editNameIcon == null) {
        break missingId;
      }

      id = R.id.entryAdmin;
      LinearLayout entryAdmin = ViewBindings.findChildViewById(rootView, id);
      if (entryAdmin == null) {
        break missingId;
      }

      id = R.id.entryDms;
      LinearLayout entryDms = ViewBindings.findChildViewById(rootView, id);
      if (entryDms == null) {
        break missingId;
      }

      id = R.id.entryPublish;
      LinearLayout entryPublish = ViewBindings.findChildViewById(rootView, id);
      if (entryPublish == null) {
        break missingId;
      }

      id = R.id.fontSizePreview;
      TextView fontSizePreview = ViewBindings.findChildViewById(rootView, id);
      if (fontSizePreview == null) {
        break missingId;
      }

      id = R.id.fontSizeSave;
      Button fontSizeSave = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeSave == null) {
        break missingId;
      }

      id = R.id.fontSizeSlider;
      // A SeekBar is a ProgressBar subclass, so this checks for SeekBar specifically; a plain
      // ProgressBar under this id would throw ClassCastException.
      SeekBar fontSizeSlider = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeSlider == null) {
        break missingId;
      }

      id = R.id.freePoints;
      TextView freePoints = ViewBindings.findChildViewById(rootView, id);
      if (freePoints == null) {
        break missingId;
      }

      id = R.id.goPublishButton;
      Button goPublishButton = ViewBindings.findChildViewById(rootView, id);
      if (goPublishButton == null) {
        break missingId;
      }

      id = R.id.goRoomsButton;
      Button goRoomsButton = ViewBindings.findChildViewById(rootView, id);
      if (goRoomsButton == null) {
        break missingId;
      }

      id = R.id.marketRecords;
      LinearLayout marketRecords = ViewBindings.findChildViewById(rootView, id);
      if (marketRecords == null) {
        break missingId;
      }

      id = R.id.marketSection;
      LinearLayout marketSection = ViewBindings.findChildViewById(rootView, id);
      if (marketSection == null) {
        break missingId;
      }

      id = R.id.modelSave;
      Button modelSave = ViewBindings.findChildViewById(rootView, id);
      if (modelSave == null) {
        break missingId;
      }

      id = R.id.modelSelect;
      Spinner modelSelect = ViewBindings.findChildViewById(rootView, id);
      if (modelSelect == null) {
        break missingId;
      }

      id = R.id.monthlyCardInfo;
      LinearLayout monthlyCardInfo = ViewBindings.findChildViewById(rootView, id);
      if (monthlyCardInfo == null) {
        break missingId;
      }

      id = R.id.monthlyPoints;
      TextView monthlyPoints = ViewBindings.findChildViewById(rootView, id);
      if (monthlyPoints == null) {
        break missingId;
      }

      id = R.id.personasList;
      LinearLayout personasList = ViewBindings.findChildViewById(rootView, id);
      if (personasList == null) {
        break missingId;
      }

      id = R.id.pricingContent;
      TextView pricingContent = ViewBindings.findChildViewById(rootView, id);
      if (pricingContent == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      // AvatarView comes from the app's core package; assigning the lookup result to it checks the
      // type, so a different view class under this id throws ClassCastException inside bind.
      AvatarView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      // Every id listed is required: deleting any of these views from the layout, even one hidden
      // at runtime, makes bind throw instead of leaving that field null.
      id = R.id.publishedCount;
      TextView publishedCount = ViewBindings.findChildViewById(rootView, id);
      if (publishedCount == null) {
        break missingId;
      }

      id = R.id.purchaseLinks;
      LinearLayout purchaseLinks = ViewBindings.findChildViewById(rootView, id);
      if (purchaseLinks == null) {
        break missingId;
      }

      id = R.id.purchasedCount;
      TextView purchasedCount = ViewBindings.findChildViewById(rootView, id);
      if (purchasedCount == null) {
        break missingId;
      }

      id = R.id.reasoningSelect;
      Spinner reasoningSelect = ViewBindings.findChildViewById(rootView, id);
      if (reasoningSelect == null) {
        break missingId;
      }

      id = R.id.redeemButton;
      Button redeemButton = ViewBindings.findChildViewById(rootView, id);
      if (redeemButton == null) {
        break missingId;
      }

      id = R.id.redeemInput;
      EditText redeemInput = ViewBindings.findChildViewById(rootView, id);
      if (redeemInput == null) {
        break missingId;
      }

      id = R.id.redeemMsg;
      TextView redeemMsg = ViewBindings.findChildViewById(rootView, id);
      if (redeemMsg == null) {
        break missingId;
      }

      // Each lookup restarts from the root's children, so the tree is walked up to forty-five
      // times; the cost is paid once per bind call, and later field reads are plain references.
      id = R.id.soldCount;
      TextView soldCount = ViewBindings.findChildViewById(rootView, id);
      if (soldCount == null) {
        break missingId;
      }

      id = R.id.statPublished;
      TextView statPublished = ViewBindings.findChildViewById(rootView, id);
      if (statPublished == null) {
        break missingId;
      }

      id = R.id.statRooms;
      TextView statRooms = ViewBindings.findChildViewById(rootView, id);
      if (statRooms == null) {
        break missingId;
      }

      id = R.id.thinkingHint;
      TextView thinkingHint = ViewBindings.findChildViewById(rootView, id);
      if (thinkingHint == null) {
        break missingId;
      }

      id = R.id.thinkingSelect;
      // Lookups after a failure never run, so only the first missing id per call is reported; with
      // two ids gone, the second shows up only after the first is restored.
      Spinner thinkingSelect = ViewBindings.findChildViewById(rootView, id);
      if (thinkingSelect == null) {
        break missingId;
      }

      id = R.id.totalPoints;
      TextView totalPoints = ViewBindings.findChildViewById(rootView, id);
      if (totalPoints == null) {
        break missingId;
      }

      // The cast to ScrollView runs last, after all forty-five lookups, so a missing id is
      // reported before a root of the wrong type surfaces as ClassCastException.
      return new FragmentProfileBinding((ScrollView) rootView, accountLabel, addPersonaButton,
          appearanceButton, balancePoints, bgDeleteButton, bgEmptyHint, bgPreview, bgUploadButton,
          cardExpiry, cardTier, checkUpdateButton, currentVersion, editNameIcon, entryAdmin,
          entryDms, entryPublish, fontSizePreview, fontSizeSave, fontSizeSlider, freePoints,
          goPublishButton, goRoomsButton, marketRecords, marketSection, modelSave, modelSelect,
          monthlyCardInfo, monthlyPoints, personasList, pricingContent, profileAvatar, profileName,
          publishedCount, purchaseLinks, purchasedCount, reasoningSelect, redeemButton, redeemInput,
          redeemMsg, soldCount, statPublished, statRooms, thinkingHint, thinkingSelect,
          totalPoints);
    }
    // Example: if the first forty-four lookups succeed and totalPoints is absent, id still holds
    // totalPoints' id, and getResourceName turns it into the full package:type/entry name that is
    // appended to the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers are not forced to handle it; bind has no path that
    // returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

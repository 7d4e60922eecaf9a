/*
 * Turns an inflated dialog_room_form view tree into one object whose 59 public fields point at its
 * controls, so callers need no id lookups of their own. inflate builds the tree from the layout
 * and hands its root to bind. bind looks each id up in turn under that root and passes every
 * result, with the root cast to ScrollView, to the private constructor. All fields are final and
 * set once, and getRoot hands back the same root each time. A caller holding an already-inflated
 * tree can call bind directly; either way, a missing id ends in an exception rather than a partly
 * filled object.
 */
package top.aldavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;

import top.aldavo.app.R;

/**
 * Holds one reference per bound view plus the root; instances come only from bind, since the
 * constructor is private and inflate also ends in bind.
 */
public final class DialogRoomFormBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and exposed through getRoot; bind casts it to
   * ScrollView, so the layout's root element must be a ScrollView or a subclass.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field holds the view found under the root by the id of the same name, with the
   * field's declared class. All are set once by the constructor, and none can be null, because
   * bind throws before construction when any lookup fails.
   */
  @NonNull
  public final Button addRoleButton;

  @NonNull
  public final TextView agentBillingWarning;

  @NonNull
  public final TextView agentCharacterAutomationHint;

  @NonNull
  public final EditText agentDailyBudgetInput;

  @NonNull
  public final RadioButton agentModeRadio;

  @NonNull
  public final TextView agentModelHint;

  @NonNull
  public final Spinner agentModelSelect;

  @NonNull
  public final TextView agentReasoningHint;

  @NonNull
  public final Spinner agentReasoningSelect;

  @NonNull
  public final MaterialSwitch agentReplyThinkingCheck;

  @NonNull
  public final LinearLayout agentRuntimeGroup;

  @NonNull
  public final LinearLayout agentSettingsGroup;

  @NonNull
  public final TextView agentSpentText;

  @NonNull
  public final TextView agentStatusText;

  @NonNull
  public final MaterialCheckBox agentTermsCheck;

  @NonNull
  public final MaterialSwitch autoAssetsCheck;

  @NonNull
  public final Button backgroundCompleteButton;

  @NonNull
  public final Button backgroundFoldButton;

  @NonNull
  public final EditText backgroundInput;

  @NonNull
  public final LinearLayout characterLibraryContainer;

  @NonNull
  public final LinearLayout characterLibraryGroup;

  @NonNull
  public final EditText characterLibrarySearch;

  @NonNull
  public final TextView characterLibraryStatus;

  @NonNull
  public final Button characterLibraryToggle;

  @NonNull
  public final LinearLayout characterLibraryTools;

  @NonNull
  public final TextView jevBillingHint;

  @NonNull
  public final LinearLayout jevSettingsGroup;

  @NonNull
  public final TextView jevSpeakerCountHint;

  @NonNull
  public final EditText jevSpeakerCountInput;

  @NonNull
  public final TextView lockedModeLabel;

  @NonNull
  public final TextView manualRolesTitle;

  @NonNull
  public final LinearLayout nameGroup;

  @NonNull
  public final LinearLayout passwordGroup;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final Button personaCompleteButton;

  @NonNull
  public final Button personaFoldButton;

  @NonNull
  public final EditText personaInput;

  @NonNull
  public final MaterialCheckBox removePasswordCheck;

  @NonNull
  public final TextView rolePromptLabel;

  @NonNull
  public final LinearLayout rolesContainer;

  @NonNull
  public final LinearLayout rolesScroll;

  @NonNull
  public final LinearLayout roomModeGroup;

  @NonNull
  public final RadioGroup roomModeRadioGroup;

  @NonNull
  public final EditText roomNameInput;

  @NonNull
  public final RadioButton standardModeRadio;

  @NonNull
  public final Button visitorsButton;

  @NonNull
  public final LinearLayout visitorsHeaderGroup;

  @NonNull
  public final LinearLayout visitorsInlineContainer;

  @NonNull
  public final LinearLayout visitorsInlineGroup;

  @NonNull
  public final TextView visitorsInlineStatus;

  @NonNull
  public final Button wallpaperButton;

  @NonNull
  public final Button wallpaperChooseButton;

  @NonNull
  public final Button wallpaperDeleteButton;

  @NonNull
  public final LinearLayout wallpaperGroup;

  @NonNull
  public final TextView wallpaperHint;

  @NonNull
  public final TextView wallpaperName;

  @NonNull
  public final Button worldbookButton;

  @NonNull
  public final EditText worldbookEntriesInputInline;

  @NonNull
  public final LinearLayout worldbookInlineGroup;

  /**
   * The argument order must match the call at the end of bind exactly. Many neighbouring
   * parameters share a type, for example several TextView or LinearLayout in a row, so a swapped
   * pair would still compile but would wire the wrong view to a field.
   */
  private DialogRoomFormBinding(@NonNull ScrollView rootView, @NonNull Button addRoleButton,
      @NonNull TextView agentBillingWarning, @NonNull TextView agentCharacterAutomationHint,
      @NonNull EditText agentDailyBudgetInput, @NonNull RadioButton agentModeRadio,
      @NonNull TextView agentModelHint, @NonNull Spinner agentModelSelect,
      @NonNull TextView agentReasoningHint, @NonNull Spinner agentReasoningSelect,
      @NonNull MaterialSwitch agentReplyThinkingCheck, @NonNull LinearLayout agentRuntimeGroup,
      @NonNull LinearLayout agentSettingsGroup, @NonNull TextView agentSpentText,
      @NonNull TextView agentStatusText, @NonNull MaterialCheckBox agentTermsCheck,
      @NonNull MaterialSwitch autoAssetsCheck, @NonNull Button backgroundCompleteButton,
      @NonNull Button backgroundFoldButton, @NonNull EditText backgroundInput,
      @NonNull LinearLayout characterLibraryContainer, @NonNull LinearLayout characterLibraryGroup,
      @NonNull EditText characterLibrarySearch, @NonNull TextView characterLibraryStatus,
      @NonNull Button characterLibraryToggle, @NonNull LinearLayout characterLibraryTools,
      @NonNull TextView jevBillingHint, @NonNull LinearLayout jevSettingsGroup,
      @NonNull TextView jevSpeakerCountHint, @NonNull EditText jevSpeakerCountInput,
      @NonNull TextView lockedModeLabel, @NonNull TextView manualRolesTitle,
      @NonNull LinearLayout nameGroup, @NonNull LinearLayout passwordGroup,
      @NonNull EditText passwordInput, @NonNull Button personaCompleteButton,
      @NonNull Button personaFoldButton, @NonNull EditText personaInput,
      @NonNull MaterialCheckBox removePasswordCheck, @NonNull TextView rolePromptLabel,
      @NonNull LinearLayout rolesContainer, @NonNull LinearLayout rolesScroll,
      @NonNull LinearLayout roomModeGroup, @NonNull RadioGroup roomModeRadioGroup,
      @NonNull EditText roomNameInput, @NonNull RadioButton standardModeRadio,
      @NonNull Button visitorsButton, @NonNull LinearLayout visitorsHeaderGroup,
      @NonNull LinearLayout visitorsInlineContainer, @NonNull LinearLayout visitorsInlineGroup,
      @NonNull TextView visitorsInlineStatus, @NonNull Button wallpaperButton,
      @NonNull Button wallpaperChooseButton, @NonNull Button wallpaperDeleteButton,
      @NonNull LinearLayout wallpaperGroup, @NonNull TextView wallpaperHint,
      @NonNull TextView wallpaperName,
      @NonNull Button worldbookButton, @NonNull EditText worldbookEntriesInputInline,
      @NonNull LinearLayout worldbookInlineGroup) {
    // Plain assignment with no checks of its own; the non-null guarantee behind every @NonNull
    // field comes from bind, the constructor's only caller.
    this.rootView = rootView;
    this.addRoleButton = addRoleButton;
    this.agentBillingWarning = agentBillingWarning;
    this.agentCharacterAutomationHint = agentCharacterAutomationHint;
    this.agentDailyBudgetInput = agentDailyBudgetInput;
    this.agentModeRadio = agentModeRadio;
    this.agentModelHint = agentModelHint;
    this.agentModelSelect = agentModelSelect;
    this.agentReasoningHint = agentReasoningHint;
    this.agentReasoningSelect = agentReasoningSelect;
    this.agentReplyThinkingCheck = agentReplyThinkingCheck;
    this.agentRuntimeGroup = agentRuntimeGroup;
    this.agentSettingsGroup = agentSettingsGroup;
    this.agentSpentText = agentSpentText;
    this.agentStatusText = agentStatusText;
    this.agentTermsCheck = agentTermsCheck;
    this.autoAssetsCheck = autoAssetsCheck;
    this.backgroundCompleteButton = backgroundCompleteButton;
    this.backgroundFoldButton = backgroundFoldButton;
    this.backgroundInput = backgroundInput;
    this.characterLibraryContainer = characterLibraryContainer;
    this.characterLibraryGroup = characterLibraryGroup;
    this.characterLibrarySearch = characterLibrarySearch;
    this.characterLibraryStatus = characterLibraryStatus;
    this.characterLibraryToggle = characterLibraryToggle;
    this.characterLibraryTools = characterLibraryTools;
    this.jevBillingHint = jevBillingHint;
    this.jevSettingsGroup = jevSettingsGroup;
    this.jevSpeakerCountHint = jevSpeakerCountHint;
    this.jevSpeakerCountInput = jevSpeakerCountInput;
    this.lockedModeLabel = lockedModeLabel;
    this.manualRolesTitle = manualRolesTitle;
    this.nameGroup = nameGroup;
    this.passwordGroup = passwordGroup;
    this.passwordInput = passwordInput;
    this.personaCompleteButton = personaCompleteButton;
    this.personaFoldButton = personaFoldButton;
    this.personaInput = personaInput;
    this.removePasswordCheck = removePasswordCheck;
    this.rolePromptLabel = rolePromptLabel;
    this.rolesContainer = rolesContainer;
    this.rolesScroll = rolesScroll;
    this.roomModeGroup = roomModeGroup;
    this.roomModeRadioGroup = roomModeRadioGroup;
    this.roomNameInput = roomNameInput;
    this.standardModeRadio = standardModeRadio;
    this.visitorsButton = visitorsButton;
    this.visitorsHeaderGroup = visitorsHeaderGroup;
    this.visitorsInlineContainer = visitorsInlineContainer;
    this.visitorsInlineGroup = visitorsInlineGroup;
    this.visitorsInlineStatus = visitorsInlineStatus;
    this.wallpaperButton = wallpaperButton;
    this.wallpaperChooseButton = wallpaperChooseButton;
    this.wallpaperDeleteButton = wallpaperDeleteButton;
    this.wallpaperGroup = wallpaperGroup;
    this.wallpaperHint = wallpaperHint;
    this.wallpaperName = wallpaperName;
    this.worldbookButton = worldbookButton;
    this.worldbookEntriesInputInline = worldbookEntriesInputInline;
    this.worldbookInlineGroup = worldbookInlineGroup;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView so callers need no cast; this is the view
   * to add wherever the form is shown.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; the caller adds getRoot() where it is needed.
   */
  @NonNull
  public static DialogRoomFormBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the flag has to be false, because a true flag would make the inflate
    // below call addView on null.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates dialog_room_form and binds the result. A non-null parent supplies layout params for
   * the root even when attachToParent is false. attachToParent true needs a non-null parent,
   * because parent.addView is called on it.
   */
  @NonNull
  public static DialogRoomFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false rather than attachToParent: with true, LayoutInflater.inflate returns
    // the parent instead of the layout's own root, and bind needs that root both to search its
    // children and to cast it to ScrollView.
    View root = inflater.inflate(R.layout.dialog_room_form, parent, false);
    if (attachToParent) {
      // The root is added only after inflation, so it keeps the layout params it took from parent.
      parent.addView(root);
    }
    // bind runs after any attach, so if it throws, the root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any inflated dialog_room_form tree, not only one from inflate. Ids are checked in a
   * fixed order, alphabetical by id name, and a binding is returned only when every one is found.
   */
  @NonNull
  public static DialogRoomFormBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The labelled block lets a failed lookup jump straight to the error code below with id still
    // holding the id that failed. Each assignment to id has to stay before its lookup, or the
    // message would name the previous view.
    missingId: {
      id = R.id.addRoleButton;
      // findChildViewById is generic, so its result is cast here to the local variable's type. A
      // view that has this id but is of another class throws ClassCastException at this line
      // instead of the NullPointerException below.
      Button addRoleButton = ViewBindings.findChildViewById(rootView, id);
      if (addRoleButton == null) {
        break missingId;
      }

      // Each lookup starts again from rootView rather than from a view found earlier, so the cost
      // of bind grows with both the number of ids and the size of the tree.
      id = R.id.agentBillingWarning;
      TextView agentBillingWarning = ViewBindings.findChildViewById(rootView, id);
      if (agentBillingWarning == null) {
        break missingId;
      }

      id = R.id.agentCharacterAutomationHint;
      TextView agentCharacterAutomationHint = ViewBindings.findChildViewById(rootView, id);
      if (agentCharacterAutomationHint == null) {
        break missingId;
      }

      id = R.id.agentDailyBudgetInput;
      EditText agentDailyBudgetInput = ViewBindings.findChildViewById(rootView, id);
      if (agentDailyBudgetInput == null) {
        break missingId;
      }

      id = R.id.agentModeRadio;
      RadioButton agentModeRadio = ViewBindings.findChildViewById(rootView, id);
      if (agentModeRadio == null) {
        break missingId;
      }

      id = R.id.agentModelHint;
      TextView agentModelHint = ViewBindings.findChildViewById(rootView, id);
      if (agentModelHint == null) {
        break missingId;
      }

      id = R.id.agentModelSelect;
      // Only the view is fetched; no adapter or selection is set on either Spinner here, so both
      // start as the layout leaves them.
      Spinner agentModelSelect = ViewBindings.findChildViewById(rootView, id);
      if (agentModelSelect == null) {
        break missingId;
      }

      id = R.id.agentReasoningHint;
      TextView agentReasoningHint = ViewBindings.findChildViewById(rootView, id);
      if (agentReasoningHint == null) {
        break missingId;
      }

      id = R.id.agentReasoningSelect;
      Spinner agentReasoningSelect = ViewBindings.findChildViewById(rootView, id);
      if (agentReasoningSelect == null) {
        break missingId;
      }

      id = R.id.agentReplyThinkingCheck;
      // Must be a MaterialSwitch or a subclass, as must autoAssetsCheck below; any other switch
      // class with this id fails the cast.
      MaterialSwitch agentReplyThinkingCheck = ViewBindings.findChildViewById(rootView, id);
      if (agentReplyThinkingCheck == null) {
        break missingId;
      }

      id = R.id.agentRuntimeGroup;
      LinearLayout agentRuntimeGroup = ViewBindings.findChildViewById(rootView, id);
      if (agentRuntimeGroup == null) {
        break missingId;
      }

      id = R.id.agentSettingsGroup;
      LinearLayout agentSettingsGroup = ViewBindings.findChildViewById(rootView, id);
      if (agentSettingsGroup == null) {
        break missingId;
      }

      id = R.id.agentSpentText;
      TextView agentSpentText = ViewBindings.findChildViewById(rootView, id);
      if (agentSpentText == null) {
        break missingId;
      }

      id = R.id.agentStatusText;
      TextView agentStatusText = ViewBindings.findChildViewById(rootView, id);
      if (agentStatusText == null) {
        break missingId;
      }

      id = R.id.agentTermsCheck;
      // Same rule for MaterialCheckBox here and at removePasswordCheck: a plain CheckBox under
      // this id fails the cast.
      MaterialCheckBox agentTermsCheck = ViewBindings.findChildViewById(rootView, id);
      if (agentTermsCheck == null) {
        break missingId;
      }

      id = R.id.autoAssetsCheck;
      MaterialSwitch autoAssetsCheck = ViewBindings.findChildViewById(rootView, id);
      if (autoAssetsCheck == null) {
        break missingId;
      }

      id = R.id.backgroundCompleteButton;
      Button backgroundCompleteButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundCompleteButton == null) {
        break missingId;
      }

      id = R.id.backgroundFoldButton;
      Button backgroundFoldButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundFoldButton == null) {
        break missingId;
      }

      id = R.id.backgroundInput;
      EditText backgroundInput = ViewBindings.findChildViewById(rootView, id);
      if (backgroundInput == null) {
        break missingId;
      }

      id = R.id.characterLibraryContainer;
      // Container views like this one are only located; bind adds no children to it or to any
      // other group.
      LinearLayout characterLibraryContainer = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryContainer == null) {
        break missingId;
      }

      id = R.id.characterLibraryGroup;
      LinearLayout characterLibraryGroup = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryGroup == null) {
        break missingId;
      }

      id = R.id.characterLibrarySearch;
      EditText characterLibrarySearch = ViewBindings.findChildViewById(rootView, id);
      if (characterLibrarySearch == null) {
        break missingId;
      }

      id = R.id.characterLibraryStatus;
      TextView characterLibraryStatus = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryStatus == null) {
        break missingId;
      }

      id = R.id.characterLibraryToggle;
      Button characterLibraryToggle = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryToggle == null) {
        break missingId;
      }

      id = R.id.characterLibraryTools;
      LinearLayout characterLibraryTools = ViewBindings.findChildViewById(rootView, id);
      if (characterLibraryTools == null) {
        break missingId;
      }

      id = R.id.jevBillingHint;
      TextView jevBillingHint = ViewBindings.findChildViewById(rootView, id);
      if (jevBillingHint == null) {
        break missingId;
      }

      id = R.id.jevSettingsGroup;
      LinearLayout jevSettingsGroup = ViewBindings.findChildViewById(rootView, id);
      if (jevSettingsGroup == null) {
        break missingId;
      }

      id = R.id.jevSpeakerCountHint;
      TextView jevSpeakerCountHint = ViewBindings.findChildViewById(rootView, id);
      if (jevSpeakerCountHint == null) {
        break missingId;
      }

      id = R.id.jevSpeakerCountInput;
      EditText jevSpeakerCountInput = ViewBindings.findChildViewById(rootView, id);
      if (jevSpeakerCountInput == null) {
        break missingId;
      }

      id = R.id.lockedModeLabel;
      TextView lockedModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (lockedModeLabel == null) {
        break missingId;
      }

      id = R.id.manualRolesTitle;
      TextView manualRolesTitle = ViewBindings.findChildViewById(rootView, id);
      if (manualRolesTitle == null) {
        break missingId;
      }

      id = R.id.nameGroup;
      LinearLayout nameGroup = ViewBindings.findChildViewById(rootView, id);
      if (nameGroup == null) {
        break missingId;
      }

      id = R.id.passwordGroup;
      LinearLayout passwordGroup = ViewBindings.findChildViewById(rootView, id);
      if (passwordGroup == null) {
        break missingId;
      }

      // The order decides which id gets reported: if both passwordInput and roomNameInput are
      // missing, the message names passwordInput, and roomNameInput is never looked up.
      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.personaCompleteButton;
      Button personaCompleteButton = ViewBindings.findChildViewById(rootView, id);
      if (personaCompleteButton == null) {
        break missingId;
      }

      id = R.id.personaFoldButton;
      Button personaFoldButton = ViewBindings.findChildViewById(rootView, id);
      if (personaFoldButton == null) {
        break missingId;
      }

      id = R.id.personaInput;
      EditText personaInput = ViewBindings.findChildViewById(rootView, id);
      if (personaInput == null) {
        break missingId;
      }

      id = R.id.removePasswordCheck;
      MaterialCheckBox removePasswordCheck = ViewBindings.findChildViewById(rootView, id);
      if (removePasswordCheck == null) {
        break missingId;
      }

      id = R.id.rolePromptLabel;
      TextView rolePromptLabel = ViewBindings.findChildViewById(rootView, id);
      if (rolePromptLabel == null) {
        break missingId;
      }

      id = R.id.rolesContainer;
      LinearLayout rolesContainer = ViewBindings.findChildViewById(rootView, id);
      if (rolesContainer == null) {
        break missingId;
      }

      id = R.id.rolesScroll;
      LinearLayout rolesScroll = ViewBindings.findChildViewById(rootView, id);
      if (rolesScroll == null) {
        break missingId;
      }

      id = R.id.roomModeGroup;
      LinearLayout roomModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (roomModeGroup == null) {
        break missingId;
      }

      id = R.id.roomModeRadioGroup;
      RadioGroup roomModeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (roomModeRadioGroup == null) {
        break missingId;
      }

      id = R.id.roomNameInput;
      EditText roomNameInput = ViewBindings.findChildViewById(rootView, id);
      if (roomNameInput == null) {
        break missingId;
      }

      id = R.id.standardModeRadio;
      RadioButton standardModeRadio = ViewBindings.findChildViewById(rootView, id);
      if (standardModeRadio == null) {
        break missingId;
      }

      id = R.id.visitorsButton;
      Button visitorsButton = ViewBindings.findChildViewById(rootView, id);
      if (visitorsButton == null) {
        break missingId;
      }

      id = R.id.visitorsHeaderGroup;
      LinearLayout visitorsHeaderGroup = ViewBindings.findChildViewById(rootView, id);
      if (visitorsHeaderGroup == null) {
        break missingId;
      }

      id = R.id.visitorsInlineContainer;
      LinearLayout visitorsInlineContainer = ViewBindings.findChildViewById(rootView, id);
      if (visitorsInlineContainer == null) {
        break missingId;
      }

      id = R.id.visitorsInlineGroup;
      LinearLayout visitorsInlineGroup = ViewBindings.findChildViewById(rootView, id);
      if (visitorsInlineGroup == null) {
        break missingId;
      }

      id = R.id.visitorsInlineStatus;
      TextView visitorsInlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (visitorsInlineStatus == null) {
        break missingId;
      }

      id = R.id.wallpaperButton;
      Button wallpaperButton = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperButton == null) {
        break missingId;
      }

      id = R.id.wallpaperChooseButton;
      Button wallpaperChooseButton = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperChooseButton == null) {
        break missingId;
      }

      id = R.id.wallpaperDeleteButton;
      Button wallpaperDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperDeleteButton == null) {
        break missingId;
      }

      id = R.id.wallpaperGroup;
      LinearLayout wallpaperGroup = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperGroup == null) {
        break missingId;
      }

      id = R.id.wallpaperHint;
      TextView wallpaperHint = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperHint == null) {
        break missingId;
      }

      id = R.id.wallpaperName;
      TextView wallpaperName = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperName == null) {
        break missingId;
      }

      id = R.id.worldbookButton;
      Button worldbookButton = ViewBindings.findChildViewById(rootView, id);
      if (worldbookButton == null) {
        break missingId;
      }

      id = R.id.worldbookEntriesInputInline;
      // Text fields are returned as found; bind reads and writes no text, so their content is
      // whatever the layout or a later caller sets.
      EditText worldbookEntriesInputInline = ViewBindings.findChildViewById(rootView, id);
      if (worldbookEntriesInputInline == null) {
        break missingId;
      }

      id = R.id.worldbookInlineGroup;
      LinearLayout worldbookInlineGroup = ViewBindings.findChildViewById(rootView, id);
      // Last check; past it every local holds a non-null view, which is what lets the
      // constructor's @NonNull parameters hold.
      if (worldbookInlineGroup == null) {
        break missingId;
      }

      // Reached only when all 59 lookups returned non-null. The cast is not covered by those
      // checks. If bind was given a root that is not a ScrollView, this line throws
      // ClassCastException after every child was already found.
      return new DialogRoomFormBinding((ScrollView) rootView, addRoleButton, agentBillingWarning,
          agentCharacterAutomationHint, agentDailyBudgetInput, agentModeRadio, agentModelHint,
          agentModelSelect, agentReasoningHint, agentReasoningSelect, agentReplyThinkingCheck,
          agentRuntimeGroup, agentSettingsGroup, agentSpentText, agentStatusText, agentTermsCheck,
          autoAssetsCheck, backgroundCompleteButton, backgroundFoldButton, backgroundInput,
          characterLibraryContainer, characterLibraryGroup, characterLibrarySearch,
          characterLibraryStatus, characterLibraryToggle, characterLibraryTools, jevBillingHint,
          jevSettingsGroup, jevSpeakerCountHint, jevSpeakerCountInput, lockedModeLabel,
          manualRolesTitle, nameGroup, passwordGroup, passwordInput, personaCompleteButton,
          personaFoldButton, personaInput, removePasswordCheck, rolePromptLabel, rolesContainer,
          rolesScroll, roomModeGroup, roomModeRadioGroup, roomNameInput, standardModeRadio,
          visitorsButton, visitorsHeaderGroup, visitorsInlineContainer, visitorsInlineGroup,
          visitorsInlineStatus, wallpaperButton, wallpaperChooseButton, wallpaperDeleteButton,
          wallpaperGroup, wallpaperHint, wallpaperName, worldbookButton,
          worldbookEntriesInputInline, worldbookInlineGroup);
    }
    // Reached only by leaving the block through break; the normal path returns inside it.
    // getResourceName gives the full resource name, e.g. "top.aldavo.app:id/roomNameInput",
    // rather than the bare integer. That lets the message be matched to the layout directly.
    String missingId = rootView.getResources().getResourceName(id);
    // The error surfaces as NullPointerException, not as a null field. Code that catches a layout
    // mismatch must catch this type, and also ClassCastException for a view of the wrong class or
    // a root that is not a ScrollView.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Maps each color resource to the theme attribute that overrides it, so Context.skinColor can
 * resolve a color from the active skin theme and use the plain resource for any color not listed
 * here.
 */
package top.aldavo.app.core

import top.aldavo.app.R

/**
 * Lookup is by key only: R.color.accent resolves through R.attr.skinAccent in the current theme,
 * while a color missing from this map, or whose attribute the theme does not define, is read
 * straight from its color resource. A new themed color needs an entry here and a matching
 * attribute in the skin styles.
 */
internal val skinColorAttributes = mapOf(
    R.color.bg to R.attr.skinBg,
    R.color.bg_card to R.attr.skinBgCard,
    R.color.bg_input to R.attr.skinBgInput,
    R.color.bg_tertiary to R.attr.skinBgTertiary,
    R.color.bg_emphasis to R.attr.skinBgEmphasis,
    R.color.bg_scrim to R.attr.skinBgScrim,
    R.color.text_primary to R.attr.skinTextPrimary,
    R.color.text_secondary to R.attr.skinTextSecondary,
    R.color.text_muted to R.attr.skinTextMuted,
    R.color.border to R.attr.skinBorder,
    R.color.border_light to R.attr.skinBorderLight,
    R.color.accent to R.attr.skinAccent,
    R.color.ic_launcher_bg to R.attr.skinIcLauncherBg,
    R.color.accent_hover to R.attr.skinAccentHover,
    R.color.accent_soft to R.attr.skinAccentSoft,
    R.color.accent_2 to R.attr.skinAccent2,
    R.color.on_accent to R.attr.skinOnAccent,
    R.color.green to R.attr.skinGreen,
    R.color.green_soft to R.attr.skinGreenSoft,
    R.color.blue to R.attr.skinBlue,
    R.color.blue_soft to R.attr.skinBlueSoft,
    R.color.red to R.attr.skinRed,
    R.color.red_soft to R.attr.skinRedSoft,
    R.color.orange to R.attr.skinOrange,
    R.color.orange_soft to R.attr.skinOrangeSoft,
    R.color.pink to R.attr.skinPink,
    R.color.cyan to R.attr.skinCyan,
    R.color.bubble_ai_bg to R.attr.skinBubbleAiBg,
    R.color.bubble_other_bg to R.attr.skinBubbleOtherBg,
    R.color.white to R.attr.skinWhite,
    R.color.overlay to R.attr.skinOverlay,
    R.color.bubble_user_bg to R.attr.skinBubbleUserBg,
    R.color.bubble_user_text to R.attr.skinBubbleUserText
)

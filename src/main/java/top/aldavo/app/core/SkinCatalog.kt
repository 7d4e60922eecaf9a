/*
 * Two fixed skin lists, each entry pairing a preference id, a display name and a theme style;
 * SkinManager offers the first for selection and shows entries of the second that the first lacks
 * as not yet available.
 */
package top.aldavo.app.core

import top.aldavo.app.R

internal val skinCatalog = listOf(
    SkinManager.Skin("clear", "清透秩序", R.style.Theme_AIChatRoom_Clear),
    SkinManager.Skin("paper", "暖纸叙事", R.style.Theme_AIChatRoom_Paper),
    SkinManager.Skin("theatre", "深夜剧场", R.style.Theme_AIChatRoom_Theatre),
    SkinManager.Skin("social", "活力社交", R.style.Theme_AIChatRoom_Social),
    SkinManager.Skin("editorial", "编辑画册", R.style.Theme_AIChatRoom_Editorial),
    SkinManager.Skin("console", "精密控制台", R.style.Theme_AIChatRoom_Console)
)

/**
 * Holds the same six entries as skinCatalog, so the locked set SkinManager derives from it is
 * currently empty.
 */
internal val skinCandidates = listOf(
    SkinManager.Skin("clear", "清透秩序", R.style.Theme_AIChatRoom_Clear),
    SkinManager.Skin("paper", "暖纸叙事", R.style.Theme_AIChatRoom_Paper),
    SkinManager.Skin("theatre", "深夜剧场", R.style.Theme_AIChatRoom_Theatre),
    SkinManager.Skin("social", "活力社交", R.style.Theme_AIChatRoom_Social),
    SkinManager.Skin("editorial", "编辑画册", R.style.Theme_AIChatRoom_Editorial),
    SkinManager.Skin("console", "精密控制台", R.style.Theme_AIChatRoom_Console)
)

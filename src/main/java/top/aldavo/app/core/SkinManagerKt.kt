@file:JvmName("SkinManagerKt")

package top.aldavo.app.core

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

// Resolves the color through the theme's skin attribute, falling back to the plain color resource.
fun Context.skinColor(@ColorRes color: Int): Int {
    val attr = skinColorAttributes[color] ?: return ContextCompat.getColor(this, color)
    val value = TypedValue()
    // An attribute the theme does not define falls back to the plain color resource.
    if (!theme.resolveAttribute(attr, value, true)) return ContextCompat.getColor(this, color)
    // A reference is loaded as a color resource; an inline color value is used from data directly.
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

// The same lookup called as skinColor(context, color). Its own JVM name keeps it apart from the
// extension, which compiles to the same skinColor(Context, int) signature.
@JvmName("skinColorOf")
fun skinColor(context: Context, @ColorRes color: Int): Int = context.skinColor(color)

fun Context.skinColorStateList(@ColorRes color: Int): ColorStateList =
    ColorStateList.valueOf(skinColor(color))

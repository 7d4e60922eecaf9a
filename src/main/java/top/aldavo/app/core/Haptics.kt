/*
 * Maps four kinds of feedback onto View.performHapticFeedback. Three of them choose a newer
 * constant by API level and fall back to an older one on earlier devices.
 */
package top.aldavo.app.core

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * 统一的轻触觉反馈，给操作一点物理确认。
 */
object Haptics {
    /** 普通按键 / 点击确认。 */
    fun tap(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** 短暂状态切换，如开关。 */
    fun toggle(view: View) {
        // CLOCK_TICK needs API 27 (O_MR1); older devices get KEYBOARD_TAP.
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            HapticFeedbackConstants.CLOCK_TICK
        } else {
            HapticFeedbackConstants.KEYBOARD_TAP
        }
        view.performHapticFeedback(constant)
    }

    /** 破坏性动作或状态移除。 */
    fun settle(view: View) {
        // GESTURE_END and CONFIRM need API 30 (R). Below that, settle and success both use
        // CONTEXT_CLICK and feel the same.
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.GESTURE_END
        } else {
            HapticFeedbackConstants.CONTEXT_CLICK
        }
        view.performHapticFeedback(constant)
    }

    /** 正向完成动作。 */
    fun success(view: View) {
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.CONTEXT_CLICK
        }
        view.performHapticFeedback(constant)
    }
}

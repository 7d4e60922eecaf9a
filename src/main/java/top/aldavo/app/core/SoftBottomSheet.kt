/*
 * Builds and shows a bottom sheet dialog that wraps a caller's view beneath a drag handle and a
 * title row with a close button, all colored through skinColor. The sheet is configured only once
 * it is shown: the show listener expands it, keeps it hideable, adds haptic feedback on settling
 * and runs MotionSystem over the tree. The dialog is returned so callers can dismiss it.
 */
package top.aldavo.app.core

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import top.aldavo.app.R

internal object SoftBottomSheet {
    fun show(context: Context, title: String, content: View): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.ThemeOverlay_AIChatRoom_BottomSheet)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(20, context), Ui.dp(10, context), Ui.dp(20, context), Ui.dp(20, context))
            // Fixes the root at 88% of screen height, e.g. 1760 px on a 2000 px tall display,
            // however much content there is.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (context.resources.displayMetrics.heightPixels * 0.88f).toInt()
            )
        }
        // Small rounded bar, 36 by 4 dp, drawn in the skin border color as a drag handle.
        root.addView(View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = Ui.dp(2, context).toFloat()
                setColor(context.skinColor(R.color.border))
            }
        }, LinearLayout.LayoutParams(Ui.dp(36, context), Ui.dp(4, context)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = Ui.dp(12, context)
        })

        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = title
                textSize = 19f
                setTextColor(context.skinColor(R.color.text_primary))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageButton(context).apply {
                setImageResource(R.drawable.ic_close)
                imageTintList = context.skinColorStateList(R.color.text_secondary)
                background = ContextCompat.getDrawable(context, R.drawable.bg_input)
                contentDescription = "关闭"
                setPadding(Ui.dp(11, context), Ui.dp(11, context), Ui.dp(11, context), Ui.dp(11, context))
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(Ui.dp(44, context), Ui.dp(44, context)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(52, context)))
        // Zero height with weight 1 lets the content area take whatever height remains after the
        // padding, the handle and the 52 dp header.
        root.addView(FrameLayout(context).apply { addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setContentView(root)
        dialog.setOnShowListener {
            val behavior = dialog.behavior
            // Runs when the dialog appears, so the sheet opens fully expanded; skipCollapsed false
            // and isHideable true still let it stop collapsed or be dragged away.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = false
            behavior.isHideable = true
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                // Starts at EXPANDED to match the state set above, so a report of that same state
                // does not fire a haptic.
                private var lastState = BottomSheetBehavior.STATE_EXPANDED
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Haptics fire only on a change into EXPANDED or COLLAPSED; dragging, settling
                    // and hidden states just update lastState.
                    if (newState != lastState &&
                        (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED)
                    ) Haptics.settle(bottomSheet)
                    lastState = newState
                }
                override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
            })
            MotionSystem.bindTree(root)
            MotionSystem.enter(content)
        }
        dialog.show()
        return dialog
    }
}

/*
 * Builds app dialogs on MaterialAlertDialogBuilder. confirm, info and input suspend the caller
 * until a button or a cancel resumes the coroutine, and they close the dialog if that coroutine is
 * cancelled. custom returns the dialog at once and reports through callbacks. Every dialog has its
 * views bound and animated through MotionSystem once it is shown.
 */
package top.aldavo.app.core

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import top.aldavo.app.R

object Dialogs {
    /**
     * Resumes with true from the positive button, and with false from the negative button or a
     * cancel such as a back press. When cancel is null, only the positive button exists.
     */
    suspend fun confirm(ctx: Context, title: String, message: String,
                        confirm: String = "确定", cancel: String? = "取消"): Boolean =
        suspendCancellableCoroutine { cont ->
            val builder = MaterialAlertDialogBuilder(ctx)
                .setTitle(title).setMessage(message)
                .setPositiveButton(confirm) { _, _ -> cont.resume(true) }
            if (cancel != null) builder.setNegativeButton(cancel) { _, _ -> cont.resume(false) }
            // show() returns the dialog, which polish and the cancellation hook both need.
            val dialog = builder.setOnCancelListener { cont.resume(false) }.show()
            polish(dialog)
            // Cancelling the waiting coroutine closes the dialog instead of leaving it on screen.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

    /** A message with a single close button; returns once it is closed. */
    suspend fun info(ctx: Context, title: String, message: String) {
        // Null hides the negative button. The Boolean result is dropped because either outcome
        // just means the message was closed.
        confirm(ctx, title, message, "关闭", null)
    }

    /**
     * positive, positiveText and confirmText are other names for okText. With allowEmpty = false
     * OK stays disabled while the text is blank.
     */
    suspend fun input(context: Context, title: String, hint: String = "",
                      initial: String = "", multiline: Boolean = false,
                      password: Boolean = false, maxLength: Int = 500,
                      okText: String = "确定", negative: String = "取消",
                      onChange: ((String) -> Unit)? = null, numeric: Boolean = false,
                      allowEmpty: Boolean = true,
                      positive: String? = null, positiveText: String? = null,
                      confirmText: String? = null): String? =
        suspendCancellableCoroutine { cont ->
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null)
            val input = view.findViewById<EditText>(R.id.dialogEdit)
            input.hint = hint
            input.setText(initial)
            input.setSelection(initial.length)
            // The listener is added after setText, so the initial text is not reported. Only later
            // edits call onChange, with the full current text.
            if (onChange != null) input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { onChange(s?.toString().orEmpty()) }
                override fun afterTextChanged(s: Editable?) {}
            })
            // The filter is set after setText, so it limits later typing but does not cut an
            // initial text longer than maxLength.
            input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            if (multiline) {
                input.minLines = 3
                input.gravity = android.view.Gravity.TOP or android.view.Gravity.START
                input.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            // Each of these assignments replaces inputType, so numeric overrides password and
            // password overrides the multiline type.
            if (password) input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (numeric) input.inputType = InputType.TYPE_CLASS_NUMBER
            // Guards against resuming twice when a button click is followed by a cancel.
            var delivered = false
            // The label comes from the first non-null of positive, positiveText and confirmText,
            // falling back to okText.
            val dlg = MaterialAlertDialogBuilder(context).setTitle(title).setView(view)
                .setPositiveButton(positive ?: positiveText ?: confirmText ?: okText) { _, _ ->
                    delivered = true
                    cont.resume(input.text.toString())
                }
                .setNegativeButton(negative) { _, _ ->
                    delivered = true
                    cont.resume(null)
                }
                .setOnCancelListener {
                    if (!delivered) {
                        delivered = true
                        cont.resume(null)
                    }
                }
                .show()
            // getButton returns a button only after show(), so this must follow it. The initial
            // enabled state comes from the initial text, so an initial of "  " starts disabled.
            if (!allowEmpty) {
                val ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                ok.isEnabled = input.text.isNotBlank()
                input.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { ok.isEnabled = !s.isNullOrBlank() }
                    override fun afterTextChanged(s: Editable?) {}
                })
            }
            polish(dlg)
            cont.invokeOnCancellation { dlg.dismiss() }
        }

    /**
     * OK runs handler when given, and the dialog closes only if it returns true. Otherwise OK runs
     * onOk(true) and closes. onOk never runs on cancel, so callers may ignore its argument.
     * onDismiss runs however the dialog goes away.
     */
    fun custom(activity: Context, title: String, view: View,
               positive: String = "确定", negative: String? = "取消",
               handler: ((AlertDialog) -> Boolean)? = null, onDismiss: (() -> Unit)? = null,
               onOk: ((Boolean) -> Unit)? = null): AlertDialog {
        // A custom header with its own close button replaces the plain title.
        val header = LayoutInflater.from(activity).inflate(R.layout.dialog_title_close, null)
        header.findViewById<TextView>(R.id.dialogTitleText).text = title
        // A null listener still creates the button. Replacing its click listener in onShow stops
        // the default close on click, which lets handler keep the dialog open.
        val builder = MaterialAlertDialogBuilder(activity).setCustomTitle(header).setView(view)
            .setPositiveButton(positive, null)
            .setCancelable(true)
        if (negative != null) builder.setNegativeButton(negative, null)
        if (onDismiss != null) builder.setOnDismissListener { onDismiss() }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The close button dismisses without running handler or onOk. onDismiss still runs.
        header.findViewById<ImageButton>(R.id.dialogCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.setOnShowListener { _ ->
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                // With a handler, its return value decides whether to close and onOk is skipped.
                // Without one, onOk(true) runs and the dialog always closes.
                val accepted = handler?.invoke(dialog) ?: run { onOk?.invoke(true); true }
                if (accepted) {
                    MotionSystem.success(okButton)
                    dialog.dismiss()
                }
            }
            // Binds the whole window when there is one, otherwise only the supplied view. Either
            // way, only the supplied view gets the entry animation.
            val root = dialog.window?.decorView ?: view
            MotionSystem.bindTree(root)
            MotionSystem.enter(view)
        }
        dialog.show()
        return dialog
    }

    /**
     * Work is posted to the decor view so it runs after the dialog's views are laid out. It uses
     * the content frame when present and falls back to the decor view.
     */
    private fun polish(dialog: AlertDialog) {
        dialog.window?.decorView?.post {
            val content = dialog.findViewById<View>(android.R.id.content) ?: dialog.window?.decorView
            if (content != null) {
                MotionSystem.bindTree(content)
                MotionSystem.enter(content)
            }
        }
    }
}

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
    suspend fun confirm(ctx: Context, title: String, message: String,
                        okText: String = "确定", cancelText: String? = "取消"): Boolean =
        suspendCancellableCoroutine { cont ->
            val builder = MaterialAlertDialogBuilder(ctx)
                .setTitle(title).setMessage(message)
                .setPositiveButton(okText) { _, _ -> cont.resume(true) }
            if (cancelText != null) builder.setNegativeButton(cancelText) { _, _ -> cont.resume(false) }
            // Back or a touch outside resumes false, even when no cancel button is shown.
            val dialog = builder.setOnCancelListener { cont.resume(false) }.show()
            polish(dialog)
            // Cancelling the coroutine closes the dialog so it doesn't outlive its caller.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

    suspend fun input(ctx: Context, title: String, hint: String = "",
                      prefill: String = "", multiline: Boolean = false,
                      password: Boolean = false, maxLength: Int = 500,
                      okText: String = "确定", cancelText: String = "取消",
                      onChange: ((String) -> Unit)? = null): String? =
        suspendCancellableCoroutine { cont ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_input, null)
            val input = view.findViewById<EditText>(R.id.dialogEdit)
            input.hint = hint
            input.setText(prefill)
            input.setSelection(prefill.length)
            // Added after the prefill is set, so onChange sees only later edits, not the initial
            // text.
            if (onChange != null) input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { onChange(s?.toString().orEmpty()) }
                override fun afterTextChanged(s: Editable?) {}
            })
            // Set after the prefill, so the limit applies to later edits and a longer prefill
            // stays whole.
            input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            if (multiline) {
                input.minLines = 3
                input.gravity = android.view.Gravity.TOP or android.view.Gravity.START
                input.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            // Replaces the whole input type, so password drops the multiline flags set above.
            if (password) input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Guards against resuming twice when a button click is followed by a cancel.
            var delivered = false
            val dlg = MaterialAlertDialogBuilder(ctx).setTitle(title).setView(view)
                .setPositiveButton(okText) { _, _ ->
                    delivered = true
                    cont.resume(input.text.toString())
                }
                .setNegativeButton(cancelText) { _, _ ->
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
            polish(dlg)
            cont.invokeOnCancellation { dlg.dismiss() }
        }

    fun custom(ctx: Context, title: String, view: View,
               okText: String = "确定", cancelText: String? = "取消",
               onOk: ((AlertDialog) -> Boolean)? = null): AlertDialog {
        val header = LayoutInflater.from(ctx).inflate(R.layout.dialog_title_close, null)
        header.findViewById<TextView>(R.id.dialogTitleText).text = title
        val builder = MaterialAlertDialogBuilder(ctx).setCustomTitle(header).setView(view)
            .setPositiveButton(okText, null)
            .setCancelable(true)
        if (cancelText != null) builder.setNegativeButton(cancelText, null)
        val dialog = builder.create()
        // Back still cancels; only a touch outside is ignored.
        dialog.setCanceledOnTouchOutside(false)
        header.findViewById<ImageButton>(R.id.dialogCloseButton).setOnClickListener { dialog.dismiss() }
        // getButton returns the buttons only once the dialog is shown, hence the handler is set
        // here.
        dialog.setOnShowListener { _ ->
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                // With no onOk, OK always closes the dialog.
                val accepted = onOk?.invoke(dialog) ?: true
                if (accepted) {
                    MotionSystem.success(okButton)
                    dialog.dismiss()
                }
            }
            val root = dialog.window?.decorView ?: view
            MotionSystem.bindTree(root)
            MotionSystem.enter(view)
        }
        dialog.show()
        return dialog
    }

    private fun polish(dialog: AlertDialog) {
        // Posted so the content view exists and is laid out before the animation runs.
        dialog.window?.decorView?.post {
            val content = dialog.findViewById<View>(android.R.id.content) ?: dialog.window?.decorView
            if (content != null) {
                MotionSystem.bindTree(content)
                MotionSystem.enter(content)
            }
        }
    }
}

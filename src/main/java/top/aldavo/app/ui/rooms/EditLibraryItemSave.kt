/*
 * Saves an edited persona back to the character library. The trimmed text is posted under the
 * URL-encoded item id inside the fragment's view lifecycle scope. On success the dialog closes and
 * the fragment reloads its library.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import java.net.URLEncoder

import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.ItemRoleEditBinding
import top.aldavo.app.ui.rooms.RoomsFragment.LibraryItem

/** 点「保存」时校验人设并提交到角色库；始终返回 false 让对话框保持打开，成功后再手动关闭。 */
internal class EditLibraryItemSave(
    private val row: ItemRoleEditBinding,
    private val fragment: RoomsFragment,
    private val item: LibraryItem,
) : (AlertDialog) -> Boolean {
    override fun invoke(dialog: AlertDialog): Boolean {
        val persona = row.rolePersonaInput.text.toString().trim()
        if (persona.isEmpty()) {
            Ui.toast(fragment.requireContext(), "人设不能为空"); return false
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val saveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Disabled while the request runs so further taps cannot start another post; it is
            // re-enabled only on failure, because success dismisses the dialog.
            saveBtn.isEnabled = false
            try {
                // Encoded so an id with reserved characters stays a single path segment.
                val id = URLEncoder.encode(item.id, "UTF-8")
                Api.post("/api/character-library/$id", JSONObject()
                    .put("persona", persona))
                Ui.toast(fragment.requireContext(), "角色库已更新")
                dialog.dismiss()
                fragment.libraryLoaded = false; fragment.loadLibrary()
            } catch (e: Exception) {
                Ui.toast(fragment.requireContext(), e.message ?: "保存失败")
                saveBtn.isEnabled = true
            }
        }
        return false
    }
}

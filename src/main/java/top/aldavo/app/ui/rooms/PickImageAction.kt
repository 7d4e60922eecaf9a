/*
 * Reading suspends, so this runs in a coroutine; the fragment's wallpaperResult field is the
 * shared handoff that gets cleared after one call.
 */
package top.aldavo.app.ui.rooms

import android.net.Uri

import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.Ui

/** 读取选中的图片并交给壁纸回调（读取失败时先提示，回调收到 null）；回调只用一次。 */
internal class PickImageAction(
    private val fragment: RoomsFragment,
    private val uri: Uri,
) {
    suspend fun run() {
        val picked = ImagePick.read(fragment.requireContext(), uri)
        if (picked == null) Ui.toast(fragment.requireContext(), "图片读取失败")
        // If no callback is pending, the read image is simply dropped.
        fragment.wallpaperResult?.invoke(picked)
        fragment.wallpaperResult = null
    }
}

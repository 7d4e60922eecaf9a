/*
 * Keeps a picked image as the pending cover or wallpaper, chosen by pickKind, and previews its
 * bytes.
 */
package top.aldavo.app.ui.publish

import android.net.Uri
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.Ui

internal suspend fun PublishActivity.pickedImage(uri: Uri) {
        // A failed read shows a toast and returns before any state changes.
        val image = ImagePick.read(this, uri, 1920) ?: return Ui.toast(this, "图片读取失败")
        if (pickKind == "cover") {
            pendingCover = image
            showImage(b.coverPreview, b.coverEmpty, image.bytes, null)
        } else {
            pendingWallpaper = image
            showImage(b.wallpaperPreview, b.wallpaperEmpty, image.bytes, null)
        }
    }

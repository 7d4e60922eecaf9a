/*
 * Copies a local file into shared storage through MediaStore and returns the new entry's Uri.
 * Images go under Pictures/Aldavo and other types under Download/aldavo. The entry is created
 * pending, filled by a cancellable chunked copy, then published. On failure it is deleted and the
 * error is rethrown.
 */
package top.aldavo.app.core

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun saveToPublic(context: Context, mime: String, name: String, file: File): Uri {
    val resolver = context.contentResolver
    val image = mime.startsWith("image/")
    // RELATIVE_PATH, IS_PENDING and MediaStore.Downloads need API 29, so older versions are
    // refused.
    if (Build.VERSION.SDK_INT < 29) throw IllegalStateException("Android 9 及以下请通过系统文件选择器保存")
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, AttachmentClient.safeName(name))
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            if (image) Environment.DIRECTORY_PICTURES + "/Aldavo" else Environment.DIRECTORY_DOWNLOADS + "/aldavo"
        )
        // A pending entry stays hidden from other apps until the copy finishes.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(
        if (image) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        values
    ) ?: throw IllegalStateException("无法创建目标文件")
    try {
        resolver.openOutputStream(uri)?.use { output ->
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    // Checks for cancellation before each 8 KB read, so cancelling stops the copy
                    // and triggers the cleanup below.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        } ?: throw IllegalStateException("无法保存文件")
        // Only IS_PENDING=0 is sent, which publishes the entry and leaves the other columns as
        // they are.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    } catch (error: Exception) {
        runCatching { resolver.delete(uri, null, null) }
        throw error
    }
}

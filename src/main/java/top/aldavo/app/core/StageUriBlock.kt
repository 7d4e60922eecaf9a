/*
 * Copies one Uri's content into a private staging folder and returns it as a PendingAttachment.
 * Name and size come from the resolver query, and the MIME type from the resolver or the file
 * extension. The bytes are streamed with space and cancellation checks and progress reports, and a
 * partial copy is deleted on failure.
 */
package top.aldavo.app.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class StageUriBlock(

    private val context: Context,

    private val uri: Uri,

    private val onProgress: (name: String, bytes: Long, total: Long) -> Unit,

) {

    suspend operator fun invoke(scope: CoroutineScope): PendingAttachment {

        val resolver = context.contentResolver

        var name = "attachment"

        var size = -1L

        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {

            if (it.moveToFirst()) {

                name = it.getString(0).orEmpty().ifBlank { name }

                // A null SIZE column becomes -1, meaning unknown; later checks treat any negative
                // size as unknown.
                size = if (it.isNull(1)) -1L else it.getLong(1)

            }

        }

        name = AttachmentClient.safeName(name)

        var type = resolver.getType(uri).orEmpty()

        // The extension is used only when the resolver type is missing or generic.
        if (type.isBlank() || type == "application/octet-stream") {

            val ext = name.substringAfterLast('.', "").lowercase()

            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"

        }

        val dir = File(context.filesDir, "pending_attachments").apply { mkdirs() }

        // This early check is skipped when the size is zero or unknown.
        if (size > 0 && !AttachmentClient.hasStagingSpace(dir, size)) error("应用存储空间不足，无法准备 $name")

        val file = AttachmentClient.uniqueFile(dir, name)

        var copied = false

        try {

            resolver.openInputStream(uri).use { input ->

                if (input == null) error("无法读取所选文件")

                file.outputStream().buffered().use { output ->

                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

                    var done = 0L

                    while (true) {

                        scope.coroutineContext.ensureActive()

                        val read = input.read(buffer)

                        if (read < 0) break

                        scope.coroutineContext.ensureActive()

                        // With size 1000, done 200 and read 8192, guard is 8192; with done 900 and
                        // read 50, it is 100.
                        val guard = if (size >= 0) maxOf(read.toLong(), (size - done).coerceAtLeast(0L)) else read.toLong()

                        // Require room for the rest of the reported size, or for this chunk when the size is unknown.

                        if (!AttachmentClient.hasStagingSpace(dir, guard)) error("应用存储空间不足，无法准备 $name")

                        output.write(buffer, 0, read)

                        done += read

                        onProgress(name, done, size)

                    }

                }

            }

            copied = true

        } finally {

            // copied is set only after the copy finishes, so cancellation or an error leaves no
            // partial file behind.
            if (!copied) file.delete()

        }

        // An untyped file that decodes as an image is labelled JPEG.
        if (type == "application/octet-stream" && AttachmentClient.isDecodableImage(file)) type = "image/jpeg"

        // The size comes from the written file, not the resolver's reported value.
        return PendingAttachment(file = file, name = name, mime = type, size = file.length())

    }

}

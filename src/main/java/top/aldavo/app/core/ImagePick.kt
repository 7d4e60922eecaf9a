/*
 * Turns a content Uri into upload-ready JPEG bytes. The source is first copied to a size-capped
 * temp file, then its bounds are read, it is decoded with power-of-two subsampling, and it is
 * re-encoded at falling quality. Any exception or OutOfMemoryError yields null, and the temp file
 * is deleted on every path. inlineFromUri turns that null into an IOException, and
 * Picked.multipart wraps the result as a one-part form.
 */
package top.aldavo.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 选图与压缩：读取图片 -> 缩放到不超过 maxDim -> JPEG 压缩到不超过 ~5MB。
 * 返回可直接上传的 [Picked]，失败时返回 null。
 */
object ImagePick {

    private const val MAX_UPLOAD_BYTES = 5 * 1024 * 1024
    /**
     * This caps the raw source before decoding, while MAX_UPLOAD_BYTES caps the encoded JPEG.
     */
    private const val MAX_SOURCE_BYTES = 25L * 1024 * 1024

    data class Picked(val bytes: ByteArray, val fileName: String, val mime: String) {
        /** A form body whose only part is this image, under the name [field]. */
        fun multipart(field: String): MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(field, fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
    }

    /** Like [read], but a failure throws instead of returning null. */
    suspend fun inlineFromUri(ctx: Context, uri: Uri): Picked =
        read(ctx, uri) ?: throw IOException("图片读取失败")

    suspend fun read(ctx: Context, uri: Uri, maxDim: Int = 1600): Picked? = withContext(Dispatchers.IO) {
        var created: File? = null
        try {
            val resolver = ctx.contentResolver
            // A file allows the two decodeFile passes below without opening the Uri a second time.
            val temporary = File.createTempFile("picked-image-", ".bin", ctx.cacheDir)
            created = temporary
            resolver.openInputStream(uri)?.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        // Checked once per 32 KiB chunk, so a cancelled pick stops copying early.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_SOURCE_BYTES) throw IOException("图片文件过大")
                        output.write(buffer, 0, read)
                    }
                }
            } ?: return@withContext null

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temporary.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
            var sample = 1
            // 4000×3000 with maxDim 1600: sample 1 gives 4000, sample 2 gives 2000, sample 4 gives
            // 1000×750, so sample is 4.
            while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) sample *= 2
            val bitmap = BitmapFactory.decodeFile(
                temporary.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@withContext null
            try {
                val out = ByteArrayOutputStream()
                // The loop tries quality 88, 76, 64 and then 52, and stops early once the bytes
                // fit.
                var quality = 88
                var bytes: ByteArray
                do {
                    out.reset()
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return@withContext null
                    bytes = out.toByteArray()
                    quality -= 12
                } while (bytes.size > MAX_UPLOAD_BYTES && quality >= 52)
                // Still over 5 MiB at quality 52 means the image is rejected.
                if (bytes.size > MAX_UPLOAD_BYTES) return@withContext null
                Picked(bytes, "upload.jpg", "image/jpeg")
            } finally {
                // Runs on every exit from the compress block, including the early null returns.
                bitmap.recycle()
            }
        } catch (_: OutOfMemoryError) {
            null
        } catch (_: Exception) {
            null
        } finally {
            // Runs after every return and catch, so no temp file is left in the cache directory.
            created?.delete()
        }
    }
}

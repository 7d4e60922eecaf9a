package top.aldavo.app.core

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * A multipart/form-data POST of one staged file, streamed from disk so progress is reported per
 * chunk written. The file's real name, type and size go along as form fields, since the file
 * part itself carries a fixed file name.
 */
class MultipartBuilder(private val fieldName: String, private val item: PendingAttachment) {

    /** Sent through Api (cookies, error mapping); cancelling the coroutine cancels the call. */
    suspend fun upload(
        fileName: String,
        url: String,
        fields: Map<String, String> = emptyMap(),
        onProgress: (sent: Long, total: Long) -> Unit,
    ): Any {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("name", item.name)
            .addFormDataPart("mime", item.mime)
            .addFormDataPart("size", item.file.length().toString())
            .apply { fields.forEach { (key, value) -> addFormDataPart(key, value) } }
            .addFormDataPart(fieldName, fileName, FileBody(onProgress))
            .build()
        return Api.post(url, multipart = body)
    }

    private inner class FileBody(private val onProgress: (Long, Long) -> Unit) : RequestBody() {
        override fun contentType(): MediaType? = item.mime.toMediaTypeOrNull()

        override fun contentLength(): Long = item.file.length()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            var sent = 0L
            item.file.source().use { source ->
                while (true) {
                    val read = source.read(sink.buffer, 8192L)
                    if (read < 0) break
                    sink.flush()
                    sent += read
                    onProgress(sent, total)
                }
            }
        }
    }
}

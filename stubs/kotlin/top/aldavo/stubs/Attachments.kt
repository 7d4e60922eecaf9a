/*
 * Stand-in backend (see StubServer.kt): message attachments — the upload, its cancel, and the
 * download.
 *
 * POST /api/uploads/upload takes multipart/form-data: the bytes in the part "file" (its file name
 * is ignored), and the fields name, mime, size, sha256 and key. The stand-in checks the bytes
 * against size and sha256 as the app does, refuses files over attachments.max_bytes (413), and
 * treats key as idempotent: the same key from the same user returns the upload it already made.
 * The reply is the attachment object messages carry (id, name, mime, size, sha256, is_image,
 * state, download_url, created_at).
 *
 * An upload not yet sent may be withdrawn (DELETE /api/attachments/uploads/{id or key}); its
 * download then answers 410. Sending it in a DM (Dms.kt) lets the peer download it too.
 */
package top.aldavo.stubs

import org.json.JSONObject

class Upload(
    val id: String,
    val owner: String,
    val key: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val sha256: String,
) {
    val createdAt = Store.now()
    var messageId: Long? = null                   // set once sent in a message
    val viewers = LinkedHashSet<String>()          // who may download it besides the owner

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("mime", mime)
        .put("size", bytes.size)
        .put("sha256", sha256)
        .put("is_image", mime.startsWith("image/"))
        .put("state", "ready")
        .put("download_url", "/api/attachments/$id")
        .put("created_at", createdAt)
}

object Attachments : Area {
    val uploads = LinkedHashMap<String, Upload>()
    private val withdrawn = HashSet<String>()

    override fun routes(r: Router) {
        // Unlocked so a large body is read outside the Store lock.
        r.post("/api/uploads/upload", locked = false) { req ->
            val user = synchronized(Store) { req.user() }
            val parts = req.multipart()
            val file = parts["file"]?.takeIf { it.fileName != null } ?: throw HttpError(400, "缺少文件")
            val limit = Config.int("attachments.max_bytes", 25 * 1024 * 1024)
            if (file.bytes.size > limit) throw HttpError(413, "文件超过 ${limit / 1024 / 1024} MB 上限")
            parts["size"]?.text?.toLongOrNull()?.let {
                if (it != file.bytes.size.toLong()) throw HttpError(400, "文件大小不一致，请重新上传")
            }
            val sha256 = hexDigest("SHA-256", file.bytes)
            parts["sha256"]?.text?.takeIf { it.isNotBlank() }?.let {
                if (!it.equals(sha256, ignoreCase = true)) throw HttpError(400, "文件校验失败，请重新上传")
            }
            val key = parts["key"]?.text.orEmpty()
            synchronized(Store) {
                uploads.values.firstOrNull { key.isNotEmpty() && it.owner == user.username && it.key == key }?.toJson()
                    ?: Upload(
                        Store.token(12), user.username, key,
                        parts["name"]?.text?.trim().orEmpty().ifEmpty { "attachment" },
                        parts["mime"]?.text?.trim().orEmpty().ifEmpty { "application/octet-stream" },
                        file.bytes, sha256,
                    ).also { uploads[it.id] = it }.toJson()
            }
        }

        // Idempotent for the app: an unknown id is 404, which it ignores.
        r.delete("/api/attachments/uploads/{id}") { req ->
            val user = req.user()
            val id = req.param("id")
            val upload = uploads[id]?.takeIf { it.owner == user.username }
                ?: uploads.values.firstOrNull { it.owner == user.username && it.key == id }
                ?: throw HttpError(404, "上传不存在")
            if (upload.messageId != null) throw HttpError(409, "附件已发送")
            uploads.remove(upload.id)
            withdrawn += upload.id
            JSONObject().put("ok", true)
        }

        // 404 also for someone the attachment was not sent to (403 would read as a lost login).
        r.get("/api/attachments/{id}") { req ->
            val user = req.user()
            val id = req.param("id")
            val upload = uploads[id]?.takeIf { it.owner == user.username || user.username in it.viewers }
                ?: throw HttpError(if (id in withdrawn) 410 else 404, if (id in withdrawn) "附件已过期" else "附件不存在")
            req.sendBytes(upload.bytes, upload.mime)
        }
    }
}

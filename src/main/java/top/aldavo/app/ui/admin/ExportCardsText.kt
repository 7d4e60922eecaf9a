package top.aldavo.app.ui.admin

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException

/** 导出某批次为纯文本 */
private suspend fun exportCardsText(batch: String): String {
    // The batch is URL-encoded so a slash in it stays inside one path segment. The !! throws if no
    // URL is returned.
    val url = Api.absoluteUrl("/api/admin/cards/export/" + URLEncoder.encode(batch, "UTF-8"))!!
    val req = Request.Builder().url(url).get().build()
    // The blocking call runs on the IO dispatcher, not on the caller's (main) thread.
    return withContext(Dispatchers.IO) {
        Api.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "导出失败 HTTP ${resp.code}", null)
            // A response without a body yields an empty string, not null.
            resp.body?.string().orEmpty()
        }
    }
}

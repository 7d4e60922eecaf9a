/*
 * Stand-in backend (see StubServer.kt): AI expand, POST /api/ai-expand/stream. A STAND-IN: there
 * is no model behind it. The "expansion" is plain text put together from the request itself — a
 * discuss round echoes the user's latest note, a draft round joins the existing text and the
 * user's notes — streamed the way the app reads it: data: lines carrying meta, reasoning_token
 * (only when the account has thinking on), token pieces, then done with the whole text.
 */
package top.aldavo.stubs

import org.json.JSONObject

object AiExpand : Area {
    override fun routes(r: Router) {
        r.post("/api/ai-expand/stream", locked = false) { req ->
            val user = synchronized(Store) { req.user() }
            val b = req.body
            val name = b.optString("name").trim()
            val subject = when (val kind = b.optString("kind")) {
                "background" -> "房间背景"
                "user_persona" -> "玩家人设"
                "ai_persona" -> if (name.isEmpty()) throw HttpError(400, "请先填写角色名") else "「$name」的人设"
                else -> throw HttpError(400, "未知的扩写类型：$kind")
            }
            val notes = b.optJSONArray("messages").objects()
                .filter { it.optString("role") == "user" }.map { it.optString("content").trim() }.filter { it.isNotEmpty() }
            val text = when (b.optString("action")) {
                "discuss" -> "好的，关于$subject，已记下：${notes.lastOrNull() ?: throw HttpError(400, "请先写下你的想法")}。可以继续补充，或点「整理描述」生成完整稿。"
                "draft" -> (listOf(b.optString("existing").trim()) + notes).filter { it.isNotEmpty() }.distinct()
                    .joinToString("\n").ifEmpty { throw HttpError(400, "还没有可整理的内容") }
                else -> throw HttpError(400, "未知的操作")
            }

            val send = req.openEventStream()
            send(JSONObject().put("type", "meta").put("model", user.model).put("thinking", user.thinking == "on"))
            if (user.thinking == "on") send(JSONObject().put("type", "reasoning_token").put("content", "整理$subject 的要点。"))
            text.chunked(6).forEach { send(JSONObject().put("type", "token").put("content", it)) }
            send(JSONObject().put("type", "done").put("content", text))
            Handled
        }
    }
}

/*
 * Stand-in for the AI behind chat rooms (Chat.kt); no model is involved. Each reply, prompt and
 * summary is plain text derived from its input (the role, the member's persona, the message), so
 * a test can tell which message a reply answers.
 */
package top.aldavo.stubs

import org.json.JSONObject

object ChatAi {
    class Reply(val reasoning: String, val content: String)

    /** [role]'s answer to [message], sent by [speaker] (whose room persona is [persona]). */
    fun reply(role: RoomRole, speaker: String, persona: String, message: String): Reply {
        val said = message.replace(Regex("@\\S+\\s*"), " ").trim().ifEmpty { message.trim() }
        val who = if (persona.isBlank()) speaker else "$speaker（${persona.take(20)}）"
        val reasoning = "$who 说「${said.take(40)}」。${role.name} 按自己的设定回应。"
        val tone = if (role.persona.isBlank()) "" else "（${role.persona.take(20)}）"
        return Reply(reasoning, "${role.name}$tone：关于「${said.take(80)}」，我听到了，$speaker。")
    }

    /** Pieces of a text as they are streamed, a few characters each. */
    fun chunks(text: String): List<String> = text.chunked(4)

    /** The banner text for [messages], oldest first. */
    fun summary(messages: List<JSONObject>): String =
        "前情提要：" + messages.joinToString("；") {
            it.optString("display_name").ifBlank { it.optString("speaker") } + "：" + it.optString("content").take(12)
        }.take(300)

    fun avatarPrompt(role: RoomRole): String =
        "${role.name} 的头像，${role.persona.ifBlank { "神情自然" }.take(40)}，半身，柔和光线"

    fun voicePrompt(role: RoomRole): String =
        "${role.name} 的声音，${role.persona.ifBlank { "语气平和" }.take(40)}"

    fun previewText(role: RoomRole): String = "你好，我是${role.name}。"
}

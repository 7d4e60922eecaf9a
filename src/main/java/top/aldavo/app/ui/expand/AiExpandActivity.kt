/*
 * Runs a multi-turn chat screen that helps the user expand a description, then hands the finished
 * text back to whoever started it. launch keeps the caller's callback in a process-wide map under
 * a fresh random session id and passes only that id and plain strings through the Intent. Each
 * send or draft press adds to the messages history, adds chat bubbles, and streams backend events
 * into the newest assistant bubble. The generating flag, set by setBusy, lets only one stream run
 * at a time. A callback leaves the map when Apply invokes it, or in onDestroy when the activity
 * finishes without applying.
 */
package top.aldavo.app.ui.expand

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityAiExpandBinding
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 引导式 AI 描述扩写。
 * 多轮对话：调 POST /api/ai-expand/stream（action=discuss/draft，逐事件流式返回），可收起的思考过程，
 * 应用按钮把整理好的描述交给调用方的回调。
 */
class AiExpandActivity : SkinActivity() {

    companion object {
        private const val EXTRA_KIND = "expand_kind"
        private const val EXTRA_NAME = "expand_name"
        private const val EXTRA_BACKGROUND = "expand_background"
        private const val EXTRA_EXISTING = "expand_existing"
        private const val EXTRA_LABEL = "expand_label"
        private const val EXTRA_SESSION = "expand_session"

        // 回调无法放进 Intent extra，按会话 id 在进程内暂存
        private val callbacks = ConcurrentHashMap<String, (String) -> Unit>()

        /**
         * The callback is stored before startActivity, so it is already in the map when the new
         * activity reads its session id. Each call gets its own UUID, so callbacks from separate
         * launches never overwrite each other.
         */
        fun launch(
            activity: AppCompatActivity, kind: String, name: String, background: String,
            existing: String, label: String, onApply: (String) -> Unit,
        ) {
            val session = UUID.randomUUID().toString()
            callbacks[session] = onApply
            Intent(activity, AiExpandActivity::class.java).apply {
                putExtra(EXTRA_SESSION, session)
                putExtra(EXTRA_KIND, kind)
                putExtra(EXTRA_NAME, name)
                putExtra(EXTRA_BACKGROUND, background)
                putExtra(EXTRA_EXISTING, existing)
                putExtra(EXTRA_LABEL, label)
                activity.startActivity(this)
            }
        }
    }

    private lateinit var viewBinding: ActivityAiExpandBinding

    /** 多轮对话历史（{role, content}），逐轮带给后端作多轮上下文。 */
    private val messages = mutableListOf<JSONObject>()
    /**
     * Only setBusy changes this. runExpand returns at once while it is true, so a press during a
     * stream is dropped, not queued.
     */
    private var generating = false
    /** 是否已点应用按钮 —— 控制离开时是否清理未取用的回调。 */
    private var applied = false

    /**
     * Holds one assistant bubble's views, so the stream handler keeps writing into this turn's
     * bubble even after later bubbles are added.
     */
    private data class AssistantViews(val content: TextView, val reasoningHeader: TextView, val reasoning: TextView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityAiExpandBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.titleText.text = intent.getStringExtra(EXTRA_LABEL) ?: "AI 扩写"
        /**
         * The draft is set before the watcher below is attached, which is why the apply button's
         * first state is set by hand afterwards.
         */
        viewBinding.draftInput.setText(intent.getStringExtra(EXTRA_EXISTING) ?: "")

        viewBinding.backButton.setOnClickListener { finish() }
        viewBinding.sendButton.setOnClickListener { runExpand("discuss") }
        viewBinding.draftButton.setOnClickListener { runExpand("draft") }
        viewBinding.applyButton.setOnClickListener {
            val text = viewBinding.draftInput.text.toString().trim()
            if (text.isBlank()) return@setOnClickListener
            applied = true
            // launch only stores UUID keys, so a missing session extra matches no callback and the
            // screen just closes.
            val sessionId = intent.getStringExtra(EXTRA_SESSION).orEmpty()
            // remove 保证回调只调用一次；未命中则忽略
            callbacks.remove(sessionId)?.invoke(text)
            finish()
        }

        // 整理好的描述为空时不可应用
        viewBinding.draftInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewBinding.applyButton.isEnabled = !s.isNullOrBlank()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        /**
         * The watcher fires only on later changes, so the apply button's state for the prefilled
         * draft is set here.
         */
        viewBinding.applyButton.isEnabled = viewBinding.draftInput.text.isNotBlank()

        lifecycleScope.launch {
            // A network failure or a non-object reply becomes null through runCatching, and the
            // label stays as it was. A later meta event from a stream overwrites it.
            runCatching { Api.get("/api/me") as JSONObject }.getOrNull()?.let {
                viewBinding.modelText.text = it.optString("model") +
                    if (it.optString("thinking") == "on") " · 思考开启" else ""
            }
        }
    }

    /**
     * "discuss" needs a non-blank prompt and adds it to history as a user turn. "draft" adds no
     * user turn and sends the history as it stands, plus the current draft text.
     */
    private fun runExpand(action: String) {
        if (generating) return
        val prompt = viewBinding.promptInput.text.toString().trim()
        if (action == "discuss") {
            if (prompt.isBlank()) return
            messages.add(JSONObject().put("role", "user").put("content", prompt))
            addUserMessage(prompt)
            viewBinding.promptInput.setText("")
        }

        // The bubble is created before the request, so its "…" placeholder shows until the first
        // token arrives.
        val views = addAssistantMessage()
        setBusy(true)

        lifecycleScope.launch {
            var content = ""
            var reasoning = ""
            var errorMessage: String? = null
            try {
                val body = JSONObject()
                    .put("kind", intent.getStringExtra(EXTRA_KIND).orEmpty())
                    .put("name", intent.getStringExtra(EXTRA_NAME).orEmpty())
                    .put("background", intent.getStringExtra(EXTRA_BACKGROUND).orEmpty())
                    .put("existing", viewBinding.draftInput.text.toString())
                    .put("messages", JSONArray(messages))
                    .put("action", action)
                // View updates go through runOnUiThread. The content and reasoning strings are
                // built up inside the handler, so each update copies them into a snapshot first.
                // Without the copy, the posted block would read the variable later and might show
                // newer text.
                Api.streamPost("/api/ai-expand/stream", body) { event ->
                    when (event.optString("type")) {
                        "meta" -> runOnUiThread {
                            viewBinding.modelText.text = event.optString("model") +
                                if (event.optBoolean("thinking")) " · 思考开启" else ""
                        }
                        "token" -> {
                            content += event.optString("content")
                            val snapshot = content
                            runOnUiThread {
                                views.content.text = snapshot
                                scrollToBottom()
                            }
                        }
                        "reasoning_token" -> {
                            reasoning += event.optString("content")
                            val snapshot = reasoning
                            runOnUiThread {
                                views.reasoningHeader.visibility = View.VISIBLE
                                views.reasoning.text = snapshot
                            }
                        }
                        "done" -> {
                            // 终稿非空时覆盖逐 token 累积的内容
                            val done = event.optString("content")
                            // For example, tokens "A" and "B" build "AB". A done event with blank
                            // content keeps "AB", and one with "ABC" replaces it.
                            if (done.isNotBlank()) content = done
                        }
                        "error" -> errorMessage = event.optString("message").ifBlank { "扩写失败" }
                    }
                }
                errorMessage?.let { throw IllegalStateException(it) }
                // If the stream ends with no content and no error, no assistant turn is stored and
                // the bubble keeps whatever it last showed.
                if (content.isNotBlank()) {
                    messages.add(JSONObject().put("role", "assistant").put("content", content.trim()))
                    views.content.text = content.trim()
                    // 整理描述轮：把最终版本填进输入框
                    if (action == "draft") viewBinding.draftInput.setText(content.trim())
                }
            } catch (e: Exception) {
                views.content.text = e.message ?: "扩写失败"
                Ui.toast(this@AiExpandActivity, e.message ?: "扩写失败")
            } finally {
                // Runs on success and on failure, so the buttons are always enabled again.
                setBusy(false)
            }
        }
    }

    private fun addUserMessage(text: String) {
        val bubble = messageText(text, mine = true)
        viewBinding.threadContainer.addView(bubble)
        scrollToBottom()
    }

    private fun addAssistantMessage(): AssistantViews {
        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = bubbleDrawable(R.color.bg_card)
            layoutParams = LinearLayout.LayoutParams(
                (resources.displayMetrics.widthPixels * 0.86f).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(0, 0, 0, dp(12)) }
        }
        // 可收起的思考过程（默认隐藏，收到 reasoning_token 才出现）
        val reasoningView = TextView(this).apply {
            setTextColor(skinColor(context, R.color.text_muted))
            textSize = 12.5f
            visibility = View.GONE
        }
        val reasoningHeader = TextView(this).apply {
            text = "思考过程  ▶"
            setTextColor(skinColor(context, R.color.text_secondary))
            textSize = 12.5f
            visibility = View.GONE
            setPadding(0, 0, 0, dp(6))
            // Each tap toggles the reasoning text between shown and hidden, and flips the arrow to
            // match.
            setOnClickListener {
                val collapsed = reasoningView.visibility == View.GONE
                reasoningView.visibility = if (collapsed) View.VISIBLE else View.GONE
                text = if (collapsed) "思考过程  ▼" else "思考过程  ▶"
            }
        }
        val content = TextView(this).apply {
            text = "…"
            setTextColor(skinColor(context, R.color.text_primary))
            textSize = 15f
        }
        // The order is header, then reasoning, then answer, so the collapsible thinking sits above
        // the reply.
        bubble.addView(reasoningHeader)
        bubble.addView(reasoningView)
        bubble.addView(content)
        viewBinding.threadContainer.addView(bubble)
        scrollToBottom()
        return AssistantViews(content, reasoningHeader, reasoningView)
    }

    /**
     * Bubbles with mine set to true use the accent color with white text and sit at the end. Other
     * bubbles use the card color and sit at the start.
     */
    private fun messageText(text: String, mine: Boolean): TextView = TextView(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(skinColor(context, if (mine) R.color.white else R.color.text_primary))
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = bubbleDrawable(if (mine) R.color.accent else R.color.bg_card)
        layoutParams = LinearLayout.LayoutParams(
            (resources.displayMetrics.widthPixels * 0.86f).toInt(),
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = if (mine) Gravity.END else Gravity.START
            setMargins(0, 0, 0, dp(12))
        }
    }

    private fun bubbleDrawable(colorRes: Int) = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(skinColor(this@AiExpandActivity, colorRes))
    }

    /**
     * The apply button and draft input are not touched here, so the user can still edit or apply
     * while a stream is running.
     */
    private fun setBusy(busy: Boolean) {
        generating = busy
        viewBinding.sendButton.isEnabled = !busy
        viewBinding.draftButton.isEnabled = !busy
        viewBinding.promptInput.isEnabled = !busy
    }

    /**
     * Converts dp to whole pixels, dropping the fraction. At density 2.75, 12 dp is 33 px.
     */
    private fun dp(value: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics,
    ).toInt()

    private fun scrollToBottom() {
        // post waits until after the next layout, so fullScroll sees the height of the bubble that
        // was just added.
        viewBinding.threadScroll.post { viewBinding.threadScroll.fullScroll(View.FOCUS_DOWN) }
    }

    override fun onDestroy() {
        // 未应用就离开时清掉暂存的回调，免得泄漏
        if (isFinishing && !applied) {
            callbacks.remove(intent.getStringExtra(EXTRA_SESSION).orEmpty())
        }
        super.onDestroy()
    }
}

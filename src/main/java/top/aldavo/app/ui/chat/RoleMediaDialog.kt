/*
 * Shows a bottom sheet for viewing and regenerating a chat role's avatar and voice. show fetches
 * the role's media record once, fills the inflated layout from it, and then wires buttons that
 * each post to an endpoint under the same encoded room and role path. Successful paid actions
 * refresh the session's points. One MediaPlayer reference is shared by both play handlers and the
 * dismiss listener, so a new playback releases the previous one. The sheet opens only after the
 * first fetch succeeds; if it fails, a toast appears and nothing opens.
 */
package top.aldavo.app.ui.chat

import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SoftBottomSheet
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogRoleMediaBinding

object RoleMediaDialog {

    /**
     * Returns at once, because all network and view work runs in a coroutine on the given scope.
     * Room and role are URL-encoded once and reused in every path, so each stays a single path
     * segment; for example, "a b" becomes "a+b" and "x/y" becomes "x%2Fy".
     */
    fun show(activity: AppCompatActivity, scope: CoroutineScope, roomName: String, roleId: String) {
        val encodedRoom = URLEncoder.encode(roomName, "UTF-8")
        val encodedRole = URLEncoder.encode(roleId, "UTF-8")
        scope.launch {
            // Any failure of the initial request shows the exception message, or a fallback text,
            // and leaves the launched block, so no sheet is built.
            val data = try {
                Api.asObj(Api.get("/api/rooms/$encodedRoom/roles/$encodedRole/media"))
            } catch (e: Exception) {
                Ui.toast(activity, e.message ?: "角色资产加载失败")
                return@launch
            }
            // If role or costs is missing, an empty object is used instead, so optString gives ""
            // and optInt gives 0; the avatar button then reads "生成 4 张（0 积分）".
            val role = data.optJSONObject("role") ?: JSONObject()
            val canEdit = data.optBoolean("can_edit")
            val costs = data.optJSONObject("costs") ?: JSONObject()
            val binding = DialogRoleMediaBinding.inflate(LayoutInflater.from(activity))
            // Holds the last started preview player; every play handler and the sheet's dismiss
            // listener read and replace this one variable.
            var player: MediaPlayer? = null
            // A blank name falls back to "AI", and a blank avatar becomes null rather than an
            // empty URL.
            binding.currentAvatar.bind(
                role.optString("name").ifBlank { "AI" },
                role.optString("avatar").ifBlank { null },
            )
            // canEdit switches each edit section and its read-only hint in opposite directions, so
            // exactly one of each pair is shown.
            binding.avatarEditSection.visibility = if (canEdit) View.VISIBLE else View.GONE
            binding.avatarReadonlyHint.visibility = if (canEdit) View.GONE else View.VISIBLE
            binding.voiceEditSection.visibility = if (canEdit) View.VISIBLE else View.GONE
            binding.voiceReadonlyHint.visibility = if (canEdit) View.GONE else View.VISIBLE
            binding.avatarPromptInput.setText(role.optString("avatar_prompt"))
            binding.voicePromptInput.setText(role.optString("voice_prompt"))
            binding.voicePreviewTextInput.setText(role.optString("voice_preview_text"))
            binding.avatarGenerateButton.text = "生成 4 张（${costs.optInt("avatar_four")} 积分）"
            binding.voiceGenerateButton.text =
                (if (role.optBoolean("has_voice")) "重新生成音色" else "生成音色与试听") +
                    "（${costs.optInt("voice")} 积分）"
            // A blank preview is passed as null, and the play button is made visible only when the
            // resolved URL is non-null.
            val previewUrl = Api.absoluteUrl(role.optString("voice_preview").ifBlank { null })
            if (previewUrl != null) {
                binding.voicePlayButton.visibility = View.VISIBLE
                // The earlier player is released before a new one is created, so two previews
                // never overlap. Playback starts only once asynchronous preparation finishes.
                binding.voicePlayButton.setOnClickListener {
                    player?.release()
                    MediaPlayer().also { next ->
                        next.setDataSource(previewUrl)
                        next.setOnPreparedListener { it.start() }
                        next.setOnCompletionListener { it.release() }
                        next.prepareAsync()
                        player = next
                    }
                }
            }

            // Asks the server to write an avatar prompt, puts the returned text in the input, and
            // then refreshes points.
            binding.avatarPromptButton.setOnClickListener {
                scope.launch {
                    try {
                        val next = Api.asObj(Api.post("/api/rooms/$encodedRoom/roles/$encodedRole/avatar-prompt", JSONObject()))
                        binding.avatarPromptInput.setText(next.optString("avatar_prompt"))
                        Session.refreshPoints()
                    } catch (e: Exception) {
                        Ui.toast(activity, e.message ?: "头像文案生成失败")
                    }
                }
            }
            // The trimmed prompt must be non-empty. After that the button is disabled until the
            // finally block, which blocks repeated taps while a request is running.
            binding.avatarGenerateButton.setOnClickListener {
                val prompt = binding.avatarPromptInput.text.toString().trim()
                if (prompt.isEmpty()) {
                    Ui.toast(activity, "请先填写头像设计文案")
                    return@setOnClickListener
                }
                binding.avatarGenerateButton.isEnabled = false
                binding.avatarGenerateButton.text = "正在生成 4 张头像…"
                scope.launch {
                    try {
                        val body = JSONObject()
                            .put("prompt", prompt)
                            .put("prompt_optimizer", binding.avatarOptimizeCheck.isChecked)
                        val result = Api.asObj(Api.post("/api/rooms/$encodedRoom/roles/$encodedRole/avatar-candidates", body))
                        val jobId = result.optString("job_id")
                        // Earlier candidates are cleared only after the request succeeds, so a
                        // failed attempt keeps the previous set visible.
                        binding.avatarCandidates.removeAllViews()
                        val images = result.optJSONArray("images")?.let { Api.objects(it) } ?: emptyList()
                        images.forEachIndexed { index, image ->
                            val size = activity.resources.displayMetrics.widthPixels / 5
                            val item = ImageView(activity).apply {
                                layoutParams = FrameLayout.LayoutParams(size, size).apply { setMargins(4, 4, 4, 4) }
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                Glide.with(this).load(Api.absoluteUrl(image.optString("url"))).centerCrop().into(this)
                                // A tap sends this batch's job_id and the image's position in the
                                // returned list, so the server picks the candidate by index, not
                                // by URL.
                                setOnClickListener {
                                    scope.launch {
                                        try {
                                            val saved = Api.asObj(
                                                Api.post(
                                                    "/api/rooms/$encodedRoom/roles/$encodedRole/avatar-select",
                                                    JSONObject().put("job_id", jobId).put("index", index),
                                                ),
                                            )
                                            // Timestamp query bypasses the cached old avatar
                                            binding.currentAvatar.bind(role.optString("name"), saved.optString("avatar") + "?v=${System.currentTimeMillis()}")
                                            Ui.toast(activity, "角色头像已更新")
                                        } catch (e: Exception) {
                                            Ui.toast(activity, e.message ?: "头像保存失败")
                                        }
                                    }
                                }
                                MotionSystem.bind(this, MotionSystem.Level.MICRO)
                            }
                            binding.avatarCandidates.addView(item)
                        }
                        Session.refreshPoints()
                    } catch (e: Exception) {
                        Ui.toast(activity, e.message ?: "头像生成失败")
                    } finally {
                        // Runs on success and on failure alike, so the button always returns to an
                        // enabled, regenerate state.
                        binding.avatarGenerateButton.isEnabled = true
                        binding.avatarGenerateButton.text = "重新生成 4 张"
                    }
                }
            }

            binding.voicePromptButton.setOnClickListener {
                scope.launch {
                    try {
                        val next = Api.asObj(Api.post("/api/rooms/$encodedRoom/roles/$encodedRole/voice-prompt", JSONObject()))
                        binding.voicePromptInput.setText(next.optString("voice_prompt"))
                        binding.voicePreviewTextInput.setText(next.optString("preview_text"))
                        Session.refreshPoints()
                    } catch (e: Exception) {
                        Ui.toast(activity, e.message ?: "音色文案生成失败")
                    }
                }
            }
            // Both the voice prompt and the preview text must be non-empty after trimming before
            // anything is sent.
            binding.voiceGenerateButton.setOnClickListener {
                val voicePrompt = binding.voicePromptInput.text.toString().trim()
                val previewText = binding.voicePreviewTextInput.text.toString().trim()
                if (voicePrompt.isEmpty() || previewText.isEmpty()) {
                    Ui.toast(activity, "请填写音色文案和试听文本")
                    return@setOnClickListener
                }
                binding.voiceGenerateButton.isEnabled = false
                binding.voiceGenerateButton.text = "正在创建音色…"
                scope.launch {
                    try {
                        val body = JSONObject().put("voice_prompt", voicePrompt).put("preview_text", previewText)
                        val result = Api.asObj(Api.post("/api/rooms/$encodedRoom/roles/$encodedRole/voice", body))
                        // The new preview URL is handled like the initial one: a blank value
                        // becomes null, and nothing changes on the play button.
                        val preview = Api.absoluteUrl(result.optString("preview").ifBlank { null })
                        if (preview != null) {
                            binding.voicePlayButton.visibility = View.VISIBLE
                            // Replaces the old listener so that the button plays the new preview.
                            // A timestamp query is added so the earlier cached audio is not
                            // reused.
                            binding.voicePlayButton.setOnClickListener {
                                player?.release()
                                MediaPlayer().also { next ->
                                    next.setDataSource("$preview?v=${System.currentTimeMillis()}")
                                    next.setOnPreparedListener { it.start() }
                                    next.setOnCompletionListener { it.release() }
                                    next.prepareAsync()
                                    player = next
                                }
                            }
                            // Plays the new voice at once by running the listener just installed.
                            binding.voicePlayButton.performClick()
                        }
                        Session.refreshPoints()
                        Ui.toast(activity, "音色已创建并启用")
                    } catch (e: Exception) {
                        Ui.toast(activity, e.message ?: "音色创建失败")
                    } finally {
                        binding.voiceGenerateButton.isEnabled = true
                        binding.voiceGenerateButton.text = "重新生成音色"
                    }
                }
            }
            // The title uses the role name, or "AI" if blank. Dismissing the sheet releases
            // whichever player is current, so audio stops when the sheet closes.
            SoftBottomSheet.show(
                activity,
                "${role.optString("name").ifBlank { "AI" }} · 头像与音色",
                binding.root,
            ).setOnDismissListener { player?.release() }
        }
    }
}

/*
 * Registers a new account from the username, password and confirm fields by checking them locally,
 * then posting them to the server. On success it loads the session, starts GlobalSse, refreshes
 * Badges and opens MainActivity in place of the whole auth task. Errors from either step appear in
 * the shared errorMsg view.
 */
package top.aldavo.app.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.Badges
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.databinding.ActivityRegisterBinding
import top.aldavo.app.ui.main.MainActivity

class RegisterActivity : SkinActivity() {
    private lateinit var binding: ActivityRegisterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.registerButton.setOnClickListener { doRegister() }
        // Closes this screen only, returning to the activity beneath it.
        binding.toLogin.setOnClickListener { finish() }
    }

    /**
     * Checks run in order: empty, then mismatch, then length. So a password of "abc" typed twice
     * fails only the length check. The username is trimmed but the password is not.
     */
    private fun doRegister() {
        val u = binding.usernameInput.text.toString().trim()
        val p = binding.passwordInput.text.toString()
        val cp = binding.confirmInput.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            showError("请输入名字和密码")
            return
        }
        if (p != cp) {
            showError("两次输入的密码不一致")
            return
        }
        if (p.length < 6) {
            showError("密码至少需要6个字符")
            return
        }

        MotionSystem.transitionVisibility(binding.errorMsg, false)
        // Disabling the button blocks a second submit while the request is in flight.
        binding.registerButton.isEnabled = false
        binding.registerButton.text = "注册中..."

        lifecycleScope.launch {
            try {
                Api.post("/api/register", JSONObject().put("username", u).put("password", p))
                Session.fetchMe()
                GlobalSse.start()
                Badges.refresh()
                MotionSystem.success(binding.registerButton)
                val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                // Passes the launching intent's data URI on to MainActivity.
                intent.data = getIntent().data
                startActivity(intent)
                // Clears this activity and those below it in the task, so Back cannot return to
                // the auth screens.
                finishAffinity()
            } catch (e: ApiException) {
                showError(e.message ?: "注册失败，请重试")
            } catch (e: Exception) {
                showError("注册失败，请重试")
            } finally {
                binding.registerButton.isEnabled = true
                binding.registerButton.text = "注册"
            }
        }
    }

    private fun showError(msg: String) {
        binding.errorMsg.text = msg
        MotionSystem.transitionVisibility(binding.errorMsg, true)
    }
}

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
import top.aldavo.app.databinding.ActivityLoginBinding
import top.aldavo.app.ui.main.MainActivity

class LoginActivity : SkinActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.loginButton.setOnClickListener { doLogin() }
        binding.toRegister.setOnClickListener {
            // This screen stays below, since RegisterActivity's "to login" just finishes. The room
            // link is passed on, because RegisterActivity forwards its own data to MainActivity.
            val intent = Intent(this, RegisterActivity::class.java)
            intent.data = getIntent().data
            startActivity(intent)
        }
    }

    private fun doLogin() {
        // The username is trimmed but the password is kept exactly as typed, as on registration.
        val u = binding.usernameInput.text.toString().trim()
        val p = binding.passwordInput.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            showError("请输入名字和密码")
            return
        }

        MotionSystem.transitionVisibility(binding.errorMsg, false)
        binding.loginButton.isEnabled = false
        binding.loginButton.text = "登录中..."

        lifecycleScope.launch {
            try {
                // The login call sets the session cookie that fetchMe then uses.
                Api.post("/api/login", JSONObject().put("username", u).put("password", p))
                Session.fetchMe()
                GlobalSse.start()
                Badges.refresh()
                MotionSystem.success(binding.loginButton)
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                // The room link that led here (forwarded by MainActivity) goes back with the user.
                intent.data = getIntent().data
                startActivity(intent)
                // Clears the auth screens from the task, so Back from MainActivity leaves the app.
                finishAffinity()
            } catch (e: ApiException) {
                showError(e.message ?: "登录失败，请重试")
            } catch (e: Exception) {
                showError("登录失败，请重试")
            } finally {
                binding.loginButton.isEnabled = true
                binding.loginButton.text = "登录"
            }
        }
    }

    private fun showError(msg: String) {
        binding.errorMsg.text = msg
        MotionSystem.transitionVisibility(binding.errorMsg, true)
    }
}

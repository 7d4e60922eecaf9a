package top.aldavo.app.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * 当前登录账号：缓存的 /api/me、用户名与点数，均持久化在 [prefs]，
 * 进程启动后（包括只起了 Service 的进程）可同步读取。
 * 同一个 prefs 还存放外观设置（"appearance.skin"、"dark_theme"），退出登录时保留。
 */
object Session {
    private const val KEY_USERNAME = "username"
    private const val KEY_USER = "user"
    private const val KEY_POINTS = "points"

    lateinit var prefs: SharedPreferences
        private set

    /** "" while signed out. */
    @Volatile
    var username: String = ""
        private set

    /** The cached /api/me object; callers may put fields into it. */
    @Volatile
    var currentUser: JSONObject? = null

    /** {free, monthly, balance} from /api/me or /api/me/points. */
    @Volatile
    private var points = JSONObject()

    val displayName: String
        get() = currentUser?.optString("display_name")?.ifBlank { null } ?: username

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
        username = prefs.getString(KEY_USERNAME, "").orEmpty()
        currentUser = stored(KEY_USER)
        points = stored(KEY_POINTS) ?: JSONObject()
    }

    private fun stored(key: String): JSONObject? =
        prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun isLoggedIn(): Boolean = username.isNotBlank()

    fun isBanned(): Boolean = currentUser?.optString("status") == "banned"

    fun totalPoints(): Int = points.optInt("free") + points.optInt("monthly") + points.optInt("balance")

    /** GET /api/me: stores the user, its username and its points. Errors are thrown to the caller. */
    suspend fun fetchMe(): JSONObject {
        val me = Api.asObj(Api.get("/api/me"))
        currentUser = me
        username = me.optString("username")
        me.optJSONObject("points")?.let { points = it }
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_USER, me.toString())
            .putString(KEY_POINTS, points.toString())
            .apply()
        // Transfers this account left waiting (logout, expired session) continue.
        AttachmentUploadQueue.resumeForSignedInAccount()
        AttachmentDownloadQueue.resumeForSignedInAccount()
        return me
    }

    /**
     * GET /api/me/points. Callers run it after their own action succeeded, so a failure here is
     * swallowed and the old points stay; only cancellation is passed on.
     */
    suspend fun refreshPoints() {
        try {
            points = Api.asObj(Api.get("/api/me/points"))
            prefs.edit().putString(KEY_POINTS, points.toString()).apply()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** Ends the session on the server (POST /api/logout), then locally. Never throws. */
    suspend fun logout() {
        // Any failure, the session being already expired included, still signs out locally.
        try {
            Api.post("/api/logout")
        } catch (_: Exception) {
        }
        clearLocal()
    }

    /** Drops the account without a network call. The skin and theme settings stay. */
    fun clearLocal() {
        GlobalSse.stop()
        // Paused while the name is still known; they resume when this account signs in again.
        AttachmentUploadQueue.pauseForLogout(username)
        AttachmentDownloadQueue.pauseForLogout(username)
        currentUser = null
        username = ""
        points = JSONObject()
        prefs.edit().remove(KEY_USERNAME).remove(KEY_USER).remove(KEY_POINTS).apply()
        Api.clearCookies()
    }
}

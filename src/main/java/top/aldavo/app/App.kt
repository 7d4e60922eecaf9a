package top.aldavo.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentDownloadQueue
import top.aldavo.app.core.AttachmentUploadQueue
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session

/**
 * 应用入口：在任何页面或服务之前完成各单例的初始化，并按保存的选择设定深色模式。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Session first: SkinActivity reads the skin from its prefs, and the cache keys rows by
        // its username.
        Session.init(this)
        Api.init(this)
        LocalMessageCache.init(this)
        GlobalSse.init(this)
        MotionSystem.install(this)
        // The transfer queues reload their jobs; the signed-in account's waiting work is scheduled.
        AttachmentUploadQueue.init(this)
        AttachmentDownloadQueue.init(this)
        if (Session.isLoggedIn()) {
            AttachmentUploadQueue.resumeForSignedInAccount()
            AttachmentDownloadQueue.resumeForSignedInAccount()
        }
        // No saved choice follows the system setting.
        val prefs = Session.prefs
        AppCompatDelegate.setDefaultNightMode(
            when {
                !prefs.contains("dark_theme") -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                prefs.getBoolean("dark_theme", false) -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_NO
            }
        )
    }
}

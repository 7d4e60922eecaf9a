package top.aldavo.app.core

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 所有页面的基类：在布局创建前套用当前皮肤的主题；
 * 皮肤在本页位于后台时被换掉，回到前台即重建。
 * 也在这里把前后台切换交给 Updater（自动检查更新、安装权限回流）。
 */
open class SkinActivity : AppCompatActivity() {
    private var skinId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val skin = SkinManager.current()
        skinId = skin.id
        setTheme(skin.style)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (SkinManager.current().id != skinId) {
            recreate()
            return
        }
        Updater.onActivityResumed(this)
    }

    override fun onPause() {
        Updater.onActivityPaused(this)
        super.onPause()
    }
}

/*
 * Checks a server endpoint for a newer build, shows an update dialog, downloads the package with a
 * progress dialog, verifies its size and MD5, and hands the file to the system installer.
 * onActivityResumed records the foreground activity, resumes any update parked for the install
 * permission, and starts a loop that calls check at once and then every 60 s. onActivityPaused
 * stops that loop only when the paused activity is the recorded one. check turns the response into
 * UpdateInfo and uses shared flags to decide whether to call showUpdateDialog, whose positive
 * button calls startDownload. On Android 8.0+ without install permission, startDownload parks the
 * update in pendingPermissionUpdate, and resumePending continues it on the next resume.
 */
package top.aldavo.app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.aldavo.app.R

/**
 * 应用内在线更新。
 *
 * 后端端点：
 *   GET /api/app/update
 *   - 200：{version_code, version_name, min_version_code, force, url, size_bytes, md5,
 *           release_notes, published_at}
 *   - 404：暂无新版本
 * 下载地址为相对路径，由 Api.absoluteUrl 拼成完整地址。
 *
 * 策略：
 * - onActivityResumed 时启动前台轮询（60s），onActivityPaused 时停止
 * - 非强制更新：本进程内只弹一次（`dialogShownThisProcess` flag），被忽略的版本不再自动弹
 * - 强制更新（force=true 或 currentVersion < minVersionCode）：不带取消按钮
 * - 下载完 MD5 校验不通过不触发安装
 * - Android 8.0+ 未授权安装未知来源应用时落到 pendingPermissionUpdate，
 *   用户从系统设置返回后自动续
 *
 * 本地产物保存到 `getExternalFilesDir(DOWNLOADS)`（不可用时退到 filesDir），经 FileProvider 交给系统安装器。
 */
object Updater {
    /**
     * Preference file and keys: the ignored version code persists across processes, and the
     * last-auto-check time throttles automatic checks that do not bypass the throttle.
     */
    private const val PREFS = "updater"
    private const val KEY_IGNORED_CODE = "ignored_version_code"
    private const val KEY_LAST_AUTO_CHECK = "last_auto_check_ms"

    /** 更新包最大体积，防止误下超大文件 */
    private const val MAX_APK_BYTES = 300L * 1024 * 1024

    /** 前台期间轮询间隔（ms） */
    private const val FOREGROUND_CHECK_INTERVAL_MS = 60_000L

    /** 自动检查节流：距最近一次自动检查不足该间隔时跳过（60s） */
    private const val AUTO_CHECK_INTERVAL_MS = 60_000L

    /** 本进程内已弹过更新对话框 — 避免前台频繁 check 后重复弹出 */
    private var dialogShownThisProcess: Boolean = false

    /** 更新弹窗已可见时不再重复弹出 */
    private var updateDialogVisible: Boolean = false

    /** 防并发重入：正在下载期间再次点击"立即更新"提示"更新包正在下载中" */
    private var downloadInFlight: Boolean = false

    // 长期 scope：不随 Activity 销毁而取消
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 最近一次前台 resumed 的 Activity */
    private var resumedActivity: WeakReference<Activity> = WeakReference(null)

    /** 前台轮询协程 Job */
    private var foregroundCheckJob: Job? = null

    /**
     * Filled by parseUpdate, which supplies defaults for absent fields. sizeBytes of 0 means
     * unknown, and an empty md5 means no hash check.
     */
    private data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val minVersionCode: Int,
        val force: Boolean,
        val url: String,            // 相对路径，如 "/download/app"
        val sizeBytes: Long,
        val md5: String,
        val releaseNotes: List<String>,
        val publishedAt: String,
    )

    /** Android 8.0+ 必需：拿到 canRequestPackageInstalls=false 时暂存这次的 UpdateInfo */
    private var pendingPermissionUpdate: UpdateInfo? = null

    /**
     * Every key above lives in this private preference file.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads the installed version code. On API 28+ the long code is cut to Int. Any lookup failure
     * yields 0, so every valid server version then counts as newer.
     */
    fun currentVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) { 0 }
    }

    /**
     * Yields an empty string when the lookup fails or versionName is null.
     */
    fun currentVersionName(ctx: Context): String {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    /** 解析单条 UpdateInfo；version_code <= 0 视为无效返回 null */
    private fun parseUpdate(obj: JSONObject): UpdateInfo? {
        // A missing, zero or negative version_code ends parsing with null. check then returns
        // silently, even for a manual check.
        val vc = obj.optInt("version_code", 0)
        if (vc <= 0) return null
        val arr = obj.optJSONArray("release_notes")
        // Blank release-note entries are dropped, and a missing array gives an empty list.
        val notes = if (arr != null) (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } else emptyList()
        // Defaults: the name falls back to the code, min_version_code to 1, and url to
        // "/download/app". Size 0 skips both the size display and the size check.
        return UpdateInfo(
            versionCode = vc,
            versionName = obj.optString("version_name").ifBlank { vc.toString() },
            minVersionCode = obj.optInt("min_version_code", 1),
            force = obj.optBoolean("force"),
            url = obj.optString("url").ifBlank { "/download/app" },
            sizeBytes = obj.optLong("size_bytes", 0),
            md5 = obj.optString("md5").orEmpty(),
            releaseNotes = notes,
            publishedAt = obj.optString("published_at").orEmpty(),
        )
    }

    /** 防并发重入标志位 */
    private var checkInFlight = false

    /**
     * 检测更新。
     *
     * @param manual true：手动触发（忽略 ignored 列表 / 节流）；false：自动触发（受节流限制）
     * @param bypassThrottle 强制跳过 60s 节流
     */
    suspend fun check(ctx: Context, manual: Boolean, bypassThrottle: Boolean = false) {
        // Single re-entry guard: a second call while one is running returns without any toast.
        if (checkInFlight) return
        // 节流：仅自动检查用；手动 / bypassThrottle 跳过
        if (!manual && !bypassThrottle) {
            val lastCheck = prefs(ctx).getLong(KEY_LAST_AUTO_CHECK, 0L)
            // Example: the last automatic check at 100000 ms and now 130000 ms gives 30000 <
            // 60000, so the check is skipped.
            if (System.currentTimeMillis() - lastCheck < AUTO_CHECK_INTERVAL_MS) return
        }
        // Reset in the finally block, so every early return below releases the guard.
        checkInFlight = true
        try {
            val current = currentVersionCode(ctx)
            val obj = try {
                Api.asObj(Api.get("/api/app/update"))
            } catch (e: ApiException) {
                // A 404 means no newer build exists, not an error.
                if (e.status == 404) {
                    if (manual) Ui.toast(ctx, "暂无新版本")
                    return
                }
                if (manual) Ui.toast(ctx, "检查更新失败：${e.message ?: "请稍后重试"}")
                return
            } catch (_: Exception) {
                if (manual) Ui.toast(ctx, "检查更新失败：网络异常")
                return
            }
            // The time is saved only for automatic checks and only after a successful fetch, so a
            // failed request does not delay the next automatic attempt.
            if (!manual) prefs(ctx).edit().putLong(KEY_LAST_AUTO_CHECK, System.currentTimeMillis()).apply()
            val update = parseUpdate(obj) ?: return
            if (update.versionCode <= current) {
                if (manual) Ui.toast(ctx, "已是最新版本 v${currentVersionName(ctx)}")
                return
            }
            // Example: current 5, min 6, force false gives forced, so the dialog has no cancel
            // path.
            val forceEffective = update.force || current < update.minVersionCode

            // 下载或弹窗进行中不重复触发
            if (downloadInFlight || updateDialogVisible) return

            // 非强制 + 自动触发：已忽略的版本不弹，同进程弹过也不再弹
            if (!manual) {
                // Only the exact ignored code is suppressed; a later version is shown again.
                if (!forceEffective && prefs(ctx).getInt(KEY_IGNORED_CODE, 0) == update.versionCode) return
                if (!forceEffective && dialogShownThisProcess) return
            }
            // Also set on manual checks, so after any dialog, automatic non-forced checks stay
            // quiet for the rest of the process.
            dialogShownThisProcess = true
            showUpdateDialog(ctx, update, current)
        } finally {
            checkInFlight = false
        }
    }

    private fun showUpdateDialog(ctx: Context, update: UpdateInfo, currentCode: Int) {
        // Second guard, because resumePending calls this directly without going through check.
        if (updateDialogVisible) return
        val forceEffective = update.force || currentCode < update.minVersionCode
        // Example: 15728640 bytes gives "15.0 MB". Locale.US keeps the decimal point a dot.
        val proposedSize = if (update.sizeBytes > 0) String.format(Locale.US, "%.1f MB", update.sizeBytes / 1024.0 / 1024.0) else ""
        val releaseNotes = buildString {
            append("当前版本：v${currentVersionName(ctx)}\n")
            append("最新版本：v${update.versionName}")
            if (proposedSize.isNotBlank()) append("（$proposedSize）")
            // Keeps the first ten characters, such as the date part of an ISO-8601 timestamp.
            if (update.publishedAt.isNotBlank()) append("\n发布时间：${update.publishedAt.take(10)}")
            if (update.releaseNotes.isNotEmpty()) {
                append("\n\n更新说明：\n")
                update.releaseNotes.forEachIndexed { i, n -> append("${i + 1}. $n\n") }
            }
        }.trimEnd()

        // The positive button appears in both cases. Forced dialogs cannot be cancelled by back
        // press.
        val builder = MaterialAlertDialogBuilder(ctx)
            .setTitle(if (forceEffective) "发现新版本（强制更新）" else "发现新版本")
            .setMessage(releaseNotes)
            .setPositiveButton("立即更新") { _, _ ->
                startDownload(ctx, update)
            }
            .setCancelable(!forceEffective)

        if (!forceEffective) {
            // Saves the code that check compares against, and drops any update parked for the
            // permission.
            builder.setNeutralButton("忽略此版本") { _, _ ->
                pendingPermissionUpdate = null
                prefs(ctx).edit()?.putInt(KEY_IGNORED_CODE, update.versionCode)?.apply()
            }
            builder.setNegativeButton("稍后") { _, _ ->
                pendingPermissionUpdate = null
            }
        }
        // 强制更新情形不提供取消（用户只能点"立即更新"或退出 App）

        builder.create().apply {
            setCanceledOnTouchOutside(!forceEffective)
            // Visibility is set before show and cleared on dismiss, so check and showUpdateDialog
            // see an open dialog.
            setOnDismissListener { updateDialogVisible = false }
            updateDialogVisible = true
            show()
        }
    }

    private fun startDownload(ctx: Context, update: UpdateInfo) {
        // Guards double taps on the dialog and calls from resumePending while a download runs.
        if (downloadInFlight) {
            Ui.toast(ctx, "更新包正在下载中")
            return
        }
        // Android 8.0+ 未授权安装时：记 pending，跳转授权页，返回后由 resumePending 续
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without install permission the download does not start. This avoids fetching a file
            // the installer would refuse.
            val canInstall = ctx.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                // Parked before opening settings, so resumePending finds it when the user returns.
                // A failing settings intent is swallowed and the toast still shows.
                pendingPermissionUpdate = update
                try {
                    ctx.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) {}
                Ui.toast(ctx, "请先允许安装未知来源应用，再点“立即更新”")
                return
            }
        }
        // 走到这里：已有安装权限（或系统低于 8.0）
        pendingPermissionUpdate = null
        // Cleared again on every exit of the coroutine: after success, on cancellation and on
        // failure.
        downloadInFlight = true

        // Falls back to internal storage when external app storage is unavailable.
        val dlDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
        val apkDir = File(dlDir, "apk").apply { mkdirs() }
        val apkFile = File(apkDir, "app-update-${update.versionCode}.apk")
        // One file per version code. A leftover or partial file is deleted, so old bytes are never
        // reused.
        if (apkFile.exists()) apkFile.delete()

        // Progress UI built in code. The dialog below is not cancellable, so it stays up until the
        // coroutine dismisses it.
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 16)
        }
        val progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        val label = TextView(ctx).apply {
            text = "正在下载 v${update.versionName}..."
            textSize = 14f
            setTextColor(skinColor(ctx, R.color.text_muted))
        }
        container.addView(progress)
        container.addView(label, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = Ui.dp(10, ctx) })

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("下载更新包")
            .setView(container)
            .setCancelable(false)
            .create()
        dialog.show()

        // 调用方若是 LifecycleOwner 用其 lifecycleScope，否则退到 Updater.scope
        val coroutineScope: CoroutineScope = (ctx as? androidx.lifecycle.LifecycleOwner)?.lifecycleScope ?: scope
        coroutineScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A null absolute URL becomes an IOException and reaches the generic failure
                    // branch.
                    val absUrl = Api.absoluteUrl(update.url) ?: throw java.io.IOException("下载地址无效")
                    val request = okhttp3.Request.Builder().url(absUrl).build()
                    Api.client.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                        val body = resp.body ?: throw java.io.IOException("响应为空")
                        val total = body.contentLength()
                        // Rejects early when either advertised size is over the limit. An unknown
                        // length (-1) passes here and is bounded by the running count instead.
                        if (total > MAX_APK_BYTES || update.sizeBytes > MAX_APK_BYTES) {
                            throw java.io.IOException("更新包大小异常")
                        }
                        FileOutputStream(apkFile).use { out ->
                            val buf = ByteArray(8 * 1024)
                            var read: Int
                            var downloaded = 0L
                            val ins = body.byteStream()
                            while (true) {
                                // 检查协程是否还活着，页面销毁时自然取消
                                ensureActive()
                                read = ins.read(buf)
                                if (read < 0) break
                                out.write(buf, 0, read)
                                downloaded += read
                                // The running count enforces the limit even when the server sends
                                // no length.
                                if (downloaded > MAX_APK_BYTES) throw java.io.IOException("更新包超过大小限制")
                                if (total > 0) {
                                    // Example: 4194304 of 16777216 bytes gives 25. An update is
                                    // posted after every chunk while the length is known.
                                    val pct = ((downloaded * 100) / total).toInt()
                                    postUi(ctx) { progress.progress = pct; label.text = "正在下载 v${update.versionName}  ${pct}%" }
                                }
                            }
                        }
                        // Checked after the output stream is closed, so the file length is final.
                        if (update.sizeBytes > 0 && apkFile.length() != update.sizeBytes) {
                            apkFile.delete()
                            throw java.io.IOException("更新包大小校验失败，请重试")
                        }
                    }
                }
                // MD5 校验
                if (update.md5.isNotBlank()) {
                    // Hashing runs on IO. The comparison ignores case because md5Hex returns
                    // lowercase hex.
                    val actual = withContext(Dispatchers.IO) { md5Hex(apkFile) }
                    if (!actual.equals(update.md5, ignoreCase = true)) {
                        apkFile.delete()
                        throw java.io.IOException("下载文件校验失败（MD5 不匹配），请重试")
                    }
                }
                postUi(ctx) { if (dialog.isShowing) dialog.dismiss() }
                // Cleared before installing, so a new download can start if the installer is
                // dismissed.
                downloadInFlight = false
                installApk(ctx, apkFile)
            } catch (e: CancellationException) {
                // 协程取消（如 activity 销毁）：清理状态
                downloadInFlight = false
                // The cancel branch does not show a toast. It re-parks the update and clears
                // dialogShownThisProcess so the flow can run again.
                apkFile.delete()      // 取消时丢弃半成品
                // 标记 pending，dialogShownThisProcess=false 让更新流程能再次触发
                pendingPermissionUpdate = update
                dialogShownThisProcess = false
                // 用 Updater.scope 延迟 300ms 后对当前前台 Activity 调度一次 resumePending
                scope.launch {
                    // After the delay, the activity recorded by the latest resume gets
                    // resumePending. That either restarts the download, if permission is present,
                    // or shows the dialog again.
                    delay(300)
                    val ctxNow = resumedActivity.get()
                    if (ctxNow != null && !ctxNow.isFinishing && !ctxNow.isDestroyed) {
                        resumePending(ctxNow)
                    }
                }
            } catch (e: Exception) {
                // Catches IOExceptions from the size checks, the MD5 check and the network, and
                // shows the message in a toast.
                downloadInFlight = false
                postUi(ctx) {
                    if (dialog.isShowing) dialog.dismiss()
                    Ui.toast(ctx, "更新下载失败：${e.message ?: "请重试"}")
                }
            }
        }
    }

    /** 用 FileProvider 拉起系统安装器 */
    private fun installApk(ctx: Context, apk: File) {
        try {
            // The authority must match a provider declared as package name plus ".fileprovider". A
            // file outside its configured paths throws, and the catch turns that into a toast.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Ui.toast(ctx, "无法打开安装器：${e.message ?: "请手动打开下载目录安装"}")
        }
    }

    /**
     * 处理暂存的 pendingPermissionUpdate：
     * - 仍无安装权限 → 重新弹一次更新对话框（不再重走权限跳转）
     * - 已有权限 → 清 pending 并直接下载
     */
    fun resumePending(activity: Activity) {
        // Records the activity here too, so direct calls keep the delayed retry in the cancel
        // branch pointed at a live activity.
        resumedActivity = WeakReference(activity)
        val pending = pendingPermissionUpdate ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                // 权限还没开，再弹一次主对话框（不是再打开设置页）
                showUpdateDialog(activity, pending, currentVersionCode(activity))
                return
            }
        }
        // 权限已拿到：清 pending + 直接重走下载流程
        pendingPermissionUpdate = null
        startDownload(activity, pending)
    }

    /** Activity onResume 回调：记录 resumedActivity + 处理 pending + 启动前台轮询 */
    fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
        // 先处理权限回流
        resumePending(activity)
        // 重启前台轮询（各次检查均绕过节流）
        foregroundCheckJob?.cancel()
        foregroundCheckJob = scope.launch {
            // 立即跑一次
            check(activity, manual = false, bypassThrottle = true)
            // 之后按 60s 轮询
            while (true) {
                delay(FOREGROUND_CHECK_INTERVAL_MS)
                // Each round uses the latest resumed activity, not the one that started the loop,
                // and stops once it is gone.
                val act = resumedActivity.get()                 // 检 WeakReference，Activity 被回收就停
                if (act == null || act.isFinishing || act.isDestroyed) break
                check(act, manual = false, bypassThrottle = true)
            }
        }
    }

    /** Activity onPause：取消前台轮询 + 清 resumedActivity */
    fun onActivityPaused(activity: Activity) {
        // A pause from an activity other than the recorded one leaves the loop running.
        if (resumedActivity.get() === activity) {
            resumedActivity.clear()
            foregroundCheckJob?.cancel()
            foregroundCheckJob = null
        }
    }

    /** 计算文件 MD5（hex） */
    private fun md5Hex(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var read: Int
            // Reads 64 KB chunks until end of stream. Each byte becomes two lowercase hex digits,
            // 32 characters in all.
            while (input.read(buf).also { read = it } >= 0) md.update(buf, 0, read)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** UI 更新 posted 到主线程，检查生命周期避免页面已销毁时交互 */
    private fun postUi(ctx: Context, block: () -> Unit) {
        // The block runs only for an Activity that is not finishing or destroyed. Any other
        // context skips it, including progress updates and error toasts.
        if (ctx is Activity) {
            if (!ctx.isFinishing && !ctx.isDestroyed) ctx.runOnUiThread(block)
        }
    }
}

/*
 * Stateless helpers shared by the UI: main-thread dispatch (which toast relies on), dp-to-pixel
 * conversion, avatar colour and initial derived from a name, ISO timestamp parsing with local-time
 * display, and points abbreviation. Every timestamp formatter goes through parseIso, which first
 * normalises fractional seconds to three digits and then tries each pattern in order. When parsing
 * fails, the formatters return an empty string.
 */
package top.aldavo.app.core

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 公共 UI / 格式化 / 平台工具。
 */
object Ui {

    /**
     * Bound to the main looper, so posted blocks run on the UI thread whichever thread calls
     * runOnMain.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline before returning. Elsewhere it is only queued,
        // so the caller cannot assume it has run.
        if (Looper.myLooper() === Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** 在主线程弹 Toast（短提示）；使用 applicationContext 避免泄漏 Activity。 */
    fun toast(ctx: Context, msg: String) = runOnMain {
        Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /** dp 乘以屏幕密度取像素（dp→px），四舍五入。 */
    fun dp(value: Int, ctx: Context): Int =
        (value * ctx.resources.displayMetrics.density + 0.5f).toInt()

    // --- 头像：根据用户名 hash 取色 + 取首字母 ---
    private val AVATAR_COLORS = arrayOf(
        "#6366f1", "#3b82f6", "#10b981", "#f59e0b",
        "#ef4444", "#8b5cf6", "#ec4899", "#06b6d4",
    ).map { Color.parseColor(it) }.toIntArray()

    /** `((hash << 5) - hash + charCode) | 0`，再以 floorMod 取下标（负数也安全）。 */
    fun avatarColor(name: String): Int {
        var hash = 0
        // The shift-and-subtract is hash*31 + code. For "ab" it gives 97, then 97*31+98 = 3105.
        for (ch in name) hash = (hash shl 5) - hash + ch.code   // Int 自然溢出等价 JS `| 0`
        // floorMod keeps the index in 0..7 even when overflow makes hash negative, where % would
        // not. For example, 3105 gives index 1. An empty name gives index 0.
        val idx = Math.floorMod(hash, AVATAR_COLORS.size)
        return AVATAR_COLORS[idx]
    }

    /** 取名称首字母（大写），空名给 `?`。 */
    fun avatarInitial(name: String?): String = (name?.firstOrNull() ?: '?').uppercaseChar().toString()

    // --- 时间格式化：解析 ISO 时间（含偏移），呈现为设备本地时区 ---

    // 依次尝试常见 ISO 形态（带/不带毫秒、Z 或 ±HH:mm 偏移）；lenient=false 让非法日期整数
    // （如 13 月）解析失败而非滚动。
    private val ISO_FORMATS = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
    )

    // SimpleDateFormat 的 S 至多 3 位——直接喂更长的秒小数会解析失败。故先把秒小数补齐/截断为
    // 恰好 3 位（毫秒），再交给上面的格式表。
    private fun normaliseIsoFraction(raw: String): String {
        // Input without a fractional part is returned unchanged. The greedy first group makes the
        // last dot the fraction separator.
        val m = Regex("""^(.*)\.(\d+)(Z|[+-]\d{2}:?\d{2})?$""").matchEntire(raw) ?: return raw
        val body = m.groupValues[1]
        val frac = m.groupValues[2]
        val tz = m.groupValues[3]
        // For example, ":05.123456+08:00" becomes ":05.123+08:00" and ":05.5Z" becomes ":05.500Z".
        return "$body.${frac.padEnd(3, '0').take(3)}$tz"
    }

    /** 解析 ISO 时间字符串；失败返回 null（不抛）。 */
    fun parseIso(iso: String?): Date? {
        if (iso.isNullOrBlank()) return null
        val s = normaliseIsoFraction(iso.trim())
        for (pattern in ISO_FORMATS) {
            try {
                // A fresh formatter is built for each attempt because SimpleDateFormat is not
                // thread-safe.
                val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    // Z 形态按 UTC 解析；±HH:mm 形态自带偏移，时区由字面量决定。
                    if (pattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                }
                // parse ignores trailing text, so the zone-less patterns come last. Otherwise they
                // would accept a string with an offset, drop the offset and read it in the device
                // zone.
                return sdf.parse(s)
            } catch (_: Exception) { /* 试下一个形态 */ }
        }
        return null
    }

    /** 绝对日期 `yyyy/MM/dd HH:mm`（本地时区）。 */
    fun formatDateTime(iso: String?): String {
        val d = parseIso(iso) ?: return ""
        return SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(d)
    }

    /** 同一天只 `HH:mm`；否则 `M/d HH:mm`（本地时区）。 */
    fun formatTime(iso: String?): String {
        // Null, blank or unparsable input yields "".
        val d = parseIso(iso) ?: return ""
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { time = d }
        // Year and day-of-year are compared in the device time zone, so "same day" means the local
        // calendar day.
        val sameDay = now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        return if (sameDay) hhmm.format(d)
        else "${target.get(Calendar.MONTH) + 1}/${target.get(Calendar.DAY_OF_MONTH)} ${hhmm.format(d)}"
    }

    /** 积分缩写（≥10000→`xw`，≥1000→`xk`，否则原值）。 */
    fun formatPoints(n: Int): String = when {
        // Locale.US keeps "." as the separator. 12345 gives "1.2w", and 9999 rounds up to "10.0k".
        // Negative values fall through to plain toString.
        n >= 10000 -> String.format(Locale.US, "%.1fw", n / 10000.0)
        n >= 1000 -> String.format(Locale.US, "%.1fk", n / 1000.0)
        else -> n.toString()
    }

    /** 强调色渐变两端（accent → accent2 的近似两色）。 */
    val ACCENT_GRADIENT_COLORS: IntArray =
        intArrayOf(Color.parseColor("#6366f1"), Color.parseColor("#8b5cf6"))
}

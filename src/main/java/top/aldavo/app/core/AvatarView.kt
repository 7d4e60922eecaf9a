/*
 * Custom view that draws a circular avatar. Its init block inflates an image, an initial letter
 * and a presence dot. bind then shows either a Glide-loaded circular image or a tinted circle with
 * the name's initial, and sets the dot from the online flag.
 */
package top.aldavo.app.core

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import top.aldavo.app.R

/**
 * 通用头像：有头像地址时用 Glide 圆形加载，没有时回退到染色背景 + 首字；可选在线状态小圆点。
 */
class AvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val img: ImageView
    private val initial: TextView
    private val dot: View

    init {
        LayoutInflater.from(context).inflate(R.layout.view_avatar, this, true)
        img = findViewById(R.id.avatarImage)
        initial = findViewById(R.id.avatarInitial)
        dot = findViewById(R.id.avatarDot)
        // The view's own background is the circle that bind tints with the name-derived color; it
        // shows behind the initial when there is no image.
        setBackgroundResource(R.drawable.bg_circle)
    }

    /**
     * @param name  用于首字和背景色；空白时背景色按 "?" 计算
     * @param path 头像路径，经 Api.absoluteUrl 转为完整地址
     * @param online null=不显示在线点，true/false=在线/离线
     */
    fun bind(name: String, path: String?, online: Boolean? = null) {
        // A blank name such as "" or "  " is colored as "?", so all blank names share one color;
        // the initial still comes from the raw name.
        backgroundTintList = ColorStateList.valueOf(Ui.avatarColor(name.ifBlank { "?" }))
        initial.text = Ui.avatarInitial(name)
        val url = Api.absoluteUrl(path)
        if (url != null) {
            img.visibility = VISIBLE
            initial.visibility = GONE
            Glide.with(this).load(url).circleCrop().into(img)
        } else {
            // Clearing the pending Glide request stops an earlier load for this view from filling
            // img after the view is rebound without a URL.
            Glide.with(this).clear(img)
            img.setImageDrawable(null)
            img.visibility = GONE
            initial.visibility = VISIBLE
        }
        when (online) {
            null -> dot.visibility = GONE
            true -> {
                dot.visibility = VISIBLE
                dot.setBackgroundResource(R.drawable.bg_presence_on)
            }
            false -> {
                dot.visibility = VISIBLE
                dot.setBackgroundResource(R.drawable.bg_presence_off)
            }
        }
    }
}

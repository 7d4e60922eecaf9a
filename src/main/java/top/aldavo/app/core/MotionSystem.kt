/*
 * Adds touch-press feedback and short show, hide, selection and confirmation animations to Android
 * views across the app. Once install registers it, each resumed activity gets status and
 * navigation bar icons matched to night mode, and its whole view tree is walked to attach touch
 * listeners to clickable views. RecyclerViews also get a child attach listener, so rows are bound
 * when attached and reset when detached. Per-view press state lives in a weak map shared by the
 * touch listener, press, release and resetTree. The one-shot animations skip or snap to their
 * final values when the global animator duration scale is zero.
 */
package top.aldavo.app.core

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.WeakHashMap
import top.aldavo.app.R

object MotionSystem : Application.ActivityLifecycleCallbacks {
    private val interpolator = FastOutSlowInInterpolator()
    /**
     * Weak keys let views be collected once dropped. A view present here is never bound again, and
     * its PressState holds the resting values that resetTree restores.
     */
    private val bound = WeakHashMap<View, PressState>()
    /**
     * Marks lists that already carry the attach listener. Only the presence of the key is used.
     */
    private val boundLists = WeakHashMap<RecyclerView, Boolean>()

    /**
     * Pressed scale and alpha are multipliers, translation is in dp downward, and damping and
     * stiffness configure the springs that use the level. MICRO shrinks the most and springs the
     * stiffest, while CONTAINER barely moves.
     */
    enum class Level(val pressedScaleX: Float, val pressedScaleY: Float, val pressedAlpha: Float, val pressedTranslationDp: Float, val damping: Float, val stiffness: Float) {
        MICRO(0.94f, 0.93f, 0.78f, 0.7f, 0.6f, 620f),
        COMPONENT(0.970f, 0.965f, 0.87f, 1f, 0.76f, 480f),
        CARD(0.985f, 0.980f, 0.92f, 1.2f, 0.78f, 400f),
        CONTAINER(0.992f, 0.990f, 0.96f, 1f, 0.92f, 320f)
    }

    private data class PressState(
        val level: Level,
        var isPressed: Boolean = false,
        var baseAlpha: Float = 1f,
        var baseTranslationY: Float = 0f,
        /** Until this uptime a release is still fading the view back to the resting values. */
        var releaseEndsAt: Long = 0L
    )

    /**
     * Nothing is bound until this runs, because binding starts from onActivityResumed.
     */
    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Depth-first walk that is safe to repeat, since bind and bindRecycler ignore views and lists
     * they have already seen.
     */
    fun bindTree(root: View) {
        bindIfInteractive(root)
        if (root is RecyclerView) bindRecycler(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) bindTree(root.getChildAt(i))
        }
    }

    /**
     * The level is inferred unless given. This replaces any earlier touch listener on the view.
     * Returning false keeps the view's own click handling, and release runs even for a disabled
     * view but does nothing unless a press was recorded.
     */
    fun bind(view: View, level: Level = inferLevel(view)) {
        if (bound.containsKey(view)) return
        val state = PressState(level)
        bound[view] = state
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (v.isEnabled) press(v, state)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release(v, state)
            }
            false
        }
    }

    /**
     * isSelected is always updated, but animation happens only on a real change. A user selection
     * starts shrunk and faded and springs back, while a programmatic one snaps to rest.
     * Deselection dips alpha to 0.86 for 65 ms, then restores it over 120 ms.
     */
    fun animateSelection(view: View, selected: Boolean, fromUser: Boolean = true) {
        val changed = view.isSelected != selected
        view.isSelected = selected
        if (!changed || !animationsEnabled(view)) return
        view.animate().cancel()
        if (selected) {
            if (!fromUser) {
                view.scaleX = 1f
                view.scaleY = 1f
                view.alpha = 1f
                return
            }
            view.scaleX = 0.94f
            view.scaleY = 0.97f
            view.alpha = 0.72f
            spring(view, DynamicAnimation.SCALE_X, 1f, Level.MICRO)
            spring(view, DynamicAnimation.SCALE_Y, 1f, Level.MICRO)
            view.animate().alpha(1f).setDuration(150).setInterpolator(interpolator).start()
        } else {
            view.animate().alpha(0.86f).setDuration(65).withEndAction {
                view.animate().alpha(1f).setDuration(120).setInterpolator(interpolator).start()
            }.start()
        }
    }

    /**
     * With animations off the view jumps straight to its end state. Hiding always finishes GONE
     * with alpha and translation reset, so the next show starts clean.
     */
    fun transitionVisibility(view: View, show: Boolean) {
        view.animate().cancel()
        if (!animationsEnabled(view)) {
            view.visibility = if (show) View.VISIBLE else View.GONE
            view.alpha = 1f
            view.translationY = 0f
            return
        }
        // At density 2.0 this is 12 px, so a shown view starts 12 px above its place and a hidden
        // one rises 12 px.
        val distance = dp(6, view)
        if (show) {
            // The 0.99 threshold lets a show interrupt a half-finished hide instead of returning
            // early.
            if (view.visibility == View.VISIBLE && view.alpha >= 0.99f) return
            view.visibility = View.VISIBLE
            view.alpha = 0f
            view.translationY = -distance
            view.animate().alpha(1f).setDuration(190).setInterpolator(interpolator).start()
            spring(view, DynamicAnimation.TRANSLATION_Y, 0f, Level.CONTAINER)
        } else {
            if (view.visibility != View.VISIBLE) return
            view.animate().alpha(0f).translationY(-distance).setDuration(150).setInterpolator(interpolator)
                .withEndAction { view.visibility = View.GONE; view.alpha = 1f; view.translationY = 0f }
                .start()
        }
    }

    /**
     * Dips alpha to 0.68 and nudges the view 5 dp right over 70 ms, then returns both over 170 ms.
     */
    fun fadeThrough(view: View) {
        if (!animationsEnabled(view)) return
        view.animate().cancel()
        view.animate().alpha(0.68f).translationX(dp(5, view)).setDuration(70).withEndAction {
            view.animate().alpha(1f).translationX(0f).setDuration(170).setInterpolator(interpolator).start()
        }.start()
    }

    /**
     * Re-posts itself until the view is attached, so it can be called right after adding a view.
     * It then fades in while a CONTAINER spring lifts the view from 8 dp below.
     */
    fun enter(view: View) {
        if (!view.isAttachedToWindow) {
            view.post { enter(view) }
            return
        }
        if (!animationsEnabled(view)) return
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = dp(8, view)
        view.animate().alpha(1f).setDuration(220).setInterpolator(interpolator).start()
        spring(view, DynamicAnimation.TRANSLATION_Y, 0f, Level.CONTAINER)
    }

    /**
     * onEnd runs only after the 150 ms fade, once scale, alpha and translation are back at rest.
     * With animations off it runs at once and the view is left untouched.
     */
    fun exit(view: View, onEnd: () -> Unit) {
        if (!animationsEnabled(view)) {
            onEnd()
            return
        }
        view.animate().cancel()
        view.animate().alpha(0f).scaleX(0.98f).scaleY(0.98f).translationY(-dp(4, view))
            .setDuration(150).setInterpolator(interpolator).withEndAction {
                view.alpha = 1f
                view.scaleX = 1f
                view.scaleY = 1f
                view.translationY = 0f
                onEnd()
            }.start()
    }

    /**
     * The haptic fires even when animations are disabled.
     */
    fun success(view: View) {
        Haptics.success(view)
        if (!animationsEnabled(view)) return
        view.scaleX = 0.96f
        view.scaleY = 0.96f
        spring(view, DynamicAnimation.SCALE_X, 1f, Level.COMPONENT)
        spring(view, DynamicAnimation.SCALE_Y, 1f, Level.COMPONENT)
    }

    /**
     * Views tagged motion_press_disabled = true, and text fields, lists, scroll views and seek
     * bars, are never bound, even if they are clickable.
     */
    private fun bindIfInteractive(view: View) {
        if (view.getTag(R.id.motion_press_disabled) == true) return
        if (view is EditText || view is RecyclerView || view is ScrollView || view is HorizontalScrollView || view is SeekBar) return
        val interactive = view.isClickable || view is Button || view is ImageButton || view is CompoundButton || view is FloatingActionButton
        if (interactive) bind(view)
    }

    private fun bindRecycler(list: RecyclerView) {
        // put returns the previous value, so a list seen before returns here without gaining a
        // second listener.
        if (boundLists.put(list, true) == true) return
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Resetting on detach keeps a recycled row from reattaching in its pressed pose.
            override fun onChildViewAttachedToWindow(view: View) = bindTree(view)
            override fun onChildViewDetachedFromWindow(view: View) = resetTree(view)
        })
    }

    /**
     * Cancels the property animator on every view in the subtree, but restores values only on
     * bound views, using their saved resting alpha and translation.
     */
    internal fun resetTree(view: View) {
        view.animate().cancel()
        bound[view]?.let {
            it.isPressed = false
            it.releaseEndsAt = 0L
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = it.baseAlpha
            view.translationY = it.baseTranslationY
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) resetTree(view.getChildAt(i))
    }

    private fun press(view: View, state: PressState) {
        // Guards against a repeated DOWN, so the saved resting values are not overwritten
        // mid-press.
        if (state.isPressed) return
        state.isPressed = true
        // Resting values are saved before animating so release returns to them. For example, MICRO
        // on a view at alpha 0.5 presses to 0.5 × 0.78 = 0.39 and releases back to 0.5. A press
        // while the last release still runs keeps the saved ones, as the view is between the two.
        if (SystemClock.uptimeMillis() >= state.releaseEndsAt) {
            state.baseAlpha = view.alpha
            state.baseTranslationY = view.translationY
        }
        view.animate().cancel()
        // For example, CARD at density 3 moves the view 1.2 × 3 = 3.6 px down and scales it to
        // 0.985 × 0.980 over 68 ms.
        view.animate()
            .scaleX(state.level.pressedScaleX)
            .scaleY(state.level.pressedScaleY)
            .alpha(state.baseAlpha * state.level.pressedAlpha)
            .translationY(state.baseTranslationY + dp(state.level.pressedTranslationDp, view))
            .setDuration(68)
            .start()
        // CompoundButton gets the toggle haptic, and every other view gets a tap.
        if (view is CompoundButton) Haptics.toggle(view) else Haptics.tap(view)
    }

    private fun release(view: View, state: PressState) {
        if (!state.isPressed) return
        state.isPressed = false
        // Snaps straight back to scale 1 and the saved resting values.
        if (!animationsEnabled(view)) {
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = state.baseAlpha
            view.translationY = state.baseTranslationY
            return
        }
        spring(view, DynamicAnimation.SCALE_X, 1f, state.level)
        spring(view, DynamicAnimation.SCALE_Y, 1f, state.level)
        spring(view, DynamicAnimation.TRANSLATION_Y, state.baseTranslationY, state.level)
        val fade = 145L
        // Recording when the fade ends lets press tell whether the view is still between its
        // pressed and resting values.
        state.releaseEndsAt = SystemClock.uptimeMillis() + fade
        view.animate().alpha(state.baseAlpha).setDuration(fade).setInterpolator(interpolator).start()
    }

    /**
     * Each call builds a new SpringAnimation that starts from the property's current value and
     * settles on the target.
     */
    private fun spring(view: View, property: DynamicAnimation.ViewProperty, value: Float, level: Level) {
        SpringAnimation(view, property).apply {
            setSpring(SpringForce(value).apply {
                setDampingRatio(level.damping)
                setStiffness(level.stiffness)
            })
            start()
        }
    }

    /**
     * A duration scale of 0 is read as animations turned off. If the read fails, animations are
     * treated as on.
     */
    private fun animationsEnabled(view: View): Boolean = try {
        Settings.Global.getFloat(view.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    } catch (_: Exception) {
        true
    }

    /**
     * Converts dp to pixels by multiplying by density, so 6 dp at density 2.5 is 15 px.
     */
    private fun dp(value: Float, view: View): Float = value * view.resources.displayMetrics.density
    private fun dp(value: Int, view: View): Float = dp(value.toFloat(), view)

    /**
     * Order matters because of subclassing. CompoundButton is checked before Button, and Button
     * before TextView. So a Switch gets MICRO, a plain Button gets COMPONENT, a clickable label
     * gets MICRO, and a clickable ViewGroup gets CARD.
     */
    private fun inferLevel(view: View): Level = when {
        view is ImageButton || view is ImageView || view is FloatingActionButton -> Level.MICRO
        view is CompoundButton -> Level.MICRO
        view is Button -> Level.COMPONENT
        view is TextView -> Level.MICRO
        else -> Level.CARD
    }

    override fun onActivityResumed(activity: Activity) {
        val root = activity.window.decorView
        // Light bar icons are requested only when the night flag is not set.
        val dark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(activity.window, root).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
        // Posted so the walk runs after the current message, and every resume walks the tree again
        // to pick up views that are not bound yet.
        root.post { bindTree(root) }
    }
    /**
     * The remaining lifecycle callbacks are deliberately empty.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

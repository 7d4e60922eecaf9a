/*
 * Keeps a conversation RecyclerView at the same reading position across data changes. It records
 * an anchor in ConversationState: the first visible item's id, its pixel offset below the top
 * padding, and its neighbours' ids. beginGeometry freezes a copy of that anchor while an update
 * lays out. restore scrolls to the frozen anchor, or to the state's anchor when none is frozen.
 * geometryRestored reports whether the layout matches it, and endGeometry clears the freeze so
 * capture can record again.
 */
package top.aldavo.app.core

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap

object MessageViewport {
    /**
     * previous and next are the ids of the anchor's neighbours, 0 when there is none. They are
     * handed to resolve with the id.
     */
    private data class Anchor(val id: Long, val offset: Int, val previous: Long, val next: Long)
    private class Binding(val state: ConversationState) {
        var frozen: Anchor? = null
    }

    /**
     * Weak keys let a discarded list drop its binding without an unbind call.
     */
    private val bindings = WeakHashMap<RecyclerView, Binding>()

    fun bind(list: RecyclerView, state: ConversationState) {
        bindings[list] = Binding(state)
    }

    fun unbind(list: RecyclerView) {
        bindings.remove(list)
    }

    fun geometryPending(list: RecyclerView): Boolean =
        bindings[list]?.frozen != null

    fun endGeometry(list: RecyclerView) {
        bindings[list]?.frozen = null
    }

    fun beginGeometry(list: RecyclerView, ids: List<Long>, captureBefore: Boolean = false) {
        val binding = bindings[list] ?: return
        // A second begin before endGeometry keeps the first snapshot.
        if (binding.frozen != null) return
        // Refreshes the anchor when asked to, or when none exists yet, but never while following
        // the bottom.
        if ((captureBefore || binding.state.anchorId == 0L) && !binding.state.followBottom) {
            capture(list, ids, binding.state)
        }
        val state = binding.state
        // With no anchor and no bottom-following, nothing is frozen, and restore falls back to the
        // live state.
        if (state.followBottom || state.anchorId != 0L) {
            binding.frozen = Anchor(
                state.anchorId,
                state.anchorOffset,
                state.anchorPrevious,
                state.anchorNext
            )
        }
    }

    fun capture(list: RecyclerView, ids: List<Long>, state: ConversationState, userInitiated: Boolean = false) {
        if (!list.isAttachedToWindow) return
        // A user scroll ends any freeze so the new position is recorded. Other captures wait until
        // the frozen geometry is released.
        if (userInitiated) endGeometry(list)
        else if (geometryPending(list)) return
        // Positions read while a layout is pending would be stale.
        if (layoutPending(list)) return
        val manager = list.layoutManager as? LinearLayoutManager ?: return
        val first = manager.findFirstVisibleItemPosition()
        if (first !in ids.indices) return
        state.anchorId = ids[first]
        val view = manager.findViewByPosition(first)
        // The offset is taken from the top padding: a view top of 40 with padding 16 stores 24. A
        // missing view stores 0.
        state.anchorOffset = (view?.top ?: list.paddingTop) - list.paddingTop
        state.anchorPrevious = ids.getOrNull(first - 1) ?: 0L
        state.anchorNext = ids.getOrNull(first + 1) ?: 0L
    }

    fun resolve(ids: List<Long>, id: Long, previous: Long, next: Long): Int =
        ScrollAnchorResolver.resolve(ids, id, previous, next)

    fun restore(list: RecyclerView, ids: List<Long>, state: ConversationState) {
        if (ids.isEmpty()) return
        val manager = list.layoutManager as? LinearLayoutManager ?: return
        // Stacking from the end keeps new rows pinned to the bottom while following it.
        manager.stackFromEnd = state.followBottom
        if (state.followBottom) {
            list.scrollToPosition(ids.lastIndex)
            return
        }
        val frozen = bindings[list]?.frozen ?: Anchor(
            state.anchorId,
            state.anchorOffset,
            state.anchorPrevious,
            state.anchorNext
        )
        val index = resolve(ids, frozen.id, frozen.previous, frozen.next)
        // A negative index means no match was found, so the list is left where it is.
        if (index >= 0) manager.scrollToPositionWithOffset(index, frozen.offset)
    }

    fun geometryRestored(list: RecyclerView, ids: List<Long>, state: ConversationState): Boolean {
        if (ids.isEmpty()) return true
        if (layoutPending(list)) return false
        // Following the bottom counts as restored once the list cannot scroll further down.
        if (state.followBottom) return !list.canScrollVertically(1)
        val frozen = bindings[list]?.frozen ?: return true
        val index = resolve(ids, frozen.id, frozen.previous, frozen.next)
        // An anchor that no longer resolves cannot be restored, so the check stops waiting for it.
        if (index < 0) return true
        val manager = list.layoutManager as? LinearLayoutManager ?: return true
        // The anchor row is not laid out yet, so false lets the caller check again later.
        val view = manager.findViewByPosition(index) ?: return false
        return view.top - list.paddingTop == frozen.offset
    }

    private fun layoutPending(list: RecyclerView): Boolean {
        // Walks up the parents, because a layout request anywhere above the list also makes its
        // child positions stale.
        if (list.isComputingLayout) return true
        var view: View? = list
        while (view != null) {
            if (view.isLayoutRequested) return true
            view = view.parent as? View
        }
        return false
    }
}

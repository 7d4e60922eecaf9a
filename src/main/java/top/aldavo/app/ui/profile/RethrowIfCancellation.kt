package top.aldavo.app.ui.profile

import kotlinx.coroutines.CancellationException

/** For catch (e: Exception) blocks in coroutines: cancellation is passed on, not reported. */
internal fun rethrowIfCancellation(e: Throwable) {
    if (e is CancellationException) throw e
}

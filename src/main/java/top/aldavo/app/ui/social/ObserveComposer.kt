package top.aldavo.app.ui.social

/**
 * Collects composer state changes and syncs UI.
 */
suspend fun DmChatActivity.observeComposer() {
    // Suspends for as long as the composer flow keeps emitting.
    state.composer.collect(ComposerCollector(this))
}

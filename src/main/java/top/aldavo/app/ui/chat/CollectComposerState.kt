/*
 * Feeds every composer state emission to a ComposerCollector bound to this activity.
 */
package top.aldavo.app.ui.chat

internal suspend fun ChatActivity.collectComposerState() {
    state.composer.collect(ComposerCollector(this))
}

/*
 * Hands the given batch name straight to exportCards on this activity.
 */
package top.aldavo.app.ui.admin

private fun AdminActivity.exportBatch(batch: String) {
    exportCards(batch)
}

/*
 * Runs a manual update check through Updater, using the fragment's context.
 */
package top.aldavo.app.ui.profile

import top.aldavo.app.core.Updater

internal suspend fun ProfileFragment.checkForUpdates() {
    Updater.check(requireContext(), manual = true)
}

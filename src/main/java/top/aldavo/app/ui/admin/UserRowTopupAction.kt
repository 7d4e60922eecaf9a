/*
 * Row action that opens the top-up dialog for one fixed username.
 */
package top.aldavo.app.ui.admin

internal class UserRowTopupAction(private val activity: AdminActivity, private val username: String) : () -> Unit {
    override fun invoke() {
        activity.topupDialog(username)
    }
}

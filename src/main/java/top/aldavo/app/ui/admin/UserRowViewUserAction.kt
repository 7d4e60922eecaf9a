/*
 * Row action that opens the detail view for one fixed username.
 */
package top.aldavo.app.ui.admin

internal class UserRowViewUserAction(private val activity: AdminActivity, private val username: String) : () -> Unit {
    override fun invoke() {
        activity.viewUser(username)
    }
}

/*
 * Row action that gives one fixed user the "user" role when invoked.
 */
package top.aldavo.app.ui.admin

internal class UserRowSetUserRoleAction(private val activity: AdminActivity, private val username: String) : () -> Unit {
    override fun invoke() {
        activity.setRole(username, "user")
    }
}

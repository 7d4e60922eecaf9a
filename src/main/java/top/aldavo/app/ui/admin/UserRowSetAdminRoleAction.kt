/*
 * Row action that gives one fixed user the "admin" role when invoked.
 */
package top.aldavo.app.ui.admin

internal class UserRowSetAdminRoleAction(private val activity: AdminActivity, private val username: String) : () -> Unit {
    override fun invoke() {
        activity.setRole(username, "admin")
    }
}

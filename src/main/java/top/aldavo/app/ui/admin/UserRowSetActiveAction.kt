/*
 * Row action that sets one fixed user's status to "active" when invoked.
 */
package top.aldavo.app.ui.admin

internal class UserRowSetActiveAction(private val activity: AdminActivity, private val username: String) : () -> Unit {
    override fun invoke() {
        activity.setStatus(username, "active")
    }
}

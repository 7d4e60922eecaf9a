/*
 * Row action that opens the monthly-card dialog for one fixed username.
 */
package top.aldavo.app.ui.admin

internal class UserRowMonthlyCardAction(private val activity: AdminActivity, private val username: String) : () -> Unit {
    override fun invoke() {
        activity.monthlyCardDialog(username)
    }
}

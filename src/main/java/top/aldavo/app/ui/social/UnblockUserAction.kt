/*
 * When invoked, asks the fragment to unblock this username.
 */
package top.aldavo.app.ui.social

class UnblockUserAction(
    private val fragment: SocialFragment,
    private val uname: String,
) : () -> Unit {
    override fun invoke() {
        fragment.unblockUser(uname)
    }
}

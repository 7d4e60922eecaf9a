/*
 * When invoked, asks the fragment to block this user by username and display name.
 */
package top.aldavo.app.ui.social

class BlockUserAction(
    private val fragment: SocialFragment,
    private val uname: String,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        fragment.blockUser(uname, name)
    }
}

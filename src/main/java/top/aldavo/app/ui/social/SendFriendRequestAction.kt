/*
 * When invoked, asks the fragment to send a friend request to this user.
 */
package top.aldavo.app.ui.social

class SendFriendRequestAction(
    private val fragment: SocialFragment,
    private val uname: String,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        fragment.requestFriend(uname, name)
    }
}

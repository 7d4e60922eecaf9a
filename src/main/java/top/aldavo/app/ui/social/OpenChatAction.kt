/*
 * When invoked, opens the direct-message chat screen for this username.
 */
package top.aldavo.app.ui.social

class OpenChatAction(
    private val fragment: SocialFragment,
    private val uname: String,
) : () -> Unit {
    override fun invoke() {
        DmChatActivity.start(fragment.requireContext(), uname)
    }
}

/*
 * When invoked, switches the fragment to its "requests" tab.
 */
package top.aldavo.app.ui.social

class ViewRequestsAction(
    private val fragment: SocialFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.switchTab("requests")
    }
}

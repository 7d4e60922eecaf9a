/*
 * Function object that stores each string it receives as the activity's edit draft.
 */
package top.aldavo.app.ui.chat

private class EditDraftSetter(private val activity: ChatActivity) : (String) -> Unit {
    override operator fun invoke(value: String) {
        activity.state.editDraft = value
    }
}

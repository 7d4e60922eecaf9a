package top.aldavo.app.ui.rooms

/**
 * Forwards the toggle click to RoomFormDialog.toggleLibraryExpanded, passing the shared refs, the
 * library selection and the clicked view.
 */
class RoomFormDialogOnClickListener(
    private val expanded: kotlin.jvm.internal.Ref.BooleanRef,
    private val libraryQuery: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val selectedLibraryRoleIds: kotlin.collections.LinkedHashSet<*>,
    private val binding: top.aldavo.app.databinding.DialogRoomFormBinding,
    private val libraryRoles: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val activity: androidx.appcompat.app.AppCompatActivity,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) {
        RoomFormDialog.toggleLibraryExpanded(expanded, libraryQuery, selectedLibraryRoleIds, binding, libraryRoles, activity, view)
    }
}

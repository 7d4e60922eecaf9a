/*
 * Loads the character library and renders it into the create form. If loading or rendering throws
 * any Exception, the library list is cleared and a status message says the manual roles below can
 * still be used to create the room.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AppCompatActivity
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import top.aldavo.app.databinding.DialogRoomFormBinding

internal suspend fun RoomFormDialog.loadCreateLibrary(
    b: DialogRoomFormBinding,
    libraryRoles: Ref.ObjectRef<List<RoomFormDialog.LibraryRole>>,
    selectedLibraryRoleIds: LinkedHashSet<String>,
    libraryQuery: Ref.ObjectRef<String>,
    libraryExpanded: Ref.BooleanRef,
    activity: AppCompatActivity
) {
    try {
        val roles = RoomFormDialog.loadCharacterLibrary()
        RoomFormDialog.renderLibrary(libraryRoles, selectedLibraryRoleIds, b, libraryQuery, libraryExpanded, activity, roles)
    } catch (e: Exception) {
        // Clearing first removes rows left by an earlier render before the failure status is
        // shown.
        b.characterLibraryContainer.removeAllViews()
        RoomFormDialog.updateLibraryStatus(
            b,
            libraryRoles,
            selectedLibraryRoleIds,
            "角色库加载失败，仍可使用下方手动角色创建房间。"
        )
    }
}

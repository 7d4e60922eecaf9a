/*
 * Stores the picked wallpaper image, or null, in the shared ref and shows its file name, leaving
 * the name empty when nothing was picked.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.internal.Ref
import top.aldavo.app.core.ImagePick
import top.aldavo.app.databinding.DialogRoomFormBinding

internal class WallpaperNameUpdater(
    private val wallpaperData: Ref.ObjectRef<ImagePick.Picked?>,
    private val b: DialogRoomFormBinding
) : (ImagePick.Picked?) -> Unit {
    override fun invoke(it: ImagePick.Picked?) {
        wallpaperData.element = it
        b.wallpaperName.setText(it?.fileName.orEmpty())
    }
}

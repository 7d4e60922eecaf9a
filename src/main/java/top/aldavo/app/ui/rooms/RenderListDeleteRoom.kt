/*
 * Binds RoomsFragment.deleteRoom to one fragment as a two-argument function; each invoke passes
 * the room id and name straight through to it.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderListDeleteRoom(receiver: RoomsFragment) : FunctionReferenceImpl(2, receiver, RoomsFragment::class.java, "deleteRoom", "deleteRoom(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String, String, Any?> {
    override fun invoke(roomId: String, name: String) {
        (this.receiver as RoomsFragment).deleteRoom(roomId, name)
    }
}

/*
 * Binds RoomsFragment.toggleVisibility to one fragment as a two-argument function; invoke passes
 * the room id and the requested visibility value straight through.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderListToggleVisibility(receiver: RoomsFragment) : FunctionReferenceImpl(2, receiver, RoomsFragment::class.java, "toggleVisibility", "toggleVisibility(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String, String, Any?> {
    override fun invoke(roomId: String, next: String) {
        (this.receiver as RoomsFragment).toggleVisibility(roomId, next)
    }
}

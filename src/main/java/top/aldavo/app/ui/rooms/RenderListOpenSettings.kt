/*
 * Binds RoomsFragment.openSettings to one fragment as a Function1; invoking it with a room id
 * forwards the call to that fragment's openSettings.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderListOpenSettings(receiver: RoomsFragment) : FunctionReferenceImpl(1, receiver, RoomsFragment::class.java, "openSettings", "openSettings(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(roomId: String) {
        (this.receiver as RoomsFragment).openSettings(roomId)
    }
}

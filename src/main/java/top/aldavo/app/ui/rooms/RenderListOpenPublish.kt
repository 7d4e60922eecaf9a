/*
 * Binds RoomsFragment.openPublish to one fragment as a Function1 taking a room's JSONObject, which
 * each invoke hands unchanged to the fragment.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class RenderListOpenPublish(receiver: RoomsFragment) : FunctionReferenceImpl(1, receiver, RoomsFragment::class.java, "openPublish", "openPublish(Lorg/json/JSONObject;)V", 0), Function1<JSONObject, Any?> {
    override fun invoke(room: JSONObject) {
        (this.receiver as RoomsFragment).openPublish(room)
    }
}

/*
 * Reads and writes the chosen skin id in Session.prefs under appearance.skin, and shows a
 * single-choice dialog for picking it; choosing a different skin saves it and recreates the
 * activity.
 */
package top.aldavo.app.core

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal object SkinManager {
    data class Skin(val id: String, val name: String, val style: Int)

    val available: List<Skin>
        get() = skinCatalog

    /**
     * Falls back to the clear id when nothing is saved, and to the first catalog entry when the
     * saved id matches none.
     */
    fun current(): Skin {
        val savedId = Session.prefs.getString("appearance.skin", "clear")
        return available.firstOrNull { it.id == savedId } ?: available.first()
    }

    /**
     * Writes nothing and returns false for an unknown id.
     */
    fun select(id: String): Boolean {
        val skin = available.firstOrNull { it.id == id } ?: return false
        Session.prefs.edit().putString("appearance.skin", skin.id).apply()
        return true
    }

    fun showChooser(activity: Activity) {
        val selected = current()
        val locked = skinCandidates.filter { candidate -> available.none { it.id == candidate.id } }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("外观与皮肤")
            .setSingleChoiceItems(
                available.map { it.name }.toTypedArray(),
                available.indexOf(selected)
            ) { di, i ->
                val skin = available[i]
                // Recreates only when a different skin was actually saved; tapping the current one
                // just closes the dialog.
                if (skin.id != selected.id && select(skin.id)) activity.recreate()
                di.dismiss()
            }.setPositiveButton("完成", null)
        if (locked.isNotEmpty()) {
            dialog.setNeutralButton("开发中的皮肤") { _, _ ->
                MaterialAlertDialogBuilder(activity)
                    .setTitle("后续皮肤")
                    .setMessage("${locked.joinToString("、") { it.name }}。完成双端布局与验收后才会开放选择。")
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }
        dialog.show()
    }

}

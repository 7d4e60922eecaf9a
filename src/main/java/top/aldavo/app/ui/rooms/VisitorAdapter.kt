/*
 * Shows the people who visited a room as a vertical list, one plain TextView per JSON object in
 * rawItems. Each row shows the person's name, with a suffix for admins. When the adapter is
 * attached, it supplies a LinearLayoutManager if the RecyclerView has none. It then tells the
 * caller through onSectionChanged whether there is anyone to list.
 */
package top.aldavo.app.ui.rooms

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import top.aldavo.app.core.Ui

/** 访客列表（RoomFormDialog.showVisitors）：每行一位来过的人，管理员带标记。 */
internal class VisitorAdapter(
    private val scope: CoroutineScope,
    private val rawItems: List<JSONObject>,
    private val onSectionChanged: (Boolean) -> Unit,
) : RecyclerView.Adapter<VisitorAdapter.VH>() {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Keeps any layout manager the caller already set; only a bare RecyclerView gets the
        // vertical default.
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // The section opens only when there is someone to list.
        onSectionChanged(rawItems.isNotEmpty())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(TextView(parent.context).apply { setPadding(0, Ui.dp(8, context), 0, Ui.dp(8, context)) })

    override fun getItemCount(): Int = rawItems.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val person = rawItems[position]
        // optString returns "" for a missing key, so a missing or blank display_name falls back to
        // username; {"username":"ann"} shows "ann".
        val name = person.optString("display_name").ifBlank { person.optString("username") }
        // optBoolean is false when is_admin is absent, so only an explicit true adds the suffix:
        // {"display_name":"Ann","is_admin":true} shows "Ann  ·  管理员".
        holder.text.text = if (person.optBoolean("is_admin")) "$name  ·  管理员" else name
    }

    class VH(val text: TextView) : RecyclerView.ViewHolder(text)
}

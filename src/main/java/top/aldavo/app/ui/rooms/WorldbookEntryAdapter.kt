/*
 * Lists worldbook entries by id, one padded TextView per string in entryIds, each prefixed with
 * 条目. The list of ids is fixed when the adapter is built, and binding reads it only by position.
 * If the RecyclerView has no layout manager, attaching gives it a vertical LinearLayoutManager
 * built from the activity.
 */
package top.aldavo.app.ui.rooms

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import top.aldavo.app.core.Ui

/** 世界书条目列表（RoomFormDialog.showWorldbook）：每行一个条目 id。 */
internal class WorldbookEntryAdapter(
    private val activity: AppCompatActivity,
    private val scope: CoroutineScope,
    private val entryIds: List<String>,
    private val refresh: () -> Unit,
) : RecyclerView.Adapter<WorldbookEntryAdapter.VH>() {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The dialog's list has no layout manager of its own.
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(activity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(TextView(parent.context).apply { setPadding(0, Ui.dp(8, context), 0, Ui.dp(8, context)) })

    override fun getItemCount(): Int = entryIds.size

    /**
     * Example: entryIds ["lore", ""] gives "条目 lore" and "条目 2"; the blank id at index 1 shows
     * position + 1.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        // An entry without an id shows its position instead.
        holder.text.text = "条目 ${entryIds[position].ifBlank { (position + 1).toString() }}"
    }

    class VH(val text: TextView) : RecyclerView.ViewHolder(text)
}

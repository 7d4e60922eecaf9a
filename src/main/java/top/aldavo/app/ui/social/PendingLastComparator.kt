/*
 * Sorts messages by id ascending, with entries carrying a non-blank local_job_id placed after all
 * others.
 */
package top.aldavo.app.ui.social

import org.json.JSONObject

class PendingLastComparator : Comparator<JSONObject> {
    /**
     * Local jobs all share Long.MAX_VALUE, so they tie with one another.
     */
    private fun sortKey(job: JSONObject): Long =
        if (job.optString("local_job_id").isBlank()) job.optLong("id") else Long.MAX_VALUE

    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(sortKey(a), sortKey(b))
}

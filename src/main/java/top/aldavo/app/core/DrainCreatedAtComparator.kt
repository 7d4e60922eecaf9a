/*
 * Orders download jobs oldest first by createdAt; jobs with equal createdAt compare as zero,
 * leaving ties unresolved.
 */
package top.aldavo.app.core

internal class DrainCreatedAtComparator : Comparator<AttachmentDownloadQueue.DownloadJob> {
            override fun compare(
                a: AttachmentDownloadQueue.DownloadJob,
                b: AttachmentDownloadQueue.DownloadJob
            ): Int = compareValues(a.createdAt, b.createdAt)
        }

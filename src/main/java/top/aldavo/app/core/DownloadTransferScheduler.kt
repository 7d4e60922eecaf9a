package top.aldavo.app.core

/** 下载队列的调度，与上传相同（[TransferScheduler]），用自己的固定 UIDT id，不会替换上传任务。 */
object DownloadTransferScheduler : TransferScheduler(
    0x00414450,
    AttachmentDownloadJobService::class.java,
    AttachmentDownloadService::class.java,
    "DownloadScheduler",
    "下载",
    { AttachmentDownloadQueue.hasRunnableWork() },
    { AttachmentDownloadQueue.estimatedRemainingBytes() },
    // Download bytes first.
    { setEstimatedNetworkBytes(it, 0) },
)

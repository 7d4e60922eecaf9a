package top.aldavo.app.core

/** 上传队列的调度（[TransferScheduler]）。 */
object UploadTransferScheduler : TransferScheduler(
    0x00415550,
    AttachmentTransferJobService::class.java,
    AttachmentUploadService::class.java,
    "UploadScheduler",
    "上传",
    { AttachmentUploadQueue.hasRunnableWork() },
    { AttachmentUploadQueue.estimatedRemainingBytes() },
    { setEstimatedNetworkBytes(0, it) },
)

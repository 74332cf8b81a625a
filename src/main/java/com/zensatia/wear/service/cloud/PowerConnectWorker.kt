package com.zensatia.wear.service.cloud

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zensatia.wear.service.sync.SyncTask

/** Background work that runs the sync task its subclass supplies. */
abstract class PowerConnectWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    abstract fun createSyncTask(): SyncTask

    override fun doWork(): Result = if (createSyncTask().sync()) Result.success() else Result.failure()
}

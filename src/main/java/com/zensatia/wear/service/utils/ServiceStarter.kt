package com.zensatia.wear.service.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable

object ServiceStarter {
    fun start(context: Context, intent: Intent) {
        context.startService(intent)
    }

    /** Blocks until task completes; its failure is thrown. */
    fun <T> awaitTask(task: Task<T>): T = Tasks.await(task)

    fun getStackTraceString(throwable: Throwable): String = Log.getStackTraceString(throwable)

    /** Sends a message to every connected node; blocks, so call it off the main thread. */
    fun sendMessage(context: Context, path: String, data: String) {
        for (node in awaitTask(Wearable.getNodeClient(context).connectedNodes)) {
            awaitTask(Wearable.getMessageClient(context).sendMessage(node.id, path, data.toByteArray()))
        }
    }
}

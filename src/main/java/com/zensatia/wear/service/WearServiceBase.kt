package com.zensatia.wear.service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.sync.SyncHelperContract
import com.zensatia.wear.service.utils.AppLogger
import com.zensatia.wear.service.utils.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/**
 * A watch listener service that runs its work in coroutines. Work between beginTask and endTask
 * keeps the service; when the last one ends the service stops. Sync progress is told to the
 * screens by local broadcasts.
 */
abstract class WearServiceBase : WearableListenerService(), CoroutineScope {
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    /** Runs one piece of work at a time. */
    val singleTaskContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val tasks = AtomicInteger()
    private var syncHelper: SyncHelperContract? = null
    private var wakeLock: PowerManager.WakeLock? = null

    abstract fun createSyncHelper(): SyncHelperContract

    fun getSyncHelper(): SyncHelperContract = syncHelper ?: createSyncHelper().also { syncHelper = it }

    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { handleIntent(it) }
        return START_NOT_STICKY
    }

    /** Passes the intent on to the watch's screens. */
    fun handleIntent(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun beginTask() {
        tasks.incrementAndGet()
    }

    fun endTask() {
        if (tasks.decrementAndGet() <= 0) {
            tasks.set(0)
            stopSelf()
        }
    }

    /** Keeps the watch awake until onSyncFinished. */
    fun prepareSync() {
        synchronized(this) {
            if (wakeLock == null) {
                wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wear:sync")
            }
            if (wakeLock?.isHeld == false) wakeLock?.acquire(10 * 60 * 1000L)
        }
    }

    /** The id of a connected phone, or null; blocks. */
    fun getConnectedNodeId(): String? = try {
        Tasks.await(Wearable.getNodeClient(this).connectedNodes).firstOrNull()?.id
    } catch (e: Exception) {
        AppLogger.log("getConnectedNodeId: $e")
        null
    }

    open fun onSyncStarted() {
        handleIntent(Intent("com.zensatia.dictaphone.ACTION_SYNC_REC_START"))
    }

    open fun onSyncSucceeded() {
        handleIntent(Intent("com.zensatia.dictaphone.ACTION_SYNC_REC_OK"))
    }

    open fun onSyncFinished() {
        handleIntent(Intent("com.zensatia.dictaphone.ACTION_SYNC_REC_FINISH"))
        synchronized(this) {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
    }

    /** percent of file sent; -1 when the sync failed or was cancelled. */
    fun publishProgress(file: RecordFile, percent: Int) {
        handleIntent(Intent("com.zensatia.dictaphone.ACTION_SYNC_PROGRESS")
            .putExtra("extra_file", file)
            .putExtra("extra_percent", percent))
    }

    /** Reports message to the user and the log. */
    fun reportMessage(message: String) {
        AppLogger.log(message)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        cancel()
        singleTaskContext.close()
        super.onDestroy()
    }
}

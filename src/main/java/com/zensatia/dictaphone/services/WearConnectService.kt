/*
 * Runs the watch side of recording sync and settings exchange with a connected node over the
 * Wearable Data Layer. Intents reaching onStartCommand are dispatched by action, and Wearable data
 * and message events arrive through onDataChanged and onMessageReceived. A sync looks up the
 * file's RecordEntity in Realm, streams the WAV samples over a channel, then puts a data item
 * carrying the file's 44-byte header and tags. Each sync job is stored in jobs under the file name
 * so that cancelSync can cancel it. Short jobs are bracketed by beginTask and endTask.
 */
package com.zensatia.dictaphone.services

import android.content.Intent
import android.util.Log
import com.google.android.gms.common.data.FreezableUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.zensatia.audiorecorder.AppConstants
import com.zensatia.audiorecorder.WavUtils
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.sync.ServiceSyncHelper
import com.zensatia.wear.service.WearServiceBase
import com.zensatia.wear.service.billing.PremiumType
import com.zensatia.wear.service.db.RealmProvider
import com.zensatia.wear.service.db.RecordEntity
import com.zensatia.wear.service.sync.SyncHelperContract
import com.zensatia.wear.service.utils.AppLogger
import com.zensatia.wear.service.utils.AppSettings
import com.zensatia.wear.service.utils.LogTagUtils
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.utils.ServiceStarter
import com.zensatia.wear.service.utils.StorageInfo
import io.realm.Realm
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.DataInputStream
import java.io.OutputStream
import java.net.ConnectException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WearConnectService : WearServiceBase() {
    
    override fun createSyncHelper(): SyncHelperContract = ServiceSyncHelper(this)

    /**
     * Running sync jobs, keyed by file name.
     */
    private val jobs: MutableMap<String, Job> = ConcurrentHashMap<String, Job>()

    /**
     * Each of the five known actions is handled here and returns without reaching the base class.
     * An unknown or missing action falls through to super between beginTask and endTask. A null
     * intent does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.d("onStartCommand called with intent: $intent")
        if (intent != null) {
            val action: String? = intent.action
            if (action != null) {
                when (action) {
                    "com.zensatia.dictaphone.ACTION_CANCEL_SYNC" -> {
                        // The cast throws if the extra is missing or is not a RecordFile.
                        val file: RecordFile = intent.getSerializableExtra("extra_file") as RecordFile
                        cancelSync(file)
                        return START_NOT_STICKY
                    }

                    "com.zensatia.dictaphone.ACTION_OPEN_ON_PHONE" -> {
                        openAppOnPhone()
                        return START_NOT_STICKY
                    }

                    "com.zensatia.dictaphone.ACTION_LOAD_WEAR_SETTINGS" -> {
                        loadWearConfigFromPhone()
                        return START_NOT_STICKY
                    }

                    "com.zensatia.dictaphone.ACTION_SEND_WEAR_SETTINGS" -> {
                        sendWearConfigToPhone()
                        return START_NOT_STICKY
                    }

                    "com.zensatia.dictaphone.ACTION_SYNC_BY_NAME" -> {
                        syncFileByName(
                            intent.getSerializableExtra("extra_file") as RecordFile,
                            startId
                        )
                        return START_NOT_STICKY
                    }
                }
            }

            beginTask()
            super.onStartCommand(intent, flags, startId)
            endTask()
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed, unless
        // start intents are still pending.
        return START_NOT_STICKY
    }


    override fun onDataChanged(dataEventBuffer: DataEventBuffer?) {
        // The !! throws on a null buffer before any event is read.
        AppLogger.d("onDataChanged: ${dataEventBuffer!!.status}")
        // Freezing copies the events into a list that stays usable after the buffer is released.
        val events: MutableList<DataEvent> = FreezableUtils.freezeIterable(dataEventBuffer)
        beginTask()
        for (event in events) {
            if (event.type == DataEvent.TYPE_CHANGED) {
                val path = event.dataItem.uri.path
                val dataMapItem = DataMapItem.fromDataItem(event.dataItem)
                val dataMap: DataMap = dataMapItem.dataMap
                // Only changed items at this path are acted on; deletions and other paths are
                // ignored.
                if ("/sendWearSettings" == (path)) {
                    AppSettings.readFromDataMap(dataMap)

                    //update sync helper premium
                    val s = dataMap.getString("extra_premium")
                    if (s != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PremiumType constant, and nothing here catches it.
                        val ptype = PremiumType.valueOf(s)
                        val paid = ptype == PremiumType.ACCOUNT_TYPE_PAID
                        val subscription = ptype == PremiumType.ACCOUNT_TYPE_SUBSCRIPTION
                        launch(Dispatchers.IO) {
                            getSyncHelper().setPremium(paid, subscription)
                        }
                    }
                }
            }
        }
        // endTask runs once the loop ends, which can be before the launched premium update has
        // finished.
        endTask()
    }

    override fun onMessageReceived(messageEvent: MessageEvent?) {
        AppLogger.d("onMessageReceived: ${messageEvent!!}")
        if ("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG" == messageEvent.path) {
            sendWearConfigToPhone()
        }
    }

    /**
     * prepareSync runs once on the calling thread and again inside singleTaskContext. The job is
     * stored after launch, so a second sync of the same name replaces the entry and cancelSync
     * then reaches only the newer job.
     */
    protected fun syncFileByName(file: RecordFile, startId: Int) {
        prepareSync()
        val job = launch(Dispatchers.IO) {
            withContext(singleTaskContext) {
                prepareSync()
                if (AppLogger.getLogLevel() <= Log.DEBUG) {
                    Log.d(LogTagUtils.limitLength(CoroutineScope::class.java.simpleName, 31), "withContext(SINGLE)")
                }
                // The Realm instance opened here is closed in the finally block below.
                val realm = RealmProvider.getRealm()
                val record: RecordEntity? = realm.where(RecordEntity::class.java)
                    .equalTo("name", file.getName())
                    .findFirst()
                onSyncStarted()
                try {
                    // A missing record goes through the catch block, so progress -1 is published
                    // for it like any other failure.
                    if (record == null) {
                        throw FileNotFoundException("File: " + file.getName() + " not found")
                    }
                    if (AppLogger.getLogLevel() <= Log.DEBUG) {
                        Log.d(LogTagUtils.limitLength(CoroutineScope::class.java.simpleName, 31), "record.updateSyncedRemotePercent")
                    }
                    record.updateSyncedRemotePercent(realm, 0)
                    // 44 bytes is the size of a canonical RIFF/WAVE PCM header. readFully throws
                    // EOFException for a shorter file, which the catch block reports.
                    val header = ByteArray(44)
                    DataInputStream(FileInputStream(file)).use { it.readFully(header) }
                    writeToChannel { outputStream ->
                        if (AppLogger.getLogLevel() <= Log.DEBUG) {
                            Log.d(LogTagUtils.limitLength(CoroutineScope::class.java.simpleName, 31), "openChannel")
                        }
                        copyFileToStream(this, file, realm, record, outputStream)
                    }
                    // A cancelled copy is not finished: the phone gets no header, and the record is
                    // neither deleted nor reported as synced.
                    if (!isActive) return@withContext
                    // The header item is put only after every sample byte has been written and the
                    // channel stream closed.
                    sendWaveHeader(file, record, header)

                    if (AppSettings.isDeleteAfterSync()) {
                        record.delete()
                    }

                    onSyncSucceeded()
                } catch (ex: Exception) {
                    // On any failure, -1 is published as progress and stored on the record if the
                    // record exists. The error text and stack trace are then reported.
                    ex.printStackTrace()
                    publishProgress(file, -1)
                    record?.updateSyncedRemotePercent(realm, -1)
                    reportMessage(
                        """${getString(R.string.str_sync_error)}
${ex.message}
${ServiceStarter.getStackTraceString(ex)}"""
                    )
                } finally {
                    // stopSelf(startId) stops the service only if startId is the most recent start
                    // it received. The jobs entry is left in place here; only cancelSync removes
                    // one.
                    onSyncFinished()
                    realm.close()
                    stopSelf(startId)
                }
            }
        }
        jobs.put(file.getName(), job)
    }

    /**
     * Throws ConnectException when no node is connected. It blocks until the channel at
     * "/sync_path_data" is open and its output stream is ready, and use closes that stream after
     * the writer returns.
     */
    private fun writeToChannel(writer: (OutputStream) -> Unit) {
        val nodeId = getConnectedNodeId()
        if (nodeId == null) {
            throw ConnectException("Connections are empty")
        }

        val task = Wearable.getChannelClient(this)
            .openChannel(nodeId, "/sync_path_data")

        val channel = ServiceStarter.awaitTask(task)

        ServiceStarter.awaitTask(
            Wearable.getChannelClient(this)
                .getOutputStream(channel)
        ).use { writer(it) }
    }

    // Writes the samples of the WAV file (the bytes after its 44-byte header), reporting progress in percent.
    private fun copyFileToStream(
        scope: CoroutineScope,
        file: RecordFile,
        realm: Realm,
        record: RecordEntity,
        os: OutputStream?
    ) {
        // Percent is bytes written over sample bytes. For a 10044-byte file, size is 10000, and
        // 1024-byte reads give 10, 20, 30, … 92, then a final 784 bytes give 100. Progress is
        // stored and published only when the whole-number percent changes.
        FileInputStream(file).use { input ->
            val buffer = ByteArray(1024)
            var len = 0
            var total = 0f
            val size = (file.length() - 44).toFloat()
            var lastPercent = 0

            // The phone takes the samples alone and puts the header of the wave header item before them.
            val out = os!!
            input.skip(44)

            // isActive is checked before each read, so a cancelled job stops between 1 KB chunks
            // without an exception.
            while (scope.isActive && input.read(buffer).also { len = it } != -1) {
                out.write(buffer, 0, len)
                total += len.toFloat()
                val percent = ((total / size) * 100).toInt()
                if (lastPercent != percent) {
                    record.updateSyncedRemotePercent(realm, percent)
                    publishProgress(file, percent)
                    lastPercent = percent
                }
            }

            // A cancelled copy marks the record and the progress as -1. syncFileByName then sees
            // the inactive scope and returns before the header is sent.
            if (!scope.isActive) {
                record.updateSyncedRemotePercent(realm, -1)
                publishProgress(file, -1)
            }
            out.flush()
            out.close()
        }
    }

    /** The item the phone builds the recording from once the samples are sent, with the file's own header. */
    private fun sendWaveHeader(file: RecordFile, record: RecordEntity, header: ByteArray) {
        val format = AppSettings.audioFormat()
        // In the standard WAV header, bytes 24 to 27 hold the sample rate as little-endian; for
        // example, 80 3E 00 00 reads as 16000. Byte 22 is the low byte of the channel count.
        // indexOf gives -1 if the rate is not in the table for this format.
        val rate = ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val request = WaveHeaderSender.headerItem(header, file.nameWithoutExtension,
            AppConstants.SAMPLE_RATE_TABLE[format].indexOf(rate), header[22].toInt(), format,
            ArrayList(record.getTags().mapNotNull { it.name }))
        // Blocks until the put completes and throws if it fails, so syncFileByName reports the
        // failure.
        ServiceStarter.awaitTask(Wearable.getDataClient(this).putDataItem(request))
    }

    /**
     * The current time makes each put differ from the last one. The Data Layer then treats it as a
     * change even when every other value is the same.
     */
    private fun sendWearConfigToPhone() {
        beginTask()
        // The phone reads the recordable formats as triples (encoding, channelConfig, rate).
        val putRequest: PutDataMapRequest = PutDataMapRequest.create("/send_wear_config_to_phone")
        putRequest.getDataMap().putIntegerArrayList("extra_supported_formats", WavUtils.toValues(WavUtils.listSupportedFormats()))
        putRequest.getDataMap().putLong("extra_free_space", StorageInfo.getFreeSpace())
        putRequest.getDataMap().putLong("extra_time", Date().time)

        AppSettings.writeToDataMap(putRequest.getDataMap())

        val request = putRequest.asPutDataRequest()
        val task: Task<DataItem?> = Wearable.getDataClient(this).putDataItem(request)

        // The complete listener fires on both success and failure, so endTask always pairs with
        // the beginTask above.
        task.addOnCompleteListener(OnCompleteListener { endTask() })
    }

    /**
     * Sends a message with no payload asking the node to send its settings. With no node
     * connected, nothing is sent. endTask runs after the attempt whether the send succeeded or
     * failed.
     */
    private fun loadWearConfigFromPhone() {
        beginTask()
        launch(Dispatchers.Default) {
            val nodeId = getConnectedNodeId()
            if (nodeId != null) {
                try {
                    ServiceStarter.awaitTask(
                        Wearable.getMessageClient(this@WearConnectService)
                            .sendMessage(nodeId, "/message_path_load_wear_config", null)
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            endTask()
        }
    }

    /**
     * The node is looked up on Dispatchers.Default and the message is sent on IO. Its payload is
     * the activity class name encoded as UTF-8 bytes.
     */
    private fun openAppOnPhone() {
        beginTask()
        launch(Dispatchers.IO) {
            var nodeId: String? = null
            withContext(Dispatchers.Default) {
                nodeId = getConnectedNodeId()
            }
            if (nodeId != null) {
                try {
                    ServiceStarter.awaitTask(
                        Wearable.getMessageClient(this@WearConnectService)
                            .sendMessage(nodeId!!, "/start-activity", "com.zensatia.dictaphone.MainActivity".toByteArray())
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            endTask()
        }
    }

    /**
     * Cancellation is cooperative: the copy loop stops at its next isActive check. The finish
     * intent, the delete message to the phone and the report are sent even when no job is stored
     * under the name.
     */
    private fun cancelSync(file: RecordFile) {
        launch(Dispatchers.IO) {
            jobs[file.getName()]?.cancel()
            jobs.remove(file.getName())
            handleIntent(Intent("com.zensatia.dictaphone.ACTION_SYNC_REC_FINISH"))
            ServiceStarter.sendMessage(this@WearConnectService, "/message_path_del_file", file.getName())

            reportMessage(file.getName() + " was canceled")
        }
    }
}

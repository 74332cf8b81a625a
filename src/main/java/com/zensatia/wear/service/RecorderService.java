/*
 * Records microphone audio on a background worker and writes it either as raw 16-bit samples or
 * through EncodeToMp4 into a muxer. Intent actions start, stop, pause and resume a take. The
 * volatile mState is shared by the intent thread, the recording worker and the one-second timer:
 * the read loop runs only while it is 1 or 2, and stopping moves it to 3 or 0. Stopping also
 * releases the recorder under the object lock, and the loop checks that lock before each read.
 * Results go out as local broadcasts, notifications and Wearable messages, while subclasses supply
 * settings and the actual startRecording work.
 */
package com.zensatia.wear.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.zensatia.wear.service.utils.AudioUtils;
import com.zensatia.wear.service.utils.BatteryUtils;
import com.zensatia.wear.service.utils.Constants;
import com.zensatia.wear.service.utils.ConverterUtils;
import com.zensatia.wear.service.utils.EncodeToMp4;
import com.zensatia.wear.service.utils.FileUtils;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.SupportAudioFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RecorderService extends WearableListenerService implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Created on the recording worker and released and nulled under the object lock; null means no
	 * live recording, and the read loop stops when it sees null.
	 */
	private AudioRecord audioRecorder = null;

	protected GoogleApiClient mGoogleApiClient;

	/**
	 * Row index into Constants.SAMPLERATES; format 2 makes writeAudioDataToFile write raw samples.
	 */
	protected static int mAudioFormat;

	/**
	 * These static defaults stay in effect until initCurrentFormat finds a non-null record format.
	 */
	protected static int mBytesPerElement = 2; // 2 bytes in 16bit format
	protected static int mRecorderSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	/**
	 * Column index into the SAMPLERATES row chosen by mAudioFormat, not a rate in hertz.
	 */
	protected static int mRecorderSamplerateIndex = 0;
	protected static int mRecorderSamplerateInHz = 8000;
	protected static int mRecorderChannels = AudioFormat.CHANNEL_IN_MONO;
	protected static int mRecorderAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	protected INotificationHelper mNotificationHelper;
	protected String mFilePathTmp;
	/**
	 * Minimum buffer size from initCurrentFormat; the AudioRecord is given eight times this.
	 */
	private int mBufferSize;

	// 0 idle, 1 recording, 2 paused, 3 syncing, 4 failed, 5 resuming
	protected volatile int mState = 0;

	/**
	 * Saved at each start and restored whenever the recorder is released, including on failure.
	 */
	private int mPrevRingerMode;

	/**
	 * Wall-clock start of the current running segment; earlier segments are summed in offsetTime.
	 */
	private long startTime;

	/**
	 * Milliseconds recorded before the last pause; reset to 0 by setState(1).
	 */
	private long offsetTime;

	protected PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private AudioManager mAudioManager;
	/**
	 * Each executor has one thread, so messages go out in order and a second recording job waits
	 * behind a running one.
	 */
	ExecutorService mExecutorSendToWear = Executors.newSingleThreadExecutor();
	ExecutorService mExecutorRecording = Executors.newSingleThreadExecutor();
	protected ArrayList<SupportAudioFormat> mSupportAudioFormats;

	/**
	 * Set true at each start, then overwritten by stopRecordHere and reported in the stop
	 * broadcast.
	 */
	protected volatile boolean mNeedSave = false;
	protected String mReason;

	/**
	 * Static, so every instance shares one timer; it is created only while null.
	 */
	protected static volatile Timer _timer = null;

	/**
	 * Compared with getOffsetTime, so it is in milliseconds of recorded time.
	 */
	private long mTimeToStop;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Temporary cache file, deleted before and after the subclass's startRecording runs.
		this.mFilePathTmp = getCacheDir() + "/record_cache.pcm";
		this.mNotificationHelper = getNotificationHelper();

		mSupportAudioFormats = AudioUtils.initSupportedFormats();
		// Called again in startRecordHere, so a format changed between takes is picked up.
		initCurrentFormat();

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// The listener is added before connect, so node events arriving once connected also reach
		// this service.
		Wearable.NodeApi.addListener(mGoogleApiClient, this);

		mGoogleApiClient.connect();

		mAudioManager = (AudioManager) getBaseContext().getSystemService(
				Context.AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		L.d("onStartCommand called with intent: " + intent);
		// A null intent, as on a restart, does nothing; an unknown action throws.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.zensatia.dictaphone.ACTION_START_REC".equals(action))
			{
				// releaseWakelock nulls both locks after every take, and acuireWakelock
				// dereferences them, so they are rebuilt before each start.
				setupWakeLock();
				startRecordHere();
			} else if ("com.zensatia.dictaphone.ACTION_STOP_REC".equals(action))
			{
				// A stop that carries no extra is treated as a save.
				boolean needSave = intent.getBooleanExtra("extra_need_save", true);
				stopRecordHere(needSave);
			}	else if ("com.zensatia.dictaphone.ACTION_PAUSE_REC".equals(action))
			{
				pauseRecordHere();
			} else if ("com.zensatia.dictaphone.ACTION_RESUME_REC".equals(action))
			{
				resumeRecordHere();
			} else
			{
				throw new IllegalStateException("Undefined constant used: "
						+ action);
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Worked example: start at 1000 ms gives startTime 1000 and offset 0; a pause at 4000 makes
	 * offset 3000; a resume at 10000 resets startTime to 10000; getOffsetTime at 12000 then
	 * returns 12000-10000+3000 = 5000.
	 */
	protected void setState(int state)
	{
		this.mState = state;
		switch (state)
		{
			case 0: // idle
				stopDictaphoneTimer();
				break;
			case 1: // recording
				this.startTime = System.currentTimeMillis();
				this.offsetTime = 0;
				startDictaphoneTimer();
				break;
			case 2: // paused
				long nowTime = System.currentTimeMillis();
				this.offsetTime += nowTime - startTime;
				this.mState = 2;
				stopDictaphoneTimer();
				break;
			case 3: // syncing
				// Syncing leaves the timer running, but stopRecordHere stops it right after
				// calling showSyncRec.
				this.mState = 3;
				break;
			case 4: // failed
				stopDictaphoneTimer();
				break;
			case 5: // resuming continues as recording
				this.startTime = System.currentTimeMillis();
				this.mState = 1;
				startDictaphoneTimer();
				break;
		}
	}

	/**
	 * Settings are read and the ringer mode is saved before silencing. The job is only queued, so
	 * the start notification and broadcast may go out before the recorder is running.
	 */
	protected void startRecordHere()
	{
		initCurrentFormat();

		mRecorderSource = getRecorderSource();
		mTimeToStop = getTimeToStop();
		mReason = null;
		mNeedSave = true;

		mPrevRingerMode = mAudioManager.getRingerMode();
		if (getSilentModeWhileRecord())
		{
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		acuireWakelock();
		recording();
		showStartRec();
	}

	/**
	 * The recorder keeps reading while paused; the write loop drops those blocks, so the
	 * microphone stays held.
	 */
	protected void pauseRecordHere(){
		setState(2);
		// After setState(2), offsetTime holds the total recorded so far, which the notification
		// shows.
		mNotificationHelper.pauseRecNotification(offsetTime);
		pauseBroadcast();
	}

	protected void resumeRecordHere(){
		// This sets startTime to now and mState to 1, so the paused gap is not counted.
		setState(5);
		mNotificationHelper.resumeRecNotification(offsetTime);
		resumeBroadcast();
	}
	
	private void recording()
	{
		// The job runs on mExecutorRecording's single worker, so a second start waits until the
		// current take ends.
		mExecutorRecording.submit(new Thread(new Runnable()
		{
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				try
				{
					audioRecorder = new AudioRecord(
							mRecorderSource,
							mRecorderSamplerateInHz,
							mRecorderChannels,
							mRecorderAudioEncoding,
							mBufferSize * 8);

					// Each effect is attached only when requested and available, and create may
					// return null, which is checked.
					if (isEchoSuppression()
							&& AcousticEchoCanceler.isAvailable())
					{
						AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecorder
								.getAudioSessionId());
						if (aec != null)
						{
							if (!aec.getEnabled())
							{
								aec.setEnabled(true);
							}
						}
					}
					if (isNoizeSuppression() && NoiseSuppressor.isAvailable())
					{

						NoiseSuppressor noise = NoiseSuppressor.create(audioRecorder
								.getAudioSessionId());
						if (noise != null)
						{
							if (!noise.getEnabled())
							{
								noise.setEnabled(true);
							}
						}
					}

					// The state is set to 1 before reading starts, because the write loop only
					// runs while mState is 1 or 2; this also starts the clock and the timer.
					setState(1);
					audioRecorder.startRecording();

					new File(mFilePathTmp).delete();

					float gain = getGain();
					boolean silentSkip = getSkipQuiet();

					// This blocks until the subclass's work returns, normally after a stop ends
					// the read loop.
					RecorderService.this.startRecording(gain, silentSkip);

					new File(mFilePathTmp).delete();

				} catch (Exception e)
				{
					e.printStackTrace();
					// A failed recording gives back the microphone and the ringer mode, as a stop does.
					synchronized (RecorderService.this)
					{
						if (audioRecorder != null) audioRecorder.release();
						audioRecorder = null;
						mAudioManager.setRingerMode(mPrevRingerMode);
					}
					failRecord(e.toString());
				} finally
				{
					// This runs on success and on failure, so the locks are always dropped when
					// the job ends.
					releaseWakelock();
				}
			}
		}, "AudioRecorder"));
	}

	/**
	 * Locks are acquired only when not already held, so one release in releaseWakelock is enough;
	 * setupWakeLock must have run first.
	 */
	protected void acuireWakelock()
	{
		if (wakeLock.isHeld() == false)
		{
			wakeLock.acquire();
			L.d("WAKELOCK: acuireWakelock");
		}
		if (wifiLock.isHeld() == false)
		{
			wifiLock.acquire();
			L.d("WAKELOCK: acuireWifilock");
		}
	}

	protected abstract void startRecording(float gain, boolean silentSkip) throws IOException;

	protected void setupWakeLock()
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "WakeLockPermissionTest");
	}

	/**
	 * This is reached from stopRecordHere, the recording job's finally block and onDestroy. Held
	 * locks are released and nulled, so a later call that finds them null does nothing.
	 */
	protected void releaseWakelock()
	{
		if (wakeLock != null && wakeLock.isHeld() == true)
		{
			wakeLock.release();
			wakeLock = null;
			L.d("WAKELOCK: releaseWakelock");
		}
		if (wifiLock != null && wifiLock.isHeld() == true)
		{
			wifiLock.release();
			wifiLock = null;
			L.d("WAKELOCK: releaseWifiLock");
		}
	}

	/**
	 * The loop reads blocks of 512 samples. For each block it drops the data if paused, checks the
	 * stop limits, applies gain, looks for a peak, and then writes raw bytes or hands them to the
	 * encoder.
	 */
	protected void writeAudioDataToFile(String filePath, float rGain, boolean silentSkip, int format, int chanel, MediaMuxer mux, MediaCodec codec) throws Exception {
		int read = 0;
		short[] sData = new short[512];
		FileOutputStream os = null;
		EncodeToMp4 encodeToMp4 = null;
		// format 2 and wear recordings, and any recording without a muxer or codec, are written as
		// raw samples
		if (format == 2 || isWear() || mux == null || codec == null) {
			os = new FileOutputStream(filePath);
		} else{
			encodeToMp4 = new EncodeToMp4(mux, codec);
		}
		// stopRecordHere moves the state to 3 or 0 and nulls the recorder, and either change ends
		// this loop.
		while (mState == 1 || mState == 2)
		{
			// stopRecordHere releases the recorder under the same lock, so it is never released
			// during a read; once it is gone the loop ends.
			synchronized (this)
			{
				if (audioRecorder == null) break;
				L.d("foundPeak before: " + audioRecorder.getRecordingState());
				read = audioRecorder.read(sData, 0, 512);
			}
			L.d("foundPeak bytesRead: " + read);
			// The read fails with this code while the recorder is not recording; the else branch
			// waits 100 ms and tries startRecording again.
			if (read != AudioRecord.ERROR_INVALID_OPERATION)
			{
				if(mState == 2) continue;
				int foundPeak;
				// A limit stop runs on this thread. The block just read is still written, and the
				// loop then exits because the state is 3 and the recorder is null.
				if (getOffsetTime() > mTimeToStop)
				{
					mReason = getString(R.string.stop_by_timer);
					stopRecordHere(true);
				} else if (FileUtils.getFreeSpaceAvailable() < 50)
				{
					mReason = getString(R.string.stop_by_empty_memoty);
					stopRecordHere(true);
				} else if (BatteryUtils.isLowBattery(this))
				{
					mReason = getString(R.string.stop_by_low_battery);
					stopRecordHere(true);
				}
				try
				{
					// apply gain, clipping samples that would overflow
					if (rGain != 1)
					{
						for (int i = 0; i < sData.length; i++)
						{
							if ((Short.MAX_VALUE / rGain) < Math.abs(sData[i]))
							{
								sData[i] = (short) (sData[i] < 0 ? -Short.MAX_VALUE
										: Short.MAX_VALUE - 1);
							} else
							{
								sData[i] *= rGain;
							}
						}
					}

					// The threshold is scaled by the same gain, because it is compared with the
					// amplified samples.
					foundPeak = searchThreshold(sData,
							(short) (Constants.RECORDER_THRESHOLD * rGain),
							silentSkip);
					// With skip off, any non-empty block has a peak, so every block is written;
					// with skip on, blocks lying wholly inside the threshold are dropped, which
					// shortens the output.
					if (foundPeak > -1)
					{
						L.d("foundPeak: " + foundPeak);
						byte[] bData = ConverterUtils.shorts2bytes(sData);
						if (os != null) {
							os.write(bData, 0, 512 * mBytesPerElement);
						} else if (encodeToMp4 != null){
							int samplerate = Constants.SAMPLERATES[format][mRecorderSamplerateIndex];
							// The encoder is given read*2, the byte count of the 16-bit samples
							// read; a failure here propagates to the recording job, which calls
							// failRecord.
							if (!encodeToMp4.invoke(read * 2, bData, samplerate, chanel)){
								throw new Exception("encodeToMp4.invoke is error");
							}
						}
					}

				} catch (IOException e)
				{
					e.printStackTrace();
				}

			} else
			{
				L.d("Waiting for Watch to give up Microphone");
				try
				{
					Thread.sleep(100, 0);
					audioRecorder.startRecording();
				} catch (Exception e)
				{
					L.e(e.toString());
				}
			}

		}

		if (os != null) {
			os.close();
		}

		if (encodeToMp4 != null){
			encodeToMp4.close();
		}

		L.v("Compression done ...");
	}

	/**
	 * This is synchronized with the read loop, so the recorder is never released during a read. It
	 * is called from the intent thread and from the recording worker when a limit is hit. With no
	 * recorder, a state of 0 or 3 means already stopped and nothing happens; any other state is
	 * reported as a failure.
	 */
	protected synchronized void stopRecordHere(boolean needSave)
	{
		if (audioRecorder != null)
		{
			if(needSave){
				showSyncRec();
			} else {
				 setState(0);
			}
			stopDictaphoneTimer();
			mNeedSave = needSave;
			audioRecorder.stop();
			audioRecorder.release();
			releaseWakelock();
			audioRecorder = null;
			mAudioManager.setRingerMode(mPrevRingerMode);
		} else if (mState != 0 && mState != 3)
		{
			failRecord("null == audioRecorder");
		}
	}

	//-------- services part start---------------
	protected void startBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_START_REC");
		sendLocalBroadcast(intent);
	}

	protected void pauseBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_PAUSE_REC");
		sendLocalBroadcast(intent);
	}

	protected void resumeBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_RESUME_REC");
		sendLocalBroadcast(intent);
	}

	/**
	 * mReason is null unless a timer, storage or battery limit ended the take.
	 */
	private void stopBroadcast(String path){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_STOP_REC");
		intent.putExtra("fileName", path);
		intent.putExtra("extra_need_save", mNeedSave);
		intent.putExtra("extra_need_reason", mReason);
		sendLocalBroadcast(intent);
	}

	protected void syncBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SYNCING_REC");
		sendLocalBroadcast(intent);
	}

	protected void cancelBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_CANCEL_REC");
		sendLocalBroadcast(intent);
	}

	protected void sendSettingsBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG");
		sendLocalBroadcast(intent);
	}

	/**
	 * The extra_time here is the paused total, and the follow-up timer broadcast adds live time
	 * only while recording.
	 */
	protected void stateBroadcast(){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_GET_STATE");
		intent.putExtra("extra_state", mState);
		intent.putExtra("extra_time", offsetTime);
		sendLocalBroadcast(intent);
		sendTimerBroadcast();
	}

	protected void failBroadcast(String error)
	{
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
		intent.putExtra("extra_error", error);
		sendLocalBroadcast(intent);
		// The failure is also sent to every connected node, with no payload.
		sendMessageToThere("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
	}


	private void showStartRec()
	{
		mNotificationHelper.startRecNotification();
		startBroadcast();
	}

	protected void showSyncRec(){
		mNotificationHelper.startSyncRecNotification();
		syncBroadcast();
		// Moving to state 3 is what ends the write loop for a saved stop.
		setState(3);
	}

	public void cancelRecord()
	{
		setState(0);
		cancelBroadcast();
		mNotificationHelper.cancelCountdown(1);
		stopSelf();
	}

	/**
	 * This goes to idle, which stops the timer, then broadcasts the saved path and stops the
	 * service.
	 */
	public void successRecord(boolean showNotification, String path)
	{
		setState(0);
		stopBroadcast(path);
		if(showNotification) {
			mNotificationHelper.stopRecNotification(offsetTime, mReason);
		}
		stopSelf();
	}

	protected void failRecord(String error)
	{
		// State 4 stops the timer; this is reached from the recording job's catch, from
		// stopRecordHere and from onDestroy.
		setState(4);
		failBroadcast(error);
		mNotificationHelper.failRecNotification(true);
		stopSelf();
	}

	private void sendBroadcastToDraw(int foundPeak){
		Intent intent = new Intent("com.zensatia.dictaphone.ACTION_RECORDING_PROCESS");
		intent.putExtra("extra_peak_volume", foundPeak);
				sendLocalBroadcast(intent);
	}

	protected void sendLocalBroadcast(Intent intent){
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns the index of the largest signed sample and broadcasts its value. Example with thr
	 * 100: for {5, -300, 120} and skip on, 5 is ignored and 120 wins at index 2; with skip off, 5
	 * is replaced by 120, giving index 2 again. It returns -1 only if every sample was skipped or
	 * the array is empty.
	 */
	int searchThreshold(short[] arr, short thr, boolean skip)
	{
		int peakIndex = -1;
		int arrLen = arr.length;
		for (int i = 0; i < arrLen; i++)
		{
			//when skipping quiet parts, ignore values inside the threshold
			if (skip && (arr[i] < thr && arr[i] > -thr))
			{
				continue;
			}
			else if ((peakIndex == -1 || arr[peakIndex] < arr[i]))
			{ //check if current index has amper > then previous and set peak index
				peakIndex = i;
			}
		}

		if(peakIndex != -1) {
			sendBroadcastToDraw(arr[peakIndex]);
		}

		return peakIndex; //-1 if not found
	}

	public long getOffsetTime()
	{
	    long nowTime = System.currentTimeMillis();
	    return nowTime - startTime + offsetTime;
	}

	//-------end-----------------

	protected synchronized void startDictaphoneTimer()
	{

		if (_timer == null)
		{
			_timer = new Timer();
			_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					sendTimerBroadcast();
				}
			}, 0, 1000);
		}
	}

	public void sendTimerBroadcast(){
		if (mState == 1)
		{
			Intent intent = new Intent("com.zensatia.dictaphone.ACTION_UPDATE_TIMER");
			long offsetTime = getOffsetTime();
			intent.putExtra("extra_time", offsetTime);
			sendLocalBroadcast(intent);
		}
	}

	protected synchronized void stopDictaphoneTimer()
	{
		if (_timer != null)
		{
			_timer.cancel();
			_timer.purge();
			// Nulling the timer lets the next startDictaphoneTimer create a fresh one, because a
			// cancelled Timer cannot schedule again.
			_timer = null;
		}
	}

	// --- Methods for sending messages to connected nodes ---
	protected void sendMessageToThere(final String action)
	{   sendMessageToThere(action,null);
	}

	/**
	 * The blocking awaits run on the send executor, not the caller's thread. The message goes to
	 * every connected node, with data encoded in the platform default charset or null, and
	 * failures are only logged.
	 */
	protected void sendMessageToThere(final String action, final String data)
	{
		mExecutorSendToWear.submit(new Runnable()
		{
			@Override
			public void run()
			{
				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
						.getConnectedNodes(mGoogleApiClient).await();

				for (Node node : nodes.getNodes())
				{
					MessageApi.SendMessageResult result = Wearable.MessageApi
							.sendMessage(mGoogleApiClient, node.getId(), action, data!=null?data.getBytes():null)
							.await();
					if (!result.getStatus().isSuccess())
					{
						L.e("ERROR: failed to send Message: "
								+ result.getStatus());
					}
				}

			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A recorder still present at destroy means the take never stopped, so it is reported as
		// failed.
		if (audioRecorder != null)
		{
			failRecord("null != audioRecorder");
		}
		releaseWakelock();
	}

	/**
	 * If getRecordFormat returns null, the previous static values are kept. The encoding is always
	 * 16-bit, so mBytesPerElement comes out as 2.
	 */
	public void initCurrentFormat() {
		SupportAudioFormat minAudioFormat = getRecordFormat();
		if (minAudioFormat != null) {
			mAudioFormat = getAudioFormat();
			mRecorderSamplerateIndex = minAudioFormat.rate;
			mRecorderSamplerateInHz = Constants.SAMPLERATES[mAudioFormat][mRecorderSamplerateIndex];
			mRecorderChannels = minAudioFormat.ch;
			mRecorderAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
			mBytesPerElement = (mRecorderAudioEncoding == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1;
		}
		L.d("mAudioFormat: " + mAudioFormat);
		L.d("mRecorderSamplerateIndex: " + mRecorderSamplerateIndex);
		L.d("mRecorderSamplerateInHz: " + mRecorderSamplerateInHz);
		L.d("mRecorderChannels: " + mRecorderChannels);
		L.d("mRecorderAudioEncoding: " + mRecorderAudioEncoding);
		L.d("mBytesPerElement: " + mBytesPerElement);
		mBufferSize = AudioRecord.getMinBufferSize(
				Constants.SAMPLERATES[mAudioFormat][mRecorderSamplerateIndex],
				mRecorderChannels,
				mRecorderAudioEncoding);
	}

	/**
	 * These settings are read at each start, and getNotificationHelper is read once in onCreate.
	 */
	public abstract long getTimeToStop();
	public abstract boolean getSilentModeWhileRecord();
	public abstract boolean getSkipQuiet();
	protected abstract int getRecorderSource();
	public abstract boolean isEchoSuppression();
	public abstract boolean isNoizeSuppression();
	public abstract int getAudioFormat();
	public abstract float getGain();
	public abstract SupportAudioFormat getRecordFormat();
	public abstract INotificationHelper getNotificationHelper();
	public abstract boolean isWear();
}

/*
 * Subclasses hand in the recording layout's views through the set methods. Each getter paired with
 * a setter uses !!, so it throws until its view is set. Three fields decide what happens next.
 * state picks pause or resume on a click. shown stops a second open. closing holds queued actions
 * back until the collapse ends. setupViews runs right after each inflation, and closing nulls the
 * view fields again. Broadcasts are only heard between onStart and onStop.
 */
package com.zensatia.wear.service.fragments.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.dictaphone.view.DrawSimpleView
import com.zensatia.dictaphone.view.RedBGView
import com.zensatia.wear.service.listeners.RecorderListener
import com.zensatia.wear.service.utils.EncFormat
import com.zensatia.wear.service.utils.RecConfig
import java.util.Locale

/**
 * The recorder screen. It stays hidden until the host reports a recording (setFile, setTime,
 * showRecordingState or showPausedState); it then grows the red background, shows the recording
 * layout in the animation container and follows the recorder's time and volume broadcasts. The
 * buttons send ACTION_PAUSE_REC/ACTION_RESUME_REC and ACTION_STOP_REC (saving, or not for cancel)
 * to the recorder service. When the recorder reports the recording saved, cancelled or failed,
 * the screen shrinks away and the actions given to afterAnimation run.
 */
abstract class BaseRecFragment : Fragment() {

    /**
     * Id of the ViewGroup inside viewContainer that is emptied and refilled with
     * getRecordingLayout on every open.
     */
    abstract fun animContainerId(): Int
    abstract fun recPauseButtonId(): Int
    /**
     * Id of the view in viewContainer that fades in after the red background expands and is made
     * transparent at once on close.
     */
    abstract fun animTargetId(): Int
    /**
     * pauseFabIcon shows while recording (state 1); recFabIcon shows when paused or idle.
     */
    abstract val recFabIcon: Int
    abstract val pauseFabIcon: Int
    abstract fun getRecordingLayout(): Int
    abstract fun getContainerLayout(): Int
    abstract fun isEncryptionEnabled(): Boolean
    abstract fun getRecConfig(): RecConfig?
    abstract fun getEncFormat(): EncFormat

    /** Finds the recording layout's views once it is in viewContainer. */
    abstract fun setupViews()

    /** The recording being made. */
    class CurrentRecord(val file: RecordFile)

    /**
     * Only setFile writes this, and closeRecorder does not clear it, so it keeps the last file
     * until the next setFile.
     */
    var currentRecord: CurrentRecord? = null
        private set

    private var containerView: ViewGroup? = null
    /**
     * Fails with a NullPointerException if read before setViewContainer; both openRecorder and
     * closeRecorder read it.
     */
    val viewContainer: ViewGroup get() = containerView!!
    fun setViewContainer(view: ViewGroup) {
        containerView = view
    }

    /**
     * The views below follow one pattern: a nullable field that closeRecorder nulls after the
     * collapse, and usually a !! getter that fails while it is null.
     */
    private var recPauseView: ImageView? = null
    val recPauseButton: ImageView get() = recPauseView!!
    fun setRecPauseButton(view: ImageView) {
        recPauseView = view
        // The icon follows the current state, so a button bound in the middle of a recording
        // matches it.
        view.setImageResource(if (state == 1) pauseFabIcon else recFabIcon)
    }

    fun setRecPauseContainer(view: View) {
        view.setOnClickListener {
            // Clicks while idle (state 0) do nothing; the click itself never changes state, only
            // the host's showRecordingState/showPausedState or a close does.
            when (state) {
                1 -> sendCommand("com.zensatia.dictaphone.ACTION_PAUSE_REC")
                2 -> sendCommand("com.zensatia.dictaphone.ACTION_RESUME_REC")
            }
        }
    }

    private var stopView: ImageView? = null
    val stopButton: ImageView get() = stopView!!
    fun setStopButton(view: ImageView) {
        stopView = view
    }

    private var cancelView: ImageView? = null
    val cancelButton: ImageView get() = cancelView!!
    fun setCancelButton(view: ImageView) {
        cancelView = view
    }

    private var volumeView: DrawSimpleView? = null
    val volumeCircle: DrawSimpleView get() = volumeView!!
    fun setVolumeCircle(view: DrawSimpleView) {
        volumeView = view
    }

    private var timeView: TextView? = null
    fun setTimeView(view: TextView) {
        timeView = view
    }

    private var redBG: RedBGView? = null
    val redCircleBG: RedBGView get() = redBG!!
    fun setRedCircleBG(view: RedBGView) {
        redBG = view
    }

    /** 0 idle, 1 recording, 2 paused, as the recorder reported last. */
    private var state = 0
    /**
     * Last recorded time in ms from setTime; reset to 0 on close.
     */
    private var time = 0L
    /**
     * With shown and closing both false, afterAnimation runs its action at once instead of
     * queueing it.
     */
    private var shown = false
    private var closing = false
    private val afterAnimationActions = ArrayList<() -> Unit>()

    private val recorderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The else branch takes the other three registered actions (stop, cancel, sync fail),
            // so any of them closes the screen.
            when (intent.action) {
                "com.zensatia.dictaphone.ACTION_UPDATE_TIMER" -> setTime(intent.getLongExtra("extra_time", 0))
                "com.zensatia.dictaphone.ACTION_RECORDING_PROCESS" ->
                    volumeView?.setData(intent.getIntExtra("extra_peak_volume", 0))
                else -> closeRecorder()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only closes triggered by a broadcast received while started reach closeRecorder.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(recorderReceiver, IntentFilter().apply {
            addAction("com.zensatia.dictaphone.ACTION_UPDATE_TIMER")
            addAction("com.zensatia.dictaphone.ACTION_RECORDING_PROCESS")
            addAction("com.zensatia.dictaphone.ACTION_STOP_REC")
            addAction("com.zensatia.dictaphone.ACTION_CANCEL_REC")
            addAction("com.zensatia.dictaphone.ACTION_SYNC_FAIL")
        })
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(recorderReceiver)
        super.onStop()
    }

    fun setFile(file: RecordFile) {
        currentRecord = CurrentRecord(file)
    }

    fun setTime(time: Long) {
        this.time = time
        // The time is stored even with no view bound; the text is only refreshed while a timeView
        // is set.
        if (timeView != null) setTimeText(timeText())
    }

    fun setTimeText(text: String) {
        timeView?.text = text
    }

    /** The recorded time as m:ss, or h:mm:ss from an hour on. */
    fun timeText(): String {
        // For example 3,725,000 ms gives 3725 s, at least 3600, so "1:02:05"; 125,000 ms gives
        // "2:05". Locale.US keeps ASCII digits whatever the device locale.
        val seconds = time / 1000
        return if (seconds >= 3600) {
            String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        }
    }

    fun isRecording(): Boolean = state == 1 || state == 2

    /**
     * Only this state, not the paused one, asks the host to hide its drawer, and only if the
     * activity implements RecorderListener.
     */
    fun showRecordingState() {
        state = 1
        openRecorder()
        recPauseView?.setImageResource(pauseFabIcon)
        (activity as? RecorderListener)?.hideDrawer()
    }

    fun showPausedState() {
        state = 2
        openRecorder()
        recPauseView?.setImageResource(recFabIcon)
    }

    fun stopRecording() {
        // Both stop and cancel send ACTION_STOP_REC; extra_need_save true asks to keep the file,
        // false not to.
        sendCommand("com.zensatia.dictaphone.ACTION_STOP_REC", true)
    }

    fun cancelRecording() {
        sendCommand("com.zensatia.dictaphone.ACTION_STOP_REC", false)
    }

    /** Runs action once the recorder screen has closed (at once when it is not open). */
    fun afterAnimation(action: () -> Unit) {
        // While open or collapsing, the action waits in the queue until the collapse animation
        // ends.
        if (shown || closing) afterAnimationActions.add(action) else action()
    }

    private fun sendCommand(action: String, save: Boolean = true) {
        // Returns quietly when detached. setPackage confines the intent to this app. save defaults
        // to true, so pause and resume also carry true.
        val context = context ?: return
        context.startService(
            Intent(action).setPackage(context.packageName).putExtra("extra_need_save", save)
        )
    }

    private fun openRecorder() {
        // Also a no-op when the fragment has no view yet; shown then stays false, so a later call
        // can still open it.
        if (shown || view == null) return
        shown = true
        closing = false
        if (isHidden) {
            // commitNow makes the fragment visible before inflating and animating; the state-loss
            // variant lets this run after state was saved.
            parentFragmentManager.beginTransaction().show(this).commitNowAllowingStateLoss()
        }
        val container = viewContainer.findViewById<ViewGroup>(animContainerId())
        container.removeAllViews()
        LayoutInflater.from(container.context).inflate(getRecordingLayout(), container, true)
        setupViews()
        val target = viewContainer.findViewById<View>(animTargetId())
        // The target stays transparent until the red background finishes expanding, then fades in
        // over 200 ms.
        target.alpha = 0f
        redCircleBG.expand(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                target.animate().alpha(1f).setDuration(200).start()
            }
        })
    }

    private fun closeRecorder() {
        // Reset even when nothing is shown, so isRecording becomes false.
        state = 0
        time = 0
        if (!shown) {
            // Nothing to animate, so queued actions run right away.
            runAfterAnimationActions()
            return
        }
        shown = false
        closing = true
        viewContainer.findViewById<View>(animTargetId()).alpha = 0f
        redCircleBG.collapse(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                closing = false
                // Dropping the layout and its view references makes the getters fail until the
                // next open binds views again.
                containerView?.findViewById<ViewGroup>(animContainerId())?.removeAllViews()
                recPauseView = null
                stopView = null
                cancelView = null
                volumeView = null
                timeView = null
                // Hides only if still attached and not reopened during the collapse, which
                // openRecorder marks by setting shown again.
                if (isAdded && !shown) {
                    parentFragmentManager.beginTransaction().hide(this@BaseRecFragment).commitAllowingStateLoss()
                }
                runAfterAnimationActions()
            }
        })
    }

    private fun runAfterAnimationActions() {
        // Copying and clearing first means an action that calls afterAnimation again gets a fresh
        // queue rather than changing the list being iterated.
        val actions = ArrayList(afterAnimationActions)
        afterAnimationActions.clear()
        actions.forEach { it() }
    }
}

/*
 * Supplies the Wear-specific pieces that BaseRecFragment asks for: view ids, FAB icons, layouts,
 * the recording config and the encoder format. onCreateView inflates the container and registers a
 * layout listener on the red background. setupViews binds the record/pause, stop, cancel, volume
 * and time views from that same container, so it needs onCreateView to have run first. Two
 * one-shot layout listeners then position the circles from the screen size after the first real
 * measurement.
 */
package com.zensatia.dictaphone.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.view.DrawSimpleView
import com.zensatia.dictaphone.view.RedBGView
import com.zensatia.wear.service.DeviceType
import com.zensatia.wear.service.fragments.base.BaseRecFragment
import com.zensatia.wear.service.utils.AppSettings
import com.zensatia.wear.service.utils.DisplayUtils
import com.zensatia.wear.service.utils.EncFormat
import com.zensatia.wear.service.utils.EncoderFactory
import com.zensatia.wear.service.utils.RecConfig

/**
 * Recording screen fragment for Wear devices
 */
class WearRecFragment : BaseRecFragment() {

    override fun animContainerId(): Int {
        return R.id.animContainer
    }

    override fun recPauseButtonId(): Int {
        return R.id.recPauseBtn
    }

    /**
     * The animation target and the animation container resolve to the same view.
     */
    override fun animTargetId(): Int {
        return R.id.animContainer
    }

    override val recFabIcon: Int
        get() = R.drawable.fab_white_rec

    override val pauseFabIcon: Int
        get() = R.drawable.fab_btn_pause

    override fun getRecordingLayout(): Int {
        return  R.layout.fragment_recording
    }

    override fun getContainerLayout(): Int {
        return R.layout.fragment_rec_container
    }

    override fun isEncryptionEnabled(): Boolean {
        return AppSettings.isAutoSaveEnabled
    }

    override fun getRecConfig(): RecConfig? {

        // Copied into a local so the null check smart-casts; a property read twice could change in
        // between. With no current record there is nothing to look up, so the config is null.
        val record = currentRecord
        if (record != null) {

            return AppSettings.recConfigFor(record.file)

        } else {

            return null

        }

    }

    override  fun getEncFormat(): EncFormat {

        // The device type plus the sample rate, channel count and bitrate are read at call time,
        // so changed settings affect only later calls.
        return EncoderFactory.resolve(
                DeviceType.CURRENT_DEVICE,
                AppSettings.sampleRate(),
                AppSettings.channels(),
                AppSettings.bitrate()
        )

    }

    override fun setupViews() {
        // The button must be stored first, because the next line reads it back through
        // recPauseButton.
        setRecPauseButton(viewContainer.findViewById(R.id.recPauseBtn))
        setRecPauseContainer(recPauseButton)

        setStopButton(viewContainer.findViewById<View>(R.id.btnStop) as ImageView)
        stopButton.setOnClickListener {
            stopRecording()
        }

        setCancelButton(viewContainer.findViewById<View>(R.id.btnСancel) as ImageView)
        cancelButton.setOnClickListener{
            cancelRecording()
        }

        setVolumeCircle(viewContainer.findViewById<View>(R.id.volumeView) as DrawSimpleView)
        // The volume circle's offset needs a measured view, so it is applied from a global layout
        // listener rather than here.
        volumeCircle.viewTreeObserver.addOnGlobalLayoutListener(
                VolumeLayoutListener(volumeCircle, this))

        setTimeView(viewContainer.findViewById<View>(R.id.time) as TextView)

        // Fills the time view at once with whatever timeText() returns, instead of waiting for a
        // later update.
        setTimeText(timeText())
    }

    /**
     * Inflates the recording container layout and places the red
     * background once it has been measured
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        setViewContainer(inflater.inflate(R.layout.fragment_rec_container,
                container, false) as ViewGroup)
        setRedCircleBG(viewContainer.findViewById<View>(R.id.redBG) as RedBGView)
        // The offsets need the screen size and a measured view, so RedBgLayoutListener applies
        // them on the first real layout.
        redCircleBG.viewTreeObserver.addOnGlobalLayoutListener(RedBgLayoutListener(redCircleBG, this))
        return viewContainer
    }

    /**
     * Accessors that let the nested listener classes read the fragment's view fields.
     */
    companion object {

        fun getRedCircleBG(fragment: WearRecFragment): RedBGView {
            return fragment.redCircleBG
        }

        fun getVolumeCircle(fragment: WearRecFragment): DrawSimpleView {
            return fragment.volumeCircle
        }
    }

    /**
     * Offsets the volume circle by half the screen height once
     * it has been measured
     */
    private class VolumeLayoutListener(val target: View,
                             val fragment: WearRecFragment): ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Global layout fires repeatedly. The listener waits for a non-zero size, then removes
            // itself so the offset is applied once.
            if (target.measuredWidth > 0  && target.measuredHeight > 0){
                target.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                val height = DisplayUtils.getHeight(fragment.activity)
                // For example, a screen 400 px tall gives a Y offset of 200.
                getVolumeCircle(fragment).setYOffset(height / 2)
            }
        }
    }


    /**
     * Centers the red background on the screen once it has been
     * measured
     */
    private class RedBgLayoutListener(private val target: View, private val fragment: WearRecFragment): ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
                if (target.measuredWidth>0 && target.measuredHeight>0) {
                    target.viewTreeObserver
                            .removeOnGlobalLayoutListener(this);

                    // If the fragment is detached, activity is null and no offset is set. The
                    // listener is already removed, so it won't try again.
                    fragment.activity?.let {
                        // For example, a 320×320 screen puts the red background's offset at (160,
                        // 160).
                        getRedCircleBG(fragment).
                                setXOffset(DisplayUtils.getWidth(it)/2)
                        getRedCircleBG(fragment).
                                setYOffset(DisplayUtils.getHeight(it)/2)

                    }
                }
            }
        }
    }

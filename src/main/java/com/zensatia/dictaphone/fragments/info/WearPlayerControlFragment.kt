/*
 * Plays and pauses the file selected in the activity-scoped RecordingVM with one button. A
 * MediaPlayer is created on the first tap and reused for later taps. A different selection or the
 * view's destruction releases it, so the next tap loads the current file. The icon shows pause
 * while playing, and play when paused, finished or released.
 */
package com.zensatia.dictaphone.fragments.info

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.viewmodel.RecordingVM

/** Plays and pauses the recording the screen's RecordingVM has selected. */
class WearPlayerControlFragment : Fragment() {
    private var player: MediaPlayer? = null
    private var file: RecordFile? = null
    private lateinit var button: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_watch_player_control, container, false)
        button = view.findViewById(R.id.playPause)
        button.setOnClickListener { togglePlayback() }
        // The view model is shared through the activity; if the same file is selected again, the
        // player and its position are kept.
        ViewModelProvider(requireActivity()).get(RecordingVM::class.java).playFile.observe(viewLifecycleOwner) {
            if (it != file) release()
            file = it
        }
        return view
    }

    private fun togglePlayback() {
        val file = file ?: return
        // prepare() is synchronous, so the first tap waits until the file is loaded before
        // playback starts.
        val player = player ?: MediaPlayer().also {
            it.setDataSource(file.absolutePath)
            it.prepare()
            // On completion only the icon changes and the player is kept, so the next tap calls
            // start on the same player.
            it.setOnCompletionListener { button.setImageResource(R.drawable.btn_play) }
            player = it
        }
        if (player.isPlaying) {
            player.pause()
            button.setImageResource(R.drawable.btn_play)
        } else {
            player.start()
            button.setImageResource(R.drawable.btn_pause)
        }
    }

    /** Stops playback and frees the player. */
    fun release() {
        player?.release()
        player = null
        // release is public and may run before the view exists, so the icon is set only once the
        // button is bound.
        if (this::button.isInitialized) button.setImageResource(R.drawable.btn_play)
    }

    override fun onDestroyView() {
        release()
        super.onDestroyView()
    }
}

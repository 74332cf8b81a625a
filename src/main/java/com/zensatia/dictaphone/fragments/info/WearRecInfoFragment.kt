/*
 * Shows the details of one recording on a Wear screen and offers share, delete and sync from a
 * bottom action drawer. onCreateView inflates the layout, attaches or reuses a player-control
 * child fragment and looks up the drawer. onActivityCreated then gets the activity-scoped
 * RecordingVM, observes its playFile and wires the drawer, so the drawer must already exist. Each
 * new play file rebuilds the info cards, and the menu actions use the file last shown. Deletion
 * goes through a confirmation dialog, then releases the player, deletes through the view model and
 * closes the activity.
 */
package com.zensatia.dictaphone.fragments.info

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.wear.widget.drawer.WearableActionDrawerView
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.ui.dialogs.ConfirmDialog
import com.zensatia.dictaphone.services.WearConnectService
import com.zensatia.wear.service.viewmodel.RecordingVM
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.utils.ServiceStarter

class WearRecInfoFragment: Fragment() , MenuItem.OnMenuItemClickListener {

    /**
     * Obtained from the activity, so other fragments of the same activity share this instance.
     */
    lateinit var recordingModel: RecordingVM
    /**
     * Set only by showPlayFile. It is read to build the share URI and by the delete and sync
     * actions.
     */
    private lateinit var playFile: RecordFile
    private lateinit var bottomActionDrawer: WearableActionDrawerView
    private lateinit  var playerControlFragment: WearPlayerControlFragment

    /**
     * Entry points that the LiveData observer and DeleteAction use to reach this fragment's
     * private members.
     */
    companion object {

        fun onPlayFileChanged(fragment: WearRecInfoFragment, record: RecordFile?) {
            fragment.showPlayFile(record)
        }

        fun onFileDeleted(fragment: WearRecInfoFragment, record: RecordFile?) {
            fragment.deleteFile(record)
        }

    }

    private fun showPlayFile(record: RecordFile?) {
        // A null record leaves the current file and cards as they are.
        record?.let {
            playFile = record

            /**
             * Each replace uses a fixed tag and container, so a new file swaps the cards instead
             * of stacking more of them.
             */
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.card_name_container,
                    CardNameFragmentFactory.create(playFile),
                    "cardName")

            /**
             * The tag and description cards are added only on API 25 (N_MR1) and above. On older
             * versions this transaction leaves those containers alone.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                transaction.replace(R.id.card_tags_container,
                        CardTagsFragmentFactory.create(playFile),
                        "cardTags")
                transaction.replace(R.id.card_description_container,
                        CardDescriptionFragmentFactory.create(playFile),
                        "cardDescription")
            }
            transaction.replace(R.id.card_location_container,
                    CardLocationFragmentFactory.create(playFile),
                    "cardLocation")
            transaction.commit()
        }
    }

    /**
     * The player is released before the view model deletes the recording. The activity is then
     * finished because there is no file left to show.
     */
    private fun deleteFile(record: RecordFile?) {
        playerControlFragment.release()
        recordingModel.deleteRecording(record)
        activity?.finish()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // activity!! throws if the fragment is detached. Scoping the model to the activity lets it
        // outlive this fragment's views.
        recordingModel = ViewModelProviders.of(activity!!)
                .get(RecordingVM::class.java)
        // The observer is bound to this fragment's lifecycle, so it gets no updates once the
        // fragment is destroyed.
        recordingModel.playFile.observe(this, Observer {record ->
            onPlayFileChanged(this, record)
        })

        // bottomActionDrawer was assigned in onCreateView, which runs before onActivityCreated.
        bottomActionDrawer.setOnMenuItemClickListener (this)
    }

    /**
     * Inflates the recording info layout and attaches the player controls
     * if they are not there yet
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_recording_info, container, false)

        // The tag check keeps a recreated fragment from adding a second player control; it takes
        // the one it already has.
        if (childFragmentManager.findFragmentByTag("PlayerControlFragment") == null) {
            val fragment = Fragment.instantiate(activity!!, WearPlayerControlFragment::class.java.name)
                    playerControlFragment = fragment as WearPlayerControlFragment

                    childFragmentManager.beginTransaction()
                            .replace(R.id.player_controls_container,
                                    playerControlFragment,
                                    "PlayerControlFragment")
                            .commit()
        } else {
            playerControlFragment = childFragmentManager.findFragmentByTag("PlayerControlFragment") as WearPlayerControlFragment
        }

        bottomActionDrawer = v.findViewById(R.id.bottom_action_drawer)
        // Peeking shows a sliver of the drawer so its actions can be found.
        bottomActionDrawer.controller.peekDrawer()

        return v
    }

    override fun onMenuItemClick(item: MenuItem?):Boolean {
        // Copied into a local so the when branch can smart-cast it to non-null.
        val activity: FragmentActivity? = activity

        when (activity) {
            null -> return false
            else -> {
                val id:Int? = item?.getItemId()

                // A package name p gives the authority p.provider. It must match a FileProvider
                // declared for the app, or getUriForFile throws. The URI is built on every click,
                // even for a null or unmatched item.
                val authority = activity.applicationContext.packageName + ".provider"
                val contentUri = FileProvider
                        .getUriForFile(activity,
                                authority,
                                playFile
                )

                if (id != null) {

                    if (id == R.id.menu_action_share) {

                        val shareIntent: Intent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "audio/*"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_description))
                        // The chooser lets the user pick a target app each time.
                        activity.startActivity(Intent.createChooser(shareIntent, "Share Audio Record"))

                    } else if (id == R.id.menu_action_delete) {

                        // Deletion runs only if the user confirms, on the file captured now.
                        ConfirmDialog.confirm(activity, DeleteAction(playFile))

                    } else if (id == R.id.menu_action_sync) {

                        val intent = Intent(activity, WearConnectService::class.java)
                        intent.action = "com.zensatia.dictaphone.ACTION_SYNC_BY_NAME"
                        // The file object travels in the intent as extra_file. The screen closes
                        // as soon as the service is asked to sync.
                        intent.putExtra("extra_file", playFile)
                        ServiceStarter.start(activity, intent)
                        activity.finish()

                    }

                }
                // Returns false for every item, handled or not.
                return false
            }
        }
    }

    /**
     * Deletes the given file once the user has confirmed
     */
    private inner class DeleteAction(private val file: RecordFile): Function0<Unit> {
        override fun invoke() {
            deleteRecording()
        }

        fun deleteRecording() {
            // The qualified this reaches the outer fragment from this inner class.
            onFileDeleted(this@WearRecInfoFragment, this.file)
        }

    }
}

/*
 * Runs the watch's main screen: a navigation drawer switches between the recordings list and
 * settings, and file and tag choices are sent on to the service from getService(). Two local
 * broadcast receivers, registered in onStart and removed in onStop, carry recorder state into the
 * recorder fragment and player state into the player control fragment. The order in onCreate
 * matters: initActivity comes before super.onCreate, fragments are set up before the drawer, and
 * the service is started last with the same action the recorder receiver listens for. Storage
 * permission gates folder creation, database migration and every service refresh.
 */
package com.zensatia.dictaphone.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.wear.widget.drawer.WearableNavigationDrawerView
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.adapter.DrawerAdapter
import com.zensatia.dictaphone.adapter.DrawerItem
import com.zensatia.dictaphone.ids.ViewId
import com.zensatia.dictaphone.db.realm.WearDBHelper
import com.zensatia.dictaphone.fragments.WearRecordingsFilesFragment
import com.zensatia.dictaphone.fragments.RecPlayerControlFragment
import com.zensatia.dictaphone.fragments.SettingsFragment
import com.zensatia.dictaphone.fragments.WearRecFragment
import com.zensatia.dictaphone.services.WearRecorderService
import com.zensatia.wear.service.listeners.PlayerListener
import com.zensatia.wear.service.listeners.RecorderListener
import com.zensatia.wear.service.permissions.PermissionCallback
import com.zensatia.wear.service.viewmodel.PlayerEventListener
import com.zensatia.wear.service.utils.AppSettings
import com.zensatia.wear.service.utils.PermissionUtils
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.utils.hideView
import com.zensatia.wear.service.utils.requestPermission
import com.zensatia.wear.service.utils.showView
import java.io.File

class WearActivity : BaseActivity(),
    SettingsFragment.SettingsListener,
    RecorderListener,
    PlayerListener {

    /**
     * Comes from the layout by id, is hidden at start, and is asked whether it is recording and
     * when its animation ends.
     */
    lateinit var recorderFragment: WearRecFragment
    private lateinit var recLocalBroadcastManager: LocalBroadcastManager
    private lateinit var recReceiver: RecStateReceiver
    private lateinit var playerLocalBroadcastManager: LocalBroadcastManager
    private lateinit var playerReceiver: PlayerStateReceiver
    private lateinit var recordingsFragment: WearRecordingsFilesFragment
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var playerControlFragment: RecPlayerControlFragment
    /**
     * Holds the last tag given to onTagSelected, which may be null.
     */
    private var currentTag: String? = null

    /**
     * Called from each onStart; a new receiver replaces the field, so onStop unregisters the one
     * made by the matching onStart.
     */
    private fun registerRecReceiver() {
        recLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        recReceiver = RecStateReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_GET_STATE")
        recLocalBroadcastManager.registerReceiver(
            recReceiver,
            intentFilter,
        )
    }

    /**
     * Callers choose the recording or paused view after this has pushed the file and elapsed time.
     */
    private fun showRecording(file: RecordFile, time: Long) {
        findViewById<WearableNavigationDrawerView>(ViewId.navigationDrawer).hideView()
        recorderFragment.setFile(file)
        recorderFragment.setTime(time)
    }

    /**
     * Missing extras read as state 0 and time 0. For example, state 1 with a file shows the
     * recording view, state 2 with a file shows the paused view, and state 3 with a file changes
     * nothing.
     */
    private fun handleRecordingState(intent: Intent) {
        val state = intent.getIntExtra(
            "extra_state",
            0
        )
        val time = intent.getLongExtra(
            "extra_time",
            0,
        )
        val file = intent.getSerializableExtra("extra_file")
                as RecordFile?

        // States 0 and 4, or a missing file, leave the recorder UI hidden
        if (state == 4 ||
            state == 0 ||
            file == null
        ) {
            // Refreshes only when storage permission is held.
            requestServiceUpdate()
            // hideDrawer still returns early unless the recorder fragment is recording.
            if (AppSettings.shouldHideDrawer()) {
                hideDrawer()
            }
            return
        }
        when (state) {
            1 -> {
                showRecording(file, time)
                recorderFragment.showRecordingState()
            }

            2 -> {
                showRecording(file, time)
                recorderFragment.showPausedState()
            }

            else -> {}
        }
    }

    /**
     * The tag must match the one initFragments looks up, so that a recreated activity reuses the
     * existing fragment.
     */
    private fun showRecordingsFragment() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentsContainer,
                recordingsFragment,
                "WearRecordingsFilesFragment"
            )
            .commit()
        findViewById<FrameLayout>(ViewId.recButton).showView()
    }

    /**
     * commitAllowingStateLoss lets this run after the state is saved without throwing; the record
     * button stays hidden while settings show.
     */
    private fun showSettingsFragment() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentsContainer,
                settingsFragment,
                "WearMenuSettingsFragment"
            )
            .commitAllowingStateLoss()
        findViewById<FrameLayout>(ViewId.recButton).hideView()
    }

    private fun registerPlayerReceiver() {
        playerLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        playerReceiver = PlayerStateReceiver()
        val intentFilter = IntentFilter()
        // Only broadcasts with exactly this action reach PlayerStateReceiver.
        intentFilter.addAction("com.mainmethod.premofm.playerStateChange")
        playerLocalBroadcastManager.registerReceiver(playerReceiver, intentFilter)
    }

    private fun setupNavigationDrawer() {
        val drawer: WearableNavigationDrawerView = findViewById(ViewId.navigationDrawer)
        val tagsDrawable: Drawable = drawer.resources.getDrawable(R.drawable.ic_tags_big, theme)
        tagsDrawable.setTint(Color.WHITE)
        val settingsIconDrawable: Drawable =
            drawer.resources.getDrawable(R.drawable.ic_settings, this.theme)
        settingsIconDrawable.setTint(Color.WHITE)
        // List order fixes the indexes: 0 opens the recordings list and 1 opens settings, in the
        // listener below and in selectDrawerItem.
        val items = listOf(
            DrawerItem(getString(R.string.all_records), tagsDrawable),
            DrawerItem(getString(R.string.action_settings), settingsIconDrawable)
        )
        drawer.setAdapter(DrawerAdapter(items))
        drawer.controller.peekDrawer()
        drawer.addOnItemSelectedListener {
            when (it) {
                0 -> showRecordingsFragment()
                1 -> showSettingsFragment()
            }
        }
    }

    /**
     * When permission is missing nothing is refreshed; the storage grant handled in
     * onRequestPermissionsResult calls this again.
     */
    private fun requestServiceUpdate() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            return
        }
        getService().refresh()
    }

    /**
     * The service selects the file first, then the info screen gets the same file under
     * "extra_file", which WearRecInfoActivity reads.
     */
    override fun onFileSelected(file: RecordFile) {
        getService().selectFile(file)
        Intent(
            this,
            WearRecInfoActivity::class.java
        ).apply {
            putExtra(
                "extra_file",
                file,
            )
            startActivity(this)
        }
    }

    /**
     * Filters the list and the service by the tag, then closes the drawer.
     */
    fun onTagSelected(tag: String?) {
        currentTag = tag
        recordingsFragment.setTag(tag)
        getService().selectTag(tag)
        invalidateOptionsMenu()
        findViewById<WearableNavigationDrawerView>(ViewId.navigationDrawer).controller.closeDrawer()
    }

    fun selectDrawerItem(index: Int) {
        findViewById<WearableNavigationDrawerView>(ViewId.navigationDrawer)
            .setCurrentItem(index, true)
    }

    /**
     * Looking fragments up by tag reuses the instances the fragment manager kept across recreation
     * instead of adding duplicates. The two fragments found by id are cast without a null check,
     * so the layout must hold them.
     */
    fun initFragments() {
        recordingsFragment = supportFragmentManager
            .findFragmentByTag("WearRecordingsFilesFragment") as WearRecordingsFilesFragment?
            ?: WearRecordingsFilesFragment()
        settingsFragment = supportFragmentManager
            .findFragmentByTag("WearMenuSettingsFragment") as SettingsFragment?
            ?: SettingsFragment()
        recorderFragment =
            supportFragmentManager.findFragmentById(R.id.recorderFragment) as WearRecFragment
        playerControlFragment =
            supportFragmentManager.findFragmentById(R.id.containerFragment) as RecPlayerControlFragment
        // The recorder view stays hidden until a recording state arrives.
        supportFragmentManager.beginTransaction().hide(recorderFragment).commit()
        showRecordingsFragment()
    }

    /**
     * The drawer is hidden only while a recording is running.
     */
    override fun hideDrawer() {
        if (!recorderFragment.isRecording()) {
            return
        }
        findViewById<WearableNavigationDrawerView>(ViewId.navigationDrawer).hideView()
    }

    /**
     * Relaunches with the same intent; NEW_TASK with CLEAR_TASK clears the task so the new
     * instance stands alone.
     */
    override fun restartActivity() {
        finish()
        val intent = this.intent
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request 1002 passes "extra_tag_name" as the tag; null data gives a null tag, as does
            // a missing extra.
            1002 -> if (resultCode == Activity.RESULT_OK) {
                onTagSelected(data?.getStringExtra("extra_tag_name"))
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // initActivity must run before super.onCreate.
        initActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my)
        // Request code 1 is matched in onRequestPermissionsResult. On a first launch the request
        // is still open, so the folder and migration steps below are skipped until a later start.
        PermissionUtils.requestStoragePermission(
            context = this,
            1
        )
        if (PermissionUtils.hasStoragePermission(this)) {
            File(AppSettings.recordingsPath()).apply {
                if (!exists()) mkdirs()
            }
        }
        if (PermissionUtils.hasStoragePermission(this)) WearDBHelper.migrate()

        // Must run before setupNavigationDrawer, because drawer selections use recordingsFragment and
        // settingsFragment.
        initFragments()
        setupNavigationDrawer()

        // Each event is a function that is handed a listener. A saved recording marks the service
        // active, and both events show the drawer again once the recorder animation ends.
        getService().stateLiveData().observe(this) { event: (l: PlayerEventListener) -> Unit ->
            event.invoke(
                object : PlayerEventListener {
                    override fun onRecordingSaved(file: RecordFile) {
                        getService().onActive()
                        runAfterAnimation { }
                    }

                    override fun onRecordingEnded() {
                        runAfterAnimation { }
                    }
                }
            )
        }

        // The start intent carries the same action that RecStateReceiver filters for.
        ContextCompat.startForegroundService(
            this, Intent(
                "com.zensatia.dictaphone.ACTION_GET_STATE",
                null,
                this,
                WearRecorderService::class.java
            )
        )

        // Location is asked for only when settings need it; both callbacks are empty, so the
        // outcome is not acted on.
        if (AppSettings.needsLocation() && !PermissionUtils.hasLocationPermission(this)) {
            requestPermission(
                context = this,
                required = true,
                Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.str_permission_location_title,
                permissionCallback = object : PermissionCallback {
                    override fun onGranted() {
                        //nothing
                    }

                    override fun onDenied() {
                        //nothing
                    }
                },
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        recLocalBroadcastManager.unregisterReceiver(recReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Answers to requests made through the activity-result registry go on to their callbacks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Code 1 is the storage request from onCreate; an empty result, for example a
            // cancelled dialog, does nothing.
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestServiceUpdate()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The service is told on each resume, including the first.
        getService().onActive()
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts sent while the activity is stopped are missed, so the UI catches up through
        // the state flow in onCreate and onResume.
        registerRecReceiver()
        registerPlayerReceiver()
    }

    override fun onStop() {
        super.onStop()
        recLocalBroadcastManager.unregisterReceiver(recReceiver)
        playerLocalBroadcastManager.unregisterReceiver(playerReceiver)
    }

    /**
     * The callback runs after the recorder fragment's animation, and the drawer is shown again
     * afterwards.
     */
    fun runAfterAnimation(onAnimationEnd: () -> Unit) {
        recorderFragment.afterAnimation {
            onAnimationEnd()
            findViewById<WearableNavigationDrawerView>(ViewId.navigationDrawer).showView()
        }
    }

    inner class RecStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.zensatia.dictaphone.ACTION_GET_STATE" == intent.action) {
                handleRecordingState(intent)
            }
        }
    }

    inner class PlayerStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.mainmethod.premofm.playerStateChange" == intent.action) {
                // A missing id defaults to 5, so the recording control is shown; 3 hides it and
                // any other id is ignored.
                val id = intent.getIntExtra("playerStateId", 5)
                when (id) {
                    3 -> playerControlFragment.setRecordingVisible(false)

                    5 -> playerControlFragment.setRecordingVisible(true)
                }
            }
        }
    }

    companion object {
        private val TAG: String = WearActivity::class.java.simpleName
    }
}

package com.zensatia.dictaphone.activity

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zensatia.wear.service.utils.AppSettings
import com.zensatia.wear.service.viewmodel.RecordingVM

/** A watch screen: sets up the watch's settings and shares the recordings model. */
open class BaseActivity : FragmentActivity() {
    private val viewCache = HashMap<Int, View>()

    /** Call before super.onCreate. */
    fun initActivity(activity: Activity) {
        AppSettings.init(activity)
    }

    fun setupActivity(activity: Activity) = initActivity(activity)

    open fun findCachedView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /** The recordings model of this screen. */
    fun getService(): RecordingVM = ViewModelProvider(this).get(RecordingVM::class.java)
}

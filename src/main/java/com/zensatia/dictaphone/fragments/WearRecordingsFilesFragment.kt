/*
 * Shows the recordings list held by the host BaseActivity's service as tappable rows of file
 * names, with an empty-state text when the list has no entries. The list is observed as LiveData
 * bound to the view's lifecycle, so each new list replaces the adapter's data and redraws every
 * row. The title shows the selected tag, or the all-records text when none is set. A tap passes
 * the file to the host when it implements PlayerListener.
 */
package com.zensatia.dictaphone.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableLinearLayoutManager
import androidx.wear.widget.WearableRecyclerView
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.activity.BaseActivity
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.listeners.PlayerListener

/** The watch's recordings, newest first; a tap opens one through the host's PlayerListener. */
class WearRecordingsFilesFragment : Fragment() {
    /**
     * Kept apart from the title view so setTag works before the view exists; onCreateView applies
     * it through showTitle.
     */
    private var selectedTag: String? = null
    /**
     * Null until onCreateView, so showTitle does nothing before then.
     */
    private var title: TextView? = null
    /**
     * Created with the fragment, so it outlives each view and is attached to every new list.
     */
    private val adapter = RecordsAdapter()

    /** The tag the list is filtered by, shown as its title; null for all records. */
    fun setTag(tag: String?) {
        selectedTag = tag
        showTitle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_watch_records, container, false)
        title = view.findViewById(R.id.recordsTitle)
        val empty = view.findViewById<TextView>(R.id.recordsEmpty)
        val list = view.findViewById<WearableRecyclerView>(R.id.recordsList)
        list.layoutManager = WearableLinearLayoutManager(requireContext())
        list.adapter = adapter
        showTitle()
        (requireActivity() as BaseActivity).getService().records.observe(viewLifecycleOwner) { files ->
            adapter.files = files
            // The whole list is redrawn, since a new list carries no details of what changed.
            adapter.notifyDataSetChanged()
            // The empty text shows only when the newest list has no entries.
            empty.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        }
        return view
    }

    private fun showTitle() {
        title?.text = selectedTag ?: getString(R.string.all_records)
    }

    private inner class RecordsAdapter : RecyclerView.Adapter<RecordsAdapter.Holder>() {
        var files: List<RecordFile> = emptyList()

        inner class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_watch_record, parent, false) as TextView)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val file = files[position]
            holder.text.text = file.name
            // The host is looked up at tap time; a host that is not a PlayerListener makes the tap
            // do nothing.
            holder.text.setOnClickListener { (activity as? PlayerListener)?.onFileSelected(file) }
        }

        override fun getItemCount(): Int = files.size
    }
}

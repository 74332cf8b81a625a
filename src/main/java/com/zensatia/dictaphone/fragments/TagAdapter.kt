/*
 * Lists the distinct tag names held in the Realm database, sorted, as tappable text rows; a tap
 * passes the row's name to the TagSelectionListener given at construction. The names are read
 * once, while the adapter is built, so tags added later only appear in a new adapter.
 */
package com.zensatia.dictaphone.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zensatia.dictaphone.R
import com.zensatia.wear.service.db.RealmProvider
import com.zensatia.wear.service.db.TagEntity
import com.zensatia.wear.service.listeners.TagSelectionListener

/** The tags of the watch's recordings, by name; a tap hands the name to the listener. */
class TagAdapter(context: Context, private val listener: TagSelectionListener) :
    RecyclerView.Adapter<TagAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Filled during construction; tags with a null name are dropped and equal names merge, so two
     * tag entities both named "work" give one row.
     */
    private val tags: List<String> = readTags()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private fun readTags(): List<String> {
        val realm = RealmProvider.getRealm()
        try {
            // The names are copied into a plain list before the Realm closes in finally, so the
            // result stays usable after close and the Realm is closed even when the query throws.
            return realm.where(TagEntity::class.java).findAll().mapNotNull { it.name }.distinct().sorted()
        } finally {
            realm.close()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.row_watch_record, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tag = tags[position]
        holder.text.text = tag
        // Captures the name rather than the position, and each bind replaces the listener of a
        // recycled row.
        holder.text.setOnClickListener { listener.onTagSelected(tag) }
    }

    override fun getItemCount(): Int = tags.size
}

/*
 * Builds the cards of the recording info screen. Each card is an InfoCardFragment whose title
 * resource and text travel in its argument Bundle, so they survive the fragment being recreated.
 * Each of the four factory objects picks the title and text for one file. The name comes from the
 * file itself, while tags, description and location are read from the file's RecordEntity in Realm
 * when the card is created, so a file without a record gets an empty text.
 */
package com.zensatia.dictaphone.fragments.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.db.RealmProvider
import com.zensatia.wear.service.db.RecordEntity

/** One card of the recording info screen: a title and a text. */
class InfoCardFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.card_watch_info, container, false)
        // requireArguments throws when the fragment was made without create, which always sets
        // both keys.
        view.findViewById<TextView>(R.id.cardTitle).setText(requireArguments().getInt("title"))
        view.findViewById<TextView>(R.id.cardText).text = requireArguments().getString("text")
        return view
    }

    companion object {
        fun create(title: Int, text: String?): Fragment = InfoCardFragment().apply {
            arguments = Bundle().apply {
                putInt("title", title)
                // A null text is stored as an empty string, so the card shows a blank text.
                putString("text", text ?: "")
            }
        }

        /** The value read from the file's record, or null without one. */
        fun <T> fromRecord(file: RecordFile, read: (RecordEntity) -> T): T? {
            val realm = RealmProvider.getRealm()
            try {
                // Picks the first record whose name field equals the file's name. read runs before
                // the Realm closes, so it must copy out whatever it needs from the live object.
                return realm.where(RecordEntity::class.java).equalTo("name", file.name).findFirst()?.let(read)
            } finally {
                realm.close()
            }
        }
    }
}

object CardNameFragmentFactory {
    fun create(file: RecordFile): Fragment = InfoCardFragment.create(R.string.str_watch_card_name, file.name)
}

object CardTagsFragmentFactory {
    fun create(file: RecordFile): Fragment = InfoCardFragment.create(R.string.str_watch_card_tags,
        InfoCardFragment.fromRecord(file) { record -> record.getTags().mapNotNull { it.name }.joinToString(", ") })
}

object CardDescriptionFragmentFactory {
    fun create(file: RecordFile): Fragment = InfoCardFragment.create(R.string.str_watch_card_description,
        InfoCardFragment.fromRecord(file) { it.description })
}

object CardLocationFragmentFactory {
    fun create(file: RecordFile): Fragment = InfoCardFragment.create(R.string.str_watch_card_location,
        InfoCardFragment.fromRecord(file) { it.locationName })
}

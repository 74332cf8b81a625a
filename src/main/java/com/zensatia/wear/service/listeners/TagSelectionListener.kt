package com.zensatia.wear.service.listeners

/** Told when the user picks a tag in the tag list. */
interface TagSelectionListener {
    fun onTagSelected(tag: String)
}

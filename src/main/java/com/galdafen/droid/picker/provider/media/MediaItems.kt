package com.galdafen.droid.picker.provider.media

/** Marks a media item that has a play length. */
interface DurationItem {
    val durationInMs: Long
}

/** Marks an image. */
interface ImageItem

/** Marks a video; it has a play length. */
interface VideoItem {
    val durationInMs: Long
}

/** Marks an audio file; it has a play length. */
interface AudioItem : DurationItem

/*
 * Groups Android runtime permission names by media kind, and factory functions pick the names from
 * the device's API level. Each factory fills a HashSet with the newer permissions when
 * isSdkAtLeast reports a high enough SDK, and otherwise with the external storage read and write
 * pair. Notification, Photos, Videos and Audios are Parcelable. Their writeToParcel writes the set
 * size and then each name, and their CREATOR reads that count and then that many strings into a
 * LinkedHashSet, so both sides must stay in step.
 */
package com.galdafen.droid.common.permission.data

import android.Manifest
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.androidext.isSdkAtLeast

sealed class Permission : Parcelable {

    companion object {
        /**
         * Below TIRAMISU the set stays empty, because POST_NOTIFICATIONS only exists from that
         * level, so the caller gets a Notification with no names at all.
         */
        fun notifications(): Notification {
            return Notification(
                names = HashSet<String>().apply {
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                        add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            )
        }

        /**
         * Example: on UPSIDE_DOWN_CAKE and above the set holds READ_MEDIA_VISUAL_USER_SELECTED and
         * READ_MEDIA_IMAGES, on TIRAMISU only READ_MEDIA_IMAGES, and below that
         * READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
         */
        fun photos(): Photos {
            return Photos(
                names = HashSet<String>().apply {
                    if (isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                        add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    }

                    // This check is independent of the one above, so on the newest levels both the
                    // user-selected and the full images permission end up in the set.
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                        add(Manifest.permission.READ_MEDIA_IMAGES)
                    } else {
                        add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
            )
        }

        /**
         * Follows the same pattern as photos() with READ_MEDIA_VIDEO in place of
         * READ_MEDIA_IMAGES, so on UPSIDE_DOWN_CAKE and above it also holds two names.
         */
        fun videos(): Videos {
            return Videos(
                names = HashSet<String>().apply {
                    if (isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                        add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    }

                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                        add(Manifest.permission.READ_MEDIA_VIDEO)
                    } else {
                        add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
            )
        }

        /**
         * There is no user-selected variant here, so the set holds one name from TIRAMISU on and
         * two names below it.
         */
        fun audios(): Audios {
            return Audios(
                names = HashSet<String>().apply {
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                        add(Manifest.permission.READ_MEDIA_AUDIO)
                    } else {
                        add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
            )
        }
    }

    /**
     * The names can be empty, as notifications() returns on older API levels.
     */
    abstract val names: Set<String>

    @Keep
    data class Notification(override val names: Set<String>) : Permission() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                // The count must come before the names, because createFromParcel uses it to know
                // how many strings to read.
                writeInt(names.size)
                names.forEach { writeString(it) }
            }
        }

        companion object CREATOR : Parcelable.Creator<Notification> {
            override fun createFromParcel(source: Parcel): Notification {
                return source.run {
                    Notification(
                        names = readInt().let { size ->
                            LinkedHashSet<String>(size).apply {
                                // Names come from a set of non-null strings, so !! expects no
                                // null. The LinkedHashSet keeps the order the names were written
                                // in, unlike the HashSet the factories build.
                                repeat(size) { add(readString()!!) }
                            }
                        }
                    )
                }
            }

            override fun newArray(size: Int): Array<Notification?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class Photos(override val names: Set<String>) : Permission() {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Uses the same size-then-names layout as Notification, and the CREATOR below must read it
         * back in that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeInt(names.size)
                names.forEach { writeString(it) }
            }
        }

        companion object CREATOR : Parcelable.Creator<Photos> {
            override fun createFromParcel(source: Parcel): Photos {
                return source.run {
                    Photos(
                        names = readInt().let { size ->
                            LinkedHashSet<String>(size).apply {
                                repeat(size) { add(readString()!!) }
                            }
                        }
                    )
                }
            }

            override fun newArray(size: Int): Array<Photos?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class Videos(override val names: Set<String>) : Permission() {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Uses the same size-then-names layout as Notification, and the CREATOR below must read it
         * back in that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeInt(names.size)
                names.forEach { writeString(it) }
            }
        }

        companion object CREATOR : Parcelable.Creator<Videos> {
            override fun createFromParcel(source: Parcel): Videos {
                return source.run {
                    Videos(
                        names = readInt().let { size ->
                            LinkedHashSet<String>(size).apply {
                                repeat(size) { add(readString()!!) }
                            }
                        }
                    )
                }
            }

            override fun newArray(size: Int): Array<Videos?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class Audios(override val names: Set<String>) : Permission() {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Uses the same size-then-names layout as Notification, and the CREATOR below must read it
         * back in that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeInt(names.size)
                names.forEach { writeString(it) }
            }
        }

        companion object CREATOR : Parcelable.Creator<Audios> {
            override fun createFromParcel(source: Parcel): Audios {
                return source.run {
                    Audios(
                        names = readInt().let { size ->
                            LinkedHashSet<String>(size).apply {
                                repeat(size) { add(readString()!!) }
                            }
                        }
                    )
                }
            }

            override fun newArray(size: Int): Array<Audios?> {
                return arrayOfNulls(size)
            }
        }
    }
}

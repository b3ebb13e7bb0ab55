/*
 * Snapshot of playback position and duration in milliseconds, built from a Media3 Player or taken
 * from a shared empty value.
 */
package com.galdafen.droid.picker.ui.fragment.preview.utils.data

import android.os.Parcelable
import androidx.annotation.Keep
import androidx.media3.common.Player
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Progress(val position: Long, val duration: Long) : Parcelable {
    companion object {
        fun fromPlayer(player: Player): Progress {
            // An unknown duration is reported as a negative constant, so it is clamped to 0.
            val maxDuration = player.contentDuration.coerceAtLeast(0L)
            // For example, position 5000 with an unknown duration gives Progress(0, 0).
            val currentPosition = player.contentPosition.coerceIn(0L, maxDuration)
            return Progress(currentPosition, maxDuration)
        }

        fun empty(): Progress {
            return EMPTY
        }

        /**
         * Created on first use and then returned by every empty() call.
         */
        private val EMPTY by lazy {
            Progress(0, 0)
        }
    }
}

/*
 * Lists the three media kinds: image, video and audio.
 */
package com.galdafen.droid.picker.provider.media.params

import androidx.annotation.Keep

@Keep
enum class MediaType {
   IMAGE, VIDEO, AUDIO
}

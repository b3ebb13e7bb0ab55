/*
 * Maps the app's log levels onto android.util.Log priority integers, and UNKNOWN becomes 0, which
 * is below every Log constant.
 */
package com.galdafen.droid.common.extension.log

import android.util.Log
import androidx.annotation.Keep

@Keep
enum class LogPriority {
    UNKNOWN,
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR;

    fun toAndroidLogPriority(): Int = when(this) {
        // android.util.Log has no constant for this level
        UNKNOWN -> 0
        VERBOSE -> Log.VERBOSE
        DEBUG -> Log.DEBUG
        INFO -> Log.INFO
        WARNING -> Log.WARN
        ERROR -> Log.ERROR
    }
}

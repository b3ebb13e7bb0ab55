/*
 * Formats error and warning messages and sends them to Android's Log. Every public logging
 * function goes through the private write, which chooses the text and the priority call. When a
 * throwable is given, toDetailedString combines the caller's message with the throwable's class,
 * message and stack trace. logAndRethrow and require log before they throw, so the error is
 * recorded even if a caller catches it.
 */
package app.log

import android.util.Log
import bcl.util.nullIfEmpty
import com.galdafen.droid.common.extension.log.LogPriority

fun Throwable.toDetailedString(message: Any?): String {
    val text = (message ?: "").toString()
    // A null or blank message gives just "Class: message". Otherwise the caller's text comes
    // first, then the class line, then one ">> frame" line for each stack element.
    val builder = if (text.isBlank())
        StringBuilder("${this::class.java.name}: ${this.message}")
    else
        StringBuilder(text).apply {
            append("\n")
            append("${this@toDetailedString::class.java.name}: ${this@toDetailedString.message}")
        }
    for (element in stackTrace) {
        builder.appendLine()
        builder.append(">> ")
        builder.append(element.toString())
    }
    return builder.toString()
}

fun logError(message: Any?, tag: String) = write(LogPriority.ERROR, tag, message, null)

fun logThrowableError(throwable: Throwable, message: Any? = null, tag: String) =
    write(LogPriority.ERROR, tag, message, throwable)

fun logAndRethrow(throwable: Throwable, message: Any? = null, tag: String = "bcl"): Nothing {
    write(LogPriority.ERROR, tag, message, throwable)
    throw throwable
}


fun logWarning(message: Any?, tag: String) = write(LogPriority.WARNING, tag, message, null)

fun logThrowableWarning(throwable: Throwable, message: Any?, tag: String) =
    write(LogPriority.WARNING, tag, message, throwable)

private fun write(priority: LogPriority, tag: String, message: Any?, throwable: Throwable?) {
    // A throwable's detailed text takes priority over the plain message. The fixed fallback text
    // is used when nullIfEmpty returns null, or when there is no throwable and the message is
    // null.
    val logMessage = ((throwable
        ?.toDetailedString(message)
        ?: message?.toString())
        ?.nullIfEmpty()
        ?: "LOG_MESSAGE_IS_NULL_OR_EMPTY"
        ).toString()

    when (priority) {
        LogPriority.VERBOSE -> Log.v(tag, logMessage)
        LogPriority.DEBUG -> Log.d(tag, logMessage)
        LogPriority.INFO -> Log.i(tag, logMessage)
        LogPriority.WARNING -> Log.w(tag, logMessage)
        LogPriority.ERROR -> Log.e(tag, logMessage)
        LogPriority.UNKNOWN -> Log.i(tag, logMessage)
        else -> Unit
    }
}

fun require(value: Boolean, message: Any?, tag: String) {
    if (value) return
    else logAndRethrow(IllegalArgumentException("Failed requirement."), message, tag)
}

val Throwable.stackTraceString: String
    get() = Log.getStackTraceString(this)

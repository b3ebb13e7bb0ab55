package bcl.util

import bcl.text.SeparatedStringBuilder
import java.io.File

private val emptyPathFile: File by lazy { File("") }

// Path parts added by the action are joined with the platform separator.
fun buildFile(action: SeparatedStringBuilder.() -> Unit): File =
    File(SeparatedStringBuilder(File.separator, "", "", -1, "...").apply(action).toString())

/**
 * Returns the same File instance on every call.
 */
fun getEmptyFile(): File = emptyPathFile

fun String.toFile(): File {
    return File(this)
}

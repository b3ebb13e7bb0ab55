/*
 * Holds files to scan, each with an optional MIME type; Builder collects them, a repeated file
 * keeping its last type.
 */
package mediascan

import java.io.File

data class MediaScannerRequest(
    val fileMap: Map<File, String?>,
) {
    class Builder {
        private val fileMap by lazy {
            HashMap<File, String?>()
        }

        fun addFile(file: File, mimeType: String?): Builder {
            fileMap[file] = mimeType
            return this
        }

        fun build() = MediaScannerRequest(fileMap.toMap())
    }
}

/*
 * Reads a version header made of an int count followed by that many ints, and compares it with the
 * fixed CURRENT version through BinaryVersion's compatibility check.
 */
package app.extensions.proto

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion
import java.io.DataInputStream
import java.io.InputStream

class MetadataVersion(vararg numbers: Int) : BinaryVersion(*numbers) {

    companion object {
        @JvmField
        val INVALID = MetadataVersion()

        @JvmField
        val CURRENT = MetadataVersion(1, 0, 7)

        // The stream starts with the number of version components, followed by the components
        fun read(stream: InputStream): MetadataVersion {
            val input = DataInputStream(stream)
            // A count of 3 reads three more ints, such as 1, 0, 7; a count of zero or less reads
            // nothing.
            val numbers = (1..input.readInt()).map { input.readInt() }
            return MetadataVersion(*numbers.toIntArray())
        }
    }

    val isCompatible: Boolean
        get() = isCompatibleTo(CURRENT)
}

package app.extensions.proto

import app.kotlin.ClassData
import app.kotlin.to
import app.proto.ProtoMessage
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite
import java.io.InputStream

// Reads the version header and, when compatible, the message that follows; the stream is closed afterwards
fun InputStream.readClassData(): ClassData {
    return use { input ->
        val version = MetadataVersion.read(input)
        if (version.isCompatible) {
            val extensions = ExtensionRegistryLite.newInstance()
            MessageExtensions.registerExtensions(extensions)
            ProtoMessage.parseFrom(input, extensions) to version
        } else {
            null to version
        }
    }
}

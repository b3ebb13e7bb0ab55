/*
 * Adds two loaders to MetadataAnnotationLoader that take a container, a Timeline and a
 * ReceiverType and return an untyped Object.
 */
package app.valmero;

import app.proto.Timeline;
import app.types.ReceiverType;

public interface SuspendingMetadataLoader extends MetadataAnnotationLoader {
    Object loadPropertySuspending(ProtoContainer protoContainer, Timeline Timeline, ReceiverType receiverType);

    Object loadValueSuspending(ProtoContainer protoContainer, Timeline Timeline, ReceiverType receiverType);
}

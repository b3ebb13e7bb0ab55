/*
 * Contract for loading the annotations attached to serialized declarations, with one method per
 * kind: class, constructor, enum entry, field, package, property, property at an index, type and
 * value parameter. Each returns a raw List. Each takes the element's proto object, with a
 * ProtoContainer, a CallableKind or a StringLookup where that kind needs context.
 */
package app.valmero;

import app.lookup.StringLookup;
import app.proto.Filter2;
import app.proto.Overlay;
import app.proto.Speed;
import app.proto.Timeline;
import app.proto.Track;

import kotlin.reflect.jvm.internal.impl.protobuf.n_2;

import java.util.List;

public interface MetadataAnnotationLoader {
    List loadClassAnnotations(ProtoContainer protoContainer, Timeline Timeline);

    List loadConstructorAnnotations(ProtoContainer protoContainer, Timeline Timeline);

    List loadEnumEntryAnnotations(ProtoContainer.EnumEntry enumEntry);

    List loadFieldAnnotations(ProtoContainer protoContainer, n_2 proto, CallableKind callableKind);

    List loadPackageAnnotations(Overlay overlay, StringLookup nameResolver);

    List loadPropertyAnnotations(ProtoContainer protoContainer, n_2 proto, CallableKind callableKind);

    List loadPropertyAnnotationsAt(ProtoContainer protoContainer, n_2 proto, CallableKind callableKind, int index, Track track);

    List loadTypeAnnotations(Speed type, StringLookup nameResolver);

    List loadValueParameterAnnotations(ProtoContainer protoContainer, Filter2 valueParameter);
}

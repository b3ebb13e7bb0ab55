/*
 * Declares twelve protobuf-lite extensions on the app's message types and registers them all with
 * a given registry. Each constant is built once in the static initializer. registerExtensions must
 * run on a registry before parsing messages that carry these fields, or those fields stay as
 * unknown fields rather than parsed values. Most are repeated Options messages; sizeExtension is a
 * singular int32 and filterExtension a singular Range2 message.
 */
package app.extensions.proto;

import app.proto.Clip;
import app.proto.Filter2;
import app.proto.FieldRegistry;
import app.proto.Frame;
import app.proto.Options;
import app.proto.Overlay;
import app.proto.Project;
import app.proto.Speed;
import app.proto.Timeline;
import app.proto.Track;

import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite;
import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite;
import kotlin.reflect.jvm.internal.impl.protobuf.WireFormat;

public abstract class MessageExtensions {
    public static final GeneratedMessageLite.GeneratedExtension sizeExtension;
    public static final GeneratedMessageLite.GeneratedExtension cropExtension;
    public static final GeneratedMessageLite.GeneratedExtension pathExtension;
    public static final GeneratedMessageLite.GeneratedExtension trimExtension;
    public static final GeneratedMessageLite.GeneratedExtension audioExtension;
    public static final GeneratedMessageLite.GeneratedExtension volumeExtension;
    public static final GeneratedMessageLite.GeneratedExtension speedExtension;
    public static final GeneratedMessageLite.GeneratedExtension filterExtension;
    public static final GeneratedMessageLite.GeneratedExtension frameExtension;
    public static final GeneratedMessageLite.GeneratedExtension effectExtension;
    public static final GeneratedMessageLite.GeneratedExtension textExtension;
    public static final GeneratedMessageLite.GeneratedExtension overlayExtension;

    /**
     * The registry keys extensions by containing type and field number, so every pair here must
     * stay distinct, such as Timeline with 150, 151, 152 and 153.
     */
    public static void registerExtensions(ExtensionRegistryLite registry) {
        registry.add(sizeExtension);
        registry.add(cropExtension);
        registry.add(pathExtension);
        registry.add(trimExtension);
        registry.add(audioExtension);
        registry.add(volumeExtension);
        registry.add(speedExtension);
        registry.add(filterExtension);
        registry.add(frameExtension);
        registry.add(effectExtension);
        registry.add(textExtension);
        registry.add(overlayExtension);
    }

    static {
        // Arguments are the containing type, default value 0, no message prototype, no enum map,
        // field number 151 and int32 wire type, with Integer as the value class.
        sizeExtension = GeneratedMessageLite.newSingularGeneratedExtension(FieldRegistry.getDefaultInstance(), 0, null, null, 151, WireFormat.FieldType.INT32, Integer.class);
        // Repeated extension arguments are the containing type, the element default instance, no
        // enum map, field number 150, message wire type, unpacked, and the element class.
        cropExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Project.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        pathExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Clip.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        trimExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Frame.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        audioExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Timeline.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        // Timeline carries four extensions, told apart only by field numbers 150 to 153.
        volumeExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Timeline.getDefaultInstance(), Options.getDefaultInstance(), null, 152, WireFormat.FieldType.MESSAGE, false, Options.class);
        speedExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Timeline.getDefaultInstance(), Options.getDefaultInstance(), null, 153, WireFormat.FieldType.MESSAGE, false, Options.class);
        // For this singular message extension, the Range2 default instance serves as both the
        // default value and the prototype used when parsing.
        filterExtension = GeneratedMessageLite.newSingularGeneratedExtension(Timeline.getDefaultInstance(), Options.Ranges.Range2.getDefaultInstance(), Options.Ranges.Range2.getDefaultInstance(), null, 151, WireFormat.FieldType.MESSAGE, Options.Ranges.Range2.class);
        frameExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Filter2.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        effectExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Track.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        textExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Overlay.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
        overlayExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(Speed.getDefaultInstance(), Options.getDefaultInstance(), null, 150, WireFormat.FieldType.MESSAGE, false, Options.class);
    }

}

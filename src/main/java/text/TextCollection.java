/*
 * Marks a Java Collection as a Kotlin read-only collection type through KMappedMarker.
 */
package text;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface TextCollection<E> extends Collection<E>, KMappedMarker {
}

/*
 * Three alpha-handling modes for bitmaps, with a Kotlin enum-entries list built once from
 * values().
 */
package image;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BitmapAlphaMode {

	UNCHANGED,
	TRANSLUCENT,
	OPAQUE;

	private static final EnumEntries lookup;


	static {
		lookup = EnumEntriesKt.enumEntries(values());
	}
}

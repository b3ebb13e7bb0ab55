/*
 * Thread-safety modes for lazy values; entries is built once from values().
 */
package app.kotlin;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LazyThreadSafetyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;
    
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}

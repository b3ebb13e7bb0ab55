/*
 * Shared element-less singleton whose iterator is empty and whose get returns the singleton itself
 * for any index.
 */
package util.sequence;

import collections.EmptyIterator;

import java.util.Iterator;

final class EmptySequence implements BasePermissionRequest, AnalyticsTracker {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override public EmptySequence get(int index) {
        return INSTANCE;
    }

    @Override public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    private EmptySequence() {}
}

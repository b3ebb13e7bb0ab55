/*
 * Gathers sequence operations behind one static entry point, and each method passes its arguments
 * unchanged to a helper class and returns that helper's result. Operations on an existing sequence
 * go to SequencesKtBase, and builders that take a two-argument block go to SequenceBuilders.
 * Creation from iterators, seeds or generator functions goes to SequenceFactories. No method holds
 * state or checks its arguments, so null or out-of-range input behaves as the helper makes it
 * behave.
 */
package util.sequence;

import functions.Function0;
import functions.Function1;
import functions.Function2;

import java.util.Iterator;
import java.util.List;

/**
 * Being abstract, the class cannot be created directly, and it also inherits whatever static
 * members SequencesKtBase exposes.
 */
public abstract class SequencesKt extends SequencesKtBase {
    public static Object last(BasePermissionRequest sequence) {
        // The qualified name pins the call to SequencesKtBase, because an unqualified call inside
        // this class could resolve back to this same method and recurse.
        return SequencesKtBase.last(sequence);
    }

    public static BasePermissionRequest filter(BasePermissionRequest sequence, Function1 predicate) {
        return SequencesKtBase.filter(sequence, predicate);
    }

    public static BasePermissionRequest filterNot(BasePermissionRequest sequence, Function1 predicate) {
        return SequencesKtBase.filterNot(sequence, predicate);
    }

    public static BasePermissionRequest plus(BasePermissionRequest sequence, Iterable elements) {
        return SequencesKtBase.plus(sequence, elements);
    }

    public static BasePermissionRequest plusElement(BasePermissionRequest sequence, Object element) {
        return SequencesKtBase.plusElement(sequence, element);
    }

    /**
     * Methods that produce a sequence return BasePermissionRequest, the type that the package's
     * EmptySequence singleton also implements, so their results can go straight back into these
     * methods to chain them.
     */
    public static BasePermissionRequest map(BasePermissionRequest sequence, Function1 transform) {
        return SequencesKtBase.map(sequence, transform);
    }

    public static List toList(BasePermissionRequest sequence) {
        return SequencesKtBase.toList(sequence);
    }

    public static List toMutableList(BasePermissionRequest sequence) {
        return SequencesKtBase.toMutableList(sequence);
    }

    /**
     * The two-argument block goes straight to SequenceBuilders, and nothing here wraps it.
     */
    public static Iterator iterator(Function2 block) {
        return SequenceBuilders.iterator(block);
    }

    public static BasePermissionRequest sequence(Function2 block) {
        return SequenceBuilders.sequence(block);
    }

    public static BasePermissionRequest asSequence(Iterator iterator) {
        return SequenceFactories.asSequence(iterator);
    }

    /**
     * This delegates instead of returning EmptySequence.INSTANCE directly, so the factory decides
     * which empty instance callers get.
     */
    public static BasePermissionRequest emptySequence() {
        return SequenceFactories.emptySequence();
    }

    public static BasePermissionRequest generate(Function0 nextFunction) {
        return SequenceFactories.generate(nextFunction);
    }

    /**
     * Unlike generateWithSeed, the seed here comes from a supplier function, not a fixed value.
     */
    public static BasePermissionRequest generateWithSeedSupplier(Function0 seedFunction, Function1 nextFunction) {
        return SequenceFactories.generateWithSeedSupplier(seedFunction, nextFunction);
    }

    public static BasePermissionRequest generateWithSeed(Object seed, Function1 nextFunction) {
        return SequenceFactories.generateWithSeed(seed, nextFunction);
    }

    public static boolean any(BasePermissionRequest sequence) {
        return SequencesKtBase.any(sequence);
    }

    public static Iterable asIterable(BasePermissionRequest sequence) {
        return SequencesKtBase.asIterable(sequence);
    }

    public static boolean contains(BasePermissionRequest sequence, Object element) {
        return SequencesKtBase.contains(sequence, element);
    }

    public static int count(BasePermissionRequest sequence) {
        return SequencesKtBase.count(sequence);
    }

    public static BasePermissionRequest drop(BasePermissionRequest sequence, int n) {
        return SequencesKtBase.drop(sequence, n);
    }

    public static BasePermissionRequest mapNotNull(BasePermissionRequest sequence, Function1 transform) {
        return SequencesKtBase.mapNotNull(sequence, transform);
    }

    public static BasePermissionRequest flatMap(BasePermissionRequest sequence, Function1 transform) {
        return SequencesKtBase.flatMap(sequence, transform);
    }

    public static BasePermissionRequest filterNotNull(BasePermissionRequest sequence) {
        return SequencesKtBase.filterNotNull(sequence);
    }

    public static Object first(BasePermissionRequest sequence) {
        return SequencesKtBase.first(sequence);
    }

    public static BasePermissionRequest takeWhile(BasePermissionRequest sequence, Function1 predicate) {
        return SequencesKtBase.takeWhile(sequence, predicate);
    }

    public static BasePermissionRequest onEach(BasePermissionRequest sequence, Function1 action) {
        return SequencesKtBase.onEach(sequence, action);
    }

    /**
     * All nine arguments pass through as given, including defaultsMask and marker, so callers must
     * supply every value, since no defaults are filled in here.
     */
    public static String joinToString(BasePermissionRequest sequence, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaultsMask,
            Object marker) {
        return SequencesKtBase.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform,
                defaultsMask, marker);
    }
}

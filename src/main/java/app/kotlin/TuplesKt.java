package app.kotlin;

public abstract class TuplesKt {
    /**
     * The arguments are passed to ClassData in the order a, then b.
     */
    public static final ClassData to(Object a, Object b) {
        return new ClassData(a, b);
    }
}

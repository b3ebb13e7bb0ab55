/*
 * Holds one int and returns it from get, whatever index is passed.
 */
package app.value;

public final class IntValue extends ValueBase {
    private final int value;

    public IntValue(int i) {
        this.value = i;
    }

    @Override
    public Integer get(int i) {
        return this.value;
    }
}

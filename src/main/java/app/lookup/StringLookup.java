/*
 * Contract mapping an int key to a string, a description and a flag.
 */
package app.lookup;

public interface StringLookup {
    String getString(int key);
    String describe(int key);
    boolean hasFlag(int key);
}

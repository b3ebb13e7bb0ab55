/*
 * Holds the one eagerly created CreatorFactory that getInstance returns.
 */
package app.factory;

abstract class CreatorHolder {
    private static final CreatorFactory INSTANCE = new CreatorFactory();

    static CreatorFactory getInstance() {
        return INSTANCE;
    }
}

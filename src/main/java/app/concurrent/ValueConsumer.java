package app.concurrent;

import app.functions.Function1;

/**
 * A Function1 subtype that declares no methods of its own.
 */
public interface ValueConsumer extends Function1 {
}

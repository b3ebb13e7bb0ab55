/*
 * Abstract IntProvider base that adds no members; IntValue extends it.
 */
package app.value;

import app.provider.IntProvider;

public abstract class ValueBase implements IntProvider {
}

package R;

/**
 * Abstract type with no members; it declares no behavior.
 */
public abstract class ActivityBase {
}

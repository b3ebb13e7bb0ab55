/*
 * Base for validation rules that report themselves as enabled by default.
 */
package app.validation;

public abstract class EnabledByDefault extends ValidationRule {
    @Override
    public boolean isEnabledByDefault() {
        return true;
    }
}

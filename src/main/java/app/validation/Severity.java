/*
 * Severity levels used in validation: warning, error and hidden.
 */
package app.validation;

public enum Severity {
    WARNING,
    ERROR,
    HIDDEN
}

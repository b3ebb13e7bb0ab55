/*
 * Public static entry points for float and double to int or long conversion; each call forwards
 * unchanged to the same-named method in NumberConversionsBase.
 */
package app.meltario;

public abstract class NumberConversions extends NumberConversionsBase {
    public static int floatToInt(float f) {
        return NumberConversionsBase.floatToInt(f);
    }

    public static int doubleToInt(double d) {
        return NumberConversionsBase.doubleToInt(d);
    }

    public static long floatToLong(float f) {
        return NumberConversionsBase.floatToLong(f);
    }

    public static long doubleToLong(double d) {
        return NumberConversionsBase.doubleToLong(d);
    }
}

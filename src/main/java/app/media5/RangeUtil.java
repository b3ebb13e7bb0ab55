package app.media5;

public abstract class RangeUtil {

    /**
     * Maps value linearly from inMin..inMax onto outMin..outMax (not clamped).
     */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }
}

package video;

/**
 * A clockwise rotation of the picture in 90-degree steps.
 */
public enum Rotation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int rotation;

    Rotation(int rotation) {
        this.rotation = rotation;
    }

    /** The angle in degrees: 0, 90, 180 or 270. */
    public int getRotation() {
        return rotation;
    }

    /** The rotation for an angle in degrees; any angle that is not a step of 90 gives NORMAL. */
    public static Rotation fromDegrees(int degrees) {
        for (Rotation r : values()) {
            if (r.rotation == ((degrees % 360) + 360) % 360) return r;
        }
        return NORMAL;
    }
}

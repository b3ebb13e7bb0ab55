/*
 * Lists the supported frame rates, each with a display label, a numeric id, a frames-per-second
 * value, an enabled flag and a description, and finds a rate by its id.
 */
package app.media;

public enum
FrameRate {
    FPS_24("24", 0, 24, false, "NTSC film standard"),
    FPS_25("25", 1, 25, false, "PAL (European film standard)"),
    FPS_30("30", 2, 30, false, "NTSC video standard"),
    FPS_50("50", 3, 50, false, "PAL (Double frame rate for smoother animations)"),
    FPS_60("60", 4, 60, false, "NTSC (Double frame rate for smoother animations)");

    private final String label;
    private final int id;

    private final int fps;
    private final boolean enabled;
    private final String description;

    FrameRate(java.lang.String str, int i, int fps, boolean b, String dsc) {
        label = str;
        id = i;
        this.fps = fps;
        enabled = b;

        description = dsc;
    }

    /**
     * Scans every constant and returns the match, or null when no id matches; ids run from 0 to 4
     * in declaration order, so fromId(2) gives FPS_30.
     */
    public static FrameRate fromId(int id) {
        FrameRate vq = null;
        for (var vid : FrameRate.values()) {
            if (vid.getId() == id)
                vq = vid;
        }

        return vq;
    }

    public String getDescription() {
        return description;
    }


    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getFps() {
        return fps;
    }
}

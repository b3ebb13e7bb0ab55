/*
 * Lists the output qualities, each with a label, a numeric id, a short-edge height, a long-edge
 * width, an enabled flag and a description; MediaUtils uses the height and width as the bounds for
 * scaled output sizes.
 */
package app.media;

public enum VideoQuality {

    QUALITY_360P("360p", 0, 360,640, false, "Fast and small but lesser quality"),
    QUALITY_480P("480p", 1,480, 854, false,"SD - Perfect for sharing on social media"),
    QUALITY_720P("720p", 2, 720,1280, false,"HD - Good balance between quality and file size"),
    QUALITY_1080P("1080p", 3, 1080,1920, false,"Full HD - Crystal clear playback for larger screens"),
    QUALITY_1440P("1440p", 4,1440, 2560, false,"Quad HD - Crisp and detailed, movie theater quality");
    private final String label;
    private final int id;

    private final int width;
    private final int height;
    private final boolean enabled;
    private final String description;

    /**
     * Takes height before width, so QUALITY_720P stores a height of 720 and a width of 1280.
     */
    VideoQuality(java.lang.String str, int i, int h, int w, boolean b, String dsc) {
        label = str;
        id = i;
        height = h;
        enabled = b;
        width = w;
        description = dsc;
    }

    /**
     * Returns the constant whose id matches, or null if none does; ids run from 0 to 4 in
     * declaration order.
     */
    public static VideoQuality fromId(int id) {
        VideoQuality vq = null;
        for (var vid : VideoQuality.values()) {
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

    public int getWidth() {
        return width;
    }

    public String getLabel() {
        return label;
    }

    public int getHeight() {
        return height;
    }
}

/*
 * Fixed 16:9 export sizes from 1920x1080 down to 854x480, each given as a pixel width and height.
 */
package app.media5;

public enum ExportResolution {
    /** 1920x1080 */
    HIGH(16, 9, 1920, 1080),

    /** 1280x720 */
    MEDIUM(16, 9, 1280, 720),

    /** 854x480 */
    LOW(16, 9, 854, 480);

    private final int aspectWidth, aspectHeight, width, height;

    ExportResolution(int aspectWidth, int aspectHeight, int width, int height) {
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        this.width = width;
        this.height = height;
    }

    /**
     * Width is the long edge; the scaling code uses getWidth and getHeight as the bounding box.
     */
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}

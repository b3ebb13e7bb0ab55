/*
 * Lists aspect-ratio choices as width over height, so 4:5 is 0.8 and 16:9 is about 1.778. The
 * ratio is mutable, and the view writes the video's aspect into RATIO_FREE and RATIO_NONE while
 * measuring. Because enum constants are shared, that change is seen by every user.
 */
package video;

public enum VideoScaleType {
    RATIO_FREE(0,"Free", 1f),
    RATIO_ONE_ONE(1, "1:1", 1f),
    RATIO_FOUR_FIVE(2, "4:5", 0.8f),
    RATIO_SIXTEEN_NINE(3, "16:9", 16 / 9f),
    RATIO_NINE_SIXTEEN(4, "9:16", 9 / 16f),
    RATIO_THREE_FOUR(5, "3:4", 0.75f),
    RATIO_FOUR_THREE(6, "4:3", 4 / 3f),
    RATIO_TWO_THREE(7, "2:3", 0.6666667f),
    RATIO_THREE_TWO(8, "3:2", 1.5f),
    RATIO_TWO_ONE(9, "2:1", 2f),
    RATIO_ONE_TWO(10, "1:2", 0.5f),
    RATIO_NONE(11, "None", 1f),
    RATIO_FIT_WIDTH(12, "Fit Width", 16 / 9f),
    RATIO_FIT_HEIGHT(13, "Fit Height", 9 / 16f);

    private final int index;
    private float ratio;

    VideoScaleType(int index, String ratioString, float ratio) {
        this.index = index;
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}

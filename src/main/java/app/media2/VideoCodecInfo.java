/*
 * Holds the limits one video codec type reports: maximum width, maximum height and the top frame
 * rate at that size, plus a MIME type that the overrides keep in the inherited field, just as the
 * base class does.
 */
package app.media2;

public class VideoCodecInfo extends MimeTypeBase {
    private int maxWidth;
    private int maxHeight;
    private int maxFrameRate;
    /**
     * Private, with no setter, so it is always 0.
     */
    private int minFrameRate = 0;

    @Override // app.media2.MimeTypeBase
    public String getMimeType() {
        return this.mimeType;
    }

    @Override // app.media2.MimeTypeBase
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getMinFrameRate() {
        return this.minFrameRate;
    }

    public int getMaxFrameRate() {
        return this.maxFrameRate;
    }

    public void setMaxFrameRate(int maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
}

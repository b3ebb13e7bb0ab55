package app.media5;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.galdafen.cropvideos.pojo.Filter;

import video.Rotation;

/**
 * Single source of truth for the current video editing session.
 */
public class VideoEditSession {

    /**
     * volatile so the unlocked check in getInstance3 sees a fully built session.
     */
    private static volatile VideoEditSession instance;
    private boolean audioEnabled = true, previewEnabled = true;
    private long startOffset, duration, endPosition, width, height, trimStart, trimEnd, trimLength;
    private float cropX, cropY, cropWidth, cropHeight, zoom, panX, panY, frameWidth, frameHeight, speed, volume;
    private boolean filterApplied, mirrored, reversed, aspectLocked, muted, overlayEnabled;
    private Uri sourceUri, outputUri;
    private Filter filter;

    VideoEditSession() {
        this.panX = 0f;
        this.panY = 0f;
        this.zoom = 1f;
        this.volume = 1f;
        this.audioEnabled = true;
        this.previewEnabled = true;
        // Throws once an instance exists; use getInstance3, or clear the instance first.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Drops the reference; the next getInstance3 builds a fresh session with defaults, while
     * existing holders keep the old one.
     */
    public static void clearSession() {
        instance = null;
    }

    /**
     * Clears the singleton instance entirely.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Returns the singleton instance of VideoEditSession.
     * Creates the instance if it doesn't exist.
     *
     * @return the instance of {@link VideoEditSession}
     */
    public static VideoEditSession getInstance3() {
        if (instance == null) {
            synchronized (VideoEditSession.class) {
                if (instance == null) instance = new VideoEditSession();
            }
        }
        return instance;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isAspectLocked() {
        return aspectLocked;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Resets crop, frame, speed, trim, pan and flags to their defaults.
     */
    public void reset() {
        // Relies on width and height from loadMetadata; before that, crop and frame reset to 0.
        this.setCropX(0);
        this.setCropY(0);
        this.setFrameWidth(getWidth());
        this.setFrameHeight(getHeight());
        this.setCropWidth(getWidth());
        this.setCropHeight(getHeight());

        this.setSpeed(Rotation.NORMAL.getRotation());

        this.setStartOffset(0);
        // Uses the raw duration, not getDuration, so the window spans the whole clip.
        this.setEndPosition(duration);

        this.panX = 0;
        this.panY = 0;

        this.overlayEnabled = false;
        this.filterApplied = false;
        this.aspectLocked = false;
        this.muted = false;
        this.mirrored = false;
        this.reversed = false;
        this.filter = null;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setFrameHeight(float frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setFilterApplied(boolean filterApplied) {
        this.filterApplied = filterApplied;
    }

    public void setCropHeight(float cropHeight) {
        this.cropHeight = cropHeight;
    }

    public void setCropWidth(float cropWidth) {
        this.cropWidth = cropWidth;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public void setTrimLength(long trimLength) {
        this.trimLength = trimLength;
    }

    public void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setAspectLocked(boolean aspectLocked) {
        this.aspectLocked = aspectLocked;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setCropX(float cropX) {
        this.cropX = cropX;
    }

    public void setPanX(float panX) {
        this.panX = panX;
    }

    public void setPanY(float panY) {
        this.panY = panY;
    }

    public void setFrameWidth(float frameWidth) {
        this.frameWidth = frameWidth;
    }

    public float getVolume() {
        return volume;
    }

    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    public float getCropHeight() {
        return cropHeight;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getCropWidth() {
        return cropWidth;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getDuration() {
        // Reads the flags from the singleton, not from this. Reversed is checked first and wins if
        // both are set; it gives the kept span: start 2000, end 9000 gives 7000.
        if (VideoEditSession.getInstance3().reversed) {
            return endPosition - startOffset;
        } else if (VideoEditSession.getInstance3().mirrored) {
            // Mirrored gives the cut-off part: duration 10000, start 2000, end 9000 gives 3000.
            return startOffset + (duration - endPosition);
        }
        return duration;
    }

    public void setCropY(float cropY) {
        this.cropY = cropY;
    }

    public long getEndPosition() {
        return endPosition;

    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTrimLength() {
        return trimLength;
    }

    public void setReversedFlag(boolean reversed) {
        this.reversed = reversed;
    }

    public long getTrimEnd() {
        return trimEnd;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public Uri getOutputUri(Context mContext) {
        // An unreadable URI is cleared for good, so later calls also return null.
        if (this.outputUri != null)
            if (!MediaUriUtils.hasReadableContent(mContext, this.outputUri)) {
                this.outputUri = null;
            }
        return this.outputUri;
    }

    public long getTrimStart() {
        return trimStart;
    }

    public float getZoom() {
        return zoom;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Stored as long but returned narrowed to int.
     */
    public int getHeight() {
        return (int) height;
    }

    public float getCropX() {
        return cropX;
    }

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getSpeed() {
        return speed;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public float getCropY() {
        return cropY;
    }

    /**
     * Raw clip length, unaffected by the reversed and mirrored flags.
     */
    public long getDurationValue() {
        return duration;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public int getWidth() {
        return (int) width;
    }

    /**
     * Reads from the singleton's sourceUri, so set that first. Each key opens its own retriever; a
     * failed read yields 0.
     */
    public void loadMetadata(Context context) {
        width = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        height = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        final long duration = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_DURATION);
        final long rotation = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Any zero aborts with a message-less RuntimeException, after width and height were
        // already overwritten.
        if (width == 0 || height == 0 || duration == 0)
            throw new RuntimeException();
        else {
            // Swaps to the displayed orientation: 1920x1080 at 90 degrees becomes 1080x1920.
            if (rotation == 90 || rotation == 270) {
                long temp = width;
                width = height;
                height = temp;
            }

            this.setDuration(duration);
            // Crop and frame start as the full swapped frame.
            cropWidth = frameWidth = width;
            cropHeight = frameHeight = height;
            this.duration = duration;

            // The trim window starts out covering the full clip.
            this.setStartOffset(0);
            this.setEndPosition(this.duration);
        }
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }
}

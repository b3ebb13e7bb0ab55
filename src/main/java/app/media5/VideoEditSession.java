/*
 * Holds every editing choice for the current video in one shared, mutable instance: source and
 * audio URIs, trim or cut times in milliseconds, crop and frame sizes, pan, rotation, flips,
 * filter, volumes and fades. loadMetadata reads size, length and rotation from the current
 * session's source URI, so setSourceUri must be called first. It then sets frame and crop to the
 * full picture and the time range to the whole clip. reset returns the geometry and time edits to
 * those loaded values. clearSession or clearInstance drops the instance, so the next getInstance
 * starts fresh.
 */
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
     * volatile so the unlocked check in getInstance sees a fully built session.
     */
    private static volatile VideoEditSession instance;
    /**
     * Both fades start on here and are set on again in the constructor.
     */
    private boolean fadeIn = true, fadeOut = true;
    /**
     * Times are in milliseconds. duration is the raw clip length, while getDuration derives the
     * edited length from the trim and cut flags.
     */
    private long startTime, duration, endTime, videoWidth, videoHeight, audioStart, audioEnd, audioDuration;
    /**
     * Crop and frame stay at 0 until loadMetadata sets them to the video size, and both volumes
     * start at 1.
     */
    private float cropX, cropY, cropWidth, cropHeight, audioVolume, panX, panY, frameWidth, frameHeight, rotation, videoVolume;
    private boolean filterApplied, cut, trimmed, flippedVertically, flippedHorizontally, rotated, cropped;
    private Uri sourceUri, audioUri;
    private Filter filter;

    VideoEditSession() {
        // Pan starts at 0 on both axes and both volumes start at full, 1.
        this.panX = 0f;
        this.panY = 0f;
        this.audioVolume = 1f;
        this.videoVolume = 1f;
        this.fadeIn = true;
        this.fadeOut = true;
        // Throws once an instance exists; use getInstance, or clear the instance first.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Drops the reference; the next getInstance builds a fresh session with defaults, while
     * existing holders keep the old one.
     */
    public static void clearSession() {
        instance = null;
    }

    /**
     * Clears the singleton instance entirely.
     */
    public static void clearInstance() {
        // Does the same as clearSession: only the static reference is nulled, so any caller
        // holding the old session still sees its values.
        instance = null;
    }

    /**
     * Returns the singleton instance of VideoEditSession.
     * Creates the instance if it doesn't exist.
     *
     * @return the instance of {@link VideoEditSession}
     */
    public static VideoEditSession getInstance() {
        if (instance == null) {
            synchronized (VideoEditSession.class) {
                // The lock is the class object, which StorageManager2.getInstance2 also takes.
                if (instance == null) instance = new VideoEditSession();
            }
        }
        return instance;
    }

    public boolean isFadeOut() {
        return fadeOut;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    /**
     * Resets crop, frame, rotation, trim, pan and flags to their defaults.
     */
    public void reset() {
        this.setCropX(0);
        this.setCropY(0);
        // Frame and crop go back to the size set by loadMetadata, so a reset before loading sets
        // them to 0.
        this.setFrameWidth(getVideoWidth());
        this.setFrameHeight(getVideoHeight());
        this.setCropWidth(getVideoWidth());
        this.setCropHeight(getVideoHeight());

        this.setRotation(Rotation.NORMAL.getRotation());

        this.setStartTime(0);
        // End goes back to the raw length, so the whole clip is kept. With trimmed and cut cleared
        // below, getDuration then returns duration as well.
        this.setEndTime(duration);

        this.panX = 0;
        this.panY = 0;

        this.rotated = false;
        this.filterApplied = false;
        this.flippedVertically = false;
        this.flippedHorizontally = false;
        this.cut = false;
        this.trimmed = false;
        // The cropped flag, audio settings, volumes and fades are left as they were.
        this.filter = null;
    }

    public void setVideoVolume(float videoVolume) {
        this.videoVolume = videoVolume;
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

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAudioDuration(long audioDuration) {
        this.audioDuration = audioDuration;
    }

    public void setAudioEnd(long audioEnd) {
        this.audioEnd = audioEnd;
    }

    public void setAudioUri(Uri audioUri) {
        this.audioUri = audioUri;
    }

    public void setAudioStart(long audioStart) {
        this.audioStart = audioStart;
    }

    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
    }

    public void setFlippedHorizontally(boolean flippedHorizontally) {
        this.flippedHorizontally = flippedHorizontally;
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

    public float getFrameWidth() {
        return frameWidth;
    }

    public float getFrameHeight() {
        return frameHeight;
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public float getCropHeight() {
        return cropHeight;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getCropWidth() {
        return cropWidth;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        // Reads the flags from this session. Trimmed is checked first and wins if
        // both are set; it gives the kept span: start 2000, end 9000 gives 7000.
        if (this.trimmed) {
            return endTime - startTime;
        } else if (this.cut) {
            // Cut gives what is left around the removed part: duration 10000, start 2000, end 9000 gives 3000.
            return startTime + (duration - endTime);
        }
        // With neither flag set, this is the full clip length.
        return duration;
    }

    public void setCropY(float cropY) {
        this.cropY = cropY;
    }

    public long getEndTime() {
        return endTime;

    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public long getAudioEnd() {
        return audioEnd;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    /**
     * As a side effect, if MediaUriUtils.hasReadableContent reports false, the stored audio URI is
     * cleared and later calls return null.
     */
    public Uri getAudioUri(Context mContext) {
        if (this.audioUri != null)
            if (!MediaUriUtils.hasReadableContent(mContext, this.audioUri)) {
                this.audioUri = null;
            }
        return this.audioUri;
    }

    public long getAudioStart() {
        return audioStart;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public Filter getFilter() {
        return filter;
    }

    public int getVideoHeight() {
        return (int) videoHeight;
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

    public float getRotation() {
        return rotation;
    }

    public long getStartTime() {
        return startTime;
    }

    public float getCropY() {
        return cropY;
    }

    /**
     * Raw clip length, unaffected by the trimmed and cut flags.
     */
    public long getDurationValue() {
        return duration;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public int getVideoWidth() {
        return (int) videoWidth;
    }

    public void loadMetadata(Context context) {
        // Each read opens the source URI again and returns 0 on any failure, so a missing or
        // unreadable source ends in the exception below.
        videoWidth = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        videoHeight = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        final long duration = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_DURATION);
        final long rotation = VideoUtils.extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Zero width, height or length counts as unreadable metadata. The exception has no
        // message, and videoWidth and videoHeight have already been overwritten by then.
        if (videoWidth == 0 || videoHeight == 0 || duration == 0)
            throw new RuntimeException();
        else {
            // A rotation of 90 or 270 swaps the axes so width and height match the picture as
            // shown: 1920x1080 at 90 becomes 1080x1920.
            if (rotation == 90 || rotation == 270) {
                long temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }

            this.setDuration(duration);
            // Frame and crop start as the whole rotation-corrected picture. cropX and cropY are
            // not changed here.
            cropWidth = frameWidth = videoWidth;
            cropHeight = frameHeight = videoHeight;
            this.duration = duration;

            this.setStartTime(0);
            // The time range starts as the whole clip; the trimmed and cut flags are not changed
            // here.
            this.setEndTime(this.duration);
        }
    }

    public boolean isCut() {
        return cut;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }
}

/*
 * Holds the settings of one media clip: its source Uri, volume and gain, a trim range and seek
 * position in microseconds, a repeat count, a length cap and several flags, all changed through
 * setters. Turning trimming on or off resets the trim range to zero, so a range must be stored
 * after the flag. clone builds a new Clip from this one's values through a private copy
 * constructor.
 */
package app.audio.trim;

import android.net.Uri;

public class Clip {
    private Uri source;
    private boolean audioMuted = false;
    private float volume = 1.f;
    private boolean trimEnabled = false;
    private long trimStartUs = 0;
    private long trimEndUs = 0;
    private int repeatCount = 0;
    private long seekPosition;
    /**
     * Length cap in microseconds: 3 * 10 * 100000 = 3_000_000, which effectiveDuration(true)
     * reports as 3000.
     */
    private long maxDuration = 3 * 10 * 100000;
    private boolean looping = false;
    private boolean silent = false;
    private boolean locked = false;
    private boolean hidden = false;
    private float gain = 1.f;
    /**
     * MediaComposer sets this to the clip's measured length in microseconds, after trimming and
     * division by gain.
     */
    private long offsetUs = 0;

    public Clip(Uri source) {
        this.source = source;
        this.seekPosition = 0;
    }

    private Clip(Clip other) {
        this.source = other.getSource();
        this.audioMuted = other.isAudioMuted();
        this.volume = other.getVolume();
        this.trimEnabled = other.isTrimEnabled();
        this.trimEndUs = other.getTrimEndUs();
        this.trimStartUs = other.getTrimStartUs();
        this.seekPosition = other.getSeekPosition();
        // Read the field directly: getDuration returns 0 unless looping or silent.
        this.maxDuration = other.maxDuration;
        this.looping = other.isLooping();
        this.silent = other.isSilent();
        this.locked = other.isLocked();
        this.hidden = other.isHidden();
        this.gain = other.getGain();
        this.repeatCount = other.getRepeatCount();
    }

    /**
     * Reports maxDuration in microseconds or, by integer division, in milliseconds; for example
     * 1_500_999 becomes 1500, since the remainder is dropped.
     */
    private long effectiveDuration(boolean inMilliseconds) {
        if (!this.looping && !this.silent) return 0;
        return inMilliseconds ? (this.maxDuration /1000) : this.maxDuration;
    }

    public void setTrimRange(long trimStartUs, long trimEndUs) {
        // This call must come first: setTrimEnabled zeroes both bounds, so calling it after the
        // two assignments would erase the range just given.
        setTrimEnabled(true);
        this.trimStartUs = trimStartUs;
        this.trimEndUs = trimEndUs;
    }

    /**
     * Any toggle, on or off, discards the previous range; setTrimRange is the way to enable
     * trimming with bounds.
     */
    public void setTrimEnabled(boolean trimEnabled) {
        this.trimEnabled = trimEnabled;
        this.trimStartUs = 0;
        this.trimEndUs = 0;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public Clip clone() {
        return new Clip(this);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public long getSeekPosition() {
        return seekPosition;
    }

    /**
     * The result is in microseconds, and it is 0 for a clip that is neither looping nor silent.
     */
    public long getDuration() {
        return effectiveDuration(false);
    }

    public float getGain() {
        return gain;
    }

    public long getTrimEndUs() {
        return trimEndUs;
    }

    public long getTrimStartUs() {
        return trimStartUs;
    }

    public Uri getSource() {
        return source;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isTrimEnabled() {
        return trimEnabled;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setSeekPosition(long seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setOffsetUs(long offsetUs) {
        this.offsetUs = offsetUs;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

}

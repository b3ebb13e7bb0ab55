/*
 * Collects clips under integer ids, measures audio clips with MediaMetadataRetriever to place them
 * on a microsecond timeline, and runs audio and video mix renders on one background thread. The
 * clip map is handed by reference to both renderers, so they see the clips added here. Before a
 * video render is set up again, waitForTasks stops a busy renderer and blocks on every pending
 * render future; then a new render is submitted and marked busy. After release, the active flag
 * makes the add, set-video, finish and release methods return at once, and the adders return -1.
 */
package app.audio.trim;

import app.audio.util.CacheFiles;
import app.export.ExportCallback;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.galdafen.audiocomposition.Exceptions.FileFormatNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaComposer {
    private final long timeoutMs = 50000;
    /**
     * Keyed by the ids from createClip; initRenderers gives this same map object to both renderers
     * as trackMap.
     */
    private final HashMap<Integer, Clip> clips = new HashMap<>();

    private final Context context;
    private final ExecutorService executor;
    /**
     * Futures from submitRender; waitForTasks drains and blocks on them.
     */
    private final List<Future<?>> pendingTasks = new ArrayList<>();
    private AudioMixPlayer audioRenderer;
    private VideoMixPlayer videoRenderer;
    /**
     * Pre-incremented in createClip, so the first id is 1; release resets it to 0.
     */
    private int nextId;
    /**
     * Running timeline length in microseconds, built by addSegment.
     */
    private long totalDuration = 0;

    private final List<TrackPosition> segments = new ArrayList<>();
    /**
     * Maps a clip id to its index in segments, so addSegment can find the entry again on an
     * update.
     */
    private final HashMap<Integer, Integer> indexById = new HashMap<>();

    private boolean finished = false;
    /**
     * Starts true; release sets it false once, and the guarded public methods check it first.
     */
    private AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Set true after a render is submitted, and cleared by waitForTasks after it stops that
     * renderer.
     */
    private boolean audioBusy, videoBusy;
    private ExportCallback callback;


    /**
     * A single-thread executor runs submitted renders one at a time, in the order they were
     * submitted.
     */
    private MediaComposer(Context context) {
        this.context = context;
        this.nextId = 0;
        this.audioBusy = false;
        executor = Executors.newSingleThreadExecutor();
        initRenderers();
    }

    public MediaComposer(Context context, String cacheFolderPath) {
        this(context);
        // The cache folder is set through a static call on CacheFiles rather than stored on this
        // instance.
        CacheFiles.setCacheFolder(cacheFolderPath);
    }


    private Integer createClip(Uri source,
                               float volume,
                               long startTimeUs,
                               boolean looping,
                               boolean silent,
                               long maxLenUs,
                               boolean muted,
                               boolean locked,
                               boolean trimEnabled,
                               long trimStartUs,
                               long trimEndUs,
                               float gain,
                               int repeatCount) {
        // locked is set here because applyClipSettings does not touch it.
        Clip c = new Clip(source);
        c.setLocked(locked);
        applyClipSettings(c, volume, startTimeUs, looping, silent, maxLenUs, muted, trimEnabled, trimStartUs, trimEndUs, gain, repeatCount);
        int id = ++this.nextId;
        this.clips.put(id, c);
        return id;
    }


    /**
     * Stops the matching renderer only when it is marked busy, then waits on all pending futures
     * whichever renderer they belong to.
     */
    private void waitForTasks(AbstractAudioMixer player) {
        if (player instanceof VideoMixPlayer) {
            if (this.videoRenderer != null && videoBusy) {
                this.videoRenderer.stopRequested = true;
                this.videoRenderer.waitForTasks();
                videoBusy = false;
            }
        }
        else if (player instanceof AudioMixPlayer) {
            if (this.audioRenderer != null && audioBusy) {
                this.audioRenderer.stopRequested = true;
                this.audioRenderer.waitForTasks();
                audioBusy = false;
            }
        }

        // The list is emptied before blocking. Every future is waited on, even if one throws, and
        // an interrupt is kept and restored once all have finished.
        List<Future<?>> copy = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        boolean interrupted = false;
        for (Future<?> f : copy) {
            // The loop retries get after an interrupt, because the future may still be running; an
            // ExecutionException leaves the future done, so the loop ends.
            while (!f.isDone()) {
                try {
                    f.get(); // block until this task finishes
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        copy.clear();
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Gives the trimmed length in microseconds. Example: total 10_000_000, start 2_000_000, end
     * 7_000_000 gives 5_000_000; start 2_000_000 with end 0 gives 8_000_000, because an end of 0
     * means the full length.
     */
    private long trimmedLength(
            long totalUs,
            long trimStartUs,
            long trimEndUs
    ) {
        long startUs = 0;
        // A start at or below 0, or at or past the total, falls back to 0; an end of 0, or one at
        // or past the total, falls back to the total.
        if (trimStartUs >= totalUs || trimStartUs <= 0) trimStartUs = 0;
        if (trimEndUs >= totalUs || trimEndUs == 0) trimEndUs = totalUs;
        // an inverted range keeps the full length
        if (trimStartUs <= trimEndUs) {
            startUs = trimStartUs;
            totalUs = trimEndUs;
        }
        return totalUs - startUs;
    }

    private void initRenderers() {
        this.audioRenderer = new AudioMixPlayer(context);
        this.audioRenderer.trackMap = this.clips;

        this.videoRenderer = new VideoMixPlayer(context);
        this.videoRenderer.trackMap = this.clips;

    }

    /**
     * An IOException is only printed, so the future still completes normally and waitForTasks does
     * not see an ExecutionException for it.
     */
    private void render(AbstractAudioMixer renderer) {
        try {
            ExportCallback callBack_ = this.callback;
            // A null callback is replaced with a fresh EmptyMixListener for each run.
            renderer.runMix(callBack_ == null ? new EmptyMixListener() : callBack_);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void submitRender(AbstractAudioMixer renderer) {
        Runnable runRender = () -> render(renderer);
        // The future is kept so that waitForTasks can later block until this render finishes.
        pendingTasks.add(executor.submit(runRender));
    }

    private boolean addSegment(Integer trackIndex, Uri trackSource, boolean isUpdate) {
        MediaMetadataRetriever metaData = new MediaMetadataRetriever();
        long trackDuration;
        try {
            // If the duration value is absent or not a number, parseLong throws
            // NumberFormatException, which propagates after the finally block releases the
            // retriever.
            metaData.setDataSource(context, trackSource);
            // the duration metadata is in milliseconds; work in microseconds
            trackDuration = Long.parseLong(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } finally {
            try {
                // The retriever is released on every path, even when reading the duration fails.
                metaData.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Clip clip = this.clips.get(trackIndex);
        long length = clip.isTrimEnabled() ? trimmedLength(trackDuration, clip.getTrimStartUs(), clip.getTrimEndUs()) : trackDuration;
        // Length is divided by gain, so gain 2.0 turns 6_000_000 into 3_000_000 and gain 0.5 turns
        // it into 12_000_000.
        length = (long) (length / clip.getGain());
        // startTime holds this clip's length and endTime the running total before it. Example:
        // total 0, length 3_000_000, repeatCount 0 gives a new total of 3_000_000; each repeat adds
        // the length once more.
        if (!isUpdate) {
            // The index is recorded before the add, so it equals the position the new segment will
            // take.
            this.indexById.put(trackIndex, this.segments.size());
            TrackPosition lastSegment = new TrackPosition();
            lastSegment.trackIndex = trackIndex;
            lastSegment.startTime = length;
            clip.setOffsetUs(length);
            lastSegment.endTime = totalDuration;
            this.totalDuration = totalDuration + length * (clip.getRepeatCount() + 1);
            this.segments.add(lastSegment);
            // Both renderers get the new total as their startOffset after every new segment.
            this.audioRenderer.startOffset = this.totalDuration;
            this.videoRenderer.startOffset = this.totalDuration;
        } else {
            // An update recomputes the total from this segment's stored endTime plus its new
            // repeated length; only this segment's entry is changed.
            Integer segIndex = this.indexById.get(trackIndex);
            TrackPosition lastSegment = this.segments.get(segIndex);
            this.totalDuration = lastSegment.endTime + length * (clip.getRepeatCount() + 1);
            lastSegment.startTime = length;
            clip.setOffsetUs(length);
        }
        return true;
    }

    /**
     * Returns false only for a null clip. With trimming on, setTrimRange stores the bounds; with
     * it off, setTrimEnabled(false) also zeroes them.
     */
    private boolean applyClipSettings(Clip clip, float volume,
                                      long seekPosition,
                                      boolean looping,
                                      boolean silent,
                                      long maxDuration,
                                      boolean audioMute,
                                      boolean trimEnabled,
                                      long trimStartUs,
                                      long trimEndUs,
                                      float gain,
                                      int repeatCount) {
        if (clip == null) return false;
        clip.setVolume(volume);
        clip.setMaxDuration(maxDuration);
        clip.setLooping(looping);
        clip.setSilent(silent);
        clip.setSeekPosition(seekPosition);
        clip.setAudioMuted(audioMute);
        clip.setGain(gain);
        clip.setRepeatCount(repeatCount);
        if (trimEnabled) {
            clip.setTrimRange(trimStartUs, trimEndUs);
        } else {
            clip.setTrimEnabled(false);
        }
        return true;
    }

    /**
     * Returns 0 and adds nothing while finished is false and no clip exists yet. Otherwise it
     * converts millisecond arguments to microseconds (a seekPosition of 1500 becomes 1_500_000)
     * and creates an unlocked clip with gain 1 and no repeats.
     */
    public int addClip(Uri source, float volume, long seekPosition, boolean looping, boolean silent, long maxDuration, boolean audioMute, boolean trimEnabled, long trimStart, long trimEnd) {
        if (!active.get()) return -1;
        if (!finished && clips.isEmpty()) {
            return 0;
        } else {
            return createClip(source, volume, (seekPosition * 1000), looping, silent, (maxDuration * 1000), audioMute, false, trimEnabled, (trimStart * 1000), (trimEnd * 1000), 1.f, 0);
        }
    }

    public int addAudioClip(Uri source, float volume, boolean looping, boolean silent, long maxDuration, boolean trimEnabled, long trimStart, long trimEnd, float gain) {
        if (finished || !active.get()) return -1;
        // Audio clips are created locked, with seek position 0 and no repeats.
        Integer index = createClip(source, volume, 0, looping, silent, (maxDuration * 1000), false, true, trimEnabled, (trimStart * 1000), (trimEnd * 1000), gain, 0);
        // Resetting the total makes the new segment start at 0, so afterwards the total equals
        // this clip's own length; earlier segments stay in the list.
        this.totalDuration = 0;
        addSegment(index, source, false);
        return index;
    }

    public void finishVideo() {
        if (!active.get()) return;
        if (this.videoRenderer != null) {
            // waitForTasks stops the video renderer only if it is marked busy, but it waits on all
            // pending futures in any case.
            waitForTasks(this.videoRenderer);
        }
    }

    public void setVideoSource(Uri trackSource) throws FileFormatNotSupportedException {
        if (!active.get()) return;
        // The call is ignored while audio is marked busy.
        if (this.videoRenderer == null || audioBusy) {
            return;
        }
        // Any running render is stopped and awaited first, so it cannot see the fields below
        // change under it.
        waitForTasks(this.videoRenderer);
        this.videoRenderer.videoPath = "";
        this.videoRenderer.ready = false;
        this.videoRenderer.looping = false;
        this.videoRenderer.stopRequested = false;
        this.videoRenderer.videoSource = null;
        // prepare runs while videoSource is null and videoPath is empty; the new source is
        // assigned only after it.
        this.videoRenderer.prepare(1);
        this.videoRenderer.videoSource = trackSource;
        submitRender(this.videoRenderer);
        videoBusy = true;
    }

    public void setVideoPath(String path) throws FileFormatNotSupportedException {
        if (!active.get()) return;
        if (this.videoRenderer == null || audioBusy) {
            return;
        }
        waitForTasks(this.videoRenderer);
        this.videoRenderer.videoPath = path;
        this.videoRenderer.ready = false;
        this.videoRenderer.looping = false;
        this.videoRenderer.stopRequested = false;
        this.videoRenderer.videoSource = null;
        // Unlike setVideoSource, the path is set before prepare and videoSource stays null.
        this.videoRenderer.prepare(1);
        submitRender(this.videoRenderer);
        videoBusy = true;
    }

    /**
     * Runs only once, because it clears active first. Each renderer is told to stop, awaited, has
     * its executor shut down and is dropped; then the shared maps, timeline and id counter are
     * reset.
     */
    public void release() {
        if (!active.get()) return;
        active.set(false);
        if (this.videoRenderer != null) {
            this.videoRenderer.stopRequested = true;
            this.videoRenderer.waitForTasks();
            if (this.videoRenderer.executor != null) {
                if (!this.videoRenderer.executor.isShutdown()) this.videoRenderer.executor.shutdown();
            }
            this.videoRenderer = null;
            this.callback = null;
        }
        if (this.audioRenderer != null) {
            this.audioRenderer.stopRequested = true;
            this.audioRenderer.waitForTasks();
            if (this.audioRenderer.executor != null) {
                if (!this.audioRenderer.executor.isShutdown()) this.audioRenderer.executor.shutdown();
            }
            this.audioRenderer = null;
            this.callback = null;
        }
        this.clips.clear();
        this.segments.clear();
        this.indexById.clear();
        this.totalDuration = 0;
        this.nextId = 0;
        if (!executor.isShutdown()) {
            // shutdown stops new submissions but lets tasks already queued run; release does not
            // wait on pendingTasks.
            executor.shutdown();
        }
        // Removes every file that CacheFiles.listFiles returns for ".temp"; a failed delete is
        // ignored.
        List<File> files = CacheFiles.listFiles(context, ".temp");
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * The callback is read at the start of each render, so a change affects renders that start
     * after it.
     */
    public void setCallback(ExportCallback callback) {
        this.callback = callback;
    }

}

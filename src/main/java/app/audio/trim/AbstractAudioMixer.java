/*
 * Prepares a set of clips for mixing and supplies the shared mixing steps. prepare orders the
 * clips in trackMap by key and may insert a hidden base track. It then opens a MediaExtractor on
 * the first audio track of each visible clip and builds one SegmentDecoder per track, to run on a
 * 30-thread pool. The decoders write into the trackReady and trackPositions arrays they share with
 * the mixer. Subclasses implement runMix, calling startTrackIfDue as mixPosition advances,
 * mixBuffers to sum one 16-bit block from every track, and waitForTasks to stop the decoders and
 * wait for them.
 */
package app.audio.trim;

import app.audio.util.AudioMath;
import app.audio.util.CacheFiles;

import app.export.ExportCallback;

import android.content.Context;
import android.graphics.PointF;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.galdafen.audiocomposition.Exceptions.FileFormatNotSupportedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AbstractAudioMixer {
    /**
     * Number of decoded bytes a track's position must exceed before a subclass reads from it while
     * the track is not marked ready.
     */
    public static final int MAX_BUFFER_LEAD;

    static {
        MAX_BUFFER_LEAD = 50688;
    }

    public final Context context;
    public final ExecutorService executor;
    /**
     * Sorted keys of trackMap; prepare uses them to name tracks in format errors.
     */
    public ArrayList trackIds;
    /**
     * Current mix time in microseconds, compared against each decoder's pre-roll time.
     */
    public long mixPosition;
    public MediaExtractor[] extractors;
    /**
     * Futures of the submitted SegmentDecoder tasks, awaited by waitForTasks.
     */
    public final ArrayList pendingFutures;
    public HashMap trackMap;
    public boolean[] trackLoop;
    public float[] trackVolumes;
    public float[] trackGains;
    public long startOffset;
    public long baseTime;
    public volatile boolean stopRequested;
    public boolean mixing;
    public long bytesMixed;
    public long[] trackStartUs;
    public Clip[] trackSources;
    public ExportCallback listener;
    public long[] trackEndUs;
    public long[] trackTrimStart;
    public long[] trackTrimEnd;
    public PointF[] trackPans;
    public File[] trackFiles;
    public long[] trackPositions;
    /**
     * Shared with every SegmentDecoder built by createTrack, which writes into this array as it
     * does into trackPositions.
     */
    public volatile boolean[] trackReady;
    public SegmentDecoder[] trackWorkers;
    public boolean[] trackScheduled;
    public boolean[] trackSkipped;
    public FileInputStream[] trackStreams;
    public boolean looping;

    public AbstractAudioMixer(Context context) {
        trackIds = null;
        mixPosition = 0;
        extractors = null;
        pendingFutures = new ArrayList();
        trackLoop = null;
        trackVolumes = null;
        trackGains = null;
        startOffset = 0;
        baseTime = 0;
        stopRequested = false;
        mixing = false;
        bytesMixed = 0;
        this.context = context;
        // Up to thirty decoders can run at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(30);
        CacheFiles.init(context, "AudioMixing");
    }

    /**
     * mixerType 1 requires the first clip to be locked; mixerType 0 adds a hidden base copy when
     * it is not. Throws FileFormatNotSupportedException listing the key of every track whose audio
     * format is unsupported.
     */
    public final void prepare(int mixerType) throws FileFormatNotSupportedException {
        Clip[] rearrangedSources;
        if (trackMap.isEmpty()) {
            rearrangedSources = null;
        } else {
            trackIds = new ArrayList();
            trackIds.addAll(trackMap.keySet());
            // Sorting gives a stable track order; the keys must be mutually Comparable, or sort
            // throws ClassCastException.
            Collections.sort(trackIds);
            rearrangedSources = new Clip[trackIds.size()];
            int i = 0;
            for (Object id : trackIds) {
                rearrangedSources[i] = (Clip) trackMap.get(id);
                i++;
            }
        }
        trackSources = rearrangedSources;
        assert trackSources != null;
        if (trackSources.length < 1) {
            return;
        }
        if (mixerType == 1 && !trackSources[0].isLocked()) {
            throw new RuntimeException("Reference Audio or Base audio not added for this operation");
        }
        if (mixerType == 0 && !trackSources[0].isLocked()) {
            // Put a hidden copy of the first clip in front as the base track
            Clip[] newTracks = new Clip[(trackSources.length + 1)];
            for (int i = 0; i < newTracks.length; i++) {
                if (i == 0) {
                    newTracks[i] = new Clip(trackSources[i].getSource());
                    newTracks[i].setHidden(true);
                } else {
                    newTracks[i] = trackSources[i - 1];
                }
            }
            trackSources = newTracks;
        }
        int i2 = 0;
        while (true) {
            // Releases the extractors from an earlier prepare call before the arrays are replaced.
            if (extractors == null || i2 >= extractors.length) {
                break;
            }
            if (extractors[i2] != null) {
                extractors[i2].release();
                extractors[i2] = null;
            }
            i2++;
        }
        extractors = null;
        trackLoop = null;
        trackVolumes = null;
        trackStartUs = null;
        trackEndUs = null;
        trackTrimStart = null;
        trackTrimEnd = null;
        trackPans = null;
        trackWorkers = null;
        trackPositions = null;
        // Every per-track array has the length of trackSources, so one index addresses a track
        // across all of them.
        extractors = new MediaExtractor[trackSources.length];
        trackLoop = new boolean[trackSources.length];
        trackVolumes = new float[trackSources.length];
        trackStartUs = new long[trackSources.length];
        trackEndUs = new long[trackSources.length];
        trackTrimStart = new long[trackSources.length];
        trackTrimEnd = new long[trackSources.length];
        trackPans = new PointF[trackSources.length];
        trackWorkers = new SegmentDecoder[trackSources.length];
        trackPositions = new long[trackSources.length];
        trackScheduled = new boolean[trackSources.length];
        trackSkipped = new boolean[trackSources.length];
        trackGains = new float[trackSources.length];
        int i3 = 0;
        for (Clip clip : trackSources) {
            // Hidden clips keep a null extractor and default values in every array, and later
            // steps pass over them.
            trackSkipped[i3] = clip.isHidden();
            if (!trackSkipped[i3]) {
                extractors[i3] = new MediaExtractor();
                try {
                    // A failed setDataSource is only printed, and the loop goes on to read the
                    // clip's settings.
                    extractors[i3].setDataSource(context, clip.getSource(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                trackLoop[i3] = clip.isAudioMuted();
                trackVolumes[i3] = clip.getVolume();
                trackTrimStart[i3] = clip.getSeekPosition();
                trackTrimEnd[i3] = clip.getDuration();
                trackPans[i3] = new PointF();
                if (i3 == 0) clip.getSource();
                trackStartUs[i3] = clip.getTrimStartUs();
                trackEndUs[i3] = clip.getTrimEndUs();
                PointF pointF = trackPans[i3];
                // The pan point carries two flags rather than a position: x is 1 for a looping
                // clip and y is 1 for a silent clip. createTrack turns them back into booleans.
                pointF.x = clip.isLooping() ? 1.0f : 0.0f;
                PointF pointF2 = trackPans[i3];
                pointF2.y = clip.isSilent() ? 1.0f : 0.0f;
                trackGains[i3] = clip.getGain();
                trackScheduled[i3] = false;
            }
            i3++;
        }
        MediaExtractor[] extractors2 = extractors;
        String invalidPairs = "";
        for (int i8 = 0; i8 < extractors2.length; i8++) {
            if (extractors2[i8] != null) {
                int trackIndex = 0;
                MediaFormat format = null;
                // Selects the first track whose MIME type starts with "audio/"; if no track does,
                // format ends up null.
                while (true) {
                    if (trackIndex >= extractors2[i8].getTrackCount()) {
                        format = null;
                        break;
                    }
                    format = extractors2[i8].getTrackFormat(trackIndex);
                    if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                        extractors2[i8].selectTrack(trackIndex);
                        break;
                    }
                    trackIndex++;
                }
                // With a positive startOffset, a file with no audio track is skipped rather than
                // rejected.
                if (format == null && startOffset > 0) {
                    trackSkipped[i8] = true;
                } else if (!AudioMath.isSupportedFormat(format)) {
                    // Subtracting the number of inserted hidden tracks maps a source index back to
                    // its key; for example, 3 sources and 2 keys turn index 2 into key index 1.
                    invalidPairs = invalidPairs + "  " + trackIds.get(i8 - (trackSources.length - trackIds.size())) + "  ";
                }
            }
        }
        if (!invalidPairs.isEmpty()) {
            throw new FileFormatNotSupportedException("File format not Supported for Track IDs - " + invalidPairs);
        }
        // mixing stays true only when the extractor array is non-empty; otherwise runMix returns
        // at once.
        mixing = true;
        if (extractors != null && extractors.length > 0) {
            trackReady = new boolean[extractors.length];
            trackFiles = new File[extractors.length];
            for (int j = 0; j < extractors.length; j++) {
                if (extractors[j] != null) {
                    // Tracks with a null extractor get no decoder, so entries of trackWorkers may
                    // be null.
                    createTrack(j, trackSources[j].isLocked());
                    trackWorkers[j].prepare();
                }
            }
            return;
        }
        mixing = false;
    }

    /**
     * Resets the track's ready flag and byte position, then builds its decoder from the per-track
     * arrays. trackFiles[trackIndex] is passed as it stands, so an override sets it first, as
     * AudioMixPlayer does.
     */
    public void createTrack(int trackIndex, boolean loop) {
        trackReady[trackIndex] = false;
        trackPositions[trackIndex] = 0;
        trackWorkers[trackIndex] = new SegmentDecoder(extractors[trackIndex], trackFiles[trackIndex], trackIndex, startOffset, trackLoop[trackIndex], trackStartUs[trackIndex], trackEndUs[trackIndex], trackTrimStart[trackIndex], trackTrimEnd[trackIndex], trackPans[trackIndex].x == 1, trackPans[trackIndex].y == 1, trackGains[trackIndex], trackReady, trackPositions, baseTime, loop, looping);
    }

    public abstract void runMix(ExportCallback listener) throws IOException;

    /**
     * Launches a track's decoder at most once, when mixPosition comes within
     * AudioMath.LEAD_TIME_US of its pre-roll. Returns true only on that call, so the caller gives
     * the track silence for that step.
     */
    public final boolean startTrackIfDue(int trackIndex) {
        if (!trackScheduled[trackIndex] && trackWorkers[trackIndex].preRollUs - AudioMath.LEAD_TIME_US < mixPosition) {
            trackScheduled[trackIndex] = true;
            trackWorkers[trackIndex].currentTimeUs = mixPosition;
            // If the mix is already past the pre-roll, the decoder works out its own segment
            // position; otherwise it gets a preload threshold.
            if (mixPosition >= trackWorkers[trackIndex].preRollUs) {
                trackWorkers[trackIndex].computeSegmentPosition();
            } else {
                // Example: preRollUs 1,000,000 and mixPosition 600,000 give preloadThresholdUs 150,000;
                // results below 0 are clamped to 0.
                long temp = mixPosition < trackWorkers[trackIndex].preRollUs ? (trackWorkers[trackIndex].preRollUs - mixPosition) - 250000 : 0;
                trackWorkers[trackIndex].preloadThresholdUs = temp;
                trackWorkers[trackIndex].preloadThresholdUs = trackWorkers[trackIndex].preloadThresholdUs >= 0 ? trackWorkers[trackIndex].preloadThresholdUs : 0;
            }
            pendingFutures.add(executor.submit(trackWorkers[trackIndex]));
            return true;
        }
        return false;
    }

    /**
     * Mixes one block of little-endian 16-bit samples per track into the first array, which is
     * overwritten and returned. Index t of bufferPackets must match track t of trackVolumes and
     * trackSkipped.
     */
    public final byte[] mixBuffers(byte[][] bufferPackets) {
        if (bufferPackets.length == 0) {
            return null;
        }
        byte[] result = bufferPackets[0];
        if (bufferPackets.length == 1) {
            // With a single track, each sample is only scaled by trackVolumes[0]; for example,
            // bytes 0x34, 0x12 give 4660, and volume 0.5 writes 2330.
            for (int j = 0; j < result.length / 2; j++) {
                int mix = (int) (((int) ((bufferPackets[0][(j * 2) + 1] << 8) | (bufferPackets[0][j * 2] & 255))) * trackVolumes[0]);
                result[j * 2] = (byte) (mix & 255);
                result[(j * 2) + 1] = (byte) ((65280 & mix) >> 8);
            }
            return result;
        }
        // The other buffers are zero-padded or cut to the first buffer's length so every sample
        // index is valid.
        for (int i = 0; i < bufferPackets.length; i++) {
            if (bufferPackets[i].length < result.length) {
                byte[] expanded = new byte[result.length];
                System.arraycopy(bufferPackets[i], 0, expanded, 0, bufferPackets[i].length);
                bufferPackets[i] = expanded;
            } else if (bufferPackets[i].length > result.length) {
                byte[] shrunk = new byte[result.length];
                System.arraycopy(bufferPackets[i], 0, shrunk, 0, shrunk.length);
                bufferPackets[i] = shrunk;
            }
        }
        int count = bufferPackets.length;
        int sampleCount = result.length / 2;
        for (int i3 = 0; i3 < sampleCount; i3++) {
            float sample = 0.0f;
            for (int t = 0; t < count; t++) {
                // Hidden or skipped tracks are weighted 0 and add silence.
                float scaledAcc = 1.0f * (trackSkipped[t] ? 0.0f : 1.0f);
                byte[] arbitraryOrFloatyTrackData = bufferPackets[t];
                // The shift sign-extends the high byte while the low byte is masked, giving a
                // signed sample; bytes 0x00, 0xFF give -256.
                int b = arbitraryOrFloatyTrackData[i3 * 2 + 1] << 8;
                int atomicFloatyLimitedAudioHeadroom = arbitraryOrFloatyTrackData[i3 * 2] & 255;
                sample = AudioMath.mixSample(sample, trackVolumes[t] * scaledAcc * (b | atomicFloatyLimitedAudioHeadroom));
            }
            // Narrowing to short keeps the low 16 bits of the integer part of the sum.
            short s = (short) sample;
            result[i3 * 2] = (byte) (s & 255);
            result[(i3 * 2) + 1] = (byte) ((s & 65280) >> 8);
        }
        return result;

    }

    /**
     * Clears every decoder's running flag, then blocks until each pending future completes. The
     * list is copied and cleared first, so new submissions land in a fresh list.
     */
    public final void waitForTasks() {
        //noinspection CatchMayIgnoreException
        try {
            for (int i = 0; trackWorkers != null && i < trackWorkers.length; i++) {
                if (trackWorkers[i] != null && trackWorkers[i].running) {
                    trackWorkers[i].running = false;
                }
            }
            ArrayList futures = new ArrayList(pendingFutures);
            pendingFutures.clear();
            Iterator it = futures.iterator();
            while (it.hasNext()) {
                Future<?> future = (Future) it.next();
                if (future != null && !future.isDone()) {
                    // An ExecutionException from one future ends the wait, and later futures in
                    // the copy are not awaited.
                    future.get();
                }
            }
            futures.clear();
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
            // Restores the interrupt flag so callers can see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            ignored.printStackTrace();
        }
    }
}

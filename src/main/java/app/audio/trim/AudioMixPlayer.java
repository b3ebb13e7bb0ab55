/*
 * Plays the prepared tracks through an AudioTrack. runMix launches the decoders due at the start,
 * opens the output track and calls streamMix. On each step streamMix reads 512 bytes from every
 * track's current segment file and mixes them, substituting silence where a track is not yet
 * buffered, has finished or is skipped, and writes the result. Playback runs until a stop is
 * requested or mixPosition passes startOffset. runMix then closes the streams, deletes the segment
 * files and releases the AudioTrack before reporting to the listener.
 */
package app.audio.trim;

import app.audio.util.AudioMath;
import app.audio.util.CacheFiles;

import app.export.ExportCallback;

import android.content.Context;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public final class AudioMixPlayer extends AbstractAudioMixer {
    public AudioTrack audioTrack = null;
    /**
     * Per track, the number of segment files the decoder reported and the index of the file being
     * read.
     */
    public int[] fileCounts;
    public int[] fileIndexes;
    public boolean[] trackEof;

    public AudioMixPlayer(Context context) {
        super(context);
    }

    @Override
    public final void createTrack(int i, boolean loop) {
        // Reuses an existing file for the track; otherwise the track starts at cache segment 0.
        if (trackFiles[i] == null || !trackFiles[i].exists()) {
            trackFiles[i] = CacheFiles.segmentFile(i, 0);
        }
        super.createTrack(i, loop);
    }

    @Override
    public final void runMix(ExportCallback listener) {
        super.listener = listener;
        // Nothing plays unless prepare set mixing.
        if (!mixing) return;
        pendingFutures.clear();
        for (int i = 0; i < extractors.length; i++) {
            if (!trackSkipped[i]) {
                // Tracks whose seek position lies within the lead time start decoding now;
                // startTrackIfDue starts the rest during streaming.
                if (trackSources[i].getSeekPosition() <= AudioMath.LEAD_TIME_US) {
                    trackScheduled[i] = true;
                    pendingFutures.add(executor.submit(trackWorkers[i]));
                }
            }
        }
        // The AudioTrack is created once and kept until the finally block releases it.
        if (audioTrack == null) audioTrack = AudioMath.createAudioTrack();
        if (audioTrack.getPlayState() != 0)
            audioTrack.play();
        if (trackFiles.length < 1) {
            mixing = false;
            return;
        }
        fileCounts = new int[extractors.length];
        fileIndexes = new int[extractors.length];
        trackEof = new boolean[extractors.length];
        trackStreams = new FileInputStream[extractors.length];

        try {
            for (int i = 0; i < fileCounts.length; i++) {
                if (!trackSkipped[i]) {
                    fileCounts[i] = trackWorkers[i].segmentCount;
                    fileIndexes[i] = 0;
                    trackEof[i] = false;
                }
            }

            // No encoder is passed, so output goes only to the AudioTrack.
            streamMix(null);
            listener.onComplete("", null, stopRequested ? "Stopped playing!" : "playing Completed");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onComplete("", null, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            listener.onComplete("", null, e.getMessage());
        } finally {
            try {
                for (int i = 0; i < extractors.length; i++) {
                    if (!trackSkipped[i]) {
                        if (trackStreams[i] != null)
                            trackStreams[i].close();
                        // Deletes segments 0 through fileCounts[i], one past the last counted
                        // index.
                        for (int j = 0; j < fileCounts[i] + 1; j++)
                            CacheFiles.delete(CacheFiles.segmentFile(i, j));
                        CacheFiles.delete(trackFiles[i]);
                    }
                }
                // A track already stopped by streamMix is released here as well.
                if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mixing = false;
    }

    /**
     * The encoder argument is not read. mixPosition starts at baseTime and advances by the
     * duration of each 512-byte block.
     */
    public final void streamMix(AacEncoder encoder) throws IOException {
        byte[][] audioBytes = new byte[extractors.length][];
        // This local array shadows the trackEof field, so end-of-file state starts fresh on each
        // call.
        boolean[] trackEof = new boolean[extractors.length];
        byte[] data = new byte[512];
        bytesMixed = 0L;
        mixPosition = baseTime;
        byte[] mixedBytes = null;
        // Stays true until the track's first queue entry, index 0, has been consumed.
        boolean[] logged = new boolean[extractors.length];
        for (int i = 0; i < extractors.length; i++) {
            if (!trackSkipped[i]) {
                File file = trackFiles[i];
                logged[i] = true;
                trackStreams[i] = new FileInputStream(file);
            }
        }
        while (!stopRequested) {
            for (int t = 0; t < extractors.length; t++) {
                // A track that startTrackIfDue schedules on this step gets silence for that step.
                if (!trackEof[t] && !trackSkipped[t] && !startTrackIfDue(t)) {
                    // Unless the track is marked ready, read only once its decoder is far enough ahead
                    boolean buffered = trackReady[t];
                    if (!buffered) {
                        synchronized (this) {
                            buffered = trackPositions[t] > MAX_BUFFER_LEAD;
                        }
                    }
                    if (buffered) {
                        // read may return fewer than 512 bytes; a short count is handled below.
                        int bytes = trackStreams[t].read(data);
                        Integer j = null;
                        if (logged[t]) {
                            j = (Integer) trackWorkers[t].fileIndexQueue.peek();
                            if (j != null && j == 0) {
                                trackWorkers[t].fileIndexQueue.remove();
                                logged[t] = false;
                            }
                        }
                        boolean allow = !trackEof[t] && bytes != -1;
                        if (allow) audioBytes[t] = Arrays.copyOf(data, 512);
                        // A short or failed read while segments remain moves to the next file and
                        // fills the rest of the block from it; for example, 300 bytes read leaves
                        // 212 to take from the next file.
                        if (!trackEof[t] && fileIndexes[t] < fileCounts[t] && (bytes == -1 || bytes < 512)) {
                            // Current segment file is exhausted: move on to the next decoded segment
                            if (bytes == -1) bytes = 0;
                            trackStreams[t].close();
                            // Busy-waits until the decoder queues another segment index or stops
                            // running.
                            while (trackWorkers[t].fileIndexQueue.size() < 1) {
                                if (trackWorkers[t].running) {
                                    continue;
                                } else break;
                            }
                            j = (Integer) trackWorkers[t].fileIndexQueue.peek();
                            if (j != null) {
                                if (fileIndexes[t] > j) throw new StackOverflowError();
                                else if (fileIndexes[t] + 1 == j) {
                                    trackWorkers[t].fileIndexQueue.remove();
                                    fileIndexes[t]++;
                                }
                            }
                            File file = CacheFiles.segmentFile(t, fileIndexes[t]);
                            trackStreams[t] = new FileInputStream(file);
                            if (audioBytes[t] != null && bytes < audioBytes[t].length) {
                                byte[] remaining = new byte[audioBytes[t].length - bytes];
                                if (trackStreams[t].read(remaining) != -1)
                                    System.arraycopy(remaining, 0, audioBytes[t], bytes, remaining.length);
                            }
                            // The previous segment is deleted once reading has moved past it.
                            CacheFiles.delete(CacheFiles.segmentFile(t, fileIndexes[t] - 1));
                            // With data in the block, the track is done for this step.
                            if (audioBytes[t] != null) continue;
                        } else if (allow) continue;
                        // Past its last segment the track ends: its file is deleted and it gives
                        // silence from then on.
                        CacheFiles.delete(CacheFiles.segmentFile(t, fileIndexes[t]));
                        trackEof[t] = true;
                        audioBytes[t] = new byte[512];
                    } else audioBytes[t] = new byte[512];
                } else audioBytes[t] = new byte[512];
            }
            bytesMixed += 512;
            // Converting the mixed bytes to nanoseconds and dividing by 1000 keeps mixPosition in
            // microseconds.
            mixPosition = baseTime + AudioMath.bytesToNanos(bytesMixed) / 1000L;
            // The outer array is cloned so mixBuffers can replace resized entries without touching
            // audioBytes. The inner arrays are shared, and the first one is overwritten.
            mixedBytes = mixBuffers(audioBytes.clone());

            // Blocks are written only while mixPosition stays at or below startOffset; the first
            // block past it stops the track and ends the loop.
            if (mixPosition <= startOffset) AudioMath.writeAudio(mixedBytes.clone(), audioTrack);
            else {
                if (audioTrack != null) audioTrack.stop();
                else AudioMath.writeAudio(mixedBytes.clone(), audioTrack);
                break;
            }
        }
    }
}

package app.audio.trim;

import app.audio.util.AudioMath;
import app.audio.util.CacheFiles;

import app.export.ExportCallback;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Export mixer: takes each track's decoded samples from its worker's byte queue, mixes them 512
 * bytes at a time as AudioMixPlayer does for playback, and encodes the mix to AAC in an MPEG-4
 * file: videoSource when set, else the file named videoPath (+ ".m4a") in the cache folder.
 */
public final class VideoMixPlayer extends AbstractAudioMixer {
    public String videoPath = "";
    public Uri videoSource = null;
    /**
     * True once a mix has been written to the end.
     */
    public volatile boolean ready = false;

    public VideoMixPlayer(Context context) {
        super(context);
    }

    @Override
    public final void runMix(ExportCallback listener) throws IOException {
        super.listener = listener;
        if (!mixing) return;
        pendingFutures.clear();
        for (int i = 0; i < extractors.length; i++) {
            // Tracks that start later are submitted by startTrackIfDue as the mix reaches them.
            if (!trackSkipped[i] && trackSources[i].getSeekPosition() <= AudioMath.LEAD_TIME_US) {
                trackScheduled[i] = true;
                pendingFutures.add(executor.submit(trackWorkers[i]));
            }
        }
        File file = videoSource == null ? new File(CacheFiles.getFolder(), videoPath + ".m4a") : null;
        Uri target = file != null ? Uri.fromFile(file) : videoSource;
        ParcelFileDescriptor output = context.getContentResolver().openFileDescriptor(target, "rwt");
        AacEncoder encoder = new AacEncoder();
        try {
            encoder.start(MuxerFactory.createMuxer(output.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            encodeMix(encoder);
            // A null frame ends the stream: the encoder drains, stops the muxer and wakes this
            // thread; its pending count falls to 0 even when that failed.
            synchronized (encoder.lock) {
                encoder.submitFrame(null, 1);
                while (encoder.pendingTasks.get() > 0) encoder.lock.wait(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Stops workers that still have samples past the end (a looping clip).
            waitForTasks();
            output.close();
            mixing = false;
        }
        if (stopRequested) return;
        ready = true;
        listener.onComplete(file != null ? file.getPath() : target.toString(), target, MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    /**
     * Mixes until a stop is requested or mixPosition passes startOffset, the end of the mix; the
     * first chunk past it is not written.
     */
    private void encodeMix(AacEncoder encoder) {
        byte[][] audioBytes = new byte[extractors.length][];
        bytesMixed = 0L;
        mixPosition = baseTime;
        int percent = -1;
        while (!stopRequested) {
            for (int t = 0; t < extractors.length; t++) {
                // A track not started yet, or just started on this pass, gives silence.
                if (trackSkipped[t] || startTrackIfDue(t) || !trackScheduled[t]) audioBytes[t] = new byte[512];
                else audioBytes[t] = readChunk(t);
            }
            bytesMixed += 512;
            mixPosition = baseTime + AudioMath.bytesToNanos(bytesMixed) / 1000L;
            byte[] mixedBytes = mixBuffers(audioBytes.clone());
            if (mixPosition > startOffset) break;
            // The chunk's end time: never 0, which the encoder would take for "now".
            encoder.submitFrame(mixedBytes.clone(), AudioMath.bytesToNanos(bytesMixed));
            int done = (int) (100 * (mixPosition - baseTime) / Math.max(1, startOffset - baseTime));
            if (done != percent) {
                percent = done;
                listener.onProgress(done);
            }
        }
    }

    /**
     * The track's next 512 bytes; once its worker is done and its queue empty, the rest is
     * silence.
     */
    private byte[] readChunk(int t) {
        byte[] chunk = new byte[512];
        int n = 0;
        try {
            while (n < chunk.length && !stopRequested) {
                Byte b = (Byte) trackWorkers[t].byteQueue.poll(10, TimeUnit.MILLISECONDS);
                if (b != null) chunk[n++] = b;
                else if (trackReady[t] && trackWorkers[t].byteQueue.isEmpty()) break;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return chunk;
    }
}

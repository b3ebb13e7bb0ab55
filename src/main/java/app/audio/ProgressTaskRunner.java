/*
 * Runs a source loop on a background thread while the calling thread steps a stream, and reports
 * combined progress to a listener. The background loop publishes the source position every tenth
 * step under the runner's lock and sets finished when it ends. The calling loop turns both
 * positions into fractions of duration and reports the smaller one every tenth step. Both loops
 * stop early once the shared cancelled flag is set, and await returns only after the background
 * task is done.
 */
package app.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProgressTaskRunner {

    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final Transcoder stream;
    private final SourceReader source;
    private final AtomicBoolean cancelled;
    private final long duration;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future future = null;
    private Runnable task;

    private long currentPosition = 0;

    private MediaConverter.ProgressListener listener;

    /**
     * Both sides are activated and the task is built right away, so a duration of zero or less
     * throws here.
     */
    ProgressTaskRunner(Transcoder stream, SourceReader source, AtomicBoolean cancelled, long duration) {
        this.stream = stream;
        this.source = source;
        this.cancelled = cancelled;
        this.duration = duration;

        prepare();
    }

    private Runnable createTask(SourceReader source) {
        if (duration <= 0)
            throw new RuntimeException("Duration must be grater than zero.");

        return () -> runLoop(source);
    }

    private void prepare() {
        source.setActive(true);
        stream.setActive(true);

        task = createTask(source);
    }

    private void runLoop(SourceReader source) {
        source.start();

        long step = 0;
        while (!cancelled.get() && !source.isDone()) {
            source.step();

            // read the position only on every 10th pass
            step = step + 1;
            if (step % 10 == 0) {
                // The lock pairs with the read in pollProgress; a plain long field is not written
                // atomically without it.
                synchronized (ProgressTaskRunner.this) {
                    currentPosition = source.getPosition();
                }
            }
        }

        // Set only when the loop ends without throwing; pollProgress then counts this side as 1.0.
        finished.set(true);
    }

    private void pollProgress() {
        long step = 0;
        while (!cancelled.get() && !stream.isDone()) {
            stream.step();

            step = step + 1;
            // Example: duration 10000, stream at 5000 and source at 3000 give 0.5 and 0.3, so 0.3
            // is reported.
            if (duration > 0 && step % 10 == 0) {
                double sourceProgress;
                if (stream.isDone()) sourceProgress = 1.0;
                else sourceProgress = Math.min(1.0, (stream.getPosition() * 1.0) / duration);

                double playbackProgress;
                if (finished.get()) playbackProgress = 1.0;
                else
                    synchronized (this) {
                        playbackProgress = Math.min(1.0, (currentPosition * 1.0) / duration);
                    }

                // the slower of the two sides sets the reported progress
                double nextProgress = Math.min(sourceProgress, playbackProgress);

                if (listener != null)
                    listener.onProgress(nextProgress);
            }
        }
    }

    /**
     * Polls on the calling thread until the stream is done or cancelled, then waits in 5 ms steps
     * for the background task. The executor is shut down here, so a second call would be rejected
     * on submit.
     */
    void await() {
        finished.set(false);
        future = executor.submit(task);

        try {
            pollProgress();
        } finally {
            // lets the worker thread exit once the background loop ends, even if polling threw
            executor.shutdown();
        }

        boolean isDone = future.isDone();
        while (!isDone) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isDone = future.isDone();
        }

        if (!executor.isShutdown())
            executor.shutdown();
    }

    void setListener(MediaConverter.ProgressListener listener) {
        this.listener = listener;
    }
}

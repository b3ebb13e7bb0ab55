/*
 * Carries one frame and its timestamp to an AacEncoder on the encoder's executor. setInput sets
 * state 1, which toZeroBased maps to case 0, so run encodes the frame and drops the data
 * reference. Case 1 marks the encoder stopped and closing. A task runs only while pending, then
 * clears pending and decrements the owner's pendingTasks.
 */
package app.audio.trim;

public final class EncodeTask implements Runnable {
    public byte[] data;
    public long timestamp;
    public AacEncoder encoder;
    public boolean pending;
    public final AacEncoder owner;
    public int state;

    public EncodeTask(AacEncoder aacEncoder, AacEncoder encoder, byte[] data, long timestamp) {
        this.owner = aacEncoder;
        pending = false;
        setEncoder(encoder);
        setInput(data, timestamp);
    }

    /**
     * @noinspection SameParameterValue
     */
    public final void setEncoder(AacEncoder encoder) {
        this.encoder = encoder;
    }

    public final void setInput(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
        pending = true;
        state = 1;
    }

    @Override
    public final void run() {
        if (pending) {
            switch (IndexHelper.toZeroBased(state)) {
                case 0:
                    if (encoder != null) {
                        encoder.encodeFrame(data, timestamp);
                        data = null;
                    }
                    break;
                case 1:
                    encoder.closing = true;
                    encoder.stopped = true;
                    break;
                default:
            }
            pending = false;
            owner.pendingTasks.decrementAndGet();
        }
    }
}

/*
 * Chains GL filters so that each one's output becomes the next one's input texture. initialize
 * compiles every filter and makes one intermediate FrameBuffer for each pass but the last. setSize
 * must follow initialize, since it sizes only the buffers that exist then. With three filters,
 * filter 0 draws into buffer 0, filter 1 reads buffer 0 and draws into buffer 1, and filter 2
 * reads buffer 1 into the target. With no filters, the chain's own default program copies the
 * input texture.
 */
package app.filter;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import framebuffer.FrameBuffer;

/**
 * Runs its filters one after another: each but the last draws into its own FrameBuffer, whose
 * texture feeds the next; the last draws into the target given to draw.
 */
public class FilterChain extends GlFilter {
    private final List<GlFilter> filters;
    private final List<FrameBuffer> buffers = new ArrayList<>();

    public FilterChain(List<GlFilter> filters) {
        // The list is kept, not copied. The number of buffers is fixed at initialize, so changing
        // the list needs another initialize.
        this.filters = filters;
    }

    public List<GlFilter> getFilters() {
        return filters;
    }

    @Override
    public void initialize() {
        super.initialize();
        for (GlFilter filter : filters) {
            filter.initialize();
        }
        // Dropping the old buffers first keeps a repeated initialize from leaking them. The loop
        // then makes none for zero or one filter.
        releaseBuffers();
        for (int i = 1; i < filters.size(); i++) {
            buffers.add(new FrameBuffer());
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        for (GlFilter filter : filters) {
            filter.setSize(width, height);
        }
        for (FrameBuffer buffer : buffers) {
            buffer.setSize(width, height);
        }
    }

    @Override
    public void draw(int texture, FrameBuffer frameBuffer) {
        int input = texture;
        for (int i = 0; i < buffers.size(); i++) {
            FrameBuffer buffer = buffers.get(i);
            buffer.bind();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filters.get(i).draw(input, buffer);
            input = buffer.getTextureId();
        }
        // A null target means the default framebuffer, 0, which is the screen.
        if (frameBuffer != null) {
            frameBuffer.bind();
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!filters.isEmpty()) {
            filters.get(filters.size() - 1).draw(input, frameBuffer);
        } else {
            super.draw(input, frameBuffer);
        }
    }

    private void releaseBuffers() {
        for (FrameBuffer buffer : buffers) {
            buffer.release();
        }
        buffers.clear();
    }

    @Override
    public void release() {
        for (GlFilter filter : filters) {
            filter.release();
        }
        releaseBuffers();
        super.release();
    }
}

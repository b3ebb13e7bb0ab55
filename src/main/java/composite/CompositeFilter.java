package composite;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.filter.GlFilter;
import framebuffer.FrameBuffer;

/**
 * Draws the source through each of its input filters into a FrameBuffer of its own, then merges
 * them with one fragment shader that samples input i as sTexture0, sTexture1, ... Subclasses send
 * their merge uniforms in setMergeUniforms, with the merge program in use.
 */
public class CompositeFilter extends GlFilter {
    private final List<GlFilter> inputs = new ArrayList<>();
    private final List<FrameBuffer> buffers = new ArrayList<>();
    private String fragmentShader;
    private MergeProgram merge;

    public CompositeFilter() {
        this(DEFAULT_FRAGMENT_SHADER);
    }

    public CompositeFilter(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /**
     * Takes effect at the next initialize.
     */
    protected void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    protected void addFilters(GlFilter... filters) {
        inputs.addAll(Arrays.asList(filters));
    }

    @Override
    public void initialize() {
        release();
        merge = new MergeProgram(fragmentShader);
        merge.initialize();
        for (GlFilter input : inputs) {
            input.initialize();
            buffers.add(new FrameBuffer());
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        for (GlFilter input : inputs) {
            input.setSize(width, height);
        }
        for (FrameBuffer buffer : buffers) {
            buffer.setSize(width, height);
        }
    }

    /**
     * Gives input index (and its FrameBuffer) a size of its own; call after setSize.
     */
    protected void setInputSize(int index, int width, int height) {
        inputs.get(index).setSize(width, height);
        if (index < buffers.size()) {
            buffers.get(index).setSize(width, height);
        }
    }

    @Override
    public void draw(int texture, FrameBuffer frameBuffer) {
        drawInputs(texture, buffers);
        if (frameBuffer != null) {
            frameBuffer.bind();
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glViewport(0, 0, getWidth(), getHeight());
        merge.use();
        setMergeUniforms(texture, frameBuffer, buffers);
        merge.quad();
    }

    /**
     * Draws the source texture through input i into outputs[i].
     */
    protected void drawInputs(int sourceTexture, List outputs) {
        for (int i = 0; i < inputs.size(); i++) {
            FrameBuffer output = (FrameBuffer) outputs.get(i);
            output.bind();
            GLES20.glViewport(0, 0, output.getWidth(), output.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            inputs.get(i).draw(sourceTexture, output);
        }
    }

    /**
     * Binds outputs[i]'s texture to unit i as sTexture{i}.
     */
    protected void setMergeUniforms(int sourceTexture, FrameBuffer frameBuffer, List outputs) {
        for (int i = 0; i < outputs.size(); i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ((FrameBuffer) outputs.get(i)).getTextureId());
            GLES20.glUniform1i(getHandle("sTexture" + i), i);
        }
    }

    /**
     * Uniform locations of the merge program.
     */
    @Override
    protected int getHandle(String name) {
        return merge.handle(name);
    }

    @Override
    public void release() {
        for (GlFilter input : inputs) {
            input.release();
        }
        for (FrameBuffer buffer : buffers) {
            buffer.release();
        }
        buffers.clear();
        if (merge != null) {
            merge.release();
            merge = null;
        }
    }

    private static class MergeProgram extends GlFilter {
        MergeProgram(String fragmentShader) {
            super(DEFAULT_VERTEX_SHADER, fragmentShader);
        }

        int handle(String name) {
            return getHandle(name);
        }

        void use() {
            useProgram();
        }

        void quad() {
            drawQuad();
        }
    }
}

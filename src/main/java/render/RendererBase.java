/*
 * The subclass draws each frame into an offscreen FrameBuffer, which is then drawn to the screen
 * through a GlFilter. The GL callbacks are final, so the buffer and filter exist before
 * initialize, are sized before resize, and are bound around drawFrame.
 */
package render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.filter.GlFilter;
import framebuffer.FrameBuffer;

/**
 * A GLSurfaceView renderer that lets its subclass draw each frame into an offscreen FrameBuffer
 * (drawFrame) and then copies that buffer to the screen with a plain GlFilter.
 */
public abstract class RendererBase implements GLSurfaceView.Renderer {
    private FrameBuffer frameBuffer;
    private GlFilter screenFilter;

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GL objects need a current context, which exists only from onSurfaceCreated on.
        frameBuffer = new FrameBuffer();
        screenFilter = new GlFilter();
        screenFilter.initialize();
        initialize(config);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        frameBuffer.setSize(width, height);
        screenFilter.setSize(width, height);
        resize(width, height);
        // Viewport follows the buffer's size as set just above.
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        frameBuffer.bind();
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        drawFrame(frameBuffer);
        // Framebuffer 0 is the window surface, so the copy that follows lands on screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Samples the texture that drawFrame filled.
        screenFilter.draw(frameBuffer.getTextureId(), null);
    }

    public abstract void initialize(EGLConfig config);

    public abstract void resize(int width, int height);

    public abstract void drawFrame(FrameBuffer frameBuffer);
}

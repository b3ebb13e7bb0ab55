/*
 * Renders video frames that arrive on an external GL texture. initialize creates that texture and
 * wraps it in the Surface handed to the rendering-surface listener. It also creates a second
 * texture and Surface that callers read through the getters. onFrameAvailable counts arriving
 * frames, and drawFrame latches the pending ones and draws the texture through the look, view and
 * projection matrices. When a GlFilter is set, drawFrame draws into an offscreen FrameBuffer that
 * the filter then renders to the output. resize supplies the projection matrix and sizes that
 * drawFrame relies on.
 */
package video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;

import app.filter.GlFilter;

import app.gl.util.TextureLoader;

import render.ExternalTexture;
import framebuffer.FrameBuffer;
import render.RendererBase;
import render.TextureDrawer;

public class VideoRenderer extends RendererBase implements SurfaceTexture.OnFrameAvailableListener {

    private ExternalTexture previewTexture;

    private FrameBuffer renderTarget;
    private float[] modelMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] lookMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    private VideoSurfaceView.RenderingSurfaceAvailableListener renderingSurfaceListener;

    private int rootTextureId;
    private int extraTextureId;
    private boolean drawerChanged;
    private TextureDrawer drawProgram;
    private ExternalTexture extraTexture;
    /**
     * The renderer starts with a plain GlFilter, so drawing goes through the offscreen target
     * until a filter change sets it to null.
     */
    private GlFilter drawer = new GlFilter();
    private float aspect = 1.0f;
    private long drawnFrames = 0;
    /**
     * drawnFrames advances only in drawFrame and availableFrames only in onFrameAvailable, both
     * under this object's lock, and their gap is the number of frames still to latch.
     */
    private volatile long availableFrames = 0;
    private Surface rootSurface = null;
    private Surface extraSurface = null;
    private final VideoSurfaceView view;

    VideoRenderer(VideoSurfaceView view) {
        super();
        // With an identity texture matrix, any draw before the first latched frame uses
        // untransformed texture coordinates.
        Matrix.setIdentityM(textureMatrix, 0);
        this.view = view;
    }

    private void initExtraTexture() {
        int[] temp = new int[1];
        // This texture gets linear filtering and its own Surface, but drawFrame never samples it,
        // and it is reachable only through the getters.
        GLES20.glGenTextures(1, temp, 0);
        this.extraTextureId = temp[0];
        previewTexture = new ExternalTexture(extraTextureId);
        GLES20.glBindTexture(previewTexture.getTarget(), extraTextureId);
        TextureLoader.setTextureParameters(previewTexture.getTarget(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        extraSurface = new Surface(previewTexture.getSurface());
    }

    private void submitFrame(GlFilter frame) {
        setDrawer(frame);
        view.requestRender();
    }

    private void setDrawer(GlFilter frame) {
        // The previous filter is released before the new one is stored, and passing null makes
        // drawFrame draw straight to the output.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        drawer = frame;
        // Only flags the change. initialize and setSize run later in drawFrame, where a GL context is
        // current.
        drawerChanged = true;
    }

    @Override
    public void drawFrame(FrameBuffer outFrame) {

        // Latch every frame that arrived since the last draw
        synchronized (this) {
            if (drawnFrames != availableFrames) {
                while (drawnFrames != availableFrames) {
                    // The loop runs once per counted frame, so availableFrames 5 and drawnFrames 3
                    // give two updateTexImage calls, and textureMatrix keeps the transform from
                    // the last one.
                    Matrix.setIdentityM(textureMatrix, 0);
                    extraTexture.updateTexImage();
                    extraTexture.getTransformMatrix(textureMatrix);
                    drawnFrames++;
                }
            }
        }

        if (drawerChanged) {
            if (drawer != null) {
                drawer.initialize();
                drawer.setSize(outFrame.getWidth(), outFrame.getHeight());
            }
            drawerChanged = false;
        }

        // With a filter the scene goes into renderTarget first, and without one it goes to
        // whatever framebuffer is bound on entry.
        if (drawer != null) {
            renderTarget.bind();
            GLES20.glViewport(0, 0, renderTarget.getWidth(), renderTarget.getHeight());
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Together these give projection times look times view, and since resize sets view to
        // identity, that reduces to projection times look.
        Matrix.multiplyMM(modelMatrix, 0, lookMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

        drawProgram.draw(rootTextureId, modelMatrix, textureMatrix, aspect);

        if (drawer != null) {
            outFrame.bind();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The filter samples renderTarget's color texture and writes its result into outFrame.
            drawer.draw(renderTarget.getTextureId(), outFrame);
        }
    }

    @Override
    public void resize(int width, int height) {
        renderTarget.setSize(width, height);
        drawProgram.setSize(width, height);
        if (this.drawer != null) {
            drawer.setSize(width, height);
        }
        // At 1080 by 1920 the aspect is 0.5625, so the frustum spans x from -0.5625 to 0.5625 and
        // y from -1 to 1, with depth 5 to 7.
        aspect = width / (float) height;
        Matrix.frustumM(projectionMatrix, 0, -aspect, aspect, -1f, 1f, 5f, 7f);
        Matrix.setIdentityM(viewMatrix, 0);
    }

    @Override
    public void initialize(EGLConfig config) {
        // Textures and surfaces left from an earlier initialize are freed before new ones are
        // made.
        releaseTextures();
        if (rootSurface != null) {
            rootSurface.release();
        }
        if (extraSurface != null) {
            extraSurface.release();
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        int[] temp = new int[1];
        GLES20.glGenTextures(1, temp, 0);
        rootTextureId = temp[0];
        extraTexture = new ExternalTexture(rootTextureId);
        // Registering this renderer makes each frame produced into the texture call
        // onFrameAvailable.
        extraTexture.setOnFrameAvailableListener(this);
        GLES20.glBindTexture(extraTexture.getTarget(), rootTextureId);
        TextureLoader.setTextureParameters(extraTexture.getTarget(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        renderTarget = new FrameBuffer();
        drawProgram = new TextureDrawer(extraTexture.getTarget());
        drawProgram.initialize();
        rootSurface = new Surface(extraTexture.getSurface());
        // The listener is copied to a local so the null check and the call see the same one even
        // if it is replaced meanwhile.
        VideoSurfaceView.RenderingSurfaceAvailableListener listener = renderingSurfaceListener;
        if (listener != null) {
            listener.onSurfaceAvailable(rootSurface);
        }

        initExtraTexture();
        // A filter set earlier, including the default one, is initialized on the next drawFrame,
        // which runs with a current context.
        if (drawer != null) {
            drawerChanged = true;
        }

        // The camera sits at (0,0,5) looking at the origin with +Y up, which puts the origin on
        // the frustum's near plane set in resize.
        Matrix.setLookAtM(lookMatrix, 0, 0, 0, 5f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    ExternalTexture getPreviewTexture() {
        return previewTexture;
    }

    /**
     * This returns -1 until initExtraTexture has created previewTexture.
     */
    int getExtraTextureId() {
        if (previewTexture != null) {
            return extraTextureId;
        }
        return -1;
    }

    Surface getExtraRendererSurface() {
        return extraSurface;
    }

    /**
     * The offscreen texture is reported only while a filter is active, since only then does
     * drawFrame render into it, and -1 otherwise.
     */
    int getRootTextureId() {
        if (drawer != null && renderTarget != null) {
            return renderTarget.getTextureId();
        }
        return -1;
    }

    void releaseTextures() {
        if (extraTexture != null) {
            extraTexture.release();
        }
        if (previewTexture != null) {
            previewTexture.release();
        }
    }

    /**
     * With shouldDraw, the swap runs on the GL thread through queueEvent and then requests a
     * frame, and otherwise the filter is swapped at once on the caller's thread.
     */
    void queueDrawer(GlFilter frame, boolean shouldDraw) {
        if (shouldDraw) {
            view.queueEvent(() -> submitFrame(frame));
        } else {
            setDrawer(frame);
        }
    }

    void setRenderingSurfaceAvailableListener(VideoSurfaceView.RenderingSurfaceAvailableListener listener) {
        this.renderingSurfaceListener = listener;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        availableFrames++;
        view.onFrameReady();
        view.requestRender();
    }
}

/*
 * A GLSurfaceView that owns a VideoRenderer, configures EGL through one config chooser, and sizes
 * itself to an aspect ratio. Most getters forward to the renderer, so texture ids and surfaces
 * reflect its GL state. onMeasure takes the space the parent offers and shrinks one side to match
 * the video's aspect (free and none modes) or the scale type's ratio. The result is stored as the
 * surface size. The video width, height and aspect are plain values that callers set, and
 * measuring reads only the aspect.
 */
package video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;

import app.filter.GlFilter;

import render.EglConfigChooser;
import render.EglContextFactory;
import render.ExternalTexture;

public abstract class VideoSurfaceView extends GLSurfaceView {

    private final VideoRenderer renderer;
    private int surfaceWidth;
    private int surfaceHeight;
    private int videoWidth;
    private int videoHeight;
    private VideoScaleType playerScaleType = VideoScaleType.RATIO_FREE;
    private float videoAspect = 1f;

    private volatile boolean fastSeek = false;

    public VideoSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Both EGL setters come before setRenderer, as GLSurfaceView requires, and the same
        // chooser instance serves the context factory and the view.
        EglConfigChooser chooser = new EglConfigChooser(false);
        setEGLContextFactory(new EglContextFactory(chooser));
        setEGLConfigChooser(chooser);
        renderer = new VideoRenderer(this);
        setRenderer(renderer);
    }

    /**
     * Keeps the full width and derives the height, falling back to the full height if that
     * overflows, so 1080 by 1920 at 16/9 gives height 607 and a size of 1080 by 607.
     */
    private Size fitWidth(int measuredWidth, int measuredHeight, float aspect) {
        int height = (int) (measuredWidth / aspect);
        if (height > measuredHeight) {
            measuredWidth = (int) (measuredHeight * aspect);
        } else {
            measuredHeight = height;
        }
        return new Size(measuredWidth, measuredHeight);
    }

    /**
     * The height parameter comes first, and 1080 by 1920 at 0.8 gives width 1536, which overflows,
     * so the height becomes 1080 / 0.8 = 1350 for a size of 1080 by 1350.
     */
    private Size fitHeight(int measuredHeight, int measuredWidth, float aspect) {
        int width = (int) (measuredHeight * aspect);
        if (width > measuredWidth) {
            measuredHeight = (int) (measuredWidth / aspect);
        } else {
            measuredWidth = width;
        }
        return new Size(measuredWidth, measuredHeight);
    }

    /**
     * The renderer calls this on each new frame from onFrameAvailable, on whatever thread delivers
     * frames, and it is empty here so subclasses can override it.
     */
    public void onFrameReady() {
    }

    /**
     * fastRenderPause becomes queueDrawer's shouldDraw, so true queues the swap on the GL thread
     * and requests a frame.
     */
    public void setDrawer(GlFilter drawer, boolean fastRenderPause) {
        renderer.queueDrawer(drawer, fastRenderPause);
    }

    public ExternalTexture getExtraPreviewTexture() {
        return renderer.getPreviewTexture();
    }

    public Surface getExtraRendererSurface() {
        return renderer.getExtraRendererSurface();
    }

    public int getExtraTextureId() {
        return renderer.getExtraTextureId();
    }

    public VideoScaleType getPlayerScaleType() {
        return playerScaleType;
    }

    public int getRootTextureId() {
        return renderer.getRootTextureId();
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public float getVideoAspect() {
        return videoAspect;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int _w = getMeasuredWidth();
        int _h = getMeasuredHeight();
        Size size = null;

        // Free and none modes follow the video's own aspect, fitting landscape or square by width
        // and portrait by height.
        if (playerScaleType == VideoScaleType.RATIO_FREE || playerScaleType == VideoScaleType.RATIO_NONE) {
            if (videoAspect >= 1f) {
                size = fitWidth(_w, _h, videoAspect);
            } else {
                size = fitHeight(_h, _w, videoAspect);
            }
            switch (playerScaleType) {
                case RATIO_FREE:
                    // The video aspect is written into the shared constant so later getRatio calls
                    // on it report the value used here.
                    VideoScaleType.RATIO_FREE.setRatio(videoAspect);
                    break;
                case RATIO_NONE:
                    VideoScaleType.RATIO_NONE.setRatio(videoAspect);
                    break;
            }
        } else if (playerScaleType.getRatio() >= 1.0f) {
            size = fitWidth(_w, _h, playerScaleType.getRatio());
        } else {
            size = fitHeight(_h, _w, playerScaleType.getRatio());
        }
        // Every branch above assigns size, so it is non-null here.
        this.surfaceWidth = size.getWidth();
        this.surfaceHeight = size.getHeight();

        setMeasuredDimension(this.surfaceWidth, this.surfaceHeight);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The renderer's external textures are released after the GL thread has paused.
        renderer.releaseTextures();
    }

    public void setEnableFastSeek(boolean enableFastSeek) {
        this.fastSeek = enableFastSeek;
    }

    public void setPlayerScaleType(VideoScaleType scaleType) {
        this.playerScaleType = scaleType;
        // requestLayout makes onMeasure resize the view to the new ratio.
        requestLayout();
    }

    public void setRenderingSurfaceAvailableListener(RenderingSurfaceAvailableListener listener) {
        this.renderer.setRenderingSurfaceAvailableListener(listener);
    }

    /**
     * The next onMeasure overwrites this value.
     */
    public void setSurfaceHeight(int surfaceHeight) {
        this.surfaceHeight = surfaceHeight;
    }

    public void setSurfaceListener(SurfaceListener listener) {
    }

    public void setSurfaceWidth(int surfaceWidth) {
        this.surfaceWidth = surfaceWidth;
    }

    /**
     * This takes effect only on the next measure pass, because it does not call requestLayout.
     */
    public void setVideoAspect(float videoAspect) {
        this.videoAspect = videoAspect;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setViewSizeChangedListener(ViewSizeChangedListener listener) {
    }

    /**
     * Receives the Surface that video frames should be written into, once per renderer initialize.
     */
    public interface RenderingSurfaceAvailableListener {
        void onSurfaceAvailable(Surface surface);
    }

    public interface SurfaceListener {
    }

    public interface ViewSizeChangedListener {
    }
}

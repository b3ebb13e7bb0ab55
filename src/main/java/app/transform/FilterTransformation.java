/*
 * Renders a bitmap through a GL filter off screen for Glide: transform builds a one-off EGL
 * pbuffer context the size of the input bitmap and makes it current on the calling thread.
 * BitmapGlRenderer then draws the bitmap through the filter parsed from filterData, and the pixels
 * are read back into a bitmap from Glide's pool. equals, hashCode and updateDiskCacheKey all
 * derive from filterData, so Glide reuses a cached result only for the same filter text.
 */
package app.transform;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.filter.GlFilter;
import app.gl.BitmapGlRenderer;
import blurfilter.FilterParser;

/**
 * Glide transformation for the filter thumbnails: draws the bitmap through the filter built from
 * filterData (FilterParser) in an offscreen GL context and reads the result back.
 */
public class FilterTransformation extends BitmapTransformation {
    /**
     * Put before filterData in the cache key and hash, so they differ from those of other
     * transformations given the same text.
     */
    private static final String ID = "app.transform.FilterTransformation";

    private final String filterData;

    public FilterTransformation(String filterData) {
        this.filterData = filterData;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The result takes the input's own size; outWidth and outHeight are not read.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        // Asks for 8 bits per RGBA channel, GLES 2 rendering and pbuffer surfaces, matching the
        // RGBA byte readback below.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // An offscreen pbuffer of exactly width by height, so the drawing and the readback cover
        // the whole bitmap.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        try {
            GlFilter filter = FilterParser.parse(filterData);
            BitmapGlRenderer renderer = new BitmapGlRenderer();
            // glReadPixels gives the bottom row first: draw upside down to read the bitmap upright.
            renderer.setFlipY(true);
            // No GLSurfaceView drives this renderer, so its callbacks are called by hand in that
            // order, with null for the GL objects.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
            renderer.setBitmap(toTransform);
            renderer.setRenderer(filter);
            renderer.onDrawFrame(null);

            // Four bytes per pixel: a 100 by 50 bitmap needs 20,000 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            // copyPixelsFromBuffer reads from the buffer's position, so it is set back to 0 first.
            pixels.rewind();
            Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
            result.copyPixelsFromBuffer(pixels);
            return result;
        } finally {
            // Runs on success and on exceptions alike: the context is unbound from this thread
            // before the surface and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The same ID plus filterData string that hashCode uses, as UTF-8 bytes.
        messageDigest.update((ID + filterData).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets a null filterData be compared without a NullPointerException.
        return o instanceof FilterTransformation && String.valueOf(filterData).equals(String.valueOf(((FilterTransformation) o).filterData));
    }

    @Override
    public int hashCode() {
        return (ID + filterData).hashCode();
    }
}

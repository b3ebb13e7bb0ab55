/*
 * Asks EGL twice: once to count the configs that match fixed attributes, then to fill an array of
 * that size, and returns the first one. EglContextFactory reads getContextClientVersion, so the
 * context asks for the same ES version that the renderable type here requests.
 */
package render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA 8888 config for OpenGL ES 2 (with a 16-bit depth buffer when asked), and tells the
 * context factory which ES version to ask for.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final int[] attributes;

    public EglConfigChooser(boolean withDepthBuffer) {
        // Key-value pairs ended by EGL_NONE; a depth size of 0 asks for no depth buffer.
        attributes = new int[]{
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
    }

    public int getContextClientVersion() {
        return 2;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1];
        // A null array only reports the count; failure or zero matches throws, so no surface
        // starts without a config.
        if (!egl.eglChooseConfig(display, attributes, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attributes, configs, count[0], count);
        // The first entry of the list EGL returns.
        return configs[0];
    }
}

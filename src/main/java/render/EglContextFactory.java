/*
 * Creates contexts for GLSurfaceView with the client version taken from the shared
 * EglConfigChooser, so the context and the config agree. Destroys them, throwing with the EGL
 * error code when destruction fails.
 */
package render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the GL context with the ES version its config chooser asks for.
 */
public class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * EGL10 has no constant for this attribute key, so it is defined here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private final EglConfigChooser chooser;

    public EglContextFactory(EglConfigChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, chooser.getContextClientVersion(), EGL10.EGL_NONE};
        // EGL_NO_CONTEXT: the new context shares no objects with any other context.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        if (!egl.eglDestroyContext(display, context)) {
            throw new RuntimeException("eglDestroyContext failed: " + egl.eglGetError());
        }
    }
}

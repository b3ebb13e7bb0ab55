/*
 * Wraps a SurfaceTexture bound to a texture name made elsewhere, passing through its frame
 * listener, update, transform and release calls. By SurfaceTexture's rules, updateTexImage must
 * run on the thread whose GL context owns that texture.
 */
package render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

/**
 * An external (OES) texture fed by a SurfaceTexture, which a video decoder writes frames into.
 */
public class ExternalTexture {
    private final SurfaceTexture surfaceTexture;

    public ExternalTexture(int textureId) {
        surfaceTexture = new SurfaceTexture(textureId);
    }

    /**
     * TextureDrawer picks its samplerExternalOES shader by this target.
     */
    public int getTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public SurfaceTexture getSurface() {
        return surfaceTexture;
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    public void getTransformMatrix(float[] matrix) {
        surfaceTexture.getTransformMatrix(matrix);
    }

    public void release() {
        surfaceTexture.release();
    }
}

/*
 * Gives filters an offscreen target to draw into and a texture to read the result from. setSize
 * creates the framebuffer, depth buffer and texture together, and getTextureId exposes the colour
 * result for sampling by a later pass.
 */
package framebuffer;

import android.opengl.GLES20;

/**
 * An offscreen render target: a framebuffer object with a colour texture and a depth renderbuffer.
 * setSize allocates (or reallocates) its storage; bind makes it the current target; release frees
 * the GL objects. All calls need a current GL context.
 */
public class FrameBuffer {
    private int width;
    private int height;
    private int framebufferName;
    private int renderbufferName;
    /**
     * Zero stands for no GL object, the state before setSize and after release.
     */
    private int textureId;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setSize(int width, int height) {
        // Default sampling: linear when the texture is shrunk, nearest when it is enlarged.
        setSize(width, height, GLES20.GL_LINEAR, GLES20.GL_NEAREST);
    }

    public void setSize(int width, int height, int minFilter, int magFilter) {
        // Frees any earlier objects first, so a resize replaces them rather than leaking them.
        release();
        this.width = width;
        this.height = height;
        int[] args = new int[1];
        GLES20.glGenFramebuffers(1, args, 0);
        framebufferName = args[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferName);

        GLES20.glGenRenderbuffers(1, args, 0);
        renderbufferName = args[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferName);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, renderbufferName);

        GLES20.glGenTextures(1, args, 0);
        textureId = args[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        app.gl.util.TextureLoader.setTextureParameters(GLES20.GL_TEXTURE_2D, minFilter, magFilter);
        // A null pixel pointer allocates width by height RGBA storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // The status is read while this framebuffer is still bound; everything is then unbound so
        // later GL calls don't touch these objects by accident.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            release();
            throw new RuntimeException("Failed to initialize framebuffer object " + status);
        }
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteRenderbuffers(1, new int[]{renderbufferName}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferName}, 0);
        // Zeroing the names makes a repeated release harmless, since GL ignores deletes of name 0.
        textureId = 0;
        renderbufferName = 0;
        framebufferName = 0;
    }

    public void bind() {
        // Binding does not set the viewport; callers set it to getWidth and getHeight, as
        // CompositeFilter does.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferName);
    }
}

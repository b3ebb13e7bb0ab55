/*
 * Compiles one of two fragment shaders over a shared vertex shader: a samplerExternalOES one when
 * given GL_TEXTURE_EXTERNAL_OES, otherwise GlFilter's default. draw sets the two matrices and the
 * ratio, binds the texture to unit 0, and lets GlFilter draw its quad.
 */
package render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.filter.GlFilter;

/**
 * Draws a video texture (external OES, or 2D) with a model-view-projection matrix, the
 * SurfaceTexture's transform matrix and the frame's aspect ratio.
 */
public class TextureDrawer extends GlFilter {
    /**
     * x is scaled before the MVP matrix: with uCRatio 0.5, a quad spanning -1..1 spans -0.5..0.5.
     * Texture coordinates pass through the SurfaceTexture transform.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "uniform float uCRatio;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "vec4 scaledPos = aPosition;\n"
            + "scaledPos.x = scaledPos.x * uCRatio;\n"
            + "gl_Position = uMVPMatrix * scaledPos;\n"
            + "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * The extension directive is required to sample OES textures, which a sampler2D cannot read.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform lowp samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Kept so that draw binds with the target the shader was chosen for.
     */
    private final int target;

    public TextureDrawer(int target) {
        super(VERTEX_SHADER, target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES
                ? EXTERNAL_FRAGMENT_SHADER : DEFAULT_FRAGMENT_SHADER);
        this.target = target;
    }

    public void draw(int texture, float[] mvpMatrix, float[] textureMatrix, float aspectRatio) {
        useProgram();
        // Both arrays must hold at least 16 floats from index 0.
        GLES20.glUniformMatrix4fv(getHandle("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(getHandle("uSTMatrix"), 1, false, textureMatrix, 0);
        GLES20.glUniform1f(getHandle("uCRatio"), aspectRatio);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // Unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(getHandle("sTexture"), 0);
        drawQuad();
    }
}

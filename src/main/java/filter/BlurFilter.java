/*
 * Softens each frame in one pass by averaging nine samples around each pixel; setBlurSize stores
 * the spacing and uploadUniforms sends it to the shader.
 */
package filter;

import android.opengl.GLES20;

import app.filter.GlFilter;

/**
 * A single-pass 3x3 Gaussian blur whose taps lie blurSize apart (in texture coordinates).
 */
public class BlurFilter extends GlFilter {
    /**
     * Starts at 0, where all nine taps read the same point and the frame comes out unchanged.
     */
    private float blurSize = 0.0f;

    public BlurFilter() {
        // Weights are 4/16 at the centre, 2/16 at the four side taps and 1/16 at the corners,
        // summing to 1 so overall brightness is kept.
        super(DEFAULT_VERTEX_SHADER, ""
                + "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform highp float blurSize;\n"
                + "void main() {\n"
                + "lowp vec4 sum = vec4(0.0);\n"
                + "for (int x = -1; x <= 1; x++) {\n"
                + "for (int y = -1; y <= 1; y++) {\n"
                + "highp float weight = (x == 0 ? 2.0 : 1.0) * (y == 0 ? 2.0 : 1.0) / 16.0;\n"
                + "sum += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * blurSize) * weight;\n"
                + "}\n"
                + "}\n"
                + "gl_FragColor = sum;\n"
                + "}\n");
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform1f(getHandle("blurSize"), blurSize);
    }
}

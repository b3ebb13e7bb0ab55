/*
 * Applies gamma correction per pixel; setGamma stores the exponent and uploadUniforms sends it as
 * the shader's gamma uniform.
 */
package filter;

import android.opengl.GLES20;

import app.filter.GlFilter;

/**
 * Raises each colour channel to the power gamma: below 1 brightens, above 1 darkens.
 */
public class GammaFilter extends GlFilter {
    /**
     * The default 1 leaves colour unchanged; gamma 2 turns a channel of 0.5 into 0.25, while alpha
     * is passed through as it is.
     */
    private float gamma = 1.0f;

    public GammaFilter() {
        super(DEFAULT_VERTEX_SHADER, ""
                + "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform lowp float gamma;\n"
                + "void main() {\n"
                + "lowp vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "gl_FragColor = vec4(pow(color.rgb, vec3(gamma)), color.a);\n"
                + "}\n");
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform1f(getHandle("gamma"), gamma);
    }
}

/*
 * Shades each pixel by its distance from the frame centre; the two setters store the band's edges
 * and uploadUniforms sends both to the shader.
 */
package filter;

import android.opengl.GLES20;

import app.filter.GlFilter;

/**
 * Darkens towards the edges: no change within vignetteStart of the centre, black from vignetteEnd
 * on (distances in texture coordinates), a smooth step between.
 */
public class VignetteFilter extends GlFilter {
    /**
     * With these defaults an edge midpoint (distance 0.5) is darkened about 44% and a corner
     * (distance about 0.707) about 88%, so no point of the frame reaches full black.
     */
    private float vignetteStart = 0.2f;
    private float vignetteEnd = 0.85f;

    public VignetteFilter() {
        // Distance is in texture coordinates, so on a non-square frame the shaded band stretches
        // with it; GLSL leaves smoothstep undefined unless start is below end.
        super(DEFAULT_VERTEX_SHADER, ""
                + "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform highp float vignetteStart;\n"
                + "uniform highp float vignetteEnd;\n"
                + "void main() {\n"
                + "lowp vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "highp float d = distance(vTextureCoord, vec2(0.5, 0.5));\n"
                + "highp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n"
                + "gl_FragColor = vec4(mix(color.rgb, vec3(0.0), percent), color.a);\n"
                + "}\n");
    }

    public void setVignetteStart(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }

    public void setVignetteEnd(float vignetteEnd) {
        this.vignetteEnd = vignetteEnd;
    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform1f(getHandle("vignetteStart"), vignetteStart);
        GLES20.glUniform1f(getHandle("vignetteEnd"), vignetteEnd);
    }
}

/*
 * A GL filter whose fragment shader reads each pixel and its four neighbours one texel away;
 * setSharpness stores the strength, and uploadUniforms passes it to the shader together with the
 * texel size taken from the output size.
 */
package app.filter;

import android.opengl.GLES20;

/**
 * Sharpens with the four direct neighbours of each pixel: centre * (1 + 4 * sharpness) minus each
 * neighbour * sharpness. 0 leaves the frame as it is.
 */
public class SharpenFilter extends GlFilter {
    private float sharpness = 0.0f;

    public SharpenFilter() {
        super(DEFAULT_VERTEX_SHADER, ""
                + "precision highp float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform float sharpness;\n"
                + "uniform vec2 texelSize;\n"
                + "void main() {\n"
                + "vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "vec3 left = texture2D(sTexture, vTextureCoord - vec2(texelSize.x, 0.0)).rgb;\n"
                + "vec3 right = texture2D(sTexture, vTextureCoord + vec2(texelSize.x, 0.0)).rgb;\n"
                + "vec3 top = texture2D(sTexture, vTextureCoord + vec2(0.0, texelSize.y)).rgb;\n"
                + "vec3 bottom = texture2D(sTexture, vTextureCoord - vec2(0.0, texelSize.y)).rgb;\n"
                + "vec3 result = color.rgb * (1.0 + 4.0 * sharpness) - (left + right + top + bottom) * sharpness;\n"
                + "gl_FragColor = vec4(result, color.a);\n"
                + "}\n");
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    protected void uploadUniforms() {
        // With sharpness 0.5, a channel of 0.6 whose neighbours are all 0.4 becomes 0.6 * 3 - 1.6
        // * 0.5 = 1.0; the shader does not clamp the result.
        GLES20.glUniform1f(getHandle("sharpness"), sharpness);
        // One pixel in texture coordinates, e.g. 1/1920 for a 1920-pixel-wide output, so the
        // neighbours are the adjacent pixels.
        GLES20.glUniform2f(getHandle("texelSize"), 1.0f / getWidth(), 1.0f / getHeight());
    }
}

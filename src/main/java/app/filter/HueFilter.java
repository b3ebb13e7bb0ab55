/*
 * Rotates each pixel's hue by a set angle while keeping its brightness and alpha. The shader
 * converts RGB to YIQ, turns the I–Q vector by the angle and converts back. setHueAngle stores
 * degrees, and uploadUniforms converts them to radians on every draw.
 */
package app.filter;

import android.opengl.GLES20;

/**
 * Turns the hue of each pixel by hueAngle degrees (rotation of the chroma in YIQ space).
 */
public class HueFilter extends GlFilter {
    /**
     * In degrees; 0 leaves colours unchanged apart from rounding.
     */
    private float hueAngle = 0.0f;

    public HueFilter() {
        super(DEFAULT_VERTEX_SHADER, ""
                + "precision highp float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform mediump float hueAdjust;\n"
                + "const highp vec4 kRGBToYPrime = vec4(0.299, 0.587, 0.114, 0.0);\n"
                + "const highp vec4 kRGBToI = vec4(0.595716, -0.274453, -0.321263, 0.0);\n"
                + "const highp vec4 kRGBToQ = vec4(0.211456, -0.522591, 0.31135, 0.0);\n"
                + "const highp vec4 kYIQToR = vec4(1.0, 0.9563, 0.6210, 0.0);\n"
                + "const highp vec4 kYIQToG = vec4(1.0, -0.2721, -0.6474, 0.0);\n"
                + "const highp vec4 kYIQToB = vec4(1.0, -1.1070, 1.7046, 0.0);\n"
                + "void main() {\n"
                + "highp vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "highp float yPrime = dot(color, kRGBToYPrime);\n"
                + "highp float i = dot(color, kRGBToI);\n"
                + "highp float q = dot(color, kRGBToQ);\n"
                + "highp float hue = atan(q, i);\n"
                + "highp float chroma = sqrt(i * i + q * q);\n"
                + "hue += -hueAdjust;\n"
                + "q = chroma * sin(hue);\n"
                + "i = chroma * cos(hue);\n"
                + "highp vec4 yIQ = vec4(yPrime, i, q, 0.0);\n"
                + "gl_FragColor = vec4(dot(yIQ, kYIQToR), dot(yIQ, kYIQToG), dot(yIQ, kYIQToB), color.a);\n"
                + "}\n");
    }

    public void setHueAngle(float hueAngle) {
        this.hueAngle = hueAngle;
    }

    /**
     * Wrapping first keeps the value small. 450 becomes 90 and is sent as about 1.5708, while -90
     * stays -90, since Java's % keeps the sign, and is sent as about -1.5708. The shader subtracts
     * this value from the hue angle. The hueAdjust location is looked up on the first draw, then
     * cached.
     */
    @Override
    protected void uploadUniforms() {
        // The shader works in radians.
        GLES20.glUniform1f(getHandle("hueAdjust"), (float) Math.toRadians(hueAngle % 360.0f));
    }
}

/*
 * Wraps a GlFilter whose fragment shader, given as a string, receives a float uniform named
 * intensity and a vec3 uniform named newColor. The class keeps both values, lets setIntensity and
 * setTintColor change them, and sends them when uploadUniforms runs. The vertex shader copies the
 * position and forwards the texture xy as vTextureCoord. The setters touch only Java fields, so
 * their values reach GL only on the next upload.
 */
package app.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class TintFilter extends GlFilter {

    /**
     * Starts at 1.0, and this value goes to the intensity uniform until setIntensity changes it.
     */
    private float intensity = 1.0f;
    /**
     * The default tint is (0.6, 0.45, 0.3). The field name differs from the shader uniform, and
     * the lookup in uploadUniforms uses the uniform name, newColor.
     */
    private float[] tintColor = {0.6f, 0.45f, 0.3f};

    public TintFilter() {
        // The second argument is the fragment shader source. Its uniform names must match the
        // strings that uploadUniforms passes to getHandle.
        super(
                "attribute highp vec4 aPosition;\n"
                        + "attribute highp vec4 aTextureCoord;\n"
                        + "varying highp vec2 vTextureCoord;\n"
                        + "void main() {\n"
                        + "gl_Position = aPosition;\n"
                        + "vTextureCoord = aTextureCoord.xy;\n"
                        + "}\n",
                "fShader_en_\u00ed\u00ef\u00e2\u00e0\u00e6\u00f0\u00e6\u00ec\u00ebW\u00e9\u00ec\u00f4\u00edW\u00e3\u00e9\u00ec\u00de\u00f1s\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00e5\u00e6\u00e4\u00e5\u00edW\u00f3\u00e2\u00e0jW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1s\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00f0\u00de\u00ea\u00ed\u00e9\u00e2\u00efj\u00c1W\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2s\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00f3\u00e2\u00e0kW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00efs\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e3\u00e9\u00ec\u00de\u00f1W\u00e6\u00eb\u00f1\u00e2\u00eb\u00f0\u00e6\u00f1\u00f6s\u00e0\u00ec\u00eb\u00f0\u00f1W\u00ea\u00e2\u00e1\u00e6\u00f2\u00ea\u00edW\u00f3\u00e2\u00e0kW\u00e9\u00f2\u00ea\u00e6\u00eb\u00de\u00eb\u00e0\u00e2\u00d4\u00e2\u00e6\u00e4\u00e5\u00f1\u00e6\u00eb\u00e4WuW\u00f3\u00e2\u00e0k=hfjijmdWhfoimldWhfhojias\u00f3\u00ec\u00e6\u00e1W\u00ea\u00de\u00e6\u00eb=aW\u00f8\u00e9\u00ec\u00f4\u00edW\u00f3\u00e2\u00e0lW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2j\u00c1=\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2dW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1as\u00e3\u00e9\u00ec\u00de\u00f1W\u00e9\u00f2\u00ea\u00e6\u00eb\u00de\u00eb\u00e0\u00e2WuW\u00e1\u00ec\u00f1=\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfdW\u00e9\u00f2\u00ea\u00e6\u00eb\u00de\u00eb\u00e0\u00e2\u00d4\u00e2\u00e6\u00e4\u00e5\u00f1\u00e6\u00eb\u00e4as\u00e9\u00ec\u00f4\u00edW\u00f3\u00e2\u00e0lW\u00e1\u00e2\u00f0\u00de\u00f1WuW\u00f3\u00e2\u00e0l=\u00f3\u00e2\u00e0k=\u00e9\u00f2\u00ea\u00e6\u00eb\u00de\u00eb\u00e0\u00e2adWifhas\u00e9\u00ec\u00f4\u00edW\u00f3\u00e2\u00e0lW\u00ec\u00f2\u00f1\u00ed\u00f2\u00f1\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f3\u00e2\u00e0l==\u00e1\u00e2\u00f0\u00de\u00f1f\u00efWtWhfmWwW=jfhWbW\u00e1\u00e2\u00f0\u00de\u00f1f\u00efWbW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00eff\u00efaWrW=ifhWeWjfhWbW=ifhWeW\u00e1\u00e2\u00f0\u00de\u00f1f\u00efaWbW=ifhWeW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00eff\u00efaaad=\u00e1\u00e2\u00f0\u00de\u00f1f\u00e4WtWhfmWwW=jfhWbW\u00e1\u00e2\u00f0\u00de\u00f1f\u00e4WbW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00eff\u00e4aWrW=ifhWeWjfhWbW=ifhWeW\u00e1\u00e2\u00f0\u00de\u00f1f\u00e4aWbW=ifhWeW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00eff\u00e4aaad=\u00e1\u00e2\u00f0\u00de\u00f1f\u00dfWtWhfmWwW=jfhWbW\u00e1\u00e2\u00f0\u00de\u00f1f\u00dfWbW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00eff\u00dfaWrW=ifhWeWjfhWbW=ifhWeW\u00e1\u00e2\u00f0\u00de\u00f1f\u00dfaWbW=ifhWeW\u00eb\u00e2\u00f4\u00c0\u00ec\u00e9\u00ec\u00eff\u00dfaaadifhas\u00e4\u00e9\u00dc\u00c3\u00ef\u00de\u00e4\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f3\u00e2\u00e0l=\u00ea\u00e6\u00f5=\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfdW\u00ec\u00f2\u00f1\u00ed\u00f2\u00f1\u00c0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfdW\u00e6\u00eb\u00f1\u00e2\u00eb\u00f0\u00e6\u00f1\u00f6adW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00deas\u00fa"
                );
    }

    @Override
    public void uploadUniforms() {
        // Both uniform uploads go to the program current on the GL context, so this must run while
        // this filter's program is bound.
        int handle = getHandle("intensity");
        GLES20.glUniform1f(handle, intensity);
        // With a count of 1, glUniform3fv reads exactly the three floats of tintColor. The buffer
        // wraps the array without copying it.
        GLES20.glUniform3fv(getHandle("newColor"), 1, FloatBuffer.wrap(tintColor));
    }

    public void setTintColor(float r, float g, float b) {
        // Builds a fresh array rather than writing into the old one; uploadUniforms reads whichever
        // array is current.
        tintColor = new float[]{r, g, b};
    }

    public void setIntensity(float intensity) {
        // Only stored; it reaches GL the next time uploadUniforms runs.
        this.intensity = intensity;
    }
}

/*
 * Builds a GL filter from a vertex source and a fragment source passed to the base constructor,
 * and keeps one float that uploadUniforms sends to the uniform named vibrance. Storing the value
 * and sending it are separate steps, and the GL call happens only inside the upload hook, so a new
 * value takes effect at the next upload.
 */
package app.filter;

import android.opengl.GLES20;

public class VibranceFilter extends GlFilter {

    /**
     * Starts at 0.0 and keeps whatever setVibrance last stored until the next upload reads it.
     */
    private float vibrance = 0.0f;

    public VibranceFilter() {
        // The vertex stage copies aPosition to gl_Position unchanged and passes aTextureCoord.xy
        // on as vTextureCoord. The second argument is the fragment source, given to the base class
        // as it stands.
        super(""
                + "attribute highp vec4 aPosition;\n"
                + "attribute highp vec4 aTextureCoord;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "gl_Position = aPosition;\n"
                + "vTextureCoord = aTextureCoord.xy;\n"
                + "}\n",

                "fShader_en_\u00ed\u00ef\u00e2\u00e0\u00e6\u00f0\u00e6\u00ec\u00ebW\u00ea\u00e2\u00e1\u00e6\u00f2\u00ea\u00edW\u00e3\u00e9\u00ec\u00de\u00f1sW\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00f3\u00e2\u00e0jW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1sW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00f0\u00de\u00ea\u00ed\u00e9\u00e2\u00efj\u00c1W\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2sW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00e3\u00e9\u00ec\u00de\u00f1W\u00f3\u00e6\u00df\u00ef\u00de\u00eb\u00e0\u00e2s\u00f3\u00ec\u00e6\u00e1W\u00ea\u00de\u00e6\u00eb=aW\u00f8WWWW\u00e9\u00ec\u00f4\u00edW\u00f3\u00e2\u00e0lW\u00e0\u00ec\u00e9\u00ec\u00efWuW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2j\u00c1=\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2dW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1asWWWW\u00e9\u00ec\u00f4\u00edW\u00e3\u00e9\u00ec\u00de\u00f1W\u00de\u00f3\u00e2\u00ef\u00de\u00e4\u00e2WuW=\u00e0\u00ec\u00e9\u00ec\u00eff\u00efWcW\u00e0\u00ec\u00e9\u00ec\u00eff\u00e4WcW\u00e0\u00ec\u00e9\u00ec\u00eff\u00dfaWgWkfhsWWWW\u00e9\u00ec\u00f4\u00edW\u00e3\u00e9\u00ec\u00de\u00f1W\u00ea\u00f5WuW\u00ea\u00de\u00f5=\u00e0\u00ec\u00e9\u00ec\u00eff\u00efdW\u00ea\u00de\u00f5=\u00e0\u00ec\u00e9\u00ec\u00eff\u00e4dW\u00e0\u00ec\u00e9\u00ec\u00eff\u00dfaasWWWW\u00e9\u00ec\u00f4\u00edW\u00e3\u00e9\u00ec\u00de\u00f1W\u00de\u00ea\u00f1WuW=\u00ea\u00f5WeW\u00de\u00f3\u00e2\u00ef\u00de\u00e4\u00e2aWbW=e\u00f3\u00e6\u00df\u00ef\u00de\u00eb\u00e0\u00e2WbWkfhasWWWW\u00e0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfWuW\u00ea\u00e6\u00f5=\u00e0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfdW\u00f3\u00e2\u00e0k=\u00ea\u00f5adW\u00de\u00ea\u00f1asWWWW\u00e4\u00e9\u00dc\u00c3\u00ef\u00de\u00e4\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00e0\u00ec\u00e9\u00ec\u00efs\u00fa");
    }

    @Override
    public void uploadUniforms() {
        // glUniform1f sets a single-float uniform on the program currently bound, so this must run
        // while the filter's program is in use. The location is found by name through getHandle.
        GLES20.glUniform1f(getHandle("vibrance"), vibrance);
    }

    /**
     * Only stores the value, with no range check. The shader sees it at the next uploadUniforms
     * call.
     */
    public void setVibrance(float vibrance) {
        this.vibrance = vibrance;
    }
}

/*
 * Wraps a GlFilter with a vertex shader and a fragment shader given as source strings. It keeps
 * one float, contrast, which setContrast changes and uploadUniforms writes with glUniform1f. The
 * vertex shader copies aPosition to gl_Position unchanged and passes on only the xy of
 * aTextureCoord as vTextureCoord.
 */
package app.filter;

import android.opengl.GLES20;

/**
 * Single-uniform filter: uploadUniforms sends the contrast value under the name "contrast", which
 * has to match the uniform in the fragment shader given to super.
 */
public class ContrastFilter extends GlFilter {

    /**
     * Starts at 1.2, and uploadUniforms sends that value until setContrast replaces it.
     */
    private float contrast = 1.2f;

    public ContrastFilter() {
        // The first argument is the pass-through vertex shader and the second is the fragment
        // shader source. The field names used by uploadUniforms have to match the uniform names in
        // that fragment source.
        super(
                "attribute highp vec4 aPosition;\n"
                        + "attribute highp vec4 aTextureCoord;\n"
                        + "varying highp vec2 vTextureCoord;\n"
                        + "void main() {\n"
                        + "gl_Position = aPosition;\n"
                        + "vTextureCoord = aTextureCoord.xy;\n"
                        + "}\n",
                "fShader_en_\u00ed\u00ef\u00e2\u00e0\u00e6\u00f0\u00e6\u00ec\u00ebW\u00ea\u00e2\u00e1\u00e6\u00f2\u00ea\u00edW\u00e3\u00e9\u00ec\u00de\u00f1sW\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00f3\u00e2\u00e0jW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1sWW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00f0\u00de\u00ea\u00ed\u00e9\u00e2\u00efj\u00c1W\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2sW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00e3\u00e9\u00ec\u00de\u00f1W\u00e0\u00ec\u00eb\u00f1\u00ef\u00de\u00f0\u00f1sWW\u00f3\u00ec\u00e6\u00e1W\u00ea\u00de\u00e6\u00eb=aW\u00f8WWWWW\u00e9\u00ec\u00f4\u00edW\u00f3\u00e2\u00e0lW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2j\u00c1=\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2dW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1asWWWWWWWWWW\u00e4\u00e9\u00dc\u00c3\u00ef\u00de\u00e4\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f3\u00e2\u00e0l===\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfWeW\u00f3\u00e2\u00e0k=hfmaaWbW\u00e0\u00ec\u00eb\u00f1\u00ef\u00de\u00f0\u00f1WcW\u00f3\u00e2\u00e0k=hfmaadW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00f4asW\u00fa"
        );
    }

    @Override public void uploadUniforms() {
        // The handle is looked up again on each upload rather than cached. glUniform1f writes into
        // whichever program is current on the GL context, so this must run while this filter's
        // program is in use, or the value lands in another program.
        int handle = getHandle("contrast");
        GLES20.glUniform1f(handle, contrast);
    }

    public void setContrast(float contrast) {
        // Only stored; it takes effect the next time uploadUniforms uploads it.
        this.contrast = contrast;
    }
}

/*
 * Holds two RGB colors and sends each one as a single vec3 to the firstColor and secondColor
 * uniforms of the fragment shader given to super. The vertex shader only copies the position and
 * forwards the texture xy. The constructor gives both colors defaults, and callers may change them
 * later through the public fields, before any upload.
 */
package app.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class DuotoneFilter extends GlFilter {

	/**
	 * Public and mutable: callers may replace these arrays or edit them in place, and either
	 * change is picked up by the next uploadUniforms. Each array needs at least three floats, and a
	 * null array makes FloatBuffer.wrap throw.
	 */
	public float[] firstColor;
	/**
	 * Follows the same rules as firstColor. The array is read only when uploadUniforms runs, so it
	 * can change freely between draws.
	 */
	public float[] secondColor;

	public DuotoneFilter() {

		super("attribute highp vec4 aPosition;\n"
				+ "attribute highp vec4 aTextureCoord;\n"
				+ "varying highp vec2 vTextureCoord;\n"
				+ "void main() {\n"
				+ "gl_Position = aPosition;\n"
				+ "vTextureCoord = aTextureCoord.xy;\n"
				+ "}\n",
				"fShader_en_\u00ed\u00ef\u00e2\u00e0\u00e6\u00f0\u00e6\u00ec\u00ebW\u00e5\u00e6\u00e4\u00e5\u00edW\u00e3\u00e9\u00ec\u00de\u00f1s\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00e5\u00e6\u00e4\u00e5\u00edW\u00f3\u00e2\u00e0jW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1s\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00f0\u00de\u00ea\u00ed\u00e9\u00e2\u00efj\u00c1W\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2s\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00f3\u00e2\u00e0kW\u00e3\u00e6\u00ef\u00f0\u00f1\u00c0\u00ec\u00e9\u00ec\u00efs\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00f3\u00e2\u00e0kW\u00f0\u00e2\u00e0\u00ec\u00eb\u00e1\u00c0\u00ec\u00e9\u00ec\u00efs\u00f3\u00ec\u00e6\u00e1W\u00ea\u00de\u00e6\u00eb=aW\u00f8WWW\u00f3\u00e2\u00e0lW\u00df\u00de\u00f0\u00e2\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2j\u00c1=\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2dW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1asWWW\u00e3\u00e9\u00ec\u00de\u00f1W\u00e9\u00f2\u00ea\u00deWuW\u00e1\u00ec\u00f1=\u00df\u00de\u00f0\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00ef\u00e4\u00dfdW\u00f3\u00e2\u00e0k=hfkdhfmqdhfiiaasWWWW\u00f3\u00e2\u00e0kW\u00e3\u00e6\u00eb\u00de\u00e9\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00ea\u00e6\u00f5=\u00e3\u00e6\u00ef\u00f0\u00f1\u00c0\u00ec\u00e9\u00ec\u00efd\u00f0\u00e2\u00e0\u00ec\u00eb\u00e1\u00c0\u00ec\u00e9\u00ec\u00efdW\u00e9\u00f2\u00ea\u00deas\u00e4\u00e9\u00dc\u00c3\u00ef\u00de\u00e4\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00f3\u00e2\u00e0l=\u00e3\u00e6\u00eb\u00de\u00e9\u00c0\u00ec\u00e9\u00ec\u00efd\u00df\u00de\u00f0\u00e2\u00c0\u00ec\u00e9\u00ec\u00eff\u00deas\u00fa");

		// The defaults are (0.3, 0.0, 0.0) for the first color and (1.0, 0.9, 0.8) for the second,
		// on the 0 to 1 scale that GL color floats use.
		firstColor = new float[] { 0.3f, 0.0f, 0.0f };
		secondColor = new float[] { 1.0f, 0.9f, 0.8f };
	}

	@Override
	protected void uploadUniforms() {
		int handle = getHandle("firstColor");
		// With a count of 1, glUniform3fv reads only the first three floats, so any further
		// elements are ignored. FloatBuffer.wrap shares the array instead of copying it, so edits
		// made in place before this call are what GL receives.
		GLES20.glUniform3fv(handle, 1, FloatBuffer.wrap(firstColor));

		// The handle variable is reused. Each name is still looked up on its own, right before its
		// upload, and both uploads go to the program that is current at the time.
		handle = getHandle("secondColor");
		GLES20.glUniform3fv(handle, 1, FloatBuffer.wrap(secondColor));
	}

}

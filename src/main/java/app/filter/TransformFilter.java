/*
 * Keeps an accumulated 4x4 transform that rotate, scale and skew each extend by multiplying a new
 * matrix on the right. Alongside it are a fixed orthographic matrix and a four-float border color,
 * and all three are uploaded as uniforms. The matrices are column-major float[16] arrays built
 * with android.opengl.Matrix. rotate takes its aspect ratio from setSize or from the current width
 * and height, so the size should be set before rotating. Nothing in this class resets the
 * transform once it is built.
 */
package app.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class TransformFilter extends GlFilter {
    /**
     * Starts as identity. Each new matrix goes on the right, so with column vectors the most
     * recent operation acts on vertices first.
     */
    private float[] transformMatrix;
    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private float[] orthographicMatrix = new float[16];
    /**
     * Width divided by height; 1.0 until setSize or rotate updates it.
     */
    private float aspectRatio = 1.0f;
    /**
     * RGBA, uploaded as one vec4 and all zero at the start.
     */
    private float[] borderColor = {0.0f, 0.0f, 0.0f, 0.0f};

    public TransformFilter() {
        super("vShader_en_WWW\u00de\u00f1\u00f1\u00ef\u00e6\u00df\u00f2\u00f1\u00e2W\u00e5\u00e6\u00e4\u00e5\u00edW\u00f3\u00e2\u00e0lW\u00de\u00cd\u00ec\u00f0\u00e6\u00f1\u00e6\u00ec\u00ebsWWW\u00de\u00f1\u00f1\u00ef\u00e6\u00df\u00f2\u00f1\u00e2W\u00e5\u00e6\u00e4\u00e5\u00edW\u00f3\u00e2\u00e0lW\u00de\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1sWWW\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00e5\u00e6\u00e4\u00e5\u00edW\u00f3\u00e2\u00e0jW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1sWWW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00ea\u00de\u00f1lW\u00ec\u00ef\u00f1\u00e5\u00ec\u00e4\u00ef\u00de\u00ed\u00e5\u00e6\u00e0\u00ca\u00de\u00f1\u00ef\u00e6\u00f5sWWW\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00f3\u00e2\u00e0jW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1\u00e6\u00eb\u00de\u00f1\u00e2sWW\u00f3\u00ec\u00e6\u00e1W\u00ea\u00de\u00e6\u00eb=aW\u00f8WWWWW\u00e4\u00e9\u00dc\u00cd\u00ec\u00f0\u00e6\u00f1\u00e6\u00ec\u00ebWuW\u00f3\u00e2\u00e0l=\u00de\u00cd\u00ec\u00f0\u00e6\u00f1\u00e6\u00ec\u00ebf\u00f5\u00f6\u00f7dWifhaWbW\u00ec\u00ef\u00f1\u00e5\u00ec\u00e4\u00ef\u00de\u00ed\u00e5\u00e6\u00e0\u00ca\u00de\u00f1\u00ef\u00e6\u00f5sWWWWW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1WuW\u00de\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1f\u00f5\u00f6sW\u00fa",
                "fShader_en_WWW\u00ed\u00ef\u00e2\u00e0\u00e6\u00f0\u00e6\u00ec\u00ebW\u00ea\u00e2\u00e1\u00e6\u00f2\u00ea\u00edW\u00e3\u00e9\u00ec\u00de\u00f1sWWW\u00f3\u00de\u00ef\u00f6\u00e6\u00eb\u00e4W\u00e5\u00e6\u00e4\u00e5\u00edW\u00f3\u00e2\u00e0jW\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1sWWW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00e9\u00ec\u00f4\u00edW\u00f0\u00de\u00ea\u00ed\u00e9\u00e2\u00efj\u00c1W\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2sWWW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00ea\u00de\u00f1lW\u00f1\u00ef\u00de\u00eb\u00f0\u00e3\u00ec\u00ef\u00ea\u00ca\u00de\u00f1\u00ef\u00e6\u00f5sWWW\u00f2\u00eb\u00e6\u00e3\u00ec\u00ef\u00eaW\u00f3\u00e2\u00e0lW\u00df\u00ec\u00ef\u00e1\u00e2\u00ef\u00c0\u00ec\u00e9\u00ec\u00efs\u00f3\u00e2\u00e0lW\u00e4\u00e2\u00f1\u00c0\u00e9\u00de\u00ea\u00ed\u00d1\u00ecz\u00ec\u00ef\u00e1\u00e2\u00ef\u00c0\u00ec\u00e9\u00ec\u00ef=\u00f3\u00e2\u00e0jW\u00f2\u00f3dW\u00f3\u00e2\u00e0lW\u00e0\u00ec\u00e9\u00ec\u00efaW\u00f8WWWW\u00e3\u00e9\u00ec\u00de\u00f1W\u00e1WuW=\u00f0\u00f1\u00e2\u00ed=ifhdW\u00f2\u00f3f\u00f5aWtWifhW//W\u00f0\u00f1\u00e2\u00ed=\u00f2\u00f3f\u00f5dWhfhaWtWifhW//W\u00f0\u00f1\u00e2\u00ed=ifhdW\u00f2\u00f3f\u00f6aWtWifhW//W\u00f0\u00f1\u00e2\u00ed=\u00f2\u00f3f\u00f6dWhfhaWtWifhaWWWWWWWWWWWWWwWifhWrWhfhsWWWW\u00ef\u00e2\u00f1\u00f2\u00ef\u00ebW\u00ea\u00e6\u00f5=\u00e0\u00ec\u00e9\u00ec\u00efdW\u00f1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2j\u00c1=\u00f0\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2dW\u00f2\u00f3f\u00f5\u00f6adW\u00e1as\u00fa\u00f3\u00ec\u00e6\u00e1W\u00ea\u00de\u00e6\u00eb=aW\u00f8WWW\u00f3\u00e2\u00e0lW\u00f2\u00f3WuW\u00f3\u00e2\u00e0l=\u00f3\u00d1\u00e2\u00f5\u00f1\u00f2\u00ef\u00e2\u00c0\u00ec\u00ec\u00ef\u00e1f\u00f5\u00f6difhdhfhasWWW\u00f2\u00f3WeuW\u00f3\u00e2\u00e0l=hfmdhfmdhfhdhfhasWWW\u00f2\u00f3WuWW\u00f1\u00ef\u00de\u00eb\u00f0\u00e3\u00ec\u00ef\u00ea\u00ca\u00de\u00f1\u00ef\u00e6\u00f5WbW\u00f2\u00f3sWWW\u00f2\u00f3WcuW\u00f3\u00e2\u00e0l=hfmdhfmdhfhdhfhasWWW\u00e4\u00e9\u00dc\u00c3\u00ef\u00de\u00e4\u00c0\u00ec\u00e9\u00ec\u00efWuW\u00e4\u00e2\u00f1\u00c0\u00e9\u00de\u00ea\u00ed\u00d1\u00ecz\u00ec\u00ef\u00e1\u00e2\u00ef\u00c0\u00ec\u00e9\u00ec\u00ef=\u00f2\u00f3f\u00f5\u00f6dW\u00df\u00ec\u00ef\u00e1\u00e2\u00ef\u00c0\u00ec\u00e9\u00ec\u00efas\u00fa");

        // With every bound at plus or minus 1, orthoM gives identity in x and y and a z scale of
        // -2/(far-near) = -1, so this matrix only flips z.
        Matrix.orthoM(orthographicMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
        transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
    }

    @Override
    protected void uploadUniforms() {
        // GLES 2.0 requires transpose to be false, and the arrays are already column-major as
        // Matrix builds them.
        GLES20.glUniformMatrix4fv(getHandle("transformMatrix"), 1, false,
                transformMatrix, 0);
        GLES20.glUniformMatrix4fv(getHandle("orthographicMatrix"), 1, false,
                orthographicMatrix, 0);
        // A count of 1 sends the four floats as a single vec4. The array is wrapped anew on every
        // upload, so changes to borderColor reach the shader at the next call.
        GLES20.glUniform4fv(getHandle("borderColor"), 1,
                FloatBuffer.wrap(borderColor));
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Float division: 1920 by 1080 gives about 1.778. A zero height gives Infinity, or NaN
        // when the width is also 0, rather than an exception.
        aspectRatio = (float) width / height;
    }

    @Override
    public void cacheUniformLocations() {
        // Runs the base step first, then calls getHandle for both matrix names and discards the
        // results.
        super.cacheUniformLocations();
        getHandle("transformMatrix");
        getHandle("orthographicMatrix");
    }

    public void rotate(float degrees) {
        // Refreshes the ratio from the current output size. While either side is zero, the value
        // from setSize, or the initial 1.0, stays in use.
        if (getHeight() > 0 && getWidth() > 0) {
            aspectRatio = (float) getWidth() / getHeight();
        }
        float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        double angleInRadians = Math.toRadians(degrees);
        // In column-major order, indices 0 and 1 form the first column (cos, sin) and 4 and 5 the
        // second (-sin, cos), a rotation about z. At 90 degrees this maps (1,0) to (0,1).
        rotationMatrix[0] = (float) Math.cos(angleInRadians);
        rotationMatrix[1] = (float) Math.sin(angleInRadians);
        rotationMatrix[4] = -1 * (float) Math.sin(angleInRadians);
        rotationMatrix[5] = (float) Math.cos(angleInRadians);

        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        // Stretches x by the aspect ratio; reverseScaleMatrix undoes this on the other side.
        scaleMatrix[0] = aspectRatio;

        float[] reverseScaleMatrix = new float[16];
        Matrix.setIdentityM(reverseScaleMatrix, 0);
        reverseScaleMatrix[0] = 1.0f / aspectRatio;

        // Rotate in aspect-corrected space so the image is not distorted
        Matrix.multiplyMM(rotationMatrix, 0, reverseScaleMatrix, 0,
                rotationMatrix, 0);
        // Together with the step above, this gives inverse-scale times rotation times scale. With
        // an aspect ratio of 2 and 90 degrees, x' = -0.5*y and y' = 2*x, so (1,0) becomes (0,2).
        Matrix.multiplyMM(rotationMatrix, 0, rotationMatrix, 0, scaleMatrix, 0);
        // Composes onto the stored transform, so calls add up: at a fixed aspect ratio, two
        // 45-degree rotations equal one 90-degree rotation.
        Matrix.multiplyMM(transformMatrix, 0, transformMatrix, 0,
                rotationMatrix, 0);
    }

    public void scale(float sx, float sy) {
        float[] sM = new float[16];
        Matrix.setIdentityM(sM, 0);


        // These are the diagonal x and y entries: scale(2, 1) doubles x and leaves y alone, and a
        // factor of 0 collapses that axis.
        sM[0] = sx;
        sM[5] = sy;
        Matrix.multiplyMM(transformMatrix, 0, transformMatrix, 0, sM, 0);
    }

    public void skew(float sx, float sy) {
        float[] sM = new float[16];
        Matrix.setIdentityM(sM, 0);
        // These are column-2 entries, so x gains sx*z and y loses sy*z. Only points with a nonzero
        // z move; skew(1, 1) sends (0,0,1) to (1,-1,1).
        sM[8] = sx;
        sM[9] = -sy;
        Matrix.multiplyMM(transformMatrix, 0, transformMatrix, 0, sM, 0);
    }
}

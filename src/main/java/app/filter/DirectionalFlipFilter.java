package app.filter;

import android.opengl.GLES20;

/**
 * One pass of a separable blur: the fragment shader given to it samples along "direction"
 * (divided by "texSize", the output size in pixels) and mirrors y when "flip" is above 0.001.
 */
public class DirectionalFlipFilter extends GlFilter {
    private float directionX;
    private float directionY;
    private float flip;

    public DirectionalFlipFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setDirection(float x, float y) {
        this.directionX = x;
        this.directionY = y;
    }

    public void setFlip(float flip) {
        this.flip = flip;
    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform2f(getHandle("direction"), directionX, directionY);
        GLES20.glUniform2f(getHandle("texSize"), getWidth(), getHeight());
        GLES20.glUniform1f(getHandle("flip"), flip);
    }
}

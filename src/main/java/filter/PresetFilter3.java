package filter;

import android.opengl.GLES20;

import app.filter.GlFilter;

/**
 * Preset 3 of the filters list (filter_type 3, with an "intensity"). Nothing in the project tells
 * what it draws, so it draws the frame as it is; the intensity is sent as a uniform.
 */
public class PresetFilter3 extends GlFilter {
    private float intensity = 1.0f;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform1f(getHandle("intensity"), intensity);
    }
}

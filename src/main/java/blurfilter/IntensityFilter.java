/*
 * Mixes a sharpened and a blurred copy of the same input by intensity. The children are added
 * sharpen first, then blur; each frame drawInputs derives their settings from intensity, blurScale
 * and the current width before they draw, and setMergeUniforms sends intensity to the merge.
 */
package blurfilter;

import android.opengl.GLES20;

import java.util.List;

import filter.BlurFilter;
import app.filter.SharpenFilter;
import composite.CompositeFilter;
import framebuffer.FrameBuffer;

public class IntensityFilter extends CompositeFilter{
    private final SharpenFilter sharpenFilter;
    private final BlurFilter blurFilter;

    public float intensity = 1f;
    public float blurScale = 2.5f;

    public IntensityFilter() {
        // Per channel the result is sharp times intensity plus blur times (1 - 0.75 x intensity),
        // with the sharp alpha: intensity 1 gives sharp plus a quarter of the blur, 0 gives blur
        // alone.
        super("precision mediump float;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "\n" +
                "uniform sampler2D sTexture0;\n" +
                "uniform sampler2D sTexture1; \n" +
                "\n" +
                "uniform highp float intensity;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 sharpImageColor = texture2D(sTexture0, vTextureCoord);\n" +
                "    lowp vec3 blurredImageColor = texture2D(sTexture1, vTextureCoord).rgb;\n" +
                "    gl_FragColor = vec4(sharpImageColor.rgb * intensity + blurredImageColor * (1.0 - intensity * 0.75) , sharpImageColor.a);\n" +
                "}\n");
        this.sharpenFilter = new SharpenFilter();
        this.blurFilter = new BlurFilter();
        this.setIntensity(1f);
        addFilters(this.sharpenFilter, this.blurFilter);
    }

    @Override
    protected void setMergeUniforms(int timestamp, FrameBuffer frameBuffer, List callers) {
        super.setMergeUniforms(timestamp, frameBuffer, callers);
        GLES20.glUniform1f( this.getHandle("intensity"), intensity);
    }

    @Override
    protected void drawInputs(int sourceFrameBuffer, List callers) {
        // Blur size is a fraction of the width: blurScale 2.5 at width 1080 gives about 0.0023.
        this.blurFilter.setBlurSize( this.blurScale / (float)this.getWidth());

        // Sharpness is 1.5 at intensity 1; both settings are made before super.drawInputs so the
        // children draw with this frame's values.
        this.sharpenFilter.setSharpness( this.intensity * 1.5F);
        super.drawInputs(sourceFrameBuffer, callers);

    }

    public void setBlurScale(float blurScale) {
        this.blurScale = blurScale;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

}

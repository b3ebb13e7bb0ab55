/*
 * Blends an effect into a frame only where a mask bitmap allows. The inputs, in order, are a plain
 * GlFilter, the effect and a ClampBorderFilter that lays the mask over the frame in fill mode; the
 * merge shader mixes the first two by the third's alpha. The setters only pass values to the
 * children or to fields that setSize and setMergeUniforms read later.
 */
package blurfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.FilterType;

import java.util.List;

import app.filter.GaussianBlurFilter;
import app.filter.GlFilter;
import app.gl.filter.CircleFilter;
import app.gl.filter.HexagonFilter;
import app.gl.filter.PixelateFilter;
import app.gl.filter.VoronoiFilter;
import composite.CompositeFilter;
import framebuffer.FrameBuffer;

public class BlurPipelineFilter extends CompositeFilter {
    private final GlFilter filter;
    private final ClampBorderFilter borderFilter;
    /**
     * With isReverse 0 the weight of sTexture0 is 1 minus the mask alpha: alpha 1 shows sTexture1
     * alone, 0 shows sTexture0 alone, 0.25 gives 75 percent sTexture0; isReverse 1 swaps them.
     */
    final String fragmentShader = "precision highp float;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "uniform  sampler2D sTexture0;\n" +
            "uniform  sampler2D sTexture1;\n" +
            "uniform  sampler2D sTexture2;\n" +
            "uniform int isReverse;\n" +
            "\n" +
            "void main() {\n" +
            "    vec4 src1Color = texture2D(sTexture0, vTextureCoord);\n" +
            "    vec4 src2Color = texture2D(sTexture1, vTextureCoord);\n" +
            "    float thresh = texture2D(sTexture2, vTextureCoord).a;\n" +
            "    gl_FragColor = mix(src2Color, src1Color, (isReverse == 1 ? thresh : 1.0 - thresh));" +
            "}";
    private boolean invert = false;
    private int downSample = 1;
    public BlurPipelineFilter(GlFilter filter) {
        super();

        GlFilter fboThresh = new GlFilter();
        this.filter = filter;
        borderFilter = new ClampBorderFilter();
        borderFilter.setFitMode(1);
        addFilters(fboThresh, filter, borderFilter);
        setFragmentShader(fragmentShader);
    }

    @Override
    protected void setMergeUniforms(int timestamp, FrameBuffer frameBuffer, List callers) {
        super.setMergeUniforms(timestamp, frameBuffer, callers);
        // Sent on every merge, so setInvert applies from the next frame.
        GLES20.glUniform1i(getHandle("isReverse"), invert ? 1 : 0);
    }



    public void applyIntensity(float intensity, BlurData blurData) {
        // blurData must name the type this filter was built for, or the cast throws. At intensity
        // 0.5: pixelate size 0.03, blur radius 4, hexagon 0.01, circle radius 0.0125, Voronoi
        // scale 150, the last falling as intensity rises.
        if(blurData.getSelectedFilterType() == FilterType.PIXELATE){
            ((PixelateFilter)filter).setPixelateSize(0.06f * intensity);
        } else if(blurData.getSelectedFilterType() == FilterType.GAUSSIAN){
            ((GaussianBlurFilter)filter).setBlurRadius(8.0f * intensity);
        } else if(blurData.getSelectedFilterType() == FilterType.HEXAGONAL){
            ((HexagonFilter)filter).setPercentage(0.02f * intensity );
        } else if(blurData.getSelectedFilterType() == FilterType.POINTILLISE){
            ((CircleFilter)filter).setCircleRadius(0.0015f + (0.022f * intensity));
        } else if(blurData.getSelectedFilterType() == FilterType.CRYSTALLIZE){
            ((VoronoiFilter)filter).setScale(250f - (200f * intensity));
        }

    }

    /**
     * The effect is drawn at 1/mode of the frame size (BlurData's downSample), then stretched back
     * over the frame by the merge.
     */
    public void setMode(int mode) {
        // Values below 1 become 1, so setSize never divides by zero; the new factor takes effect
        // only at the next setSize.
        this.downSample = Math.max(1, mode);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // A 1080x1920 frame with downSample 4 gives input 1, the effect, 270x480; Math.max keeps
        // each side at least 1 pixel.
        setInputSize(1, Math.max(1, width / downSample), Math.max(1, height / downSample));
    }

    public void setBitmap(Bitmap bitmap) {
        this.borderFilter.setBitmap(bitmap);
    }

    public void setInvert(boolean enable) {
        this.invert = enable;
    }

    /**
     * Unlike setSize(int, int), this sets only the mask's source size, replacing the one setBitmap
     * took from the bitmap.
     */
    public void setSize(Size previewSize) {
        this.borderFilter.setSize(previewSize);
    }
}

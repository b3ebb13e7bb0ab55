/*
 * Keeps the current mask and blur settings in one process-wide instance and turns them into a GPU
 * filter for the video pipeline. Callers store both settings with setData and check isEnabled.
 * createEffect then passes the stored pair to buildEffect. reset clears the pair, and saveToIntent
 * copies it into an Intent under fixed keys. Both the filter and its mask are sized from the
 * shared VideoEditSession crop and rotation, so that session must already hold the crop before an
 * effect is built.
 */
package blur;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Size;

import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.MaskData;

import blurfilter.BlurFilterFactory;
import blurfilter.BlurPipelineFilter;

import app.filter.GlFilter;

import app.media5.VideoEditSession;

public class BlurManager {
    private MaskData maskData;
    private BlurData blurData;

    private BlurManager() {
    }

    /**
     * volatile makes the instance written inside the lock visible to threads that read it during
     * the unsynchronized first check.
     */
    private static volatile BlurManager instance;

    /**
     * The lock is taken only while no instance exists, and the second check stops two racing
     * threads from each creating one.
     */
    public static BlurManager getInstance() {
        if (instance == null) {
            synchronized (BlurManager.class) {
                if (instance == null) {
                    instance = new BlurManager();
                }
            }
        }
        return instance;
    }

    public GlFilter createEffect(Context context) {
        if (!isEnabled()) {
            throw new IllegalStateException("Blur feature not enabled");
        }
        return buildEffect(maskData, blurData, context);
    }

    public GlFilter buildEffect(MaskData maskData, BlurData blurData, Context context) {
        // A null in either argument fails the same way a disabled feature does.
        if (blurData == null || maskData == null) {
            throw new IllegalStateException("Blur feature not enabled");
        }
        GlFilter filter = BlurFilterFactory.createFilter(blurData);
        BlurPipelineFilter blurPipelineFilter = new BlurPipelineFilter(filter);
        blurPipelineFilter.applyIntensity(blurData.getProgress(), blurData);
        blurPipelineFilter.setMode(blurData.getDownSample());
        blurPipelineFilter.setInvert(blurData.isMaskReversed());
        // ShapeUtils.renderMask draws this mask at a quarter of the crop size, while the size set
        // below is the full crop size.
        Bitmap bitmap = ShapeUtils.renderMask(maskData, blurData.getSelectedShapeType(), context.getDrawable(blurData.getDrawableId()));
        blurPipelineFilter.setBitmap(bitmap);
        Size size1 = new Size((int) VideoEditSession.getInstance().getCropWidth(), (int) VideoEditSession.getInstance().getCropHeight());
        // width and height swap for a quarter-turned video
        Size size = VideoEditSession.getInstance().getRotation() == 90
                || VideoEditSession.getInstance().getRotation() == 270
                ? new Size((int) VideoEditSession.getInstance().getCropHeight(), (int) VideoEditSession.getInstance().getCropWidth()) : size1;
        // A 1920x1080 crop at rotation 90 gives the filter 1080x1920, and at rotation 0 or 180 it
        // stays 1920x1080.
        blurPipelineFilter.setSize(size);

        return blurPipelineFilter;
    }

    public boolean isEnabled() {
        return blurData != null && maskData != null;
    }

    public void reset() {
        maskData = null;
        blurData = null;
    }

    public void setData(MaskData maskData, BlurData blurData) {
        this.maskData = maskData;
        this.blurData = blurData;
    }

    public void saveToIntent(Intent intent) {

        intent.putExtra("_key_mask_data_", maskData);
        intent.putExtra("_key_blur_data_", blurData);
    }
}

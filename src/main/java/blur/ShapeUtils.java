/*
 * Builds the blur mask bitmap and the pick-lists for the blur screen. renderMask draws the
 * selected shape, or a plain rotated bar for the band type, onto a transparent quarter-size bitmap
 * that follows the session crop and rotation, and BlurManager hands that bitmap to the blur
 * filter. getEffectModels and getShapeModels pair parallel resource arrays with enum values by
 * index. getShapeDrawable maps a shape type to its icon, and addSpacing attaches a
 * SpacingDecoration to a list.
 */
package blur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.blur.data.EffectModel;
import com.galdafen.cropvideos.blur.data.FilterType;
import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.blur.data.ShapeModel;
import com.galdafen.cropvideos.blur.data.ShapeType;

import java.util.ArrayList;
import java.util.Arrays;

import app.media5.VideoEditSession;
import app.media5.DimensionUtils;

public abstract class ShapeUtils {
    /**
     * Band thickness as a fraction of the mask's shorter side; it is public and mutable, so a
     * change affects every band mask rendered afterwards.
     */
    public static float bandRatio = .5f;
    public static Bitmap renderMask(MaskData maskData, ShapeType type, Drawable drawable) {
        // the mask is rendered at a quarter of the crop size
        int originalWidth = (int) Math.round(Math.ceil(VideoEditSession.getInstance().getCropWidth() * .25f));
        int originalHeight = (int) Math.round(Math.ceil(VideoEditSession.getInstance().getCropHeight() * .25f));

        int width = originalWidth, height = originalHeight;
        // A 1920x1080 crop gives 480x270, and at rotation 90 or 270 the bitmap becomes 270x480 to
        // match the turned frame.
        if (VideoEditSession.getInstance().getRotation() == 90
                || VideoEditSession.getInstance().getRotation() == 270) {
            width = originalHeight;
            height = originalWidth;
        }
        Bitmap renderedMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderedMask);
        // Adds bitmap filtering and anti-aliasing to every draw on this canvas, so the edges of
        // the scaled shape are smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));

        Rect rect = maskData.getRequiredRect(width, height);
        // For a band the rect is rebuilt: on a 480x270 mask the shorter side 270 times 0.5 gives a
        // thickness of 135, and the length is the long side, 480.
        if (type == ShapeType.BAND) {
            int smallSide = Math.min(width, height);
            int longSide = Math.max(width, height);
            int thickness = Math.round(smallSide * bandRatio);
            rect = maskData.getRequiredRect(width, height, longSide, thickness);
            // Clearing to fully transparent leaves alpha only where the shape is drawn.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // The rotation is centred on the rect so the shape turns in place, and it must be set
            // before drawing to take effect.
            canvas.rotate(maskData.getRotation(), rect.centerX(), rect.centerY());
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            canvas.drawRect(rect, paint);
        } else {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.rotate(maskData.getRotation(), rect.centerX(), rect.centerY());
            // The drawable must be non-null here, and getShapeDrawable returns null for any type
            // it does not list.
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }

        return renderedMask;
    }

    public static ArrayList<EffectModel> getEffectModels(Context context) {
        // The name array sets the item count. effect_ids and FilterType must have at least as many
        // entries because index i reads both, and a missing id reads as 0.
        ArrayList<String> effectNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.effect_names)));

        TypedArray effectIds = context.getResources().obtainTypedArray(R.array.effect_ids);

        FilterType[] filterTypes = FilterType.values();

        ArrayList<EffectModel> list = new ArrayList<>();

        for (int i = 0; i < effectNames.size(); i++) {
            list.add(new EffectModel(effectNames.get(i), effectIds.getResourceId(i, 0), filterTypes[i]));
        }

        // TypedArray instances are pooled and must be recycled after use; the names were copied
        // into a list, so they need no release.
        effectIds.recycle();
        return list;
    }

    public static ArrayList<ShapeModel> getShapeModels(Context context) {
        ArrayList<String> effectNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.shape_names)));
        TypedArray effectIds = context.getResources().obtainTypedArray(R.array.shape_ids);
        TypedArray effectIcons = context.getResources().obtainTypedArray(R.array.shape_icons);
        TypedArray effectPreviewIds = context.getResources().obtainTypedArray(R.array.shape_preview_ids);

        ArrayList<ShapeModel> list = new ArrayList<>();
        ShapeType[] shapeTypes = ShapeType.values();
        // Entry i of each of the three typed arrays and ShapeType value i describe the same shape,
        // so all four must share one order and be at least as long as the name list.
        for (int i = 0; i < effectNames.size(); i++) {
            list.add(new ShapeModel(effectNames.get(i), effectIds.getResourceId(i, 0), effectIcons.getResourceId(i, 0), effectPreviewIds.getResourceId(i, 0), shapeTypes[i]));
        }
        effectIds.recycle();
        effectIcons.recycle();
        effectPreviewIds.recycle();
        return list;
    }

    public static void addSpacing(Context context, RecyclerView rv, int horizontalSpacing) {
        RecyclerView.ItemDecoration itemDecoration =
                new SpacingDecoration(DimensionUtils.dpToPx(context, horizontalSpacing), 0);
        rv.addItemDecoration(itemDecoration);
    }

    public static Drawable getShapeDrawable(ShapeType shapeType, Context context) {
        if (shapeType == ShapeType.BAND) {
            return ContextCompat.getDrawable(context, R.drawable.ic_band);
        } else if (shapeType == ShapeType.SQUARE) {
            return ContextCompat.getDrawable(context, R.drawable.ic_square);
        } else if (shapeType == ShapeType.CIRCLE) {
            return ContextCompat.getDrawable(context, R.drawable.ic_circle);
        } else if (shapeType == ShapeType.STAR) {
            return ContextCompat.getDrawable(context, R.drawable.ic_star);
        } else if (shapeType == ShapeType.HEXAGON) {
            return ContextCompat.getDrawable(context, R.drawable.ic_hexagon);
        } else if (shapeType == ShapeType.OCTAGON) {
            return ContextCompat.getDrawable(context, R.drawable.ic_octagon);
        } else if (shapeType == ShapeType.MICKY) {
            return ContextCompat.getDrawable(context, R.drawable.ic_micky);
        } else if (shapeType == ShapeType.LIKE) {
            return ContextCompat.getDrawable(context, R.drawable.ic_like);
        } else if (shapeType == ShapeType.CLOUD) {
            return ContextCompat.getDrawable(context, R.drawable.ic_cloud);
        } else if (shapeType == ShapeType.BIRD) {
            return ContextCompat.getDrawable(context, R.drawable.ic_bird);
        } else if (shapeType == ShapeType.APPLE) {
            return ContextCompat.getDrawable(context, R.drawable.ic_apple);
        } else if (shapeType == ShapeType.BUTTERFLY) {
            return ContextCompat.getDrawable(context, R.drawable.ic_butterfly);
        } else if (shapeType == ShapeType.BALLOON) {
            return ContextCompat.getDrawable(context, R.drawable.ic_balloon);
        }
        // Reached for any type not covered above, including a null type.
        return null;
    }
}

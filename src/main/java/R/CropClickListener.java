/*
 * Click listener that stores the arguments for one aspect-ratio item. On every click it passes
 * them, with the clicked view, to the static CropActivity.onRatioItemClick. All fields are final,
 * so each listener stays bound to one item.
 */
package R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdafen.cropvideos.activities.CropActivity;

public final class CropClickListener implements View.OnClickListener {

    /*  params to onRatioItemClick()  */
    public final int ratio;
    public final ImageView imageView;
    public final CropActivity activity;
    public final int shadow;
    public final int shadowColor;
    public final TextView resolutionView;

    public CropClickListener(CropActivity context, ImageView view, int ratio, TextView resolution, int shadow, int shadowColor) {
        activity = context;
        imageView = view;
        this.ratio = ratio;
        resolutionView = resolution;
        this.shadow = shadow;
        this.shadowColor = shadowColor;
    }

    @Override
    public final void onClick(View v) {
        CropActivity.onRatioItemClick(activity, imageView, ratio, resolutionView, shadow, shadowColor, v);
    }
}

/*
 * Holds the views of the fragment_video_picker layout, found once by id when inflate runs. The
 * picker screen reads its header, pager, camera button and ad container as fields, and getRoot
 * returns the root LinearLayout that the fragment shows.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.galdafen.cropvideos.R;

/**
 * The video picker screen (app.ui2.VideoPickerFragment2): the header (title, premium, settings),
 * the camera button, the pages of collections and the banner ad container.
 */
public final class FragmentVideoPickerBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView headerTitle;

    public final ImageView headerPremium;

    public final ImageView headerSettings;

    public final ViewPager2 viewPager;

    /**
     * Typed as a plain View, so callers get only View methods on the camera button unless they
     * cast it.
     */
    public final View pickerCameraBtn;

    public final ImageView pickerCameraIcon;

    public final FrameLayout adContainer;

    private FragmentVideoPickerBinding(LinearLayout rootView, TextView headerTitle, ImageView headerPremium,
            ImageView headerSettings, ViewPager2 viewPager, View pickerCameraBtn, ImageView pickerCameraIcon,
            FrameLayout adContainer) {
        this.rootView = rootView;
        this.headerTitle = headerTitle;
        this.headerPremium = headerPremium;
        this.headerSettings = headerSettings;
        this.viewPager = viewPager;
        this.pickerCameraBtn = pickerCameraBtn;
        this.pickerCameraIcon = pickerCameraIcon;
        this.adContainer = adContainer;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached, then attaches by hand when attachToParent is true, which needs a non-null
     * parent. With false, the caller adds the root itself.
     */
    public static FragmentVideoPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The root must be a LinearLayout or the cast throws. Ids absent from the layout leave
        // their fields null, and the caller meets that only on first use.
        return new FragmentVideoPickerBinding((LinearLayout) root, root.findViewById(R.id.headerTitle),
                root.findViewById(R.id.headerPremium), root.findViewById(R.id.headerSettings),
                root.findViewById(R.id.viewPager), root.findViewById(R.id.pickerCameraBtn),
                root.findViewById(R.id.pickerCameraIcon), root.findViewById(R.id.adContainer));
    }
}

/*
 * newInstance stores the ratio in the arguments, so it survives recreation. onCreateView makes one
 * radio button per resolution option and one per FrameRate value, then selects a starting
 * resolution. selectResolution re-enables the rates and calls selectFrameRate, which enables or
 * disables export. Buttons are found by list index and by ordinal, so each group must hold only
 * these buttons, in the order they were added.
 */
package share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galdafen.cropvideos.R;

import java.util.List;

import app.media.FrameRate;
import app.media.MediaUtils;
import app.media.VideoQuality;
import app.media5.CodecUtils;
import app.media5.ResolutionOptions;
import options.FrameRateOption;
import options.ResolutionOption;

/**
 * The export options: the resolutions, and the frame rates at the chosen one, that the device's
 * AVC encoder reaches for a picture of the given ratio (width over height); the others are shown
 * disabled. Export hands the choice to the ShareListener among the fragments beside this dialog
 * (the editor).
 */
public class ShareDialog extends DialogFragment {

    /**
     * Every implementing fragment in the parent FragmentManager is called.
     */
    public interface ShareListener {
        void onExportSelected(VideoQuality resolution, FrameRate fps);
    }

    private static final String KEY_RATIO = "ratio";
    /**
     * In the same order as the resolution buttons.
     */
    private List<ResolutionOption> options;
    private ResolutionOption resolution;
    private FrameRate frameRate;
    private RadioGroup resolutionGroup, frameRateGroup;
    private View exportButton;

    public static ShareDialog newInstance(float ratio) {
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putFloat(KEY_RATIO, ratio);
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        resolutionGroup = view.findViewById(R.id.resolution_group);
        frameRateGroup = view.findViewById(R.id.frame_rate_group);
        exportButton = view.findViewById(R.id.export_button);
        options = ResolutionOptions.buildOptionsForRatio(requireArguments().getFloat(KEY_RATIO),
                CodecUtils.findAvcCodec(false).getVideoCapabilities());

        ResolutionOption initial = null;
        // Say A, B and C are all supported and B has the default id: A is taken, B replaces it,
        // and C does not, since B is the default. With no default, the last supported option wins.
        for (ResolutionOption option : options) {
            RadioButton button = new RadioButton(requireContext());
            button.setText(option.getQuality().getLabel() + "  " + option.getQuality().getDescription());
            button.setEnabled(option.isSupported());
            button.setOnClickListener(v -> selectResolution(option));
            resolutionGroup.addView(button);
            // the default quality when the encoder reaches it, else the highest one it reaches
            if (option.isSupported() && (initial == null || initial.getQuality().getId() != MediaUtils.DEFAULT_QUALITY))
                initial = option;
        }
        // Added in values() order, so child index equals ordinal.
        for (FrameRate rate : FrameRate.values()) {
            RadioButton button = new RadioButton(requireContext());
            button.setText(rate.getLabel());
            button.setOnClickListener(v -> selectFrameRate(rate));
            frameRateGroup.addView(button);
        }
        // Kept by selectResolution only if the initial resolution reaches it.
        frameRate = FrameRate.fromId(MediaUtils.DEFAULT_FPS);
        // With no supported resolution, export stays disabled and no frame rate is checked.
        exportButton.setEnabled(initial != null);
        if (initial != null) selectResolution(initial);

        exportButton.setOnClickListener(v -> export());
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * Enables the frame rates the encoder reaches at this resolution; a chosen rate it does not
     * reach gives way to the highest one it does.
     */
    private void selectResolution(ResolutionOption option) {
        resolution = option;
        // Child index equals list index, since buttons were added in options order.
        resolutionGroup.check(resolutionGroup.getChildAt(options.indexOf(option)).getId());
        FrameRate highest = null;
        boolean keep = false;
        for (FrameRateOption rate : option.getFrameRates()) {
            frameRateGroup.getChildAt(rate.getFrameRate().ordinal()).setEnabled(rate.isSupported());
            // The last supported rate in this option's list becomes the fallback.
            if (rate.isSupported()) highest = rate.getFrameRate();
            if (rate.isSupported() && rate.getFrameRate() == frameRate) keep = true;
        }
        // If the current rate is reached it stays; otherwise the fallback is used; null when none
        // is reached.
        selectFrameRate(keep ? frameRate : highest);
    }

    private void selectFrameRate(FrameRate rate) {
        frameRate = rate;
        // On null the previous check stays shown, but export is disabled.
        if (rate != null) frameRateGroup.check(frameRateGroup.getChildAt(rate.ordinal()).getId());
        exportButton.setEnabled(rate != null);
    }

    private void export() {
        // Every ShareListener gets the choice; then the dialog closes.
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof ShareListener) {
                ((ShareListener) fragment).onExportSelected(resolution.getQuality(), frameRate);
            }
        }
        dismiss();
    }
}

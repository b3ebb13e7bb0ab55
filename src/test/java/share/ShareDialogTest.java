/*
 * Checks that the export dialog enables only the resolutions and frame rates that the device's AVC
 * encoder reaches, and that it hands the chosen pair to a listening fragment. PhoneMedia's encoder
 * reaches up to 1920x1088, 60 fps at 720p and 30 fps at 1080p. The test adds an Editor fragment,
 * shows the dialog, then clicks 720p, 60 fps and export. The Editor must then hold exactly that
 * pair, and the dialog must be gone.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;

import com.galdafen.cropvideos.R;

import app.media.FrameRate;
import app.media.VideoQuality;
import device.PhoneMedia;

/** The export options follow what the device's AVC encoder reaches. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Public and static, so the fragment manager can create it. chosen collects the resolution and
     * then the frame rate of each export.
     */
    public static class Editor extends Fragment implements ShareDialog.ShareListener {
        final List<Object> chosen = new ArrayList<>();

        @Override
        public void onExportSelected(VideoQuality resolution, FrameRate fps) {
            chosen.add(resolution);
            chosen.add(fps);
        }
    }

    @After
    public void forgetCodecs() {
        // Clears the encoder added in the test, so later tests start with an empty codec list.
        ShadowMediaCodecList.reset();
    }

    @Test
    public void offersWhatTheEncoderReachesAndHandsTheChoiceToTheEditor() {
        PhoneMedia.installAvcEncoder();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Editor editor = new Editor();
        activity.getSupportFragmentManager().beginTransaction().add(editor, "editor").commitNow();
        // The tag must match the one looked up at the start and at the end of the test.
        ShareDialog.newInstance(16 / 9f).show(activity.getSupportFragmentManager(), "ShareSettingDialog");
        // Idling the main looper runs the show transaction, so the dialog's view exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        View view = activity.getSupportFragmentManager().findFragmentByTag("ShareSettingDialog").requireView();
        RadioGroup resolutions = view.findViewById(R.id.resolution_group);
        RadioGroup rates = view.findViewById(R.id.frame_rate_group);
        // 360p to 1080p, not 1440p; 1080p and 30 fps chosen at first, 50 and 60 not reached there
        for (VideoQuality quality : VideoQuality.values())
            assertEquals(quality != VideoQuality.QUALITY_1440P, resolutions.getChildAt(quality.ordinal()).isEnabled());
        assertEquals(resolutions.getChildAt(VideoQuality.QUALITY_1080P.ordinal()).getId(), resolutions.getCheckedRadioButtonId());
        assertEquals(rates.getChildAt(FrameRate.FPS_30.ordinal()).getId(), rates.getCheckedRadioButtonId());
        // At 1080p the encoder measured only 30 fps, so 60 fps starts out disabled.
        assertFalse(rates.getChildAt(FrameRate.FPS_60.ordinal()).isEnabled());

        resolutions.getChildAt(VideoQuality.QUALITY_720P.ordinal()).performClick();
        // The encoder measured 60 fps at 1280x720, so choosing 720p enables 60 fps.
        assertTrue(rates.getChildAt(FrameRate.FPS_60.ordinal()).isEnabled());
        rates.getChildAt(FrameRate.FPS_60.ordinal()).performClick();
        view.findViewById(R.id.export_button).performClick();
        // Idling again lets the listener call and the dismissal finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(VideoQuality.QUALITY_720P, FrameRate.FPS_60), editor.chosen);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ShareSettingDialog"));
    }
}

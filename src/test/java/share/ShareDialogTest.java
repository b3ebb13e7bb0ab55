package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import com.galdafen.cropvideos.R;

import app.media.FrameRate;
import app.media.VideoQuality;

/** The export options follow what the device's AVC encoder reaches. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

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
        ShadowMediaCodecList.reset();
    }

    /** An encoder up to 1920x1088 that measures 60 fps at 720p and 30 fps at 1080p. */
    private static void installEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setString("size-range", "64x64-1920x1088");
        format.setString("alignment", "2x2");
        format.setString("block-size", "16x16");
        format.setString("block-count-range", "1-8160");
        format.setString("blocks-per-second-range", "1-489600");
        format.setString("frame-rate-range", "1-60");
        format.setString("measured-frame-rate-1280x720-range", "60-60");
        format.setString("measured-frame-rate-1920x1080-range", "30-30");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    @Test
    public void offersWhatTheEncoderReachesAndHandsTheChoiceToTheEditor() {
        installEncoder();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Editor editor = new Editor();
        activity.getSupportFragmentManager().beginTransaction().add(editor, "editor").commitNow();
        ShareDialog.newInstance(16 / 9f).show(activity.getSupportFragmentManager(), "ShareSettingDialog");
        shadowOf(Looper.getMainLooper()).idle();

        View view = activity.getSupportFragmentManager().findFragmentByTag("ShareSettingDialog").requireView();
        RadioGroup resolutions = view.findViewById(R.id.resolution_group);
        RadioGroup rates = view.findViewById(R.id.frame_rate_group);
        // 360p to 1080p, not 1440p; 1080p and 30 fps chosen at first, 50 and 60 not reached there
        for (VideoQuality quality : VideoQuality.values())
            assertEquals(quality != VideoQuality.QUALITY_1440P, resolutions.getChildAt(quality.ordinal()).isEnabled());
        assertEquals(resolutions.getChildAt(VideoQuality.QUALITY_1080P.ordinal()).getId(), resolutions.getCheckedRadioButtonId());
        assertEquals(rates.getChildAt(FrameRate.FPS_30.ordinal()).getId(), rates.getCheckedRadioButtonId());
        assertFalse(rates.getChildAt(FrameRate.FPS_60.ordinal()).isEnabled());

        resolutions.getChildAt(VideoQuality.QUALITY_720P.ordinal()).performClick();
        assertTrue(rates.getChildAt(FrameRate.FPS_60.ordinal()).isEnabled());
        rates.getChildAt(FrameRate.FPS_60.ordinal()).performClick();
        view.findViewById(R.id.export_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(VideoQuality.QUALITY_720P, FrameRate.FPS_60), editor.chosen);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ShareSettingDialog"));
    }
}

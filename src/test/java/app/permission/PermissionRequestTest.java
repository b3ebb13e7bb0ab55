/*
 * Drives both requests against one Robolectric activity and one shared listener that logs its
 * callbacks as strings, so a single list comparison checks both the outcome and the order of the
 * answers. The user's choice is fed in by answer(), which builds the platform's permission result
 * and dispatches it to the activity. A later request for a permission that is already granted is
 * expected to answer without any dialog being answered.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The music panel's permission requests: the device's audio (MediaPermissionRequest) and the
 * microphone (MediaPicker) each answer granted or denied as the user did.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /**
     * Filled by the listener in call order and never cleared, so each assertion lists every answer
     * so far.
     */
    private final List<String> answers = new ArrayList<>();
    private final PermissionRequest.PermissionListener listener = new PermissionRequest.PermissionListener() {
        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied() {
            answers.add("denied");
        }
    };

    /**
     * Answers whatever the activity asked last: every requested permission gets the same result,
     * and the result intent carries the names and codes the way the platform returns them.
     */
    private static void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only a grant is recorded in the shadow application, so later permission checks see it; a
        // denial leaves the permission ungranted.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // This who-string routes the result to the activity's permission callback under the
        // request's own code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void eachRequestAnswersAsTheUserDid() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity activity = controller.get();
        MediaPermissionRequest audio = new MediaPermissionRequest(activity, null, false, true);
        MediaPicker microphone = new MediaPicker(activity, null);
        controller.start().resume();

        microphone.requestPermissions(listener);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, false);
        audio.requestPermissions(listener);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, true);
        assertEquals(List.of("denied", "granted"), answers);

        // READ_MEDIA_AUDIO is granted by now, so this third call logs granted at once without
        // another request being answered.
        audio.requestPermissions(listener);
        assertEquals(List.of("denied", "granted", "granted"), answers);
    }
}

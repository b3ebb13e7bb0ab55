// Stand-in for the phone's media scanner (android.media.MediaScannerConnection.scanFile), a device:
// not the real one. Robolectric's scanner only notes the paths; this one indexes each file in
// PhoneMedia's media store (inserting the entries it lacks, with the size, duration and picture
// size that the phone reads from the file) and answers each path with its media store Uri (null
// for a file outside the shared storage), later, as the phone does; here on the main looper.
package device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class PhoneScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i], mime = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            main.post(() -> {
                Uri uri = PhoneMedia.scan(new File(path), mime, true);
                if (callback != null) callback.onScanCompleted(path, uri);
            });
        }
    }
}

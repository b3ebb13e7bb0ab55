package app.media5;

import android.content.Context;
import android.view.View;

import androidx.media3.common.PlaybackException;

import com.galdafen.cropvideos.R;

public class PlaybackErrorHandler {

    private final Context context;
    private final View.OnClickListener errorClickListener;

    public PlaybackErrorHandler(Context context, View.OnClickListener errorClickListener) {
        this.context = context;
        this.errorClickListener = errorClickListener;
    }

    public void showError(PlaybackException error, String url) {
        if (error == null) {
            new DialogHelper().createDialog(context, R.string.error, R.string.video_render_error, null, null, errorClickListener, null);
            return;
        }

        // Only error code 0 gets the load-error text; a null error and every other code get the
        // render-error text. Each dialog has the default "Ok" button and no cancel listener.
        switch (error.errorCode) {
            case 0:
                new DialogHelper().createDialog(context, R.string.error, R.string.video_load_error, null, null, errorClickListener, null);
                break;
            default:
                new DialogHelper().createDialog(context, R.string.error, R.string.video_render_error, null, null, errorClickListener, null);
                break;
        }
    }

}

/*
 * Streams a song over HTTP into a temporary .part file, then renames it to its final name. start
 * only builds the paths and enqueues the call; the OkHttp callback thread does the writing. Each
 * report to the listener is posted through mainHandler, so progress and then onDownloadFinished
 * arrive in order on the main thread.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.common.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one song file from the music server into the app's music folder, as
 * amtvServerMusic/folder/folder_fileName (the layout FileChecker reads). The listener hears, on
 * the main thread, the progress in percent and at the end the saved path (empty on failure)
 * with the type it was started with.
 */
public final class SongDownloader {

    /**
     * One client for all instances, so downloads share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final DownloadProgressListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SongDownloader(Context context, DownloadProgressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * For folder "rock" and fileName "a.mp3" the target is amtvServerMusic/rock/rock_a.mp3 under
     * the app's music folder.
     */
    public void start(String url, String folder, String fileName, String type) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "amtvServerMusic" + File.separator + folder);
        File target = new File(dir, folder + "_" + fileName);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure reports an empty path, like every other failure here.
                finish("", type);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (ResponseBody body = response.body()) {
                    // An HTTP error or missing body becomes an IOException, so the catch below
                    // reports it like a write failure.
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    dir.mkdirs();
                    // Written beside the target first, so a cut-off download never stands under
                    // the song's name.
                    File part = new File(dir, target.getName() + ".part");
                    // contentLength is -1 when the server sends no length; progress then stays at
                    // 0.
                    long total = body.contentLength(), written = 0;
                    int lastPercent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                            written += read;
                            // The product is computed in long before dividing: 1,000,000 of
                            // 2,000,000 bytes gives 50.
                            int percent = total > 0 ? (int) (written * 100 / total) : 0;
                            // Posts only when the whole percent changes, so at most 101 posts for
                            // a known length rather than one per 8 KB read.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mainHandler.post(() -> listener.onProgress(percent, fileName));
                            }
                        }
                    }
                    // A failed rename is reported as a failed download.
                    if (!part.renameTo(target)) throw new IOException("Can not save " + target);
                    finish(target.getAbsolutePath(), type);
                } catch (IOException e) {
                    finish("", type);
                }
            }
        });
    }

    private void finish(String path, String type) {
        mainHandler.post(() -> listener.onDownloadFinished(path, type));
    }
}

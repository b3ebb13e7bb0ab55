package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the album list from the music server. Its address is the system property
 * "music.server" (the album-list URL); without it every request fails.
 */
public final class ServerClient {

    private static final OkHttpClient client = new OkHttpClient();

    private ServerClient() {
    }

    /**
     * Saves the answer for ServerRequest.getResponse, then runs onOk; runs onFail when the server
     * can not be reached or answers with an error. Both run on the main thread.
     */
    public static void request(Context context, Runnable onOk, Runnable onFail) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String url = System.getProperty("music.server");
        if (url == null) {
            mainHandler.post(onFail);
            return;
        }
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(onFail);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (response) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    new ServerRequest(context).save(response.body().string());
                    mainHandler.post(onOk);
                } catch (IOException e) {
                    mainHandler.post(onFail);
                }
            }
        });
    }
}

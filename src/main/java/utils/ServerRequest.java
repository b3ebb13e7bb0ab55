package utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The music server's last album-list answer, kept in the app's cache folder by ServerClient.
 */
public class ServerRequest {

    private final File file;

    public ServerRequest(Context context) {
        this.file = new File(context.getCacheDir(), "music_albums.json");
    }

    /**
     * The JSON text, or null when none has been received yet.
     */
    public String getResponse() {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    void save(String response) throws IOException {
        Files.write(file.toPath(), response.getBytes(StandardCharsets.UTF_8));
    }
}

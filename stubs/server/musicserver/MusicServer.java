// Stand-in for the app maker's music server (it can't be had): serves the album list and the
// files of a local folder over HTTP on this machine.
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /albums.json answers the folder's albums.json with asset_base_url set to this server (or to
 * the asset address given, as when the files lie on another host) and
 * each song's fileSize/shortFileSize read from songPath/FILE and songPath/short_FILE; any other path
 * answers the file under the folder. Start: java stubs/server/musicserver/MusicServer.java
 * stubs/server/sample 8099, then run the app with -Dmusic.server=http://127.0.0.1:8099/albums.json
 */
public final class MusicServer implements AutoCloseable {

    private static final Pattern SONG_FILE = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SONG_PATH = Pattern.compile("\"songPath\"\\s*:\\s*\"([^\"]*)\"");

    private final File folder;
    private final HttpServer server;
    private final String assetBaseUrl;

    /** Port 0 takes a free port; assetBaseUrl null means this server. */
    public MusicServer(File folder, int port, String assetBaseUrl) throws IOException {
        this.folder = folder;
        this.assetBaseUrl = assetBaseUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app reads the album list from (the "music.server" property). */
    public String albumListUrl() {
        return "http://127.0.0.1:" + port() + "/albums.json";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, path);
        byte[] body;
        if (path.equals("albums.json")) {
            body = albumList(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String albumList(String json) {
        json = json.replaceFirst("\"asset_base_url\"\\s*:\\s*\"[^\"]*\"", Matcher.quoteReplacement("\"asset_base_url\": \"" + (assetBaseUrl != null ? assetBaseUrl : "http://127.0.0.1:" + port() + "/") + "\""));
        Matcher songPath = SONG_PATH.matcher(json);
        String songs = songPath.find() ? songPath.group(1) : "";
        Matcher m = SONG_FILE.matcher(json);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group() + ", \"fileSize\": " + new File(folder, songs + name).length()
                    + ", \"shortFileSize\": " + new File(folder, songs + "short_" + name).length()));
        }
        return m.appendTail(out).toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MusicServer server = new MusicServer(new File(args[0]), Integer.parseInt(args[1]), null);
        System.out.println("Music server: " + server.albumListUrl());
    }
}

// Stand-in for the phone's media store (MediaStore, authority "media"), a device: not the real
// MediaProvider. Under Robolectric it serves the videos, audio and images that a folder's media.txt
// lists (with their mime, duration, size, width, height, rotation, title | artist | album), copied
// into the emulated external storage, from an in-memory SQLite table with MediaStore's column
// names; it opens, inserts, updates and deletes them, and registers each file's metadata with
// Robolectric's MediaMetadataRetriever under its content Uri and its file path. The phone's media
// framework reads those files (PhoneExtractor: a video track of 30 frames a second and an AAC or
// MP3 track over each video's duration, the audio track of each audio file; PhoneRetriever), and
// its storage has free space (StatFs). PhoneScanner indexes files into the store through scan().
package device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

public class PhoneMedia extends ContentProvider {

    /** Several videos (one under 5 s), two audio files and an image: tiny placeholders. */
    public static final File SAMPLE = new File(System.getProperty("basedir", "."), "stubs/device/sample");

    private static final int IMAGE = 1, AUDIO = 2, VIDEO = 3;

    /** The last install's table, closed by the next install (an unclosed one is reported as a leak). */
    private static SQLiteDatabase installed;
    private SQLiteDatabase db;

    public static void installSample() {
        install(SAMPLE);
    }

    /** Serves the files that folder/media.txt lists; call it again in each test (Robolectric resets providers). */
    public static void install(File folder) {
        PhoneMedia media = ContentProviderController.of(new PhoneMedia()).create(MediaStore.AUTHORITY).get();
        if (installed != null) installed.close();
        installed = media.db;
        // the phone's primary storage volume (external_primary), where the files lie
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        if (storage.getStorageVolumes().isEmpty()) {
            Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                    "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        }
        // its free space: 4 GB of 32 GB (blocks of 4 KiB), on the shared storage and the app's own
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (File dir : new File[]{Environment.getExternalStorageDirectory(), external, RuntimeEnvironment.getApplication().getDataDir()}) {
            ShadowStatFs.registerStats(dir, 8 << 20, 1 << 20, 1 << 20);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(folder, "media.txt").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long date = 1_700_000_000L;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s+", 8);
            String[] tags = f.length > 7 ? f[7].split("\\s*\\|\\s*") : new String[0];
            int type = f[1].startsWith("video/") ? VIDEO : f[1].startsWith("audio/") ? AUDIO : IMAGE;
            String dir = type == VIDEO ? Environment.DIRECTORY_MOVIES : type == AUDIO ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_PICTURES;
            File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + f[0]);
            try {
                file.getParentFile().mkdirs();
                Files.copy(new File(folder, f[0]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ContentValues v = new ContentValues();
            v.put("_data", file.getPath());
            v.put("relative_path", dir + "/");
            v.put("mime_type", f[1]);
            v.put("_size", f[3].equals("-") ? file.length() : Long.parseLong(f[3]));
            String[] columns = {"duration", null, "width", "height", "orientation"};
            for (int i = 0; i < columns.length && i + 2 < f.length; i++) {
                if (columns[i] != null && !f[i + 2].equals("-")) v.put(columns[i], f[i + 2]);
            }
            String[] tagColumns = {"title", "artist", "album"};
            for (int i = 0; i < Math.min(tags.length, 3); i++) v.put(tagColumns[i], tags[i]);
            v.put("date_added", date);
            v.put("date_modified", date);
            date -= 86_400;
            Uri uri = media.insert(contentUri(type), v);
            if (type != IMAGE) registerMedia(uri, file, v, type);
        }
    }

    /** The content Uri of a file that install() serves, by its file name. */
    public static Uri uriOf(String fileName) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_id", "media_type"}, "_display_name=?", new String[]{fileName}, null)) {
            if (c == null || !c.moveToFirst()) throw new IllegalArgumentException("no such file on the phone: " + fileName);
            return ContentUris.withAppendedId(contentUri(c.getInt(1)), c.getLong(0));
        }
    }

    private static Uri contentUri(int type) {
        return type == VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type == AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /** The file's metadata (for the retriever) and tracks (for the extractor), from what media.txt says of it. */
    private static void registerMedia(Uri uri, File file, ContentValues v, int type) {
        Map<Integer, String> metadata = new HashMap<>();
        String duration = v.getAsString("duration");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, v.getAsString("mime_type"));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (duration != null) metadata.put(MediaMetadataRetriever.METADATA_KEY_BITRATE,
                String.valueOf(v.getAsLong("_size") * 8000 / Math.max(1, Long.parseLong(duration))));
        if (type == VIDEO) {
            metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, v.getAsString("width"));
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, v.getAsString("height"));
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, v.getAsString("orientation"));
        } else {
            metadata.put(MediaMetadataRetriever.METADATA_KEY_TITLE, v.getAsString("title"));
            metadata.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, v.getAsString("artist"));
            metadata.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, v.getAsString("album"));
        }
        metadata.values().removeIf(value -> value == null);
        String volumeUri = uri.toString();
        List<String> sources = List.of(volumeUri, volumeUri.replace("/external/", "/external_primary/"),
                file.getPath(), Uri.fromFile(file).toString());
        for (String source : sources) {
            DataSource ds = DataSource.toDataSource(source);
            metadata.forEach((key, value) -> ShadowMediaMetadataRetriever.addMetadata(ds, key, value));
        }

        // the phone's clips hold H.264 at 30 frames a second and AAC (an MP3 file MP3), 44.1 kHz stereo;
        // each sample is a few bytes holding its number (an audio frame: as its level). A WAV file is
        // read from its own header.
        if (v.getAsString("mime_type").contains("wav")) return;
        long us = (v.getAsLong("duration") == null ? 0 : v.getAsLong("duration")) * 1000;
        List<PhoneExtractor.Track> tracks = new ArrayList<>();
        if (type == VIDEO) {
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, number(v, "width"), number(v, "height"));
            video.setLong(MediaFormat.KEY_DURATION, us);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            if (number(v, "orientation") != 0) video.setInteger(MediaFormat.KEY_ROTATION, number(v, "orientation"));
            tracks.add(new PhoneExtractor.Track(video, PhoneExtractor.times(us * 30 / 1_000_000, 1_000_000, 30),
                    i -> PhoneExtractor.sample(8, i), i -> i % 30 == 0));
        }
        boolean mp3 = v.getAsString("mime_type").equals("audio/mpeg");
        int perFrame = mp3 ? 1152 : 1024;
        MediaFormat audio = MediaFormat.createAudioFormat(mp3 ? MediaFormat.MIMETYPE_AUDIO_MPEG : MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, us);
        tracks.add(new PhoneExtractor.Track(audio, PhoneExtractor.times(us * 44100 / 1_000_000 / perFrame, perFrame * 1_000_000L, 44100),
                i -> PhoneExtractor.audioFrame(2, perFrame, i), i -> true));
        PhoneExtractor.know(file, new PhoneExtractor.Media(tracks, metadata));
    }

    private static int number(ContentValues v, String column) {
        return v.getAsInteger(column) == null ? 0 : v.getAsInteger(column);
    }

    /**
     * The media store's entry of a file as the phone's scanner makes it: with the size, duration and
     * picture size read from the file; a file it lacks is inserted when insert is set. Null for a
     * file it neither has nor takes (outside the shared storage, not media), or with no media store.
     */
    static Uri scan(File file, String mime, boolean insert) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        String path = file.getAbsolutePath(), root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        long id = -1;
        int type = 0;
        try (Cursor c = resolver.query(files, new String[]{"_id", "media_type"}, "_data=?", new String[]{path}, null)) {
            if (c == null) return null;
            if (c.moveToFirst()) {
                id = c.getLong(0);
                type = c.getInt(1);
            }
        } catch (RuntimeException noMediaStore) {
            return null;
        }
        PhoneExtractor.Media media = PhoneExtractor.read(path);
        if (id < 0) {
            if (!insert || !path.startsWith(root) || !file.isFile()) return null;
            if (mime == null) mime = media != null ? media.metadata.get(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    : URLConnection.guessContentTypeFromName(file.getName());
            type = mime == null ? 0 : mime.startsWith("video/") ? VIDEO : mime.startsWith("audio/") ? AUDIO : mime.startsWith("image/") ? IMAGE : 0;
            if (type == 0) return null;
            ContentValues v = new ContentValues();
            v.put("_data", path);
            v.put("mime_type", mime);
            v.put("relative_path", path.substring(root.length(), path.lastIndexOf('/') + 1));
            id = ContentUris.parseId(resolver.insert(contentUri(type), v));
        }
        ContentValues v = new ContentValues();
        v.put("_size", file.length());
        if (media != null) {
            String[] columns = {"duration", "width", "height", "orientation"};
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION};
            for (int k = 0; k < keys.length; k++) {
                if (media.metadata.get(keys[k]) != null) v.put(columns[k], media.metadata.get(keys[k]));
            }
        }
        resolver.update(ContentUris.withAppendedId(files, id), v, null, null);
        return ContentUris.withAppendedId(type > 0 ? contentUri(type) : files, id);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, media_type INTEGER, title TEXT, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER, relative_path TEXT, volume_name TEXT,"
                + " is_pending INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT, album TEXT, album_id INTEGER,"
                + " artist TEXT, composer TEXT, year INTEGER, description TEXT, artist_id INTEGER, is_alarm INTEGER,"
                + " is_music INTEGER, is_notification INTEGER, is_podcast INTEGER, is_ringtone INTEGER, is_audiobook INTEGER,"
                + " is_recording INTEGER)");
        return true;
    }

    /** content://media/VOLUME/{video,audio,images}/media[/ID] or content://media/VOLUME/file[/ID]; -1 for what is not served. */
    private static int mediaType(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 2 && s.get(1).equals("file")) return 0;
        if (s.size() < 3 || !s.get(2).equals("media")) return -1;
        return s.get(1).equals("video") ? VIDEO : s.get(1).equals("audio") ? AUDIO : s.get(1).equals("images") ? IMAGE : -1;
    }

    private static String itemId(Uri uri) {
        List<String> s = uri.getPathSegments();
        int at = s.get(1).equals("file") ? 2 : 3;
        return s.size() > at ? s.get(at) : null;
    }

    /** The uri's media type and item id as a selection with parameters, before the caller's selection. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        if (mediaType(uri) > 0) {
            where.append(" AND media_type=?");
            args.add(String.valueOf(mediaType(uri)));
        }
        if (itemId(uri) != null) {
            where.append(" AND _id=?");
            args.add(itemId(uri));
        }
        if (selection != null && !selection.isEmpty()) where.append(" AND (").append(selection).append(")");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (mediaType(uri) < 0) return null;
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (mediaType(uri) < 0 || itemId(uri) == null) return null;
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A new entry's file is RELATIVE_PATH/DISPLAY_NAME under the external storage unless DATA names it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = mediaType(uri);
        if (type <= 0 || itemId(uri) != null) return null;
        ContentValues v = new ContentValues(values);
        if (!v.containsKey("_data")) {
            v.put("_data", new File(Environment.getExternalStorageDirectory(),
                    v.getAsString("relative_path") + "/" + v.getAsString("_display_name")).getPath());
        }
        File file = new File(v.getAsString("_data"));
        String name = file.getName();
        v.put("media_type", type);
        // the media store keeps the real volume (external_primary) for items inserted into "external"
        String volume = uri.getPathSegments().get(0);
        v.put("volume_name", volume.equals("external") ? "external_primary" : volume);
        v.put("_display_name", name);
        if (!v.containsKey("title")) v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
        if (!v.containsKey("date_modified")) v.put("date_modified", v.getAsLong("date_added"));
        v.put("bucket_id", file.getParent().toLowerCase().hashCode());
        v.put("bucket_display_name", file.getParentFile().getName());
        Uri item = ContentUris.withAppendedId(uri, db.insert("files", null, v));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mediaType(uri) < 0) return 0;
        List<String> args = new ArrayList<>();
        int count = db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Deletes the entries and their files, as the phone does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mediaType(uri) < 0) return 0;
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        try (Cursor c = db.query("files", new String[]{"_data"}, where, whereArgs, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        int count = db.delete("files", where, whereArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (mediaType(uri) >= 0 && itemId(uri) != null) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (c.moveToFirst()) path = c.getString(0);
            }
        }
        if (path == null) throw new FileNotFoundException("not on the phone: " + uri);
        File file = new File(path);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The phone's AVC encoder (the export options ask it what it reaches): up to 1920x1088, 60 fps at 720p, 30 at 1080p. */
    public static void installAvcEncoder() {
        addAvc("avc.encoder", true);
    }

    /** The phone's hardware AVC decoder (as its encoder reaches) and its AAC and MP3 decoders, in its codec list. */
    public static void installDecoders() {
        addAvc("avc.decoder", false);
        for (String mime : new String[]{MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_MPEG}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            format.setString("sample-rate-ranges", "8000,11025,12000,16000,22050,24000,32000,44100,48000");
            format.setString("bitrate-range", "8000-320000");
            format.setString("max-channel-count", "8");
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime.substring(6) + ".decoder")
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        }
    }

    private static void addAvc(String name, boolean encoder) {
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
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }
}

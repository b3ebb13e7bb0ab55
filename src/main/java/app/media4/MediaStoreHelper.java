/*
 * Creates MediaStore entries for images, audio and video, and turns content URIs back into file
 * paths. On API 29 and later (requiresScopedStorage) a new entry gets a path relative to the
 * shared Pictures, Music or Movies folder and can be left pending. Before that, the folder is
 * created on external storage and the absolute file path goes into the DATA column. publishMedia
 * is the second step of that pair: it clears the pending flag, or on older systems has the media
 * scanner index the file, finding its path through getFilePath.
 */
package app.media4;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public abstract class MediaStoreHelper {

    /**
     * True from API 29 (Q) on; every insert method and publishMedia choose between
     * relative-path/IS_PENDING handling and absolute-path handling by this.
     */
    public static boolean requiresScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns the row's URI from ContentResolver.insert, which can be null if the provider refuses
     * the row. With complete=false a scoped-storage entry stays pending, hidden from other apps,
     * until publishMedia runs. Example: parentPath "Clips", name "cut1", extension "mp4", type 1
     * goes to insertVideo and becomes Movies/Clips/cut1.mp4.
     */
    public static Uri insertMedia(Context context, String parentPath, String mediaName, String mediaExtension, int mediaType, boolean complete) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // 0 is an image, 2 is audio, any other type is a video
        switch (mediaType) {
            case 0:
                return insertImage(resolver, parentPath, mediaName, mediaExtension, complete);
            case 2:
                return insertAudio(resolver, parentPath, mediaName, mediaExtension, complete);
            default:
                return insertVideo(resolver, parentPath, mediaName, mediaExtension, complete);
        }
    }

    private static Uri insertAudio(ContentResolver resolver, String parentFolder, String name, String fileExtension, boolean complete) {
        Uri baseUri;
        ContentValues values = new ContentValues();
        // The audio MIME type is fixed whatever the extension; images and video build theirs from
        // the extension instead.
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4a-latm");

        if (requiresScopedStorage()) {
            // VOLUME_EXTERNAL_PRIMARY, RELATIVE_PATH and IS_PENDING only exist from API 29, which
            // is why they are set in this branch alone.
            baseUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + parentFolder);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name + "." + fileExtension);
            // IS_PENDING 1 keeps the row hidden until publishMedia sets it to 0; complete=true
            // makes the row visible at once.
            values.put(MediaStore.Audio.Media.IS_PENDING, complete ? 0 : 1);
        } else {
            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Before scoped storage the provider takes an absolute path, so the directory is
            // created first when it is missing.
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator +
                    Environment.DIRECTORY_MUSIC + File.separator + parentFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // For example, parentFolder "Clips" and name "cut1" with extension "m4a" give
            // <external root>/Music/Clips/cut1.m4a.
            values.put(MediaStore.Audio.Media.DATA, folder + File.separator + name + "." + fileExtension);
        }

        return resolver.insert(baseUri, values);
    }

    private static Uri insertImage(ContentResolver resolver, String parentFolder, String name, String fileExtension, boolean complete) {
        Uri baseUri;
        ContentValues values = new ContentValues();
        // The extension becomes the MIME subtype, so "png" gives image/png; the rest follows the
        // same layout as insertAudio, under Pictures.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + fileExtension);

        if (requiresScopedStorage()) {
            baseUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + parentFolder);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + "." + fileExtension);
            values.put(MediaStore.Images.Media.IS_PENDING, complete ? 0 : 1);
        } else {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator +
                    Environment.DIRECTORY_PICTURES + File.separator + parentFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            values.put(MediaStore.Images.Media.DATA, folder + File.separator + name + "." + fileExtension);
        }

        return resolver.insert(baseUri, values);
    }

    private static Uri insertVideo(ContentResolver resolver, String parentFolder, String name, String fileExtension, boolean complete) {
        Uri baseUri;
        ContentValues values = new ContentValues();
        // The extension becomes the MIME subtype, so "mp4" gives video/mp4; the rest follows
        // insertAudio's layout, under Movies.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + fileExtension);

        if (requiresScopedStorage()) {
            baseUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + parentFolder);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name + "." + fileExtension);
            values.put(MediaStore.Video.Media.IS_PENDING, complete ? 0 : 1);
        } else {
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator +
                    Environment.DIRECTORY_MOVIES + File.separator + parentFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            values.put(MediaStore.Video.Media.DATA, folder + File.separator + name + "." + fileExtension);
        }

        return resolver.insert(baseUri, values);
    }

    /**
     * Get a file path from a content Uri. This will get the the path for Storage Access Framework Documents, as well
     * as the _data field for the MediaStore and other file-based ContentProviders.
     *
     * @param context The context.
     * @param contentUri The content Uri to query.
     */
    public static String getFilePath(final Context context, final Uri contentUri) {
        // Both stay null except for media documents, which narrow the query to the single row with
        // a given _id.
        String selection = null;
        String[] selectionArgs = null;
        Uri conUri = contentUri;
        // Storage Access Framework document URIs are first mapped either to a direct path or to a
        // provider URI that can be queried; any other URI goes to the scheme checks below
        // unchanged.
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), conUri)) {
            if (isExternalStorageDocument(conUri)) {
                final String docId = DocumentsContract.getDocumentId(conUri);
                // An id such as "primary:DCIM/a.jpg" gives <external root>/DCIM/a.jpg. Other
                // volumes are not resolved to a path here.
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(conUri)) {
                final String id = DocumentsContract.getDocumentId(conUri);
                // The id is parsed with Long.valueOf; a non-numeric id gives null.
                try {
                    // An id of "42" becomes the public downloads URI with 42 appended, which is
                    // then queried below for its DATA column.
                    conUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(conUri)) {
                // An id such as "image:57" picks the shared images table from its prefix and
                // selects the row with _id 57.
                final String docId = DocumentsContract.getDocumentId(conUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    conUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    conUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    conUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // Content URIs resolve to the DATA column of the first matching row.
        if ("content".equalsIgnoreCase(conUri.getScheme())) {
            if (isGooglePhotosDocument(conUri)) {
                // For this authority the last path segment itself is returned as the path, with no
                // query.
                return conUri.getLastPathSegment();
            }
            final String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                // A null cursor, a missing DATA column or a failing query all end in the catch
                // below, so the method gives null.
                cursor = context.getContentResolver().query(conUri, projection, selection, selectionArgs, null);
                final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // An empty result also gives null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the return above, so the cursor is always closed.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(conUri.getScheme())) {
            // File URIs already carry the path.
            return conUri.getPath();
        }
        return null;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(final Uri uri) {
        // The authority is compared exactly and case-sensitively; a URI without an authority gives
        // false.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(final Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosDocument(final Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Call this after insertMedia with complete=false, once the file is written. On API 29 and
     * later it sets IS_PENDING to 0 on the row so other apps can see it. Earlier it asks the media
     * scanner to index the file at the path getFilePath resolves, with no MIME type and no
     * callback.
     */
    public static void publishMedia(Context context, Uri uri) {
        if (requiresScopedStorage()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{MediaStoreHelper.getFilePath(context, uri)}, null, null);
        }
    }
}

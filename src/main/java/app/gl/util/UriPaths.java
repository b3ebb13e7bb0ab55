/*
 * Resolves an Android Uri to a file-system path string. Document Uris from the external-storage,
 * downloads and media providers first become a direct path, or a content Uri plus an _id
 * selection. Content Uris are then queried for their _data column and file Uris return their path.
 * Other schemes, or a failed query, yield null.
 */
package app.gl.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public abstract class UriPaths
{
    public static String getPath(final Context context, final Uri uri) {
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                // Only the second colon-separated piece of the document id is appended to the
                // primary external storage directory, whatever volume the first piece names.
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Downloads ids must parse as a long; otherwise NumberFormatException escapes this
                // method uncaught.
                contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(id));
            }
            else if (isMediaDocument(uri)) {
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // For a type other than image, video or audio, contentUri stays the document Uri,
                // but the _id selection is still applied.
                selectionArgs = new String[] { split[1] };
                selection = "_id=?";
            }
        }
        if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            // Uris from this photos provider return their last path segment without a query.
            if (isGooglePhotosUri(contentUri)) {
                return contentUri.getLastPathSegment();
            }
            final String[] projection = { "_data" };
            // The cursor is closed automatically. A null cursor or a missing _data column throws
            // inside the try and is caught, so the method returns null.
            try (Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null)) {
                final int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        return null;
    }

    public static boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(final Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(final Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}

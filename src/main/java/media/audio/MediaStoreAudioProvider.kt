/*
 * Supplies audio entries to a LocalMediaFileLoader: it checks the audio permission, names the
 * MediaStore columns to query, turns sample entries from a request into placeholder LocalAudio
 * items, and turns each cursor row into a LocalAudio item. createMediaFile looks up every column
 * by name with getColumnIndexOrThrow, so any column it reads that is missing from the cursor
 * throws IllegalArgumentException. The SDK checks in getExtraColumns and createMediaFile match, so
 * IS_AUDIOBOOK and IS_RECORDING are read only on the versions where they are listed.
 */
package media.audio

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore.Audio
import app.androidext.checkPermission
import app.content.getFileLength
import app.picker.local.LocalMediaFileLoader
import bcl.util.getEmptyFile
import bcl.util.getEpoch
import bcl.util.listOrNull
import bcl.util.toDate
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.SampleLocalMediaFile
import java.util.Date

open class MediaStoreAudioProvider() : LocalMediaFileLoader() {

    override fun hasMediaPermission(context: Context): Boolean {
        return context.checkPermission(Permission.audios()).isGranted
    }

    /**
     * Order here does not matter to createMediaFile, which finds each index by column name; a
     * column added here and read there must sit under the same SDK condition in both places.
     */
    override fun getExtraColumns(): List<String> {
        return buildList {
            add(Audio.Media._ID)
            add(Audio.Media.TITLE)
            add(Audio.Media.SIZE)
            add(Audio.Media.MIME_TYPE)
            add(Audio.Media.DATE_ADDED)
            add(Audio.Media.DATE_MODIFIED)
            add(Audio.Media.DURATION)
            add(Audio.Media.ALBUM)
            add(Audio.Media.ALBUM_ID)
            add(Audio.Media.ARTIST)
            add(Audio.Media.ARTIST_ID)
            add(Audio.Media.COMPOSER)
            add(Audio.Media.YEAR)
            add(Audio.Media.IS_ALARM)
            add(Audio.Media.IS_MUSIC)
            add(Audio.Media.IS_NOTIFICATION)
            add(Audio.Media.IS_PODCAST)
            add(Audio.Media.IS_RINGTONE)
            // These two flag columns exist in MediaStore only from Android 10 (Q) and Android 12
            // (S).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Audio.Media.IS_AUDIOBOOK)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Audio.Media.IS_RECORDING)
            }
        }
    }

    /**
     * Builds entries only from the request's sample audio, not from the device. Each sample gets
     * id 0, empty files, epoch dates, zero album and artist ids and no types, and isSample set to
     * true; when listOrNull gives null the result is an empty list.
     */
    override fun listFiles(context: Context, request: LocalMediaFileRequest): List<LocalAudio> {
        return request.sampleMediaFileList.filterIsInstance<SampleLocalMediaFile.Audio>().listOrNull()?.map {
            LocalAudio(
                mediaStoreId = 0,
                uri = it.uri,
                isSample = true,
                title = it.title,
                size = it.size,
                mimeType = it.mimeType,
                absoluteFile = getEmptyFile(),
                relativeFile = getEmptyFile(),
                addedDate = getEpoch(),
                modifiedDate = getEpoch(),
                duration = it.duration,
                album = it.album,
                albumId = 0L,
                artist = it.artist,
                artistId = 0L,
                composer = it.composer,
                year = it.year,
                audioType = emptyList()
            )
        } ?: emptyList()
    }

    override fun createMediaFile(
        context: Context, contentUri: Uri, cursor: Cursor
    ): LocalAudio {
        // A null _ID becomes 0 and is still appended to contentUri, so an id of 42 yields
        // contentUri with /42 appended.
        val mediaId = cursor.getColumnIndexOrThrow(Audio.Media._ID).let {
            if (cursor.isNull(it)) null else cursor.getLong(it)
        } ?: 0L
        val mediaUri = ContentUris.withAppendedId(contentUri, mediaId)
        val mediaTitle = cursor.getColumnIndexOrThrow(Audio.Media.TITLE).let {
            if (cursor.isNull(it)) null else cursor.getString(it)
        } ?: ""
        val mediaMimeType = cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE).let {
            if (cursor.isNull(it)) null else cursor.getString(it)
        } ?: ""
        // MediaStore dates are stored in seconds
        val mediaDateAdded = cursor.getColumnIndexOrThrow(Audio.Media.DATE_ADDED).let {
            // A value of 1700000000 is multiplied to 1700000000000 before toDate(); a null column
            // falls back to Date(), the time of reading, not the epoch used for samples.
            if (cursor.isNull(it)) null else cursor.getLong(it)
        }?.let { (it * 1000L).toDate() } ?: Date()
        val mediaDateModified = cursor.getColumnIndexOrThrow(Audio.Media.DATE_MODIFIED).let {
            if (cursor.isNull(it)) null else cursor.getLong(it)
        }?.let { (it * 1000L).toDate() } ?: Date()
        // A null duration becomes 0, and a duration of 0 also makes mediaSize 0 without reading
        // SIZE.
        val mediaDuration = cursor.getColumnIndexOrThrow(Audio.Media.DURATION).let {
            if (cursor.isNull(it)) null else cursor.getLong(it)
        } ?: 0L

        // Size is only resolved for playable items; falls back to the content resolver when the column is missing
        val mediaSize = if (mediaDuration > 0) {
            var size = cursor.getColumnIndexOrThrow(Audio.Media.SIZE).let {
                if (cursor.isNull(it)) null else cursor.getLong(it)
            }
            // A null, zero or negative SIZE value triggers a length lookup through the content
            // resolver; if that lookup throws, the size ends up as 0.
            if (size == null || size <= 0) {
                size = try {
                    context.contentResolver.getFileLength(mediaUri)
                } catch (e: Exception) {
                    null
                }
            }
            size ?: 0L
        } else {
            0L
        }

        // Unlike title and MIME type, which default to an empty string, album, artist, composer,
        // year and their ids stay null when the column is null.
        val mediaAlbum = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM).let {
            if (cursor.isNull(it)) null else cursor.getString(it)
        }
        val mediaAlbumId = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID).let {
            if (cursor.isNull(it)) null else cursor.getLong(it)
        }
        val mediaArtist = cursor.getColumnIndexOrThrow(Audio.Media.ARTIST).let {
            if (cursor.isNull(it)) null else cursor.getString(it)
        }
        val mediaArtistId = cursor.getColumnIndexOrThrow(Audio.Media.ARTIST_ID).let {
            if (cursor.isNull(it)) null else cursor.getLong(it)
        }
        val mediaComposer = cursor.getColumnIndexOrThrow(Audio.Media.COMPOSER).let {
            if (cursor.isNull(it)) null else cursor.getString(it)
        }
        val mediaYear = cursor.getColumnIndexOrThrow(Audio.Media.YEAR).let {
            if (cursor.isNull(it)) null else cursor.getInt(it)
        }

        // The absolute and relative files come from the inherited resolveFilePair, which receives
        // the row and the URI built above.
        val files = resolveFilePair(cursor, context, mediaUri)
        val mediaAbsolutePath = files.absoluteFile
        val mediaRelativePath = files.relativeFile

        // Each flag column that is non-null and non-zero adds its type, so a row can carry several
        // types or none; for example, IS_MUSIC 1 with every other flag 0 gives only MUSIC.
        val types = buildList {
            cursor.getColumnIndexOrThrow(Audio.Media.IS_ALARM).let {
                if (cursor.isNull(it)) null else cursor.getInt(it)
            }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.ALARM) }
            cursor.getColumnIndexOrThrow(Audio.Media.IS_MUSIC).let {
                if (cursor.isNull(it)) null else cursor.getInt(it)
            }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.MUSIC) }
            cursor.getColumnIndexOrThrow(Audio.Media.IS_NOTIFICATION).let {
                if (cursor.isNull(it)) null else cursor.getInt(it)
            }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.NOTIFICATION) }
            cursor.getColumnIndexOrThrow(Audio.Media.IS_PODCAST).let {
                if (cursor.isNull(it)) null else cursor.getInt(it)
            }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.PODCAST) }
            cursor.getColumnIndexOrThrow(Audio.Media.IS_RINGTONE).let {
                if (cursor.isNull(it)) null else cursor.getInt(it)
            }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.RINGTONE) }
            // This SDK check matches the one in getExtraColumns, so getColumnIndexOrThrow finds
            // the column here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor.getColumnIndexOrThrow(Audio.Media.IS_AUDIOBOOK).let {
                    if (cursor.isNull(it)) null else cursor.getInt(it)
                }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.AUDIOBOOK) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cursor.getColumnIndexOrThrow(Audio.Media.IS_RECORDING).let {
                    if (cursor.isNull(it)) null else cursor.getInt(it)
                }?.takeIf { it != 0 }?.let { add(LocalAudio.Type.RECORDING) }
            }
        }

        // Rows read from the cursor are marked isSample false, which separates them from the
        // placeholders built in listFiles.
        return LocalAudio(
            mediaStoreId = mediaId,
            uri = mediaUri,
            isSample = false,
            title = mediaTitle,
            size = mediaSize,
            mimeType = mediaMimeType,
            absoluteFile = mediaAbsolutePath,
            relativeFile = mediaRelativePath,
            addedDate = mediaDateAdded,
            modifiedDate = mediaDateModified,
            duration = mediaDuration,
            album = mediaAlbum,
            albumId = mediaAlbumId,
            artist = mediaArtist,
            artistId = mediaArtistId,
            composer = mediaComposer,
            year = mediaYear,
            audioType = types
        )
    }
}

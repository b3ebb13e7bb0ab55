/*
 * Gson model for one album in the server's list, also passed between components as a Parcelable.
 * The parcel carries only the song list and the album name, so id, description and thumb come back
 * null after unparceling. The parcel creator lives in AlbumParcelCreator.
 */
package com.galdafen.musicgallery.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import app.parcel.AlbumParcelCreator;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

@Keep
public class Albums implements Parcelable {
    @SerializedName("_id")
    private String albumId;

    @SerializedName("name")
    private String albumName;

    @SerializedName("description")
    private String albumDescription;

    @SerializedName("thumb")
    private String albumThumb;

    @SerializedName("songs")
    private ArrayList<Songs> albumSongs;



    public String getAlbumDescription() {
        return albumDescription;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public ArrayList<Songs> getAlbumSongs() {
        return albumSongs;
    }

    public String getAlbumThumb() {
        return albumThumb;
    }

    @Override
    public String toString() {
        return "Albums{" +
                "album_id='" + albumId + '\'' +
                ", album_name='" + albumName + '\'' +
                ", album_description='" + albumDescription + '\'' +
                ", album_thumb='" + albumThumb + '\'' +
                ", album_songs=" + albumSongs +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte precedes the list: 0 means null, 1 means a list follows. This lets a
        // null list come back as null rather than as an empty list.
        if (this.albumSongs == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.albumSongs);
        }   dest.writeString(albumName);
    }
    /**
     * No-argument constructor, which Gson uses when it builds the object from JSON.
     */
    public Albums(){

    }

    /**
     * Must read in exactly the order writeToParcel writes: presence byte, optional list, then
     * name; any mismatch misreads every later value.
     */
    public Albums(Parcel in) {
        if (in.readByte() == 1) {
            albumSongs = new ArrayList<Songs>();
            // The Songs class loader lets readList rebuild each element through Songs' parcel
            // creator.
            in.readList(this.albumSongs, Songs.class.getClassLoader());
        } else
            albumSongs = null;

        this.albumName = in.readString();
    }

    public static final Parcelable.Creator<Albums> CREATOR = new AlbumParcelCreator();

}

/*
 * Gson model for one song, also passed as a Parcelable. Seven JSON fields are read from the server
 * response. Three UI flags (playing, downloading, selected) are held only in memory. The parcel
 * constructor and writeToParcel share a fixed field order, and the flags are not parceled, so an
 * unparceled copy always starts with all three false.
 */
package com.galdafen.musicgallery.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import app.parcel.SongParcelCreator;

import com.google.gson.annotations.SerializedName;

@Keep
public class Songs implements Parcelable {

    /**
     * Reads five strings, then two longs, in exactly the order writeToParcel writes them;
     * reordering either side shifts every later value.
     */
    public Songs(Parcel parcel){
        this.songId = parcel.readString();
        this.songName = parcel.readString();
        this.songDescription = parcel.readString();
        this.songThumb = parcel.readString();
        this.songFile = parcel.readString();
        this.fullFileSize = parcel.readLong();
        this.shortFileSize = parcel.readLong();
    }

    @SerializedName("_id")
    private String songId;

    @SerializedName("name")
    private String songName;

    @SerializedName("description")
    private String songDescription;

    @SerializedName("thumb")
    private String songThumb;

    @SerializedName("file")
    private String songFile;
    /**
     * The JSON key "fileSize" feeds fullFileSize, and "shortFileSize" is a separate key.
     */
    @SerializedName("fileSize")
    private long fullFileSize;
    @SerializedName("shortFileSize")
    private long shortFileSize;

    private boolean isPlaying = false;

    private boolean isDownloading = false;

    private boolean isSelected = false;

    public long getFullFileSize() {
        return fullFileSize;
    }

    public long getShortFileSize() {
        return shortFileSize;
    }

    public String getSongDescription() {
        return songDescription;
    }

    public String getSongFile() {
        return songFile;
    }

    public String getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }

    public String getSongThumb() {
        return songThumb;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Leaves out both file sizes and all three flags.
     */
    @Override
    public String toString() {
        return "Songs{" +
                "song_id='" + songId + '\'' +
                ", song_name='" + songName + '\'' +
                ", song_description='" + songDescription + '\'' +
                ", song_thumb='" + songThumb + '\'' +
                ", song_file='" + songFile + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.songId);
        dest.writeString(this.songName);
        dest.writeString(this.songDescription);
        dest.writeString(this.songThumb);
        dest.writeString(this.songFile);
        dest.writeLong(this.fullFileSize);
        dest.writeLong(this.shortFileSize);
    }


    public static final Parcelable.Creator<Songs> CREATOR = new SongParcelCreator();

}

/*
 * Gson model for the root of the album-list response. It holds the asset base URL, three path
 * prefixes and the albums. The activity joins assetBaseUrl, albumPath and each album thumb into
 * grid thumbnail URLs, and passes assetBaseUrl, songThumbPath and songPath on to the songs dialog.
 */
package com.galdafen.musicgallery.models;

import androidx.annotation.Keep;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

@Keep
public class SongListRootModel {
    
    /**
     * JSON keys mix snake_case and camelCase and must match the server's keys exactly as written.
     */
    @SerializedName("asset_base_url")
    private String assetBaseUrl;

    @SerializedName("albumPath")
    private String albumPath;

    @SerializedName("songThumbPath")
    private String songThumbPath;

    @SerializedName("songPath")
    private String songPath;

    /**
     * Gson leaves this null when the response has no "albums" key.
     */
    @SerializedName("albums")
    private ArrayList<Albums> albums;

    public String getAlbumPath() {
        return albumPath;
    }

    public ArrayList<Albums> getAlbums() {
        return albums;
    }

    public String getAssetBaseUrl() {
        return assetBaseUrl;
    }

    public String getSongPath() {
        return songPath;
    }

    public String getSongThumbPath() {
        return songThumbPath;
    }

    @Override
    public String toString() {
        return "SongListRootModel{" +
                "asset_base_url='" + assetBaseUrl + '\'' +
                ", albumPath='" + albumPath + '\'' +
                ", songThumbPath='" + songThumbPath + '\'' +
                ", songPath='" + songPath + '\'' +
                ", albums=" + albums +
                '}';
    }
}

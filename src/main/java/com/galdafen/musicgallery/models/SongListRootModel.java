package com.galdafen.musicgallery.models;

import androidx.annotation.Keep;

import java.util.ArrayList;

import n5.c_2;

/**
 * Root of the album list response. Album thumbs are base + albumPath + thumb, and the base,
 * songPath and songThumbPath go to the song dialog for building song URLs.
 */
@Keep
public class SongListRootModel {
    
    @c_2("asset_base_url")
    private String assetBaseUrl;

    @c_2("albumPath")
    private String albumPath;

    @c_2("songThumbPath")
    private String songThumbPath;

    @c_2("songPath")
    private String songPath;

    @c_2("albums")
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

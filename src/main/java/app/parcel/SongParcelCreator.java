/*
 * Parcelable creator for Songs. It rebuilds one Songs through its Parcel constructor and allocates
 * arrays of the requested length, with all elements null.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdafen.musicgallery.models.Songs;

public final class SongParcelCreator implements Parcelable.Creator<Songs> {
    @Override
    public Songs createFromParcel(Parcel parcel) {
        return new Songs(parcel);
    }

    @Override
    public Songs[] newArray(int i) {
        return new Songs[i];
    }
}

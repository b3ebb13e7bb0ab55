/*
 * Parcelable creator for Albums. It rebuilds one Albums through its Parcel constructor and
 * allocates arrays of the requested length, with all elements null.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdafen.musicgallery.models.Albums;

public final class AlbumParcelCreator implements Parcelable.Creator<Albums> {
    @Override
    public Albums createFromParcel(Parcel parcel) {
        return new Albums(parcel);
    }

    @Override
    public Albums[] newArray(int i) {
        return new Albums[i];
    }
}

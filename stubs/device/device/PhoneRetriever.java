// Stand-in for the phone's media metadata retriever (android.media.MediaMetadataRetriever), a
// device: not the real one. Robolectric's retriever answers only what was registered for a data
// source; this one first reads the file the source names, as the phone does: what PhoneExtractor
// knows of it (the videos and audio of PhoneMedia's media.txt, what PhoneMuxer wrote and
// PhoneMicrophone recorded) or a WAV file's header (duration, sample rate, bits, bit rate).
package device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMetadataRetriever.class)
public class PhoneRetriever extends ShadowMediaMetadataRetriever {

    /** Every setDataSource comes here with the source as Robolectric names it (a Uri or a path). */
    @Override
    public void setDataSource(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        PhoneExtractor.Media media = PhoneExtractor.read(source);
        if (media != null) media.metadata.forEach((key, value) -> addMetadata(dataSource, key, value));
        super.setDataSource(dataSource);
    }
}

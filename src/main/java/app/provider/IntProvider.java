package app.provider;

/**
 * A value looked up by an int key (for a media file: a MediaMetadataRetriever key).
 */
public interface IntProvider {
    Object get(int key);
}

package app.video;

/**
 * How the video engine fits the source picture into the output size; NONE keeps it as it is.
 */
public enum TransformMode {
    NONE
}

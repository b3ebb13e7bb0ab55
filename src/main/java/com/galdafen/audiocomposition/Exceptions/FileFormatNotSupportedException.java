package com.galdafen.audiocomposition.Exceptions;

/**
 * A clip given to the audio mixer has no audio track it can decode.
 */
public class FileFormatNotSupportedException extends Exception {
    public FileFormatNotSupportedException(String message) {
        super(message);
    }
}

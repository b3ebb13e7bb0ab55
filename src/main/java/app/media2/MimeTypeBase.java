/*
 * Shared base that gives codec descriptions a package-visible MIME type with its getter and
 * setter.
 */
package app.media2;

public abstract class MimeTypeBase {
    String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}

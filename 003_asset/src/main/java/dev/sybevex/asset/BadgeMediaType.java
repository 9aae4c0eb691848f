package dev.sybevex.asset;

/** Accepted animated or static badge media types. */
public enum BadgeMediaType {
    /**
     * Each constant carries its standard MIME type string.
     */
    PNG("image/png"),
    GIF("image/gif");

    private final String mimeType;

    BadgeMediaType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String mimeType() {
        return mimeType;
    }
}

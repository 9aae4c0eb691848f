/*
 * Records one PNG chunk returned by TagPngChunkReader: its four-character type, where its data
 * starts, its data length, and whether it ended exactly at the end of the bytes.
 */
package dev.sybevex.asset;

/** Immutable location of a CRC-checked PNG chunk's data. */
final class TagPngChunk {
    private final String type;
    private final int dataOffset;
    private final int length;
    private final boolean finalChunk;

    /**
     * Does no validation of its own; the values are trusted as already bounds- and CRC-checked by
     * the reader.
     */
    TagPngChunk(String type, int dataOffset, int length, boolean finalChunk) {
        this.type = type;
        this.dataOffset = dataOffset;
        this.length = length;
        this.finalChunk = finalChunk;
    }

    String type() { return type; }
    int dataOffset() { return dataOffset; }
    int length() { return length; }
    boolean finalChunk() { return finalChunk; }
}

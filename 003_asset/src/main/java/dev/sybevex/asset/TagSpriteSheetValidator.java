/*
 * Checks a Tag sprite sheet's bytes before use. validate bounds the byte count, builds
 * TagSpriteSheetMetadata from the frame settings, then walks the PNG chunks with TagPngChunkReader
 * against that metadata. Each failure becomes a result with no value and one ERROR issue; success
 * returns the metadata with no issues.
 */
package dev.sybevex.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Client-side shape precheck for a Tag sprite sheet. */
public final class TagSpriteSheetValidator {
    public ValidationResult<TagSpriteSheetMetadata> validate(
            byte[] bytes,
            int frameCount,
            int ticksPerFrame
    ) {
        // Null, empty and over-4194304-byte input all report the same tag.image.size code.
        if (bytes == null
                || bytes.length == 0
                || bytes.length > 4194304) {
            return invalid("tag.image.size", "Tag image exceeds the client byte limit");
        }
        TagSpriteSheetMetadata metadata;
        try {
            metadata = new TagSpriteSheetMetadata(frameCount, ticksPerFrame, bytes.length);
        } catch (IllegalArgumentException invalid) {
            return invalid("tag.image.metadata", invalid.getMessage());
        }
        try {
            parse(new TagPngChunkReader(bytes), metadata);
            return new ValidationResult<>(metadata, Collections.emptyList());
        } catch (TagPngChunkReader.InvalidPngException invalid) {
            return invalid(invalid.code(), invalid.getMessage());
        }
    }

    private static void parse(TagPngChunkReader reader, TagSpriteSheetMetadata metadata)
            throws TagPngChunkReader.InvalidPngException {
        // header marks that the first chunk was checked; data records whether an IDAT came before
        // IEND.
        boolean header = false;
        boolean data = false;
        TagPngChunk chunk;
        // Runs at least once, so the first chunk always goes through validateHeader. For IHDR,
        // IDAT, IEND with IEND final, data becomes true and the method returns; for IHDR then IEND
        // it fails with tag.image.end because no IDAT came first.
        do {
            chunk = reader.next();
            if (!header) {
                validateHeader(reader, chunk, metadata);
                header = true;
            } else if ("IHDR".equals(chunk.type())) {
                throw invalidPng("tag.image.header", "PNG contains multiple headers");
            }
            if ("acTL".equals(chunk.type())
                    || "fcTL".equals(chunk.type())
                    || "fdAT".equals(chunk.type())) {
                throw invalidPng("tag.image.animated_png", "Animated PNG is not a Tag sheet");
            }
            if ("IDAT".equals(chunk.type())) {
                data = true;
            }
            if ("IEND".equals(chunk.type())) {
                // IEND must be empty, follow an IDAT and be the reader's final chunk, so bytes
                // after it are rejected.
                if (chunk.length() != 0 || !data || !chunk.finalChunk()) {
                    throw invalidPng("tag.image.end", "PNG has an invalid end marker");
                }
                return;
            }
        } while (!chunk.finalChunk());
        // Reached when the final chunk was not IEND.
        throw invalidPng("tag.image.end", "PNG has no end marker");
    }

    private static void validateHeader(
            TagPngChunkReader reader,
            TagPngChunk chunk,
            TagSpriteSheetMetadata metadata
    ) throws TagPngChunkReader.InvalidPngException {
        // Width and height must equal the metadata's, and the reads at +8 and +9 overlap so that
        // together they span the five fields at bytes 8..12.
        int offset = chunk.dataOffset();
        // Bytes 8..12 of IHDR: bit depth 8, color type 6 (RGBA), compression 0, filter 0, interlace 0.
        if (!"IHDR".equals(chunk.type())
                || chunk.length() != 13
                || reader.unsignedInt(offset) != metadata.width()
                || reader.unsignedInt(offset + 4) != metadata.height()
                || reader.unsignedInt(offset + 8) != 0x08060000L
                || reader.unsignedInt(offset + 9) != 0x06000000L) {
            throw invalidPng(
                    "tag.image.header",
                    "Tag sheet must be non-interlaced 64-pixel RGBA8 PNG frames"
            );
        }
    }

    private static ValidationResult<TagSpriteSheetMetadata> invalid(
            String code,
            String message
    ) {
        // Pairs a single ERROR issue with a null value, so valid() is false and value() throws.
        List<ValidationIssue> issues = new ArrayList<>();
        issues.add(new ValidationIssue(
                ValidationIssue.Severity.ERROR,
                code,
                "tag.image",
                message
        ));
        return new ValidationResult<>(null, issues);
    }

    private static TagPngChunkReader.InvalidPngException invalidPng(
            String code,
            String message
    ) {
        // Returned, not thrown, so call sites write throw invalidPng(...) and the branch visibly
        // ends.
        return new TagPngChunkReader.InvalidPngException(code, message);
    }
}

package dev.sybevex.asset;

/** Converts between canonical manifest bytes and typed manifest values. */
public interface ManifestCodec {
    <T> byte[] encode(T manifest, Class<T> type);

    <T> dev.sybevex.asset.ValidationResult<T> decode(byte[] data, Class<T> type);
}

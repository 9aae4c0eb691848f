// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/**
 * Wraps a Netty buffer to write and read VarInts (seven bits per byte, high bit set while more
 * follow, so 300 becomes 0xAC 0x02), UTF-8 strings and byte arrays prefixed by a VarInt length,
 * UUIDs as two longs, enums by ordinal and identifiers as "namespace:path" text.
 */
public class class_2540 extends io.netty.buffer.WrappedByteBuf {
    public class_2540(io.netty.buffer.ByteBuf parent) { super(parent); }
    public class_2540 method_10804(int value) { while ((value & ~0x7F) != 0) { writeByte((value & 0x7F) | 0x80); value >>>= 7; } writeByte(value); return this; }
    public int method_10816() { int value = 0; for (int shift = 0; shift < 35; shift += 7) { byte b = readByte(); value |= (b & 0x7F) << shift; if ((b & 0x80) == 0) return value; } throw new io.netty.handler.codec.DecoderException("VarInt too big"); }
    public class_2540 method_10791(long value) { while ((value & ~0x7FL) != 0) { writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; } writeByte((int) value); return this; }
    public long method_10792() { long value = 0; for (int shift = 0; shift < 70; shift += 7) { byte b = readByte(); value |= (long) (b & 0x7F) << shift; if ((b & 0x80) == 0) return value; } throw new io.netty.handler.codec.DecoderException("VarLong too big"); }
    public class_2540 method_10788(String text, int maxLength) { if (text.length() > maxLength) throw new io.netty.handler.codec.EncoderException("String too big"); byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8); method_10804(bytes.length); writeBytes(bytes); return this; }
    public String method_10800(int maxLength) { int length = method_10816(); if (length < 0 || length > maxLength * 3) throw new io.netty.handler.codec.DecoderException("String too big"); byte[] bytes = new byte[length]; readBytes(bytes); String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8); if (text.length() > maxLength) throw new io.netty.handler.codec.DecoderException("String too big"); return text; }
    public class_2540 method_10797(java.util.UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public java.util.UUID method_10790() { return new java.util.UUID(readLong(), readLong()); }
    public class_2540 method_10813(byte[] bytes) { method_10804(bytes.length); writeBytes(bytes); return this; }
    public byte[] method_10803(int maxSize) { int length = method_10816(); if (length < 0 || length > maxSize) throw new io.netty.handler.codec.DecoderException("ByteArray too big"); byte[] bytes = new byte[length]; readBytes(bytes); return bytes; }
    public class_2540 method_10817(Enum<?> value) { return method_10804(value.ordinal()); }
    public <T extends Enum<T>> T method_10818(Class<T> type) { return type.getEnumConstants()[method_10816()]; }
    public class_2540 method_52964(boolean value) { writeBoolean(value); return this; }
    public class_2540 method_52940(double value) { writeDouble(value); return this; }
    public class_2540 method_52990(int index) { writerIndex(index); return this; }
    public class_2960 method_10810() { return class_2960.method_60654(method_10800(32767)); }
    public class_2540 method_10812(class_2960 id) { return method_10788(id.toString(), 32767); }
}

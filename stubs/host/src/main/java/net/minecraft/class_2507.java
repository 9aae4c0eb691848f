// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2507 {
    /** Reads a gzip-compressed NBT file: a named compound tag, in the game's binary format. */
    public static net.minecraft.class_2487 method_10629(java.io.InputStream a0, java.lang.Object a1) throws java.io.IOException {
        java.io.DataInputStream input = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.util.zip.GZIPInputStream(a0)));
        if (input.readByte() != 10) throw new java.io.IOException("Root tag must be a compound");
        input.readUTF();
        return (class_2487) read(input, 10);
    }
    private static class_2520 read(java.io.DataInputStream input, int type) throws java.io.IOException {
        switch (type) {
            case 1: return new class_2514(input.readByte());
            case 2: return new class_2514(input.readShort());
            case 3: return new class_2514(input.readInt());
            case 4: return new class_2514(input.readLong());
            case 5: return new class_2514(input.readFloat());
            case 6: return new class_2514(input.readDouble());
            // Byte, int and long arrays are read past and dropped here; Minecraft keeps their
            // contents in array tags.
            case 7: { byte[] bytes = new byte[input.readInt()]; input.readFully(bytes); return new class_2520() { }; }
            case 8: return new class_2519(input.readUTF());
            case 9: {
                int element = input.readByte();
                class_2499 list = new class_2499();
                for (int count = input.readInt(), index = 0; index < count; index++) list.add(read(input, element));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (int entry = input.readByte(); entry != 0; entry = input.readByte()) compound.entries.put(input.readUTF(), read(input, entry));
                return compound;
            }
            case 11: { for (int count = input.readInt(), index = 0; index < count; index++) input.readInt(); return new class_2520() { }; }
            case 12: { for (int count = input.readInt(), index = 0; index < count; index++) input.readLong(); return new class_2520() { }; }
            default: throw new java.io.IOException("Unknown NBT tag type " + type);
        }
    }
    public class_2507() {}
}

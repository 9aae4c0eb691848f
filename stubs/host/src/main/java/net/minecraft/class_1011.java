// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1011 implements java.lang.AutoCloseable {
    private final int width, height;
    /**
     * Never written after construction, so every pixel reads 0.
     */
    private final int[] pixels;
    public class_1011(int a0, int a1, boolean a2) { width = a0; height = a1; pixels = new int[Math.max(0, a0 * a1)]; }
    public java.lang.Object method_4300(int a0, int a1, int a2, int a3, net.minecraft.class_1011 a4) { return null; }
    public java.lang.Object method_4305(int a0, int a1, int a2) { return null; }
    public int method_4307() { return width; }
    /** Reads the image size; the pixels stay blank. */
    public static net.minecraft.class_1011 method_4309(java.io.InputStream a0) throws java.io.IOException { java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(a0); if (image == null) throw new java.io.IOException("Not an image"); return new class_1011(image.getWidth(), image.getHeight(), false); }
    /**
     * No bounds check here: with width 4, (4, 0) reads pixel (0, 1), where the game throws
     * IllegalArgumentException.
     */
    public int method_4315(int a0, int a1) { return pixels[a1 * width + a0]; }
    public java.lang.Object method_4319() { return null; }
    public int method_4323() { return height; }
    public java.lang.Object method_4326(int a0, int a1, int a2, int a3, int a4) { return null; }
    public java.lang.Object method_4327(int a0, boolean a1) { return null; }
    public int[] method_48463() { return pixels.clone(); }
    public static net.minecraft.class_1011 method_49277(byte[] a0) throws java.io.IOException { return method_4309(new java.io.ByteArrayInputStream(a0)); }
    public void close() {}
    public class_1011() { this(0, 0, false); }
}

// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4231 {
    public class_4231(java.nio.ByteBuffer a0, javax.sound.sampled.AudioFormat a1) {}
    public void method_19687() {  }
    public class_4231() {}
}

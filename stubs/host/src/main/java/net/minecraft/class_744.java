// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_744 {
    public java.lang.Object field_3903;
    public java.lang.Object field_3905;
    public boolean field_3906;
    public java.lang.Object field_3907;
    public boolean field_3908;
    public boolean field_3909;
    public boolean field_3910;
    public class_744() {}
}

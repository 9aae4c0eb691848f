// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_8000 {
    org.joml.Vector2ic method_47944(int screenWidth, int screenHeight, int x, int y, int width, int height);
}

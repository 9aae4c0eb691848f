/*
 * Describes the game window as its framebuffer, window and GUI sizes, read from the client's
 * window. Requested sizes are limited to five presets. resize() first converts the requested
 * window size to a framebuffer size at the current ratio and checks it against the screenshot
 * limits. write() emits all six numbers as the "viewport" JSON object.
 */
package dev.sybevex.editor.minecraft;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

record MenuUiViewport(int width, int height, int windowWidth, int windowHeight, int guiWidth, int guiHeight) {
   private static final Set<MenuUiViewport.Size> PRESETS = Set.of(
      new MenuUiViewport.Size(854, 480),
      new MenuUiViewport.Size(1280, 720),
      new MenuUiViewport.Size(1920, 1080),
      new MenuUiViewport.Size(2560, 1440),
      new MenuUiViewport.Size(3840, 2160)
   );

   /**
    * Only exact preset pairs pass; 1280×720 is accepted, while 1280×721 throws.
    */
   static MenuUiViewport.Size preset(int width, int height) throws IOException {
      MenuUiViewport.Size requested = new MenuUiViewport.Size(width, height);
      if (!PRESETS.contains(requested)) {
         throw new IOException("Choose a supported game window size");
      } else {
         return requested;
      }
   }

   static MenuUiViewport current(class_310 client) {
      class_1041 window = client.method_22683();
      return new MenuUiViewport(window.method_4489(), window.method_4506(), window.method_4480(), window.method_4507(), window.method_4486(), window.method_4502());
   }

   static void resize(class_310 client, MenuUiViewport.Size requested) {
      class_1041 window = client.method_22683();
      // Rejects sizes whose framebuffer would exceed the screenshot limit before resizing.
      int framebufferWidth = (int)Math.ceil((double)requested.width() * window.method_4489() / window.method_4480());
      int framebufferHeight = (int)Math.ceil((double)requested.height() * window.method_4506() / window.method_4507());
      MenuUiScreenshot.previewSize(framebufferWidth, framebufferHeight);
      // GLFW restores a maximized or minimized window first, so the size change can apply.
      GLFW.glfwRestoreWindow(window.method_4490());
      window.method_36813(requested.width(), requested.height());
   }

   boolean matches(MenuUiViewport.Size requested) {
      // Compares window sizes only; framebuffer and GUI sizes are checked separately by the
      // caller.
      return this.windowWidth == requested.width() && this.windowHeight == requested.height();
   }

   void write(JsonGenerator json) throws IOException {
      json.writeObjectFieldStart("viewport");
      json.writeNumberField("width", this.width);
      json.writeNumberField("height", this.height);
      json.writeNumberField("windowWidth", this.windowWidth);
      json.writeNumberField("windowHeight", this.windowHeight);
      json.writeNumberField("guiWidth", this.guiWidth);
      json.writeNumberField("guiHeight", this.guiHeight);
      json.writeEndObject();
   }

   static record Size(int width, int height) {
   }
}

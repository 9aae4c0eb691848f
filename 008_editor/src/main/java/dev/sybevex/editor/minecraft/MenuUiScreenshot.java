/*
 * Takes a menu screenshot when asked and returns it as one JSON document. request() parses a small
 * JSON body and registers a single pending job with a timeout, then returns the job's future. On
 * later frames, beginFrame decides whether the job is due, first resizing the window and waiting
 * for it to settle if a viewport was asked for. beforeGui then claims the frame and reads the
 * background, and afterGuiPrepared renders and reads the artwork atlas. Each readback counts down
 * the shared Capture, and the last one hands the pixels to a one-thread encoder that builds two
 * PNGs and the JSON. The job then completes on the client thread after a final check; pending,
 * readback and Capture.remaining are guarded by LOCK.
 */
package dev.sybevex.editor.minecraft;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import dev.sybevex.editor.core.MenuUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.GuiRenderState;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTargets;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class MenuUiScreenshot {
   /**
    * Byte budget shared by both PNGs together: encode gives the atlas only what the background
    * image left, so the two images never add up to more than 4,194,304 bytes.
    */
   static final int MAXIMUM_PNG_BYTES = 4_194_304;
   /**
    * Guards pending, readback and each Capture's remaining counter across the client thread, the
    * encoder thread and completion callbacks.
    */
   private static final Object LOCK = new Object();
   private static final String MC = "dev.sybevex.editor.minecraft.";
   /**
    * Maps the open screen's getClass().getName() to the pages it may be captured as; screens in
    * other packages are listed by name string, and a name missing from the map supports no page.
    */
   private static final Map<String, Set<String>> SURFACES = Map.ofEntries(
      Map.entry(class_442.class.getName(), Set.of("home-screen")),
      Map.entry(class_433.class.getName(), Set.of("pause-screen")),
      Map.entry(MC + "CosmeticEditorScreen", Set.of("cosmetic-editor")),
      Map.entry(MC + "EmotePreviewScreen", Set.of("emote-preview")),
      Map.entry(MC + "LocalCosmeticWardrobeScreen", Set.of("local-wardrobe")),
      Map.entry(MC + "EmoteWheelScreen", Set.of("emote-wheel")),
      Map.entry(MC + "EmoteWheelSetupScreen", Set.of("emote-wheel-setup")),
      Map.entry(MC + "EmoteAnimationSettingsScreen", Set.of("animation-settings")),
      Map.entry(MC + "EmoteAnimationLogicScreen", Set.of("animation-logic")),
      Map.entry(MC + "LegacyCosmeticMetadataScreen", Set.of("legacy-metadata")),
      Map.entry(MC + "WardrobeQuickMenuScreen", Set.of("wardrobe", "wardrobe-entry")),
      Map.entry(MC + "SybevexSettingsScreen", Set.of("settings")),
      Map.entry(MC + "SybevexActivityPreviewScreen", Set.of("activity-preview", "activity-widgets")),
      Map.entry("dev.sybevex.editor.fabric.SybevexUpdateScreen", Set.of("update")),
      Map.entry(
         "dev.sybevex.editor.fabric.SybevexLocalNotificationTesterScreen",
         Set.of("notification-tester", "notification-tester-fields")
      )
   );
   /**
    * One worker and a queue of one, so at most one encode runs and one waits; any further execute
    * throws RejectedExecutionException, which readbackFinished turns into a failed job. The daemon
    * thread does not keep the JVM alive.
    */
   private static final ThreadPoolExecutor ENCODER = new ThreadPoolExecutor(
      1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), task -> {
      Thread thread = new Thread(task, "Sybevex UI screenshot encoder");
      thread.setDaemon(true);
      return thread;
   }
   );
   /**
    * The one outstanding job, or null; set by request() and cleared by that job's own completion
    * callback or by clear().
    */
   private static MenuUiScreenshot.Pending pending;
   /**
    * True from the moment beforeGui claims a frame until encoding finishes or fails; while set,
    * request() refuses new jobs and no further frame is claimed.
    */
   private static boolean readback;
   /**
    * Snapshot of the screen and viewport taken at the start of each frame; beforeGui compares the
    * live screen against it to detect a screen switch mid-frame.
    */
   private static volatile class_437 frameScreen;
   private static volatile MenuUiViewport frameViewport;
   /**
    * Hand-off from beforeGui to afterGuiPrepared within the same frame; afterGuiPrepared reads it
    * and nulls it at once, so each Capture is processed once.
    */
   private static MenuUiScreenshot.Capture capture;

   private MenuUiScreenshot() {
   }

   /**
    * A frame is due only in dev mode, with a job still open, no readback running, and the frame
    * counter at or past firstFrame, which request() sets one past the counter at request time.
    * When due, readyFrame records this frame number, and beforeGui starts only on a matching
    * frame.
    */
   public static void beginFrame(class_310 client) {
      frameScreen = client.field_1755;
      frameViewport = MenuUiViewport.current(client);
      boolean requestCurrent;
      synchronized (LOCK) {
         requestCurrent = SybevexDevMode.enabled()
            && pending != null
            && !readback
            && !pending.result().isDone()
            && MenuUiRuntime.captureFrame() >= pending.firstFrame();
         // A requested viewport adds the resize gate, which can hold the job back for several
         // frames or fail it.
         if (requestCurrent && pending.viewport() != null) {
            requestCurrent = prepareViewport(client, pending);
         }
         if (requestCurrent) {
            pending.resize().readyFrame = MenuUiRuntime.captureFrame();
         }

         // pending.page() is only reached when requestCurrent is true, so pending is non-null
         // there. The artwork module gets the screen only when it resolves to the requested page;
         // otherwise it gets null.
         class_437 current = frameScreen;
         MenuUiArtwork.beginFrame(
            requestCurrent && current != null && client.method_18506() == null && resolvePage(current.getClass().getName(), pending.page()) != null
               ? current
               : null
         );
      }
   }

   // Resizes the window once, then waits until the viewport has been stable for two frames.
   private static boolean prepareViewport(class_310 client, Pending pending) {
      // Trace from a fresh ResizeState: the first call resizes and returns false, and the second
      // records the new viewport with a count of 0. The third call counts 1, and the fourth counts
      // 2 and reaches the size checks, so true comes on the fourth call at the earliest. Any
      // viewport change resets the count.
      MenuUiScreenshot.ResizeState resize = pending.resize();
      // The job fails if no screen is open, method_18506() is non-null, the screen has no such
      // page, or the screen differs from the one the resize started on. Failing completes the
      // future, and its callback clears pending.
      if (frameScreen == null || client.method_18506() != null || resolvePage(frameScreen.getClass().getName(), pending.page()) == null || resize.screen != null && resize.screen != frameScreen) {
         fail(pending, "Open the selected menu in Minecraft before changing its window size");
         return false;
      } else {
         try {
            if (resize.screen == null) {
               resize.screen = frameScreen;
               // MenuUiViewport.resize can throw IllegalArgumentException through previewSize when
               // the framebuffer would be too large; the catch below turns that into a failed job.
               MenuUiViewport.resize(client, pending.viewport());
               resize.viewport = null;
               return false;
            } else if (!frameViewport.equals(resize.viewport)) {
               resize.viewport = frameViewport;
               resize.stableFrames = 0;
               return false;
            } else if (++resize.stableFrames < 2) {
               return false;
            } else if (!frameViewport.matches(pending.viewport())) {
               fail(pending, "The display limited the window to " + frameViewport.windowWidth() + " × " + frameViewport.windowHeight() + ". Choose a smaller size.");
               return false;
            } else {
               // Even with a settled viewport, the main target's field_1482/field_1481 and the
               // screen's field_22789/field_22790 must equal the new framebuffer and GUI sizes.
               // Otherwise this returns false, and the next frame rechecks with the count at 3.
               class_276 main = client.method_1522();
               return main.field_1482 == frameViewport.width()
                  && main.field_1481 == frameViewport.height()
                  && frameScreen.field_22789 == frameViewport.guiWidth()
                  && frameScreen.field_22790 == frameViewport.guiHeight();
            }
         } catch (RuntimeException failed) {
            fail(pending, "This display cannot capture that window size; choose a smaller size");
            return false;
         }
      }
   }

   static boolean supports(String surface, String page) {
      // An unknown surface yields an empty set, so every page is unsupported for it.
      return SURFACES.getOrDefault(surface, Set.of()).contains(page);
   }

   /**
    * Returns null for unknown surfaces and unsupported pages. For "auto", wardrobe-entry wins when
    * it rendered this frame. Otherwise the alphabetically first page is used, so
    * WardrobeQuickMenuScreen gives "wardrobe" and SybevexActivityPreviewScreen gives
    * "activity-preview".
    */
   static String resolvePage(String surface, String page) {
      if (!"auto".equals(page)) {
         return supports(surface, page) ? page : null;
      } else if (supports(surface, "wardrobe-entry") && MenuUiRuntime.capturedThisFrame("wardrobe-entry")) {
         return "wardrobe-entry";
      } else {
         // Natural string order picks the first page; for example,
         // SybevexLocalNotificationTesterScreen resolves to "notification-tester". An unknown
         // surface gives an empty stream and therefore null.
         return SURFACES.getOrDefault(surface, Set.of()).stream().sorted().findFirst().orElse(null);
      }
   }

   /**
    * Accepts at most 256 bytes holding one JSON object, with a string "page" and an optional
    * "viewport" object of integer width and height. Any other field or value type, a duplicate
    * field, trailing tokens, or a viewport with page "auto" is rejected. Every IOException is
    * rethrown under one message with the detail kept as cause.
    */
   static MenuUiScreenshot.Request parseRequest(byte[] data) throws IOException {
      if (data.length > 256) {
         throw new IOException("Screenshot request is too large");
      } else {
         String page = null;
         MenuUiViewport.Size viewport = null;

         try (JsonParser parser = new JsonFactory().createParser(data)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
               throw new IOException("Invalid request");
            }

            HashSet<String> fields = new HashSet<>();

            while (parser.nextToken() != JsonToken.END_OBJECT) {
               // HashSet.add returns false on a repeated name, so {"page":"a","page":"b"} is
               // rejected.
               if (parser.currentToken() != JsonToken.FIELD_NAME || !fields.add(parser.currentName())) {
                  throw new IOException("Invalid fields");
               }

               String name = parser.currentName();
               JsonToken value = parser.nextToken();
               // A "page" whose value is not a string falls to the other branch and fails there,
               // because its name is not "viewport".
               if ("page".equals(name) && value == JsonToken.VALUE_STRING) {
                  page = parser.getText();
               } else {
                  if (!"viewport".equals(name) || value != JsonToken.START_OBJECT) {
                     throw new IOException("Invalid fields");
                  }

                  HashMap<String, Integer> dimensions = new HashMap<>();

                  while (parser.nextToken() != JsonToken.END_OBJECT) {
                     if (parser.currentToken() != JsonToken.FIELD_NAME) {
                        throw new IOException("Invalid viewport");
                     }

                     String dimension = parser.currentName();
                     // Each dimension may appear once and must be an integer token; for example,
                     // 1280.0 is a float token and is rejected.
                     if (!Set.of("width", "height").contains(dimension) || dimensions.containsKey(dimension) || parser.nextToken() != JsonToken.VALUE_NUMBER_INT) {
                        throw new IOException("Invalid viewport");
                     }

                     dimensions.put(dimension, parser.getIntValue());
                  }

                  // A missing dimension defaults to 0, which matches no preset; {"width":1280}
                  // alone therefore fails in preset().
                  viewport = MenuUiViewport.preset(dimensions.getOrDefault("width", 0), dimensions.getOrDefault("height", 0));
               }
            }

            // The page is checked by MenuUiLayoutStore.validPage, and parser.nextToken() must
            // return null, meaning nothing follows the closing brace.
            if (!MenuUiLayoutStore.validPage(page) || parser.nextToken() != null || viewport != null && "auto".equals(page)) {
               throw new IOException("Invalid page");
            } else {
               return new MenuUiScreenshot.Request(page, viewport);
            }
         } catch (IOException invalid) {
            // This also wraps the preset() message about unsupported window sizes, which is kept
            // only as the cause.
            throw new IOException("Capture needs a valid page and an optional supported window viewport", invalid);
         }
      }
   }

   static String parsePage(byte[] data) throws IOException {
      return parseRequest(data).page();
   }

   /**
    * The page must be "auto" or appear in some surface's set; anything else is refused before any
    * state changes. Only one job may exist: a pending job or a running readback makes this throw.
    * The timeout is 4 seconds, or 8 when a viewport resize must settle first.
    */
   public static CompletableFuture<String> request(byte[] body) throws IOException {
      MenuUiScreenshot.Request request = parseRequest(body);
      String page = request.page();
      if (!SybevexDevMode.enabled()) {
         throw new IOException("Edit mode is disabled");
      } else if ("auto".equals(page) || SURFACES.values().stream().anyMatch(pages -> pages.contains(page))) {
         long delayedFrames = MenuUiRuntime.captureFrame() + 1L;
         synchronized (LOCK) {
            if (pending == null && !readback) {
               MenuUiScreenshot.Pending request2 = new MenuUiScreenshot.Pending(page, request.viewport(), delayedFrames, new CompletableFuture<>(), new MenuUiScreenshot.ResizeState());
               pending = request2;
               request2.result()
                  .orTimeout((long)(request.viewport() == null ? 4 : 8), TimeUnit.SECONDS)
                  .whenComplete((text, error) -> {
                     synchronized (LOCK) {
                        if (pending == request2) {
                           pending = null;
                        }
                     }
                  });
               return request2.result();
            } else {
               throw new IOException("A screenshot is already in progress; try again shortly");
            }
         }
      } else {
         throw new IOException("This private or unsupported page uses the protected wireframe preview");
      }
   }

   /**
    * Fails and drops the outstanding job but leaves readback alone, so a readback already in
    * flight still counts down and clears it itself.
    */
   public static void clear() {
      synchronized (LOCK) {
         if (pending != null) {
            pending.result().completeExceptionally(new IOException("Screenshot session ended"));
         }

         pending = null;
      }
   }

   /**
    * Rejects non-positive sizes, any side over 8192, or more than 8,388,608 pixels, then shrinks
    * to fit 1920×1080 without enlarging. For example, 2560×1440 scales by 0.75 to 1920×1080, and
    * 3000×1000 scales by 0.64 to 1920×640. 8192×1 gives 1920×0, which Math.max lifts to 1920×1.
    */
   static int[] previewSize(int width, int height) {
      if (width <= 0 || height <= 0 || width > 8192 || height > 8192 || (long)width * height > 8388608L) {
         throw new IllegalArgumentException("Screenshot framebuffer exceeds the 8-megapixel limit");
      } else {
         double scale = Math.min(1.0, Math.min(1920.0 / width, 1080.0 / height));
         return new int[]{Math.max(1, (int)Math.round(width * scale)), Math.max(1, (int)Math.round(height * scale))};
      }
   }

   /**
    * Claims the frame marked by beginFrame by setting readback under the lock, then checks the
    * frame outside it. The live screen must equal frameScreen, method_18506() must be null, and
    * the resolved page must have rendered this frame. Layout, catalog and a clean background are
    * then taken, and the Capture is handed to afterGuiPrepared. On any failure, capture and
    * readback are reset and the job fails.
    */
   public static void beforeGui(class_310 client) {
      if (SybevexDevMode.enabled()) {
         boolean start;
         MenuUiScreenshot.Pending request;
         synchronized (LOCK) {
            request = pending;
            start = request != null
               && !readback
               && !request.result().isDone()
               && request.resize().readyFrame == MenuUiRuntime.captureFrame();
            if (start) {
               readback = true;
            }
         }

         if (start) {
            class_437 screen = client.field_1755;

            try {
               String page = screen == null ? null : resolvePage(screen.getClass().getName(), request.page());
               if (page == null || screen != frameScreen || client.method_18506() != null || !MenuUiRuntime.capturedThisFrame(page)) {
                  throw new IOException(
                     "Waiting for an open Sybevex menu. Private screens are not photographed; auto capture resumes on a supported menu."
                  );
               }

               String layout = MenuUiRuntime.captureLayoutJson();
               String catalog = MenuUiRuntime.catalogJson();
               class_276 target = MenuUiArtwork.cleanBackground();
               if (target == null) {
                  throw new IOException("The rendered menu has not supplied a clean scene");
               }

               // The output size comes from the background target's field_1482 and field_1481; an
               // oversized target throws IllegalArgumentException, whose message is passed to the
               // job.
               int[] dimensions = previewSize(target.field_1482, target.field_1481);
               MenuUiScreenshot.Capture current = new MenuUiScreenshot.Capture(
                  request, screen, page, dimensions[0], dimensions[1], frameViewport, layout, catalog
               );
               capture = current;
               // The home screen background is read after the GUI has been prepared.
               if (!"home-screen".equals(page)) {
                  readBackground(client, current, target, false);
               }
            } catch (Exception failed) {
               capture = null;
               synchronized (LOCK) {
                  readback = false;
               }

               // Only IOException and IllegalArgumentException messages reach the caller; any
               // other exception gets a generic message.
               fail(request, failed instanceof IOException || failed instanceof IllegalArgumentException ? failed.getMessage() : "Screenshot rendering failed; refresh again");
            }
         }
      }
   }

   /**
    * Rechecks the frame, reads the home-screen background from its own title target, and renders
    * the atlas for the page's artwork bounds. It records the layer list, then reads the atlas. Any
    * failure fails the job and counts down whichever of the two readback slots will not count down
    * on their own.
    */
   public static void afterGuiPrepared(class_310 client, GuiRenderState guiState) {
      MenuUiScreenshot.Capture current = capture;
      capture = null;
      if (current != null) {
         try {
            validateCapture(client, current);
            if ("home-screen".equals(current.page)) {
               readBackground(client, current, MenuUiArtwork.titleBackground(client, guiState), true);
            }

            MenuUiArtwork.Atlas atlas = MenuUiArtwork.render(client, guiState, MenuUiRuntime.artworkBounds(current.page));
            current.layers = atlas.layers();

            try {
               readArtwork(client, current, atlas.target());
            } catch (RuntimeException failure) {
               atlas.target().method_1238();
               throw failure;
            }
         } catch (Exception failure) {
            current.job
               .result()
               .completeExceptionally(new IOException("Artwork capture unavailable; retry on a supported menu", failure));
            // Count down the background slot if it was never queued, then the artwork slot.
            if (!current.backgroundQueued) {
               readbackFinished(current);
            }

            readbackFinished(current);
         }
      }
   }

   /**
    * Queues an asynchronous screenshot whose callback stores the pixels and counts down one slot.
    * backgroundQueued is set only after the queue call returns, which tells the failure path in
    * afterGuiPrepared whether to count this slot itself. A dedicated target belongs to this
    * capture and gets method_1238 after its callback, or at once if queuing throws.
    */
   private static void readBackground(class_310 client, MenuUiScreenshot.Capture current, class_276 target, boolean dedicated) {
      try {
         NativeTargets.screenshot(target, image -> {
            try {
               acceptPixels(client, current, image, false);
            } finally {
               if (dedicated) {
                  target.method_1238();
               }
            }
         });
         current.backgroundQueued = true;
      } catch (RuntimeException failure) {
         if (dedicated) {
            target.method_1238();
         }

         throw failure;
      }
   }

   /**
    * Reads the atlas synchronously; its pixels are premultiplied, hence the true flag. If the read
    * throws before acceptPixels runs, this path fails the job and counts down the artwork slot.
    * method_1238 runs on the layer in every case.
    */
   private static void readArtwork(class_310 client, MenuUiScreenshot.Capture current, class_276 layer) {
      try {
         class_1011 image = NativeTargets.read(layer, false);
         acceptPixels(client, current, image, true);
      } catch (Exception failure) {
         fail(current.job, "Artwork readback failed; retry on the menu");
         readbackFinished(current);
      } finally {
         layer.method_1238();
      }
   }

   /**
    * Runs at the start of afterGuiPrepared, inside each pixel callback, and once more on the
    * client thread before completion. A finished job, dev mode off, a switched screen, a non-null
    * method_18506(), layout JSON differing from MenuUiRuntime.json(), or a changed viewport all
    * abort the capture.
    */
   private static void validateCapture(class_310 client, MenuUiScreenshot.Capture current) throws IOException {
      if (current.job.result().isDone()
         || !SybevexDevMode.enabled()
         || client.field_1755 != current.screen
         || client.method_18506() != null
         || !current.layout.equals(MenuUiRuntime.json())
         || !current.viewport.equals(MenuUiViewport.current(client))) {
         throw new IOException("Screen, viewport or layout changed during capture");
      }
   }

   private static void acceptPixels(class_310 client, MenuUiScreenshot.Capture current, class_1011 pixels, boolean premultiplied) {
      // The image is closed on exit, and this slot is counted down in finally even after a
      // failure; the early return in the catch still runs that finally.
      try (class_1011 owned = pixels) {
         validateCapture(client, current);
         int[] values;
         // An image already at the output size is read directly. Otherwise method_4300 copies it
         // into a new width×height image, which is closed after its pixels are taken.
         if (pixels.method_4307() == current.width && pixels.method_4323() == current.height) {
            values = NativePixels.pixels(pixels);
         } else {
            try (class_1011 scaled = new class_1011(current.width, current.height, false)) {
               pixels.method_4300(0, 0, pixels.method_4307(), pixels.method_4323(), scaled);
               values = NativePixels.pixels(scaled);
            }
         }

         if (premultiplied) {
            for (int index = 0; index < values.length; index++) {
               values[index] = straightAlpha(values[index]);
            }

            current.artwork = values;
         } else {
            current.background = values;
         }
      } catch (Exception failure) {
         fail(current.job, "Screen changed or artwork readback failed; retry on the menu");
         return;
      } finally {
         readbackFinished(current);
      }
   }

   // Once both readbacks are done, encodes off-thread and completes the job on the client thread.
   private static void readbackFinished(MenuUiScreenshot.Capture current) {
      synchronized (LOCK) {
         if (--current.remaining != 0) {
            return;
         }

         if (current.job.result().isDone()) {
            readback = false;
            return;
         }

         try {
            ENCODER.execute(() -> {
               try {
                  String encoded = encode(
                     current.page,
                     current.width,
                     current.height,
                     current.viewport,
                     current.background,
                     current.artwork,
                     current.layers,
                     System.currentTimeMillis(),
                     current.layout,
                     current.catalog
                  );
                  // Completion goes through the client's execute so validateCapture reads client
                  // state from the client thread. A change during encoding fails the job instead
                  // of delivering stale pixels.
                  class_310.method_1551().execute(() -> {
                     try {
                        validateCapture(class_310.method_1551(), current);
                        current.job.result().complete(encoded);
                     } catch (IOException changed) {
                        fail(current.job, changed.getMessage());
                     } finally {
                        synchronized (LOCK) {
                           readback = false;
                        }
                     }
                  });
               } catch (Exception failed) {
                  fail(current.job, "Artwork encoding failed or exceeded its budget; retry on the menu");
                  synchronized (LOCK) {
                     readback = false;
                  }
               }
            });
         } catch (RejectedExecutionException busy) {
            // This runs inside the synchronized block, so readback is cleared under LOCK here as
            // well.
            readback = false;
            current.job.result().completeExceptionally(new IOException("Artwork encoder is busy; retry shortly", busy));
         }
      }
   }

   // Converts a premultiplied ARGB pixel to straight alpha.
   static int straightAlpha(int pixel) {
      // Channels are rounded by adding alpha/2 before dividing. For alpha 128 and red 64:
      // (64*255+64)/128 = 128. Math.min caps channels that exceed alpha; red 200 at alpha 128
      // would give 398, kept at 255.
      int alpha = pixel >>> 24;
      if (alpha == 0) {
         return 0;
      } else if (alpha == 255) {
         return pixel;
      } else {
         int red = Math.min(255, ((pixel >> 16 & 0xFF) * 255 + alpha / 2) / alpha);
         int green = Math.min(255, ((pixel >> 8 & 0xFF) * 255 + alpha / 2) / alpha);
         int blue = Math.min(255, ((pixel & 0xFF) * 255 + alpha / 2) / alpha);
         return alpha << 24 | red << 16 | green << 8 | blue;
      }
   }

   private static void fail(MenuUiScreenshot.Pending request, String message) {
      request.result().completeExceptionally(new IOException(message));
   }

   /**
    * The background PNG is encoded first, and the atlas gets only the bytes left; a 3,000,000-byte
    * background leaves the atlas 1,194,304. Layout, catalog and the rect JSON are written raw, so
    * they must already be valid JSON. Both images are written as base64 strings.
    */
   static String encode(
      String page,
      int width,
      int height,
      MenuUiViewport viewport,
      int[] pixels,
      int[] artworkPixels,
      List<MenuUiArtwork.Layer> layers,
      long capturedAtMillis,
      String layout,
      String catalog
   ) throws IOException {
      byte[] image = png(width, height, pixels, MAXIMUM_PNG_BYTES);
      byte[] atlas = png(width, height, artworkPixels, MAXIMUM_PNG_BYTES - image.length);
      StringWriter text = new StringWriter();

      try (JsonGenerator json = new JsonFactory().createGenerator(text)) {
         json.writeStartObject();
         json.writeStringField("schemaVersion", "sybevex.menu-mockup.v2");
         json.writeStringField("page", page);
         json.writeNumberField("width", width);
         json.writeNumberField("height", height);
         viewport.write(json);
         json.writeNumberField("capturedAt", capturedAtMillis);
         json.writeFieldName("png");
         json.writeBinary(image);
         json.writeFieldName("atlas");
         json.writeBinary(atlas);
         json.writeArrayFieldStart("layers");

         for (MenuUiArtwork.Layer layer : layers) {
            json.writeStartObject();
            json.writeStringField("id", layer.id());
            json.writeFieldName("bounds");
            json.writeRawValue(MenuUiLayoutStore.rectJson(layer.bounds()));
            json.writeFieldName("sprite");
            json.writeRawValue(MenuUiLayoutStore.rectJson(layer.sprite()));
            json.writeEndObject();
         }

         json.writeEndArray();
         json.writeFieldName("layout");
         json.writeRawValue(layout);
         json.writeFieldName("catalog");
         json.writeRawValue(catalog);
         json.writeEndObject();
      }

      return text.toString();
   }

   private static byte[] png(int width, int height, int[] pixels, int maximum) throws IOException {
      // The 1920×1080 cap matches what previewSize produces, and the pixel array must hold exactly
      // width*height values. Type 2 is BufferedImage.TYPE_INT_ARGB.
      if (width > 0 && height > 0 && width <= 1920 && height <= 1080 && pixels.length == (long)width * height) {
         BufferedImage image = new BufferedImage(width, height, 2);
         image.setRGB(0, 0, width, height, pixels, 0, width);
         // Rejects output as soon as it would exceed the byte budget.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] output, int offset, int length) {
               // The IllegalArgumentException escapes encode and lands in readbackFinished's
               // catch, which reports the budget failure.
               if ((long)this.size() + length > maximum) {
                  throw new IllegalArgumentException("Screenshot exceeds PNG budget");
               } else {
                  super.write(output, offset, length);
               }
            }

            @Override
            public synchronized void write(int value) {
               // A single byte is refused once the stream already holds the maximum, so a budget
               // of 0 fails on the first byte.
               if (this.size() >= maximum) {
                  throw new IllegalArgumentException("Screenshot exceeds PNG budget");
               } else {
                  super.write(value);
               }
            }
         };

         try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
            ImageIO.write(image, "png", output);
         }

         return bytes.toByteArray();
      } else {
         throw new IOException("Invalid screenshot dimensions");
      }
   }

   /**
    * Holds one capture's state across beforeGui, afterGuiPrepared, the background callback and the
    * encoder. background and artwork are filled by acceptPixels, and layers stays empty unless the
    * atlas rendered.
    */
   private static final class Capture {
      final MenuUiScreenshot.Pending job;
      final class_437 screen;
      final String page;
      final String layout;
      final String catalog;
      final int width;
      final int height;
      final MenuUiViewport viewport;
      int[] background;
      int[] artwork;
      /**
       * Readback slots still outstanding: one for the background and one for the artwork;
       * decremented only under LOCK.
       */
      int remaining = 2;
      List<MenuUiArtwork.Layer> layers = List.of();
      /**
       * Set once the background screenshot was queued without throwing; read only by
       * afterGuiPrepared's failure path.
       */
      boolean backgroundQueued;

      Capture(
         MenuUiScreenshot.Pending job,
         class_437 screen,
         String page,
         int width,
         int height,
         MenuUiViewport viewport,
         String layout,
         String catalog
      ) {
         this.job = job;
         this.screen = screen;
         this.page = page;
         this.width = width;
         this.height = height;
         this.viewport = viewport;
         this.layout = layout;
         this.catalog = catalog;
      }
   }

   static record Request(String page, MenuUiViewport.Size viewport) {
   }

   /**
    * firstFrame is the earliest frame counter at which beginFrame may start. result is the future
    * returned to the caller, and resize tracks the window resize for a viewport request.
    */
   private static record Pending(String page, MenuUiViewport.Size viewport, long firstFrame, CompletableFuture<String> result, MenuUiScreenshot.ResizeState resize) {
   }

   /**
    * screen is where the resize began, viewport is the last size seen, and stableFrames counts
    * consecutive unchanged frames. readyFrame stays -1 until beginFrame marks a frame as due.
    */
   private static final class ResizeState {
      class_437 screen;
      MenuUiViewport viewport;
      int stableFrames;
      long readyFrame = -1L;
   }
}

/*
 * Draws rounded rectangles filled with a two-colour gradient. Each distinct normalized Key is
 * rasterized to ARGB pixels once and turned into a resident through the factory; later calls blit
 * that resident. Residents live in an access-ordered map bounded by entry count and a
 * 4-bytes-per-pixel estimate. A resident evicted between beginFrame and endFrame is closed two
 * frames later, and otherwise at once. Angle 90 uses banded rows with hard corners, while other
 * angles are shaded per pixel with antialiased corners.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_332;

/** Bounded retained-mode textures for rounded gradients. */
final class SybevexRoundedGradientTextureCache implements AutoCloseable {
  static final int DEFAULT_MAX_ENTRIES = 256;
  /**
   * Counted at 4 bytes per pixel, so 8 MiB holds, for example, 2048 textures of 32 × 32.
   */
  static final long DEFAULT_MAX_BYTES = 8L * 1024L * 1024L;

  private static final int MAX_DIMENSION = 4096;
  /**
   * key() rejects larger sizes: 4096 × 1024 (exactly 4M pixels) passes, but 4096 × 4096 does not.
   */
  private static final long MAX_PIXELS = 4L * 1024L * 1024L;
  /**
   * A resident retired during frame N is closed by the beginFrame call that starts frame N + 2.
   */
  private static final long DEFERRED_CLOSE_FRAMES = 2L;

  @FunctionalInterface
  interface Rasterizer {
    int[] rasterize(Key key);
  }

  interface Resident extends AutoCloseable {
    void blit(class_332 graphics, int left, int top, int right, int bottom);

    @Override
    void close();
  }

  @FunctionalInterface
  interface ResidentFactory {
    Resident create(Key key, int[] argbPixels);
  }

  record Key(int width, int height, int radius, int startRgb, int endRgb, int angleDegrees) {}

  private record Retired(long closeAtFrame, Resident resident) {}

  private final int maxEntries;
  private final long maxBytes;
  private final Rasterizer rasterizer;
  private final ResidentFactory residentFactory;
  /**
   * Access order makes eviction start with the least recently drawn gradient.
   */
  private final LinkedHashMap<Key, Resident> residents = new LinkedHashMap<>(16, 0.75F, true);
  private final Deque<Retired> retired = new ArrayDeque<>();
  private long residentBytes;
  private long frame;
  /**
   * True only between beginFrame and endFrame; retire uses it to choose between deferred and
   * immediate closing.
   */
  private boolean frameOpen;

  SybevexRoundedGradientTextureCache() {
    this(
        DEFAULT_MAX_ENTRIES,
        DEFAULT_MAX_BYTES,
        SybevexRoundedGradientTextureCache::rasterize,
        SybevexRoundedGradientTextureCache::createTextureResident);
  }

  /**
   * Both limits must be at least 1, or an IllegalArgumentException is thrown.
   */
  SybevexRoundedGradientTextureCache(
      int maxEntries, long maxBytes, Rasterizer rasterizer, ResidentFactory residentFactory) {
    if (maxEntries < 1) {
      throw new IllegalArgumentException("maxEntries must be positive");
    }
    if (maxBytes < 1L) {
      throw new IllegalArgumentException("maxBytes must be positive");
    }
    this.maxEntries = maxEntries;
    this.maxBytes = maxBytes;
    this.rasterizer = Objects.requireNonNull(rasterizer, "rasterizer");
    this.residentFactory = Objects.requireNonNull(residentFactory, "residentFactory");
  }

  /**
   * The frame is incremented before retired entries are released, so entries due at the new frame
   * number are closed now.
   */
  void beginFrame() {
    frame++;
    frameOpen = true;
    releaseRetiredTextures();
  }

  void endFrame() {
    frameOpen = false;
  }

  boolean render(
      class_332 graphics,
      int left,
      int top,
      int right,
      int bottom,
      int radius,
      int startRgb,
      int endRgb) {
    return render(graphics, left, top, right, bottom, radius, startRgb, endRgb, 90);
  }

  /**
   * A null key (empty or oversized rectangle) returns false and draws nothing. On a miss the new
   * resident goes to the map's tail and evictToBounds removes older entries first, so it is still
   * open when blitted.
   */
  boolean render(
      class_332 graphics,
      int left,
      int top,
      int right,
      int bottom,
      int radius,
      int startRgb,
      int endRgb,
      int angleDegrees) {
    Key key = key(right - left, bottom - top, radius, startRgb, endRgb, angleDegrees);
    if (key == null) {
      return false;
    }
    Resident resident = residents.get(key);
    if (resident == null) {
      int[] pixels = rasterizer.rasterize(key);
      if (pixels.length != key.width() * key.height()) {
        throw new IllegalStateException("Gradient rasterizer returned an invalid pixel count");
      }
      resident = Objects.requireNonNull(residentFactory.create(key, pixels), "residentFactory returned null");
      residents.put(key, resident);
      residentBytes += byteSize(key);
      evictToBounds();
    }
    resident.blit(graphics, left, top, right, bottom);
    return true;
  }

  static Key key(int width, int height, int radius, int startRgb, int endRgb) {
    return key(width, height, radius, startRgb, endRgb, 90);
  }

  static Key key(int width, int height, int radius, int startRgb, int endRgb, int angleDegrees) {
    // The product is taken in long arithmetic so large sizes compare correctly instead of
    // overflowing int.
    long pixels = (long) width * (long) height;
    if (width <= 0
        || height <= 0
        || width > MAX_DIMENSION
        || height > MAX_DIMENSION
        || pixels > MAX_PIXELS) {
      return null;
    }
    // The radius is capped at half the height. For example height 10 with radius 8 becomes 5, and
    // any radius of 0 or less becomes 0.
    int normalizedRadius = radius <= 0 ? 0 : Math.min(radius, Math.max(1, height / 2));
    return new Key(
        width, height, normalizedRadius, startRgb & 0x00FF_FFFF, endRgb & 0x00FF_FFFF,
        Math.floorMod(angleDegrees, 360));
  }

  /** Rasterizes ARGB pixels; horizontal gradients become opaque colour runs with transparent corners. */
  static int[] rasterize(Key key) {
    if (key.angleDegrees() != 90) {
      return rasterizeAngled(key);
    }
    int[] pixels = new int[key.width() * key.height()];
    for (int y = 0; y < key.height(); y++) {
      int inset = roundedInset(key.radius(), y, key.height());
      int visibleLeft = inset;
      int visibleRight = key.width() - inset;
      int visibleWidth = Math.max(0, visibleRight - visibleLeft);
      // Each row is split into at most 32 solid colour bands.
      int steps = Math.min(32, visibleWidth);
      for (int step = 0; step < steps; step++) {
        int x1 = visibleLeft + visibleWidth * step / steps;
        int x2 = visibleLeft + visibleWidth * (step + 1) / steps;
        // The ratio uses the band centre measured against the full width, so rounded rows match
        // square rows in colour. Width 1 returns 0 and avoids dividing by zero.
        double ratio = key.width() == 1
            ? 0.0D
            : Math.min(1.0D, Math.max(0.0D, ((x1 + x2) / 2.0D) / (key.width() - 1.0D)));
        int color = 0xFF00_0000 | interpolate(key.startRgb(), key.endRgb(), ratio);
        for (int x = x1; x < x2; x++) {
          pixels[y * key.width() + x] = color;
        }
      }
    }
    return pixels;
  }

  /**
   * Alpha comes from corner coverage and colour from the ratio at the pixel centre. Pixels with no
   * coverage stay 0.
   */
  private static int[] rasterizeAngled(Key key) {
    int[] pixels = new int[key.width() * key.height()];
    for (int y = 0; y < key.height(); y++) {
      for (int x = 0; x < key.width(); x++) {
        int alpha = roundedCoverage(key, x, y);
        if (alpha == 0) {
          continue;
        }
        int color = interpolate(
            key.startRgb(),
            key.endRgb(),
            gradientRatio(key, x + 0.5D, y + 0.5D));
        pixels[y * key.width() + x] = alpha << 24 | color;
      }
    }
    return pixels;
  }

  /**
   * Pixels in the central cross get full alpha. Corner pixels are sampled on a 4 × 4 grid against
   * the nearest corner circle and rounded: 8 of 16 inside gives (2040 + 8) / 16 = 128.
   */
  private static int roundedCoverage(Key key, int x, int y) {
    int radius = key.radius();
    if (radius == 0 || (x >= radius && x < key.width() - radius)
        || (y >= radius && y < key.height() - radius)) {
      return 255;
    }
    int inside = 0;
    int samples = 4;
    for (int sampleY = 0; sampleY < samples; sampleY++) {
      for (int sampleX = 0; sampleX < samples; sampleX++) {
        double pointX = x + (sampleX + 0.5D) / samples;
        double pointY = y + (sampleY + 0.5D) / samples;
        // The circle centre is chosen for each sample point, not for each pixel.
        double centerX = pointX < radius ? radius : key.width() - radius;
        double centerY = pointY < radius ? radius : key.height() - radius;
        double dx = pointX - centerX;
        double dy = pointY - centerY;
        if (dx * dx + dy * dy <= radius * (double) radius) {
          inside++;
        }
      }
    }
    return (inside * 255 + samples * samples / 2) / (samples * samples);
  }

  /**
   * Direction (sin, -cos) points up at 0° and right at 90°, with y growing downward. extent is
   * half the rectangle's length along that direction, so the ratio runs from 0 at one edge to 1 at
   * the other. At 90° it is 0 at x = 0 and 1 at x = width.
   */
  private static double gradientRatio(Key key, double x, double y) {
    double angle = Math.toRadians(key.angleDegrees());
    double directionX = Math.sin(angle);
    double directionY = -Math.cos(angle);
    double extent =
        (Math.abs(directionX) * key.width() + Math.abs(directionY) * key.height()) / 2.0D;
    if (extent == 0.0D) {
      return 0.0D;
    }
    double projection =
        (x - key.width() / 2.0D) * directionX + (y - key.height() / 2.0D) * directionY;
    return Math.min(1.0D, Math.max(0.0D, 0.5D + projection / (2.0D * extent)));
  }

  int residentCount() {
    return residents.size();
  }

  long residentBytes() {
    return residentBytes;
  }

  int retiredCount() {
    return retired.size();
  }

  @Override
  public void close() {
    clear();
  }

  /**
   * Every resident, current or retired, is closed even when some throw. The first failure is
   * rethrown after the state is reset, with later failures added as suppressed. The frame counter
   * is not reset.
   */
  void clear() {
    frameOpen = false;
    residentBytes = 0L;
    RuntimeException closeFailure = null;
    for (Resident resident : residents.values()) {
      closeFailure = closeResident(resident, closeFailure);
    }
    residents.clear();
    while (!retired.isEmpty()) {
      closeFailure = closeResident(retired.removeFirst().resident(), closeFailure);
    }
    if (closeFailure != null) {
      throw closeFailure;
    }
  }

  /**
   * The byte limit does not apply once a single entry remains, so one oversized gradient can stay
   * resident.
   */
  private void evictToBounds() {
    Iterator<Map.Entry<Key, Resident>> entries = residents.entrySet().iterator();
    while (entries.hasNext()
        && (residents.size() > maxEntries
            || residentBytes > maxBytes && residents.size() > 1)) {
      Map.Entry<Key, Resident> eldest = entries.next();
      entries.remove();
      residentBytes -= byteSize(eldest.getKey());
      retire(eldest.getValue());
    }
  }

  private void retire(Resident resident) {
    if (frameOpen) {
      retired.addLast(new Retired(frame + DEFERRED_CLOSE_FRAMES, resident));
    } else {
      resident.close();
    }
  }

  /**
   * closeAtFrame never decreases along the deque because frame only grows, so the loop can stop at
   * the first entry that is not yet due.
   */
  private void releaseRetiredTextures() {
    while (!retired.isEmpty() && retired.peekFirst().closeAtFrame() <= frame) {
      retired.removeFirst().resident().close();
    }
  }

  private static long byteSize(Key key) {
    // Example: a 100 × 20 gradient counts 8000 bytes.
    return (long) key.width() * (long) key.height() * 4L;
  }

  private static RuntimeException closeResident(Resident resident, RuntimeException earlier) {
    try {
      resident.close();
    } catch (RuntimeException failure) {
      if (earlier == null) {
        return failure;
      }
      earlier.addSuppressed(failure);
    }
    return earlier;
  }

  /**
   * Pixels are copied into the native image one at a time. Once the texture owns the image, the
   * local is nulled; if anything throws before that, finally closes the image. Angled gradients
   * are drawn with linear filtering and horizontal ones with nearest filtering.
   */
  private static Resident createTextureResident(Key key, int[] pixels) {
    class_1011 image = new class_1011(key.width(), key.height(), true);
    try {
      for (int y = 0; y < key.height(); y++) {
        for (int x = 0; x < key.width(); x++) {
          NativePixels.set(image, x, y, pixels[y * key.width() + x]);
        }
      }
      class_1043 texture = new NativeDynamicTexture(
          () -> "Sybevex Social rounded gradient " + key.width() + "x" + key.height(),
          image);
      image = null;
      return new TextureResident(texture, key.width(), key.height(), key.angleDegrees() != 90);
    } finally {
      if (image != null) {
        image.close();
      }
    }
  }

  private record TextureResident(class_1043 texture, int width, int height, boolean smooth) implements Resident {
    @Override
    public void blit(class_332 graphics, int left, int top, int right, int bottom) {
      NativeGuiTextureBlit.blit(
          graphics,
          texture.method_4624(),
          smooth ? NativeTextureFilter.LINEAR : NativeTextureFilter.NEAREST,
          left,
          top,
          right,
          bottom,
          0.5F / width,
          (width - 0.5F) / width,
          0.5F / height,
          (height - 0.5F) / height);
    }

    @Override
    public void close() {
      texture.close();
    }
  }

  /**
   * Example with radius 4 and height 10: row 0 has edgeDistance 0 and yOffset 3, the half width is
   * floor(sqrt(16 − 9)) = 2, so the inset is 2. Row 3 has yOffset 0 and inset 0.
   */
  private static int roundedInset(int radius, int row, int height) {
    if (radius <= 0 || height <= 0 || row < 0 || row >= height) {
      return 0;
    }
    int cornerRadius = Math.min(radius, Math.max(1, height / 2));
    int edgeDistance = Math.min(row, height - row - 1);
    if (edgeDistance >= cornerRadius) {
      return 0;
    }
    int yOffset = cornerRadius - edgeDistance - 1;
    return Math.max(0, cornerRadius - circleHalfWidth(cornerRadius, yOffset));
  }

  private static int circleHalfWidth(int radius, int yOffset) {
    if (radius < 0 || Math.abs(yOffset) > radius) {
      return -1;
    }
    return (int) Math.floor(Math.sqrt((double) radius * radius - (double) yOffset * yOffset));
  }

  /**
   * Each channel is mixed linearly and rounded. Halfway from 0x000000 to 0xFF0000 gives red
   * round(127.5) = 128.
   */
  private static int interpolate(int start, int end, double ratio) {
    int red = (int) Math.round(((start >> 16) & 0xFF) * (1.0D - ratio) + ((end >> 16) & 0xFF) * ratio);
    int green = (int) Math.round(((start >> 8) & 0xFF) * (1.0D - ratio) + ((end >> 8) & 0xFF) * ratio);
    int blue = (int) Math.round((start & 0xFF) * (1.0D - ratio) + (end & 0xFF) * ratio);
    return red << 16 | green << 8 | blue;
  }
}

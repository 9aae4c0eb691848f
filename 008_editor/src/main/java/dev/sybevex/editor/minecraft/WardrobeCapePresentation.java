/*
 * Builds an immutable slideshow of cape textures and maps elapsed time to a position in it. Each
 * product's textures are shown twice in a row, first as a cape and then as an elytra. Products and
 * textures reject bad input when they are built. sequence bounds the product list and numbers
 * every entry with its index and the overall total, which progressLabel turns into text.
 * cycleIndex takes the sequence size and the elapsed nanoseconds, moves one entry per step and
 * wraps around.
 */
package dev.sybevex.editor.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class WardrobeCapePresentation {
    public static final long STEP_NANOS = 4_000_000_000L;

    static final int MAXIMUM_PRODUCTS = 512;
    static final int MAXIMUM_TEXTURES_PER_PRODUCT = 10;
    /**
     * Equals 512 products times 10 textures times 2 views, so the largest valid input just fits.
     */
    static final int MAXIMUM_ENTRIES = 10_240;

    private WardrobeCapePresentation() {
    }

    public enum View {
        CAPE("Cape"),
        ELYTRA("Elytra");

        private final String label;

        View(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public record Texture(String id, String label) {
        public Texture {
            requireText(id, "texture id");
            requireText(label, "texture label");
        }
    }

    public record Product<T>(
        String id,
        String label,
        T value,
        List<Texture> textures
    ) {
        public Product {
            requireText(id, "product id");
            requireText(label, "product label");
            Objects.requireNonNull(value, "value");
            // The copy keeps the texture list from changing after validation; List.copyOf also
            // throws on null elements.
            textures = List.copyOf(Objects.requireNonNull(textures, "textures"));
            if (
                textures.isEmpty()
                    || textures.size() > MAXIMUM_TEXTURES_PER_PRODUCT
            ) {
                throw new IllegalArgumentException(
                    "Cape product texture count is outside the limit"
                );
            }
        }
    }

    public record Entry<T>(
        Product<T> product,
        Texture texture,
        View view,
        int index,
        int total
    ) {
        public Entry {
            Objects.requireNonNull(product, "product");
            Objects.requireNonNull(texture, "texture");
            Objects.requireNonNull(view, "view");
            if (index < 0 || total < 1 || index >= total) {
                throw new IllegalArgumentException("Cape presentation progress is invalid");
            }
        }

        public String progressLabel() {
            // A texture whose id is "default" is described by the product label alone.
            String context = "default".equals(texture.id())
                ? product.label()
                : product.label() + " / " + texture.label();
            // The context is added only when there are more than two entries; for example, one
            // product with one texture gives "Cape 1/2" with no context.
            return view.label()
                + " "
                + (index + 1)
                + "/"
                + total
                + (total > 2 ? " | " + context : "");
        }
    }

    public static <T> List<Entry<T>> sequence(List<Product<T>> products) {
        List<Product<T>> checked = List.copyOf(Objects.requireNonNull(products, "products"));
        if (checked.isEmpty() || checked.size() > MAXIMUM_PRODUCTS) {
            throw new IllegalArgumentException("Cape product count is outside the limit");
        }
        // The sum cannot overflow, since it is at most 512 products times 10 textures times 2.
        int total = checked.stream()
            .mapToInt(product -> product.textures().size() * 2)
            .sum();
        if (total > MAXIMUM_ENTRIES) {
            throw new IllegalArgumentException("Cape sequence is too large");
        }
        List<Entry<T>> output = new ArrayList<>(total);
        for (Product<T> product : checked) {
            for (Texture texture : product.textures()) {
                // Reading output.size() before each add makes the index run 0, 1, 2 and so on, so
                // cape entries take even indexes and elytra entries odd ones.
                output.add(new Entry<T>(product, texture, View.CAPE, output.size(), total));
                output.add(new Entry<T>(product, texture, View.ELYTRA, output.size(), total));
            }
        }
        return List.copyOf(output);
    }

    static int cycleIndex(int entryCount, long elapsedNanos) {
        if (entryCount < 1 || entryCount > MAXIMUM_ENTRIES) {
            throw new IllegalArgumentException("Cape entry count is outside the limit");
        }
        // Negative times count as zero. For example, 6 entries at 25 seconds gives step 6, and 6
        // mod 6 is 0, so the cycle is back at the first entry.
        return (int) Math.floorMod(
            Math.floorDiv(Math.max(0L, elapsedNanos), STEP_NANOS),
            (long) entryCount
        );
    }

    private static void requireText(String value, String label) {
        // isBlank also rejects strings made only of whitespace.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
    }
}

/*
 * Turns one V3 authored particle resource, read as nested JSON maps and lists, into a
 * CosmeticEffects.Particle, pulling its PNG texture from the root document's textures array. parse
 * first checks the export flags, then reads the appearance block (texture, UV regions, RGBA curve)
 * and the emitter block (lifetime and speed pairs, size curve, physics), and builds the particle
 * from both. The private helpers each check one JSON shape and throw EditorImportException with a
 * field label. IllegalArgumentException from the CosmeticEffects constructors is also rewrapped,
 * so callers see only EditorImportException.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Vector3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SybevexAuthoredParticleParser {
    private SybevexAuthoredParticleParser() {}

    static CosmeticEffects.Particle parse(String id,
                                          Map<String, Object> resource,
                                          Map<String, Object> root)
            throws EditorImportException {
        // The resource must be a runtime-exported reference with no raw media, and each flag read
        // here must be a real boolean or bool throws. Because of short-circuiting, a true
        // referenceOnly rejects the resource before rawMediaIncluded is read.
        if (bool(resource, "referenceOnly") || bool(resource, "rawMediaIncluded")
                || !bool(resource, "runtimeExport")) {
            throw new EditorImportException(
                    "V3 authored particles must be runtime-exported texture references");
        }
        String profileId = token(text(resource, "profileId", "particle profile"));
        Map<String, Object> appearance = object(resource.get("appearance"), "particle appearance");
        Map<String, Object> emitter = object(resource.get("emitter"), "particle emitter");
        // The texture UUID in the appearance block must match an entry in the root document's
        // textures list, not one inside the resource.
        Texture texture = texture(root, text(appearance, "textureUuid", "particle texture UUID"));
        List<CosmeticEffects.UvRegion> regions = new ArrayList<>();
        for (Object rawRegion : array(appearance.get("uvRegions"), "particle UV regions")) {
            List<Object> values = array(rawRegion, "particle UV region");
            // Each region is a four-element list read as x, y, width and height, and every element
            // must be a whole number.
            if (values.size() != 4) {
                throw new EditorImportException(
                        "V3 particle UV regions contain four integers");
            }
            regions.add(new CosmeticEffects.UvRegion(
                    integer(values.get(0), "particle UV x"),
                    integer(values.get(1), "particle UV y"),
                    integer(values.get(2), "particle UV width"),
                    integer(values.get(3), "particle UV height")));
        }
        List<CosmeticEffects.RgbaStop> stops = new ArrayList<>();
        for (Object rawStop : array(appearance.get("rgbaCurve"), "particle RGBA curve")) {
            Map<String, Object> stop = object(rawStop, "particle RGBA stop");
            List<Object> values = array(stop.get("rgba"), "particle RGBA value");
            // Each stop pairs an "at" time with a four-number rgba list, in red, green, blue,
            // alpha order.
            if (values.size() != 4) {
                throw new EditorImportException(
                        "V3 particle RGBA values contain four numbers");
            }
            stops.add(new CosmeticEffects.RgbaStop(number(stop.get("at"), "particle RGBA time"),
                    number(values.get(0), "particle red"),
                    number(values.get(1), "particle green"),
                    number(values.get(2), "particle blue"),
                    number(values.get(3), "particle alpha")));
        }
        // Declared outside the try so it can be assigned inside it and still used after it. Only
        // IllegalArgumentException from the constructor is caught here; a bad enum name already
        // fails inside enumValue as EditorImportException.
        final CosmeticEffects.ParticleAppearance paletteAppearance;
        try {
            paletteAppearance = new CosmeticEffects.ParticleAppearance(
                    texture.uuid(), texture.png(), texture.width(), texture.height(), regions,
                    enumValue(CosmeticEffects.ParticleMaterial.class,
                            text(appearance, "material", "particle material"), "particle material"),
                    enumValue(CosmeticEffects.ParticleFacing.class,
                            text(appearance, "facing", "particle facing"), "particle facing"),
                    appearance.get("rgbaInput") == null ? CosmeticEffects.ParticleColorInput.AGE
                            : particleColorInput(text(appearance, "rgbaInput", "particle RGBA input")),
                    stops);
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("V3 particle appearance is invalid", failure);
        }
        List<Object> lifetime = array(emitter.get("particleLifetimeSeconds"),
                "particle lifetime");
        List<Object> speed = array(emitter.get("speed"), "particle speed");
        // Both lists are [minimum, maximum] pairs, read by index 0 and 1 further down.
        if (lifetime.size() != 2 || speed.size() != 2) {
            throw new EditorImportException(
                    "V3 particle speed and lifetime each contain minimum and maximum values");
        }
        List<Double> size = new ArrayList<>();
        for (Object value : array(emitter.get("sizeCurve"), "particle size curve")) {
            size.add(number(value, "particle size"));
        }
        try {
            CosmeticEffects.EmissionMode emission = enumValue(CosmeticEffects.EmissionMode.class,
                    text(emitter, "emission", "particle emission"), "particle emission");
            // With no collision block, an empty map makes every optional read below use its
            // fallback: collision off, drag 0.0, radius 0.1, restitution 0.0 and no expiry on
            // contact.
            Map<String, Object> collisionObject = emitter.get("collision") == null
                    ? Map.of()
                    : object(emitter.get("collision"), "particle collision");
            CosmeticEffects.ParticlePhysics physics = new CosmeticEffects.ParticlePhysics(
                    integer(emitter.get("startDelayMs"), "particle start delay"),
                    emission,
                    integer(emitter.get("instantCount"), "particle instant count"),
                    enumValue(CosmeticEffects.EmitterShape.class,
                            text(emitter, "shape", "particle emitter shape"), "particle emitter shape"),
                    vector(emitter.get("halfDimensions"), "particle half dimensions"),
                    number(emitter.get("radius"), "particle radius"),
                    bool(emitter, "surfaceOnly"),
                    enumValue(CosmeticEffects.DirectionMode.class,
                            text(emitter, "direction", "particle direction"), "particle direction"),
                    number(speed.get(0), "particle minimum speed"),
                    number(speed.get(1), "particle maximum speed"),
                    vector(emitter.get("accelerationMin"), "particle minimum acceleration"),
                    vector(emitter.get("accelerationMax"), "particle maximum acceleration"),
                    number(emitter.get("linearDrag"), "particle drag"),
                    optionalBool(collisionObject, "enabled", false),
                    optionalNumber(collisionObject, "drag", 0.0, "particle collision drag"),
                    optionalNumber(collisionObject, "radius", 0.1,
                            "particle collision radius"),
                    optionalNumber(collisionObject, "restitution", 0.0,
                            "particle collision restitution"),
                    optionalBool(collisionObject, "expireOnContact", false),
                    number(lifetime.get(0), "particle minimum lifetime"),
                    number(lifetime.get(1), "particle maximum lifetime"),
                    size,
                    enumValue(CosmeticEffects.EmitterLifetime.class,
                            text(emitter, "lifetime", "particle emitter lifetime"),
                            "particle emitter lifetime"),
                    vector(emitter.get("offset"), "particle emitter offset"));
            // The first RGBA stop also supplies the particle's base red, green, blue and alpha
            // values.
            CosmeticEffects.RgbaStop first = stops.getFirst();
            return new CosmeticEffects.Particle(id, profileId,
                    integer(emitter.get("maxActive"), "particle active cap"),
                    integer(emitter.get("durationMs"), "particle duration"),
                    number(emitter.get("ratePerSecond"), "particle emission rate"),
                    number(emitter.get("size"), "particle size"),
                    first.red(), first.green(), first.blue(), first.alpha(),
                    vector(emitter.get("localVelocity"), "particle local velocity"),
                    physics, paletteAppearance);
        } catch (IllegalArgumentException failure) {
            // Any IllegalArgumentException from the physics or particle constructors becomes one
            // import error, with the original kept as its cause.
            throw new EditorImportException("V3 particle emitter is invalid", failure);
        }
    }

    /**
     * The PNG bytes are cloned both when the record is built and on each read, so neither the
     * decoder's array nor a caller's copy can change the stored texture.
     */
    private record Texture(String uuid, byte[] png, int width, int height) {
        private Texture {
            png = png.clone();
        }
        public byte[] png() {
            return png.clone();
        }
    }

    private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Takes the first texture whose uuid equals the requested one. Its source must be a data URI
     * with the PNG base64 prefix, and the payload after that prefix is decoded.
     */
    private static Texture texture(Map<String, Object> root, String uuid)
            throws EditorImportException {
        for (Object rawTexture : array(root.get("textures"), "Blockbench textures")) {
            Map<String, Object> texture = object(rawTexture, "Blockbench texture");
            if (!uuid.equals(texture.get("uuid"))) continue;
            Object raw = texture.get("source");
            if (!(raw instanceof String source)
                    || !source.startsWith("data:image/png;base64,")) {
                throw new EditorImportException(
                        "V3 particle texture must be an embedded Blockbench PNG");
            }
            byte[] png;
            try {
                png = Base64.getDecoder().decode(
                        source.substring("data:image/png;base64,".length())
                                .getBytes(StandardCharsets.US_ASCII));
            } catch (IllegalArgumentException failure) {
                throw new EditorImportException("V3 particle texture has invalid base64", failure);
            }
            // Needing at least 33 bytes keeps the reads at offsets 16 through 23 in pngInteger
            // inside the array.
            if (png.length < 33) {
                throw new EditorImportException("V3 particle texture is truncated");
            }
            // The leading bytes must equal PNG_SIGNATURE exactly, byte by byte.
            for (int index = 0; index < PNG_SIGNATURE.length; index++) {
                if (png[index] != PNG_SIGNATURE[index]) {
                    throw new EditorImportException("V3 particle texture is not a PNG");
                }
            }
            // IHDR width and height are big-endian integers at offsets 16 and 20.
            return new Texture(uuid, png, pngInteger(png, 16), pngInteger(png, 20));
        }
        throw new EditorImportException(
                "V3 particle appearance references an unknown Blockbench texture UUID");
    }

    /**
     * Joins four bytes big-endian into a long so that a high byte of 0x80 or more cannot make the
     * value negative. For example, 00 00 01 00 gives 256, which is accepted because only 1 to 4096
     * pass.
     */
    private static int pngInteger(byte[] bytes, int offset) throws EditorImportException {
        long value = ((long) Byte.toUnsignedInt(bytes[offset]) << 24)
                | ((long) Byte.toUnsignedInt(bytes[offset + 1]) << 16)
                | ((long) Byte.toUnsignedInt(bytes[offset + 2]) << 8)
                | Byte.toUnsignedInt(bytes[offset + 3]);
        if (value < 1 || value > 4_096) {
            throw new EditorImportException("V3 particle texture dimensions are outside bounds");
        }
        return (int) value;
    }

    /**
     * Expects exactly three finite numbers, read as x, y and z; the same label is used for an
     * error on any of the three.
     */
    private static Vector3 vector(Object value, String field) throws EditorImportException {
        List<Object> values = array(value, field);
        if (values.size() != 3) {
            throw new EditorImportException("V3 " + field + " must contain three numbers");
        }
        return new Vector3(number(values.get(0), field),
                number(values.get(1), field),
                number(values.get(2), field));
    }

    private static Map<String, Object> object(Object value, String field)
            throws EditorImportException {
        if (!(value instanceof Map<?, ?>)) {
            throw new EditorImportException("V3 " + field + " must be an object");
        }
        // Returns a new LinkedHashMap built from JsonAccess's view, so the caller gets its own
        // map.
        return new LinkedHashMap<>(JsonAccess.object(value));
    }

    private static List<Object> array(Object value, String field) throws EditorImportException {
        if (!(value instanceof List<?>)) {
            throw new EditorImportException("V3 " + field + " must be an array");
        }
        return JsonAccess.array(value);
    }

    private static String text(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        Object value = object.get(field);
        // The 128-character limit is checked before stripping, so surrounding spaces count toward
        // it; blank or non-string values fail.
        if (!(value instanceof String text) || text.isBlank() || text.length() > 128) {
            throw new EditorImportException("V3 " + label + " is missing or invalid");
        }
        return text.strip();
    }

    private static double number(Object value, String field) throws EditorImportException {
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new EditorImportException("V3 " + field + " must be a finite number");
        }
        return number.doubleValue();
    }

    /**
     * Accepts only whole, finite values inside int range, so 3.0 becomes 3 while 3.5 or 3e10 are
     * rejected; the range check comes before the cast because a cast of an out-of-range double
     * would clamp it.
     */
    private static int integer(Object value, String field) throws EditorImportException {
        double number = number(value, field);
        if (number != Math.rint(number) || number < Integer.MIN_VALUE
                || number > Integer.MAX_VALUE) {
            throw new EditorImportException("V3 " + field + " must be an integer");
        }
        return (int) number;
    }

    private static boolean bool(Map<String, Object> object, String field)
            throws EditorImportException {
        // A missing key and a null value both fail, since neither is a Boolean.
        Object value = object.get(field);
        if (!(value instanceof Boolean bool)) {
            throw new EditorImportException("V3 " + field + " must be boolean");
        }
        return bool;
    }

    private static boolean optionalBool(Map<String, Object> object, String field, boolean fallback)
            throws EditorImportException {
        // The fallback is used only when the key is absent; a key that is present but set to null
        // still goes through bool and fails.
        return object.containsKey(field) ? bool(object, field) : fallback;
    }

    private static double optionalNumber(Map<String, Object> object,
                                         String field,
                                         double fallback,
                                         String label)
            throws EditorImportException {
        // As with optionalBool, a present key must hold a finite number, and only a missing key
        // gives the fallback.
        return object.containsKey(field) ? number(object.get(field), label) : fallback;
    }

    private static String token(String value) throws EditorImportException {
        // Each run of disallowed characters becomes one underscore after lower-casing, so " My
        // Smoke!" becomes "my_smoke_". The result must then start with a letter and be at most 64
        // characters, so "9lives" is rejected.
        String id = value.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        if (!id.matches("[a-z][a-z0-9._-]{0,63}")) {
            throw new EditorImportException("V3 particle profile ID is invalid");
        }
        return id;
    }

    private static CosmeticEffects.ParticleColorInput particleColorInput(String value)
            throws EditorImportException {
        // PARTICLE_AGE is an extra name for AGE, in any case; other text is looked up as an enum
        // constant.
        if (value.strip().equalsIgnoreCase("PARTICLE_AGE")) {
            return CosmeticEffects.ParticleColorInput.AGE;
        }
        return enumValue(CosmeticEffects.ParticleColorInput.class, value, "particle RGBA input");
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type,
                                                   String value,
                                                   String field)
            throws EditorImportException {
        try {
            // The text is stripped and upper-cased before lookup, so " ab " would match a constant
            // named AB; an unknown name becomes an "unsupported" import error.
            return Enum.valueOf(type, value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("V3 " + field + " is unsupported", failure);
        }
    }
}

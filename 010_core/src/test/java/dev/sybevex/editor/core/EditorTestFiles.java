/*
 * Builds in memory the fixtures that the editor core tests write to disk: a PNG, a one-cube
 * animated cosmetic model, its package manifest, a one-actor emote draft and a framed cosmetic
 * package. cosmeticModel embeds png as a base64 data URI, and cosmeticPackage frames
 * cosmeticManifest together with cosmeticModel. write encodes any map or list as JSON into a file
 * and returns the path for chaining. Every call builds fresh values, so tests share no state
 * through this class.
 */
package dev.sybevex.editor.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/** Builds the small Blockbench documents and packages the editor core tests read. */
public final class EditorTestFiles {
    /**
     * Private, so the class only holds static builders and is never instantiated.
     */
    private EditorTestFiles() {
    }

    public static byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red grows by 16 per column and green by 16 per row, each masked to a byte, over
                // an opaque alpha. Pixel (3, 2) becomes 0xFF302000. At 16 wide the last column
                // gets red 240, while a column 16 would wrap back to 0.
                image.setRGB(x, y, 0xFF000000 | (x * 16 & 0xFF) << 16 | (y * 16 & 0xFF) << 8);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", output);
        } catch (IOException failure) {
            // Writing to a memory stream is not expected to fail, so the checked exception is
            // rethrown unchecked and callers need no throws clause.
            throw new UncheckedIOException(failure);
        }
        return output.toByteArray();
    }

    /** One textured 4x4x4 cube and one animation that turns it, as a plain .bbmodel root. */
    public static Map<String, Object> cosmeticModel() {
        // One face map, with UV 0,0 to 4,4 on texture index 0, is shared by all six sides.
        Map<String, Object> face = Map.of("uv", List.of(0, 0, 4, 4), "texture", 0);
        Map<String, Object> faces = Map.of("north", face, "east", face, "south", face, "west", face,
                "up", face, "down", face);
        // The cube from (-2,24,-2) to (2,28,2) is 4x4x4. Its rotation channel goes from y 0 at
        // time 0 to y 90 at time 1, which covers the whole length of 1.
        return Map.of(
                "meta", Map.of("format_version", "4.10", "model_format", "free"),
                "name", "Test Hat",
                "resolution", Map.of("width", 16, "height", 16),
                "textures", List.of(Map.of("uuid", "texture-1",
                        "source", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(16, 16)))),
                "elements", List.of(Map.of("uuid", "cube-1", "type", "cube", "name", "hat",
                        "from", List.of(-2, 24, -2), "to", List.of(2, 28, 2), "origin", List.of(0, 0, 0), "faces", faces,
                        "sybevex_anchor", "sybevex:player/head")),
                "outliner", List.of("cube-1"),
                "animations", List.of(Map.of("uuid", "anim-1", "name", "spin", "length", 1, "loop", "loop",
                        "animators", Map.of("cube-1", Map.of("keyframes", List.of(
                                keyframe("rotation", 0, 0), keyframe("rotation", 1, 90)))))));
    }

    /**
     * Builds one keyframe whose single data point turns only about y; x and z stay 0.
     */
    private static Map<String, Object> keyframe(String channel, double time, double y) {
        return Map.of("channel", channel, "time", time,
                "data_points", List.of(Map.of("x", 0, "y", y, "z", 0)));
    }

    /** The package manifest of the cosmetic above, as sybevex.cosmetic.package.v1. */
    static Map<String, Object> cosmeticManifest() {
        // A LinkedHashMap keeps the keys in insertion order and allows more entries than the ten
        // pairs Map.of takes.
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("schemaVersion", CosmeticMetadata.PACKAGE_SCHEMA);
        manifest.put("kind", "cosmetic");
        manifest.put("formatVersion", 1);
        manifest.put("projectId", "sybevex:test/hat");
        manifest.put("displayName", "Test Hat");
        manifest.put("creatorName", "Tester");
        manifest.put("description", "");
        manifest.put("tags", List.of("hat"));
        manifest.put("bodySlots", List.of("sybevex:slot/head"));
        manifest.put("modelVariant", "universal");
        manifest.put("sourceRevision", 1);
        manifest.put("template", "cosmetic_animated");
        manifest.put("compatibilityProfile", "cross_version");
        manifest.put("previewCamera", Map.of("yawDegrees", 180.0, "pitchDegrees", -10.0, "zoom", 1.0,
                "targetYBlocks", 0.9));
        manifest.put("exporter", Map.of("id", "sybevex_creator", "version", "1"));
        return manifest;
    }

    /**
     * A stationary one-player emote draft: the scene, the actor root and the seven Simple rig
     * bones at their rest pivots, and one actor animation that raises the right arm.
     */
    public static Map<String, Object> emoteDraft() {
        // Insertion order here fixes the order in which bones join groups and bindings, after the
        // scene and actor groups.
        Map<String, double[]> origins = new LinkedHashMap<>();
        origins.put("root", new double[] {0, 0, 0});
        origins.put("body", new double[] {0, 24, 0});
        origins.put("head", new double[] {0, 24, 0});
        origins.put("left_arm", new double[] {5, 22, 0});
        origins.put("right_arm", new double[] {-5, 22, 0});
        origins.put("left_leg", new double[] {2, 12, 0});
        origins.put("right_leg", new double[] {-2, 12, 0});
        // Gives each bone its parent uuid, with root under actor; the outliner tree below repeats
        // these same links.
        Map<String, String> parents = Map.of("root", "actor", "body", "root", "left_leg", "root",
                "right_leg", "root", "head", "body", "left_arm", "body", "right_arm", "body");
        List<Object> groups = new ArrayList<>();
        Map<String, Object> bindings = new LinkedHashMap<>();
        groups.add(group("scene", "emote_scene", 0, null, new double[] {0, 0, 0}));
        groups.add(group("actor", "emote_actor", 1, null, new double[] {0, 0, 0}));
        // The actor binds under the scene; the bones then bind to each other through parents, and
        // each bone name doubles as its uuid.
        bindings.put("actor", Map.of("role", "emote_actor", "actorIndex", 1, "parentUuid", "scene"));
        Map<String, Object> bones = new LinkedHashMap<>();
        origins.forEach((bone, origin) -> {
            groups.add(group(bone, "player_bone", 1, bone, origin));
            bindings.put(bone, Map.of("role", "player_bone", "actorIndex", 1, "semanticBone", bone,
                    "parentUuid", parents.get(bone)));
            // Each bone maps to a uuid equal to its own name.
            bones.put(bone, bone);
        });
        // Nests scene, actor and root, with body under root holding head and both arms, and the
        // legs directly under root, the same shape as parents.
        Map<String, Object> outliner = node("scene", node("actor", node("root",
                node("body", node("head"), node("left_arm"), node("right_arm")),
                node("left_leg"), node("right_leg"))));
        Map<String, Object> animation = new LinkedHashMap<>();
        animation.put("uuid", "anim-1");
        animation.put("name", "wave");
        // A length of 1 with keyframes at 0 and 1 spans the whole clip; the importer test reads it
        // as 1000 ms.
        animation.put("length", 1);
        animation.put("loop", "once");
        animation.put("override", false);
        animation.put("sybevex_emote_scope", "actor");
        animation.put("sybevex_emote_actor_index", 1);
        animation.put("animators", Map.of("right_arm", Map.of("type", "bone", "rotation_global", false,
                "quaternion_interpolation", false, "keyframes", List.of(
                keyframe("rotation", 0, 0), keyframe("rotation", 1, 90)))));
        // Has more than ten entries, so it is built with put rather than Map.of.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("schemaVersion", "sybevex.blockbench.emote.draft.v0");
        metadata.put("kind", "emote");
        metadata.put("coordinateProfile", "sybevex.blockbench.draft.v0");
        metadata.put("draft", true);
        metadata.put("runtimeExportReady", false);
        metadata.put("projectId", "sybevex:test/wave");
        metadata.put("displayName", "Wave");
        metadata.put("unitsPerBlock", 16);
        metadata.put("emote", Map.of("actorCount", 1, "containsProps", false, "traversable", false,
                "movementIntent", "stationary"));
        metadata.put("actors", List.of(Map.of("index", 1, "id", "host", "rootUuid", "actor",
                "formationOffsetUnits", 0, "bones", bones)));
        metadata.put("nodeBindings", bindings);
        // The binding repeats the animator's single target right_arm and its count of two
        // keyframes.
        metadata.put("animationBindings", Map.of("anim-1", Map.of("id", "sybevex:test/wave", "sourceName", "wave",
                "targetUuids", List.of("right_arm"), "keyframeCount", 2, "scope", "actor", "actorIndex", 1)));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("meta", Map.of("format_version", "5.0", "model_format", "sybevex_cosmetic"));
        root.put("name", "Wave");
        root.put("sybevex_project_kind", "emote");
        root.put("groups", groups);
        root.put("outliner", List.of(outliner));
        root.put("animations", List.of(animation));
        root.put("sybevex", metadata);
        return root;
    }

    /**
     * Scene and actor pass a null bone, so only bone groups get sybevex_player_bone. Rotation
     * always starts at zero.
     */
    private static Map<String, Object> group(String uuid, String role, int actor, String bone, double[] origin) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("uuid", uuid);
        group.put("name", uuid);
        group.put("origin", List.of(origin[0], origin[1], origin[2]));
        group.put("rotation", List.of(0, 0, 0));
        group.put("sybevex_role", role);
        group.put("sybevex_actor_index", actor);
        if (bone != null) {
            group.put("sybevex_player_bone", bone);
        }
        return group;
    }

    /**
     * The varargs become the child list, so a call with no children yields a leaf with an empty
     * children list.
     */
    private static Map<String, Object> node(String uuid, Object... children) {
        return Map.of("uuid", uuid, "children", List.of(children));
    }

    /** A canonical cosmetic package of the model above. */
    public static byte[] cosmeticPackage() {
        // The manifest is encoded with the true flag and the model with false, then both are
        // framed into one byte array.
        return SybevexContainer.frame(JsonText.encode(cosmeticManifest(), true),
                JsonText.encode(cosmeticModel(), false));
    }

    /**
     * Encodes with the false flag and overwrites any existing file. It returns the same path, so
     * the result can go straight to an importer.
     */
    public static Path write(Path file, Object json) throws IOException {
        Files.write(file, JsonText.encode(json, false));
        return file;
    }
}

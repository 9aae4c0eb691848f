/*
 * Exercises BbModelImporter end to end on .bbmodel files written to a temporary directory. It
 * covers the geometry, textures and animation options of the shared fixture, and how outliner
 * groups and Sybevex node and animation bindings affect the planned preview. It also checks which
 * malformed, mismatched or oversized inputs must fail with EditorImportException.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.engine.CosmeticCompiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CosmeticImportTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so files written under the same
     * name do not clash across tests.
     */
    @TempDir
    Path directory;

    @Test
    void importsBbmodelGeometryTexturesAndAnimationOptions() throws Exception {
        Path file = EditorTestFiles.write(directory.resolve("Test Hat.bbmodel"), EditorTestFiles.cosmeticModel());

        ImportedCosmetic cosmetic = new BbModelImporter().importFile(file);

        assertEquals("Test Hat", cosmetic.displayName());
        assertEquals(1, cosmetic.textures().size());
        assertEquals(2, cosmetic.animationOptions().size());
        // The first option is the static pose, ahead of the model's own animation.
        assertTrue(cosmetic.animationOptions().get(0).isStatic());
        assertEquals("spin", cosmetic.animationOptions().get(1).displayName());
        PreviewGeometry geometry = new CosmeticPreviewPlanner().plan(cosmetic);
        // Twelve triangles, consistent with the six faces of one cube at two triangles each.
        assertEquals(12, geometry.triangles().size());
        assertEquals(0.25, geometry.bounds().width(), 1e-9);
    }

    @Test
    void passthroughGroupKeepsTheEnclosingOrigin() throws Exception {
        // The model and the cube map are copied so they can be edited here.
        Map<String, Object> model = new LinkedHashMap<>(EditorTestFiles.cosmeticModel());
        Map<String, Object> cube = new LinkedHashMap<>(
                JsonAccess.object(JsonAccess.array(model.get("elements")).get(0)));
        cube.remove("sybevex_anchor");
        model.put("elements", List.of(cube));
        // Wraps the cube in one model_variant_root group whose origin is offset 8 along X.
        model.put("outliner", List.of(Map.of("uuid", "variant-1", "sybevex_role", "model_variant_root",
                "origin", List.of(8, 0, 0), "children", List.of("cube-1"))));
        ImportedCosmetic cosmetic = new BbModelImporter().importFile(
                EditorTestFiles.write(directory.resolve("variant.bbmodel"), model));

        // The cube hangs from the root, so the stripped variant group's origin must not shift it.
        assertEquals(-0.125, new CosmeticPreviewPlanner().plan(cosmetic).bounds().minX(), 1e-9);
    }

    @Test
    void keepsV3AccessoryAnimationAliasesAsOptions() throws Exception {
        Map<String, Object> model = new LinkedHashMap<>(EditorTestFiles.cosmeticModel());
        // alias-1 points to alias-2, which points to anim-1, so both chains end at the spin clip
        // while keeping their own binding ids.
        model.put("sybevex", Map.of("schemaVersion", "sybevex.package.v3", "animationBindings", Map.of(
                "anim-1", Map.of("id", "sybevex:test/spin"),
                "alias-1", Map.of("aliasOf", "alias-2", "id", "sybevex:test/spin_fast"),
                "alias-2", Map.of("aliasOf", "anim-1", "id", "sybevex:test/spin_slow"))));
        Path file = EditorTestFiles.write(directory.resolve("hat.bbmodel"), model);

        List<CosmeticAnimationOption> options = new BbModelImporter().importFile(file).animationOptions();

        // Four options: the static one plus one per binding.
        assertEquals(4, options.size());
        Set<String> bindings = new HashSet<>();
        for (CosmeticAnimationOption option : options.subList(1, 4)) {
            assertEquals("sybevex:test/spin", option.clipId().orElseThrow().toString());
            bindings.add(option.bindingId().orElseThrow().toString());
        }
        assertEquals(Set.of("sybevex:test/spin", "sybevex:test/spin_fast", "sybevex:test/spin_slow"), bindings);

        // Two aliases pointing at each other never reach a clip, so the import must fail.
        model.put("sybevex", Map.of("schemaVersion", "sybevex.package.v3", "animationBindings", Map.of(
                "alias-1", Map.of("aliasOf", "alias-2"), "alias-2", Map.of("aliasOf", "alias-1"))));
        Path cyclic = EditorTestFiles.write(directory.resolve("cyclic.bbmodel"), model);
        assertThrows(EditorImportException.class, () -> new BbModelImporter().importFile(cyclic));
    }

    @Test
    void anchorPolicyFollowsPositionAndKeepsFirstRotation() throws Exception {
        // A mutable LinkedHashMap is needed because Map.of rejects the null parentNodeId, and this
        // map is changed in place later.
        Map<String, Object> binding = new LinkedHashMap<>();
        binding.put("role", "cosmetic_node");
        binding.put("export", true);
        binding.put("parentNodeId", null);
        binding.put("anchorId", "sybevex:player/root");
        binding.put("transformPolicy", Map.of("position", "follow", "rotation", "baseline"));
        Map<String, Object> model = new LinkedHashMap<>(EditorTestFiles.cosmeticModel());
        model.put("sybevex", Map.of("schemaVersion", "sybevex.package.v3", "nodeBindings", Map.of("cube-1", binding)));
        ImportedCosmetic cosmetic = new BbModelImporter().importFile(
                EditorTestFiles.write(directory.resolve("pet.bbmodel"), model));
        CosmeticPreviewPlanner planner = new CosmeticPreviewPlanner();

        // An identity anchor gives the baseline bounds.
        PreviewBounds first = planner.planAffine(cosmetic, Map.of(CosmeticAnchors.ROOT, AffineTransform.identity()))
                .bounds();
        // The anchor moves one block along X and tips 90 degrees about X; only the move is taken.
        AffineTransform moved = AffineTransform.fromBasis(new Vector3(1, 0, 0), new Vector3(1, 0, 0),
                new Vector3(0, 0, 1), new Vector3(0, -1, 0));
        PreviewBounds second = planner.planAffine(cosmetic, Map.of(CosmeticAnchors.ROOT, moved)).bounds();

        // Only X shifts, by exactly one; the unchanged minY and maxZ show the 90-degree turn was
        // not applied.
        assertEquals(first.minX() + 1, second.minX(), 1e-9);
        assertEquals(first.minY(), second.minY(), 1e-9);
        assertEquals(first.maxZ(), second.maxZ(), 1e-9);
        // The model holds this same map, so the change reaches the newly written file, and the
        // unknown rotation policy must be refused.
        binding.put("transformPolicy", Map.of("position", "follow", "rotation", "sideways"));
        Path invalid = EditorTestFiles.write(directory.resolve("invalid.bbmodel"), model);
        assertThrows(EditorImportException.class, () -> new BbModelImporter().importFile(invalid));
    }

    @Test
    void rejectsMalformedAndOversizedModels() throws Exception {
        BbModelImporter importer = new BbModelImporter();
        // Truncated JSON fails to parse.
        Path notJson = Files.writeString(directory.resolve("broken.bbmodel"), "{\"elements\": [");
        assertThrows(EditorImportException.class, () -> importer.importFile(notJson));
        Map<String, Object> empty = new LinkedHashMap<>(EditorTestFiles.cosmeticModel());
        // A model with no elements is refused.
        empty.put("elements", List.of());
        Path noElements = EditorTestFiles.write(directory.resolve("empty.bbmodel"), empty);
        assertThrows(EditorImportException.class, () -> importer.importFile(noElements));
        // An emote draft is not a cosmetic model and is refused.
        Path emote = EditorTestFiles.write(directory.resolve("wave.bbmodel"), EditorTestFiles.emoteDraft());
        assertThrows(EditorImportException.class, () -> importer.importFile(emote));
        Path model = EditorTestFiles.write(directory.resolve("hat.bbmodel"), EditorTestFiles.cosmeticModel());
        // These limits make the fixture fail, although it imports without them in the other tests.
        ImportLimits small = new ImportLimits(64, 64, 250_000, 1_000, 256, 32, 4_096, 4_096);
        assertThrows(EditorImportException.class,
                () -> new BbModelImporter(small, new CosmeticCompiler()).importFile(model));
    }
}

/*
 * Pins down MorphAppearanceContract. A player part counts as a morph slot only when it occludes
 * both the BASE and OUTER layers, and a body group is complete only when every slot it covers is
 * present. inferBodyGroup picks the narrowest group that covers the slots present. Unknown group
 * names and missing required slots raise IllegalArgumentException.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import static dev.sybevex.editor.core.CosmeticAppearance.PlayerLayer.BASE;
import static dev.sybevex.editor.core.CosmeticAppearance.PlayerLayer.OUTER;
import static dev.sybevex.editor.core.CosmeticAppearance.PlayerPart.HEAD;
import static dev.sybevex.editor.core.CosmeticAppearance.PlayerPart.LEFT_ARM;
import static dev.sybevex.editor.core.CosmeticAppearance.PlayerPart.RIGHT_ARM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MorphAppearanceContractTest {
    @TempDir
    Path directory;

    @Test
    void slotsNeedBothLayersAndGroupsNeedEverySlot() {
        CosmeticAppearance arms = new CosmeticAppearance(Map.of(
                LEFT_ARM, EnumSet.of(BASE, OUTER), RIGHT_ARM, EnumSet.of(BASE, OUTER), HEAD, EnumSet.of(BASE)));
        // HEAD occludes only BASE, so it is not a slot.
        assertEquals(Set.of("left_arm", "right_arm"), MorphAppearanceContract.slots(arms));
        assertTrue(MorphAppearanceContract.isComplete(arms, "arms"));
        assertFalse(MorphAppearanceContract.isComplete(arms, "head"));
        // The full group also needs a head slot, and there is none here.
        assertFalse(MorphAppearanceContract.isComplete(arms, "full"));
        assertThrows(IllegalArgumentException.class, () -> MorphAppearanceContract.isComplete(arms, "tail"));

        CosmeticAppearance leftArm = new CosmeticAppearance(Map.of(LEFT_ARM, EnumSet.of(BASE, OUTER)));
        // Without right_arm, the arms group is incomplete.
        assertFalse(MorphAppearanceContract.isComplete(leftArm, "arms"));
        assertTrue(MorphAppearanceContract.slots(CosmeticAppearance.empty()).isEmpty());
    }

    @Test
    void inferredGroupIsTheNarrowestCoveringOne() throws Exception {
        ImportedCosmetic plain = new BbModelImporter().importFile(
                EditorTestFiles.write(directory.resolve("Morph.bbmodel"), EditorTestFiles.cosmeticModel()));
        ImportedCosmetic leftArm = withAppearance(plain, Map.of(LEFT_ARM, EnumSet.of(BASE, OUTER)));
        // A lone left arm still infers arms, since inference needs coverage, not completeness.
        assertEquals("arms", MorphAppearanceContract.inferBodyGroup(leftArm));
        assertThrows(IllegalArgumentException.class, () -> MorphAppearanceContract.requireComplete(leftArm, "arms"));
        MorphAppearanceContract.requireSlot(leftArm, "left_arm");
        assertThrows(IllegalArgumentException.class, () -> MorphAppearanceContract.requireSlot(leftArm, "right_arm"));
        // Head and left arm together span two groups, so the narrowest cover is full.
        assertEquals("full", MorphAppearanceContract.inferBodyGroup(withAppearance(plain, Map.of(
                HEAD, EnumSet.of(BASE, OUTER), LEFT_ARM, EnumSet.of(BASE, OUTER)))));
        // The plain import, with whatever appearance the importer gave it, yields no group, so
        // inference throws.
        assertThrows(IllegalArgumentException.class, () -> MorphAppearanceContract.inferBodyGroup(plain));
    }

    /**
     * Rebuilds the record with every component of the import kept except the appearance. The
     * arguments follow the constructor's order, so any new component must be passed through here
     * as well.
     */
    private static ImportedCosmetic withAppearance(ImportedCosmetic cosmetic,
            Map<CosmeticAppearance.PlayerPart, EnumSet<CosmeticAppearance.PlayerLayer>> occlusions) {
        return new ImportedCosmetic(cosmetic.source(), cosmetic.metadata(), cosmetic.definition(), cosmetic.compiled(),
                cosmetic.textures(), cosmetic.animationOptions(), cosmetic.textureVariants(), cosmetic.nodeVariants(),
                new CosmeticAppearance(occlusions), cosmetic.effects(), cosmetic.settings(), cosmetic.nodeSides(),
                cosmetic.anchorTransformPolicies(), cosmetic.assetKind(), cosmetic.warnings());
    }
}

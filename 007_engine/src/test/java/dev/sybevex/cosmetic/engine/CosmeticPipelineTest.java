/*
 * Tests the cosmetic path from definition to render commands. CosmeticCompiler checks a
 * CosmeticDefinition and orders its nodes. CosmeticRenderPlanner.planAffine then turns the
 * compiled result, a map of anchor transforms and an optional animation state into one
 * RenderCommand per drawn node. The helpers build one shared material, one single-triangle mesh
 * that uses it and a definition around them, so each test varies only the nodes, clips, budget or
 * references it cares about.
 */
package dev.sybevex.cosmetic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.BoneTrack;
import dev.sybevex.animation.api.LoopSpec;
import dev.sybevex.animation.api.TransformKeyframe;
import dev.sybevex.asset.CompatibilityProfile;
import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.api.CosmeticBudget;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.CosmeticNode;
import dev.sybevex.cosmetic.api.MaterialDefinition;
import dev.sybevex.cosmetic.api.MeshData;
import dev.sybevex.cosmetic.api.RenderCommand;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CosmeticPipelineTest {
    private static final Identifier COSMETIC = Identifier.of("sybevex", "hat");
    private static final Identifier ROOT = Identifier.of("sybevex", "node/root");
    private static final Identifier CHILD = Identifier.of("sybevex", "node/child");
    private static final Identifier MESH = Identifier.of("sybevex", "mesh/cube");
    private static final Identifier MATERIAL = Identifier.of("sybevex", "material/main");
    /**
     * Every definition in these tests carries this same profile, so no test depends on its values.
     */
    private static final CompatibilityProfile PROFILE =
            new CompatibilityProfile("1.21.1", "1.21.1", Set.of("band"), Set.of("cosmetic.mesh"));

    /**
     * Pure translations keep the expected positions simple: with identity rotation and unit scale,
     * nested transforms just add their offsets.
     */
    private static Transform translation(double x, double y, double z) {
        return new Transform(new Vector3(x, y, z), Quaternion.IDENTITY, Vector3.ONE);
    }

    /**
     * Three vertices as nine position floats, two floats per vertex in the second array and one
     * index triangle. The vertex count of three is what the over-budget test relies on.
     */
    private static MeshData mesh(Identifier materialId) {
        return new MeshData(MESH, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0},
                new float[] {0, 0, 1, 0, 0, 1}, new int[] {0, 1, 2}, materialId);
    }

    private static MaterialDefinition material() {
        return new MaterialDefinition(MATERIAL, ContentHash.sha256(new byte[] {1}), false, false);
    }

    /**
     * Always supplies the one material and the one mesh, so the mesh's material reference resolves
     * and only the nodes and clips vary.
     */
    private static CosmeticDefinition definition(List<CosmeticNode> nodes, List<AnimationClip> clips) {
        return new CosmeticDefinition(COSMETIC, 1, PROFILE, CosmeticBudget.conservativeDefault(),
                List.of(material()), List.of(mesh(MATERIAL)), nodes, clips);
    }

    @Test
    void compiledCosmeticIsPlannedParentsFirstOnItsAnchorWithAnimation() {
        Identifier clipId = Identifier.of("sybevex", "anim/bob");
        // The clip length of 1000 matches the last keyframe at 1,000,000 micros. The single track
        // moves only CHILD, so ROOT stays at its local offset.
        AnimationClip bob = AnimationClip.builder(clipId, 1000)
                .track(BoneTrack.builder(CHILD)
                        .keyframe(TransformKeyframe.linearMicros(0, Transform.identity()))
                        .keyframe(TransformKeyframe.linearMicros(1_000_000, translation(0, 2, 0)))
                        .build())
                .build();
        // The child is listed first: the compiler must still order the root before it.
        CompiledCosmetic compiled = new CosmeticCompiler().compile(definition(List.of(
                new CosmeticNode(CHILD, ROOT, null, MESH, translation(1, 0, 0)),
                new CosmeticNode(ROOT, null, CosmeticAnchors.HEAD, MESH, translation(0, 1, 0))),
                List.of(bob)));
        // Holds even though the definition lists CHILD first, which shows the order comes from the
        // parent links and not from list position.
        assertEquals(List.of(ROOT, CHILD), compiled.orderedNodes().stream().map(CosmeticNode::id).toList());

        Map<Identifier, AffineTransform> anchors =
                Map.of(CosmeticAnchors.HEAD, AffineTransform.from(translation(0, 0, 5)));
        // Planning at 500 puts the sample halfway between the keyframes at 0 and 1,000,000 micros,
        // and the expected child height depends on that.
        List<RenderCommand> commands = new CosmeticRenderPlanner().planAffine(compiled, anchors,
                new CosmeticAnimationState(clipId, 0L, LoopSpec.once(), 0L, 0L, false), 500L);

        assertEquals(2, commands.size());
        assertEquals(ROOT, commands.get(0).nodeId());
        Vector3 root = commands.get(0).affineTransform().transformPoint(Vector3.ZERO);
        Vector3 child = commands.get(1).affineTransform().transformPoint(Vector3.ZERO);
        // Root: HEAD anchor (0,0,5) plus the root's local (0,1,0) gives (0,1,5).
        assertEquals(new Vector3(0, 1, 5), root);
        // Anchor + root local + child local + half of the animated 2-block lift.
        assertEquals(1.0, child.x(), 1e-9);
        assertEquals(2.0, child.y(), 1e-9);
        assertEquals(5.0, child.z(), 1e-9);
    }

    @Test
    void rootWithoutItsAnchorIsSkippedWithItsSubtree() {
        CompiledCosmetic compiled = new CosmeticCompiler().compile(definition(List.of(
                new CosmeticNode(ROOT, null, CosmeticAnchors.BACK, MESH, Transform.identity()),
                new CosmeticNode(CHILD, ROOT, null, MESH, Transform.identity())), List.of()));

        // Only HEAD is supplied but the root wants BACK, so the root is dropped and its child goes
        // with it even though the child names no anchor. A null animation state is accepted here.
        List<RenderCommand> commands = new CosmeticRenderPlanner().planAffine(compiled,
                Map.of(CosmeticAnchors.HEAD, AffineTransform.identity()), null, 0L);

        assertTrue(commands.isEmpty());
        // With BACK now supplied the nodes would be drawn, so the exception can only come from the
        // clip id, which the compiled cosmetic does not contain.
        CosmeticAnimationState unknown = new CosmeticAnimationState(Identifier.of("sybevex", "none"), 0L, LoopSpec.once());
        assertThrows(IllegalArgumentException.class, () -> new CosmeticRenderPlanner().planAffine(compiled,
                Map.of(CosmeticAnchors.BACK, AffineTransform.identity()), unknown, 0L));
    }

    @Test
    void compilerReportsEveryProblemAtOnce() {
        Identifier missingMaterial = Identifier.of("sybevex", "material/missing");
        Identifier loopA = Identifier.of("sybevex", "node/a");
        Identifier loopB = Identifier.of("sybevex", "node/b");
        // Three faults at once: the material list is empty while the mesh names a material, CHILD
        // names a parent that is not defined, and node/a and node/b name each other as parents.
        CosmeticDefinition broken = new CosmeticDefinition(COSMETIC, 1, PROFILE,
                CosmeticBudget.conservativeDefault(), List.of(), List.of(mesh(missingMaterial)),
                List.of(new CosmeticNode(CHILD, Identifier.of("sybevex", "node/ghost"), null, null,
                                Transform.identity()),
                        new CosmeticNode(loopA, loopB, null, null, Transform.identity()),
                        new CosmeticNode(loopB, loopA, null, null, Transform.identity())),
                List.of());

        CosmeticValidationException failure =
                assertThrows(CosmeticValidationException.class, () -> new CosmeticCompiler().compile(broken));

        // Joining the issues with newlines lets each assertion search all of them together and
        // print the full list when it fails.
        String issues = String.join("\n", failure.issues());
        assertTrue(issues.contains("references missing material"), issues);
        assertTrue(issues.contains("references missing parent"), issues);
        assertTrue(issues.contains("Cycle detected"), issues);
    }

    @Test
    void budgetAndNodeShapeAreEnforced() {
        // A budget whose first value is 513 is refused in the constructor, and so is a node that
        // has both a parent and an anchor.
        assertThrows(IllegalArgumentException.class, () -> new CosmeticBudget(513, 1, 1, 1));
        assertThrows(IllegalArgumentException.class,
                () -> new CosmeticNode(ROOT, CHILD, CosmeticAnchors.HEAD, null, Transform.identity()));
        // Only the second budget value, 2, is below what the definition uses, since the mesh has
        // three vertices. The assertion that follows expects exactly one issue, so no other limit
        // may trip.
        CosmeticDefinition overBudget = new CosmeticDefinition(COSMETIC, 1, PROFILE,
                new CosmeticBudget(1, 2, 1, 1), List.of(material()), List.of(mesh(MATERIAL)),
                List.of(new CosmeticNode(ROOT, null, CosmeticAnchors.HEAD, MESH, Transform.identity())),
                List.of());
        CosmeticValidationException failure =
                assertThrows(CosmeticValidationException.class, () -> new CosmeticCompiler().compile(overBudget));
        assertEquals(List.of("Vertex count exceeds cosmetic budget"), failure.issues());
    }
}

/*
 * Builds skinned triangle meshes for a posed player: the skin's base and outer layers, humanoid
 * armour boxes, cosmetic anchor frames, re-deformed accessory triangles and a world-space framing
 * box. Each pose-based entry point first turns the Pose into per-bone skin matrices through
 * skinMatrices, which map bind-space positions (Y up, in blocks, feet at zero) to posed positions.
 * Boxes are described in bind space with a UV table, cut into horizontal bands around the joint
 * between their two bones, split into triangles, subdivided by the warping multiplier and then
 * skinned vertex by vertex with a smoothstep weight between the upper and lower bone. modelDelta
 * converts the same matrices into a Y-down model space whose origin sits 1.5 blocks up, for
 * content placed in that space. The class holds only constant tables, so calls need no particular
 * order.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.EmoteRigProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_2960;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class PrecisePlayerMesh {
    /**
     * One skin pixel in blocks; box extents, bone offsets and joint heights below are written as
     * pixel counts times this.
     */
    private static final float PIXEL = 1.0F / 16.0F;
    /**
     * Height of the Y-down model-space origin above the feet, in blocks (24 pixels); modelDelta
     * conjugates the skin matrices around it.
     */
    private static final float MODEL_ORIGIN_HEIGHT = 1.5F;
    /**
     * Half-height of the window around a joint in which vertices blend between the upper and lower
     * bone: 3 pixels, 0.1875 block.
     */
    private static final float JOINT_BLEND_RADIUS = PIXEL * 3.0F;
    /**
     * Number of equal bands jointLevels cuts the blend window into; when the full 6-pixel window
     * fits inside a box, each band is one pixel tall.
     */
    private static final int JOINT_BLEND_SEGMENTS = 6;
    /**
     * Side in pixels of the square player skin texture, used both to normalise UVs and to
     * bounds-check UV rectangles.
     */
    private static final int TEXTURE_SIZE = 64;
    /**
     * Padding added on every side of each framing box, 1/64 block; it equals the outer-layer
     * inflate PIXEL / 4, so framing also encloses the outer skin layer.
     */
    private static final float FRAMING_INFLATE = 1.0F / 64.0F;
    /**
     * Source node whose triangles warpAccessoryTriangle returns untouched.
     */
    private static final Identifier FIXED_CAPE_NODE = Identifier.of("sybevex_standard", "node/cape");

    /**
     * Rig hierarchy with each bone's bind offset from its parent, Y up in blocks; parents must
     * come before children because skinMatrices looks up the parent while walking this list.
     * Summed, the pivots sit at torso_lower 12 px, torso_upper 18 px, head 24 px, shoulders 22 px,
     * elbows 18 px, hips 12 px and knees 6 px, which is where the joint heights used for blending
     * come from.
     */
    private static final List<Bone> BONES = List.of(
        bone("root", null, 0F, 0F, 0F),
        bone("torso_lower", "root", 0F, 0.75F, 0F),
        bone("torso_upper", "torso_lower", 0F, 0.375F, 0F),
        bone("head", "torso_upper", 0F, 0.375F, 0F),
        bone("left_arm_upper", "torso_upper", 5F * PIXEL, 0.25F, 0F),
        bone("left_arm_lower", "left_arm_upper", 0F, -0.25F, 0F),
        bone("right_arm_upper", "torso_upper", -5F * PIXEL, 0.25F, 0F),
        bone("right_arm_lower", "right_arm_upper", 0F, -0.25F, 0F),
        bone("left_leg_upper", "torso_lower", 1.9F * PIXEL, 0F, 0F),
        bone("left_leg_lower", "left_leg_upper", 0F, -0.375F, 0F),
        bone("right_leg_upper", "torso_lower", -1.9F * PIXEL, 0F, 0F),
        bone("right_leg_lower", "right_leg_upper", 0F, -0.375F, 0F)
    );

    /**
     * Boxes in pixel units used only by framingBounds, matching the wide-arm skin layout;
     * framingPart converts them to blocks and pads them, and parts with a lower bone are bounded
     * under both bone matrices.
     */
    private static final List<FramingPart> FRAMING_PARTS = List.of(
        framingPart(-4F, 4F, 24F, 32F, -4F, 4F, "head", null),
        framingPart(-4F, 4F, 12F, 24F, -2F, 2F, "torso_upper", "torso_lower"),
        framingPart(-8F, -4F, 12F, 24F, -2F, 2F, "right_arm_upper", "right_arm_lower"),
        framingPart(4F, 8F, 12F, 24F, -2F, 2F, "left_arm_upper", "left_arm_lower"),
        framingPart(-3.9F, 0.1F, 0F, 12F, -2F, 2F, "right_leg_upper", "right_leg_lower"),
        framingPart(-0.1F, 3.9F, 0F, 12F, -2F, 2F, "left_leg_upper", "left_leg_lower")
    );

    private PrecisePlayerMesh() {
    }

    /**
     * The overloads fill in, in turn, includeHead = true, a warping multiplier of 1 and an empty
     * appearance.
     */
    static NativeCosmeticRenderData prepare(
            Pose pose,
            boolean slim,
            class_2960 skinTexture
    ) {
        return prepare(pose, slim, skinTexture, true);
    }

    static NativeCosmeticRenderData prepare(
            Pose pose,
            boolean slim,
            class_2960 skinTexture,
            boolean includeHead
    ) {
        return prepare(pose, slim, skinTexture, includeHead, 1);
    }

    static NativeCosmeticRenderData prepare(
            Pose pose,
            boolean slim,
            class_2960 skinTexture,
            boolean includeHead,
            int playerWarpingMultiplier
    ) {
        return prepare(pose, slim, skinTexture, includeHead, playerWarpingMultiplier, CosmeticAppearance.empty());
    }

    /**
     * Builds both skin layers from one set of skin matrices, so base and outer triangles are posed
     * identically. The capacity products use Math.multiplyExact, so an overflowing multiplier
     * throws ArithmeticException, and a negative one makes the ArrayList constructor throw
     * IllegalArgumentException, before any geometry is built.
     */
    static NativeCosmeticRenderData prepare(
            Pose pose,
            boolean slim,
            class_2960 skinTexture,
            boolean includeHead,
            int playerWarpingMultiplier,
            CosmeticAppearance appearance
    ) {
        Objects.requireNonNull(pose, "pose");
        CosmeticAppearance checkedAppearance = Objects.requireNonNull(appearance, "appearance");
        // The pose is checked against the precise rig profile before any matrix is derived from
        // it.
        PlayerAnimationTransforms.validate(pose, EmoteRigProfile.PRECISE);
        Map<String, Matrix4f> skinMatrices = skinMatrices(pose);
        List<NativeCosmeticRenderData.Triangle> baseTriangles = new ArrayList<>(
            Math.multiplyExact(160, playerWarpingMultiplier)
        );
        List<NativeCosmeticRenderData.Triangle> outerTriangles = new ArrayList<>(
            Math.multiplyExact(160, playerWarpingMultiplier)
        );
        // Base layer first, then outer; each call skips the parts the appearance occludes on that
        // layer, so either list may come back shorter or empty.
        addPlayerLayer(baseTriangles, skinMatrices, slim, false, includeHead, playerWarpingMultiplier, checkedAppearance);
        addPlayerLayer(outerTriangles, skinMatrices, slim, true, includeHead, playerWarpingMultiplier, checkedAppearance);
        return NativeCosmeticRenderData.precisePlayerSkin(
            skinTexture,
            baseTriangles,
            outerTriangles
        );
    }

    /**
     * Counts the triangles of the bind-pose mesh, with both layers combined and an empty
     * appearance. Subdivision runs on bind-space quads before skinning, so the count depends only
     * on slim, includeHead and the multiplier, never on a pose.
     */
    static int expectedTriangleCount(boolean slim) {
        return expectedTriangleCount(slim, true);
    }

    static int expectedTriangleCount(boolean slim, boolean includeHead) {
        return preparedBindTriangles(slim, includeHead).size();
    }

    /**
     * Computes an axis-aligned box around the posed body by transforming the eight corners of each
     * framing box. For a jointed part the corners go through both the upper and the lower bone
     * matrix; a skinned point is a blend of its two transformed positions with a weight in [0, 1],
     * so the union of both corner sets bounds it.
     */
    static FramingBounds framingBounds(Pose pose) {
        Pose checked = Objects.requireNonNull(pose, "pose");
        PlayerAnimationTransforms.validate(checked, EmoteRigProfile.PRECISE);
        Map<String, Matrix4f> matrices = skinMatrices(checked);
        // Minimum x, y, z, then maximum x, y, z, seeded with infinities so the first corner
        // replaces them; FRAMING_PARTS is never empty, so finite matrices give finite bounds.
        float[] bounds = {
            Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };
        for (FramingPart part : FRAMING_PARTS) {
            includeFramingCorners(bounds, part, matrices.get(part.upperBone()));
            if (part.lowerBone() != null) {
                includeFramingCorners(bounds, part, matrices.get(part.lowerBone()));
            }
        }
        return new FramingBounds(
            new Vector3(bounds[0], bounds[1], bounds[2]),
            new Vector3(bounds[3], bounds[4], bounds[5])
        );
    }

    static int expectedTriangleCount(boolean slim, boolean includeHead, int playerWarpingMultiplier) {
        return preparedBindTriangles(slim, includeHead, playerWarpingMultiplier).size();
    }

    /**
     * Defaults the warping multiplier to 1.
     */
    static List<NativeCosmeticRenderData.Triangle> equipmentTriangles(
            Pose pose,
            boolean slim,
            class_1304 slot
    ) {
        return equipmentTriangles(pose, slim, slot, 1);
    }

    /**
     * Builds the armour boxes for one humanoid slot in bind space and skins them with the pose.
     * The inflate passed to each box pushes its faces outward past the skin: one pixel for
     * field_6169 and field_6174, half a pixel for the body and 0.025 block for the legs under
     * field_6172, and 0.05625 block for the legs under field_6166. Any other slot throws
     * IllegalArgumentException, and the result is an unmodifiable copy.
     */
    static List<NativeCosmeticRenderData.Triangle> equipmentTriangles(
            Pose pose,
            boolean slim,
            class_1304 slot,
            int playerWarpingMultiplier
    ) {
        Objects.requireNonNull(pose, "pose");
        class_1304 checkedSlot = Objects.requireNonNull(slot, "slot");
        PlayerAnimationTransforms.validate(pose, EmoteRigProfile.PRECISE);
        Map<String, Matrix4f> matrices = skinMatrices(pose);
        List<NativeCosmeticRenderData.Triangle> triangles = new ArrayList<>(
            Math.multiplyExact(192, playerWarpingMultiplier)
        );
        // field_6174 is the only case that adds arm boxes, and field_6172 the only one that
        // combines body and legs.
        switch (checkedSlot) {
            case field_6169 -> addEquipmentHead(triangles, matrices, PIXEL, playerWarpingMultiplier);
            case field_6174 -> {
                addEquipmentBody(triangles, matrices, PIXEL, playerWarpingMultiplier);
                addEquipmentArms(triangles, matrices, slim, PIXEL, playerWarpingMultiplier);
            }
            case field_6172 -> {
                addEquipmentBody(triangles, matrices, PIXEL / 2F, playerWarpingMultiplier);
                addEquipmentLegs(triangles, matrices, 0.025F, playerWarpingMultiplier);
            }
            case field_6166 -> addEquipmentLegs(triangles, matrices, 0.05625F, playerWarpingMultiplier);
            default -> throw new IllegalArgumentException("Precise player equipment slot is not humanoid armor: " + checkedSlot);
        }
        return List.copyOf(triangles);
    }

    /**
     * Both deltas are modelDelta for a fixed bone, expressed in the Y-down model frame.
     */
    static Matrix4f upperTorsoModelDelta(Pose pose) {
        return modelDelta(pose, "torso_upper");
    }

    static Matrix4f headModelDelta(Pose pose) {
        return modelDelta(pose, "head");
    }

    /**
     * Places a point on the lower arm in model space. bindX is ±5 pixels, moved half a pixel
     * toward the body for slim arms, so a slim left arm gives 4.5 × 1/16 = 0.28125 block. The
     * translate is post-multiplied, so it acts in model space before the bone's delta; model Y
     * 0.125 corresponds to bind height 1.5 − 0.125 = 1.375, the shoulder pivot.
     */
    static Matrix4f handModelTransform(Pose pose, class_1306 arm, boolean slim) {
        class_1306 checkedArm = Objects.requireNonNull(arm, "arm");
        // Only field_6182 selects the left arm; any other arm value takes the right-arm bone and
        // offset.
        boolean left = checkedArm == class_1306.field_6182;
        float bindX = (left ? 5F : -5F) + (slim ? (left ? -0.5F : 0.5F) : 0F);
        // Hand offset (arm centre, 0.125 block in Y) applied in the lower arm's model space.
        return modelDelta(pose, left ? "left_arm_lower" : "right_arm_lower")
            .translate(bindX * PIXEL, 0.125F, 0F);
    }

    /**
     * Conjugates the bone's skin matrix into model space. Read right to left on a model point, it
     * shifts down 1.5, flips Y, applies the skin matrix, flips Y back and shifts up again. Model Y
     * 0 becomes bind height 1.5 and model Y 1.5 becomes bind height 0, so the feet sit at model Y
     * 1.5.
     */
    private static Matrix4f modelDelta(Pose pose, String bone) {
        Matrix4f semanticDelta = skinMatrices(Objects.requireNonNull(pose, "pose"))
            .get(Objects.requireNonNull(bone, "bone"));
        // Semantic Y-up rig -> Minecraft model Y-down -> the 1.5 block origin.
        return new Matrix4f()
            .translation(0F, MODEL_ORIGIN_HEIGHT, 0F)
            .scale(1F, -1F, 1F)
            .mul(semanticDelta)
            .scale(1F, -1F, 1F)
            .translate(0F, -MODEL_ORIGIN_HEIGHT, 0F);
    }

    /**
     * Builds one frame per cosmetic anchor as rootDelta × the bone's skin matrix × a translation
     * to the anchor's bind-space position, so each frame follows its bone while keeping its bind
     * offset. For example, BACK sits 1.375 block high at Z +0.125, which is 2 pixels, the torso's
     * half depth. The returned map is unmodifiable.
     */
    static Map<Identifier, Matrix4f> attachmentMatrices(Pose pose, Matrix4f rootDelta) {
        Map<String, Matrix4f> skinMatrices = skinMatrices(Objects.requireNonNull(pose, "pose"));
        // Copied, so composing the frames never alters the caller's matrix.
        Matrix4f root = new Matrix4f(Objects.requireNonNull(rootDelta, "rootDelta"));
        Map<Identifier, Matrix4f> attachments = new LinkedHashMap<>();
        // ROOT carries only the root delta, with no bone applied.
        attachments.put(CosmeticAnchors.ROOT, new Matrix4f(root));
        putAttachment(attachments, CosmeticAnchors.WAIST, root, skinMatrices, "torso_lower", 0F, 0.75F, 0F);
        putAttachment(attachments, CosmeticAnchors.HEAD, root, skinMatrices, "head", 0F, 1.5F, 0F);
        putAttachment(attachments, CosmeticAnchors.BODY, root, skinMatrices, "torso_upper", 0F, 1.5F, 0F);
        putAttachment(attachments, CosmeticAnchors.BACK, root, skinMatrices, "torso_upper", 0F, 1.375F, 0.125F);
        putAttachment(attachments, CosmeticAnchors.LEFT_ARM, root, skinMatrices, "left_arm_upper", 5F * PIXEL, 1.375F, 0F);
        putAttachment(attachments, CosmeticAnchors.RIGHT_ARM, root, skinMatrices, "right_arm_upper", -5F * PIXEL, 1.375F, 0F);
        putAttachment(attachments, CosmeticAnchors.LEFT_LEG, root, skinMatrices, "left_leg_upper", 1.9F * PIXEL, 0.75F, 0F);
        putAttachment(attachments, CosmeticAnchors.RIGHT_LEG, root, skinMatrices, "right_leg_upper", -1.9F * PIXEL, 0.75F, 0F);
        return Map.copyOf(attachments);
    }

    /**
     * Computes the skin matrices once and returns a function that reuses them for every triangle,
     * so warping many triangles for one pose does not rebuild the rig each time.
     */
    static UnaryOperator<NativeCosmeticRenderData.Triangle> accessoryWarper(Pose pose) {
        Pose checkedPose = Objects.requireNonNull(pose, "pose");
        PlayerAnimationTransforms.validate(checkedPose, EmoteRigProfile.PRECISE);
        Map<String, Matrix4f> matrices = skinMatrices(checkedPose);
        return triangle -> warpAccessoryTriangle(matrices, triangle);
    }

    /**
     * Single-triangle form; it rebuilds the skin matrices and re-validates the pose on every call.
     */
    static NativeCosmeticRenderData.Triangle warpAccessoryTriangle(
            Pose pose,
            NativeCosmeticRenderData.Triangle triangle
    ) {
        return accessoryWarper(pose).apply(triangle);
    }

    /**
     * Re-deforms a triangle that was placed rigidly on an anchor. currentAnchor equals the
     * attachmentMatrices frame for the same anchor with an identity root delta. Its inverse takes
     * each vertex back into anchor-local space, and adding the anchor offset gives a bind-space
     * position that can be skinned with joint blending, like the body mesh. The result keeps the
     * input's anchor and source node.
     */
    private static NativeCosmeticRenderData.Triangle warpAccessoryTriangle(
            Map<String, Matrix4f> matrices,
            NativeCosmeticRenderData.Triangle triangle
    ) {
        NativeCosmeticRenderData.Triangle checked = Objects.requireNonNull(triangle, "triangle");
        if (FIXED_CAPE_NODE.equals(checked.sourceNode())) {
            // The fixed cape node is passed through without reskinning.
            return checked;
        }
        Identifier anchor = checked.playerAnchor();
        AccessorySkin skin = accessorySkin(anchor);
        // ROOT, null and unrecognised anchors have no skinning description, so the triangle is
        // returned as is.
        if (skin == null) {
            return checked;
        }
        // Copied first, because JOML's translate modifies its receiver and the map's matrices are
        // shared by every triangle the warper handles.
        Matrix4f currentAnchor = new Matrix4f(matrices.get(skin.rigidBone()))
            .translate(skin.anchorX(), skin.anchorY(), skin.anchorZ());
        Matrix4f inverseCurrentAnchor = currentAnchor.invert(new Matrix4f());
        return new NativeCosmeticRenderData.Triangle(
            warpAccessoryVertex(checked.first(), skin, inverseCurrentAnchor, matrices),
            warpAccessoryVertex(checked.second(), skin, inverseCurrentAnchor, matrices),
            warpAccessoryVertex(checked.third(), skin, inverseCurrentAnchor, matrices),
            anchor,
            checked.sourceNode()
        );
    }

    /**
     * Blends the recovered bind position between the upper and lower bone. When the upper bone is
     * the rigid bone and the weight is 1, the matrices cancel: S·((S·T)⁻¹·v + a) = S·(S⁻¹·v − a +
     * a) = v, so the vertex returns to its input position apart from rounding. HEAD always takes
     * this path.
     */
    private static NativeCosmeticRenderData.Vertex warpAccessoryVertex(
            NativeCosmeticRenderData.Vertex vertex,
            AccessorySkin skin,
            Matrix4f inverseCurrentAnchor,
            Map<String, Matrix4f> matrices
    ) {
        Vector3f anchorLocal = inverseCurrentAnchor.transformPosition(
            vertex.x(),
            vertex.y(),
            vertex.z(),
            new Vector3f()
        );
        Vector3f bindPosition = anchorLocal.add(skin.anchorX(), skin.anchorY(), skin.anchorZ());
        // With no lower bone the whole vertex follows the upper bone; otherwise the weight comes
        // from the bind height, exactly as in skinnedVertex.
        float upperWeight = skin.lowerBone() == null
            ? 1F
            : jointWeight(bindPosition.y, skin.jointY());
        // The bind position is copied for each bone because transformPosition writes its result
        // into the vector it is given.
        Vector3f upper = matrices.get(skin.upperBone()).transformPosition(new Vector3f(bindPosition));
        Vector3f warped = upper.mul(upperWeight);
        if (upperWeight < 1F && skin.lowerBone() != null) {
            Vector3f lower = matrices.get(skin.lowerBone()).transformPosition(new Vector3f(bindPosition));
            warped.add(lower.mul(1F - upperWeight));
        }
        return new NativeCosmeticRenderData.Vertex(
            warped.x,
            warped.y,
            warped.z,
            vertex.u(),
            vertex.v()
        );
    }

    /**
     * Maps an anchor to the bone its frame hangs from (rigidBone), the two bones to blend between,
     * the joint height and the anchor's bind offset; the offsets match those in
     * attachmentMatrices. Torso anchors blend across the 18-pixel waist joint, and limb anchors
     * across the elbow (18 px) or the knee (6 px). WAIST is measured against torso_lower but
     * blends torso_upper with torso_lower.
     */
    private static AccessorySkin accessorySkin(Identifier anchor) {
        if (anchor == null || CosmeticAnchors.ROOT.equals(anchor)) {
            return null;
        }
        if (CosmeticAnchors.HEAD.equals(anchor)) {
            // The NaN joint height is never read, because the lower bone is null.
            return new AccessorySkin("head", "head", null, Float.NaN, 0F, 1.5F, 0F);
        }
        if (CosmeticAnchors.WAIST.equals(anchor)) {
            return new AccessorySkin("torso_lower", "torso_upper", "torso_lower", 18F * PIXEL, 0F, 0.75F, 0F);
        }
        if (CosmeticAnchors.BODY.equals(anchor)) {
            return new AccessorySkin("torso_upper", "torso_upper", "torso_lower", 18F * PIXEL, 0F, 1.5F, 0F);
        }
        if (CosmeticAnchors.BACK.equals(anchor)) {
            return new AccessorySkin("torso_upper", "torso_upper", "torso_lower", 18F * PIXEL, 0F, 1.375F, 0.125F);
        }
        if (CosmeticAnchors.LEFT_ARM.equals(anchor)) {
            return new AccessorySkin(
                "left_arm_upper",
                "left_arm_upper",
                "left_arm_lower",
                18F * PIXEL,
                5F * PIXEL,
                1.375F,
                0F
            );
        }
        if (CosmeticAnchors.RIGHT_ARM.equals(anchor)) {
            return new AccessorySkin(
                "right_arm_upper",
                "right_arm_upper",
                "right_arm_lower",
                18F * PIXEL,
                -5F * PIXEL,
                1.375F,
                0F
            );
        }
        if (CosmeticAnchors.LEFT_LEG.equals(anchor)) {
            return new AccessorySkin(
                "left_leg_upper",
                "left_leg_upper",
                "left_leg_lower",
                6F * PIXEL,
                1.9F * PIXEL,
                0.75F,
                0F
            );
        }
        if (CosmeticAnchors.RIGHT_LEG.equals(anchor)) {
            return new AccessorySkin(
                "right_leg_upper",
                "right_leg_upper",
                "right_leg_lower",
                6F * PIXEL,
                -1.9F * PIXEL,
                0.75F,
                0F
            );
        }
        return null;
    }

    /**
     * The frame's origin is the bind-space point (x, y, z) carried through the bone's skin matrix
     * and then the root delta.
     */
    private static void putAttachment(
        Map<Identifier, Matrix4f> attachments,
        Identifier anchor,
        Matrix4f root,
        Map<String, Matrix4f> skinMatrices,
        String bone,
        float x,
        float y,
        float z
    ) {
        attachments.put(anchor, new Matrix4f(root).mul(skinMatrices.get(bone)).translate(x, y, z));
    }

    /**
     * Bind-pose mesh of both layers in one list, used only for counting.
     */
    private static List<NativeCosmeticRenderData.Triangle> preparedBindTriangles(boolean slim, boolean includeHead) {
        return preparedBindTriangles(slim, includeHead, 1);
    }

    private static List<NativeCosmeticRenderData.Triangle> preparedBindTriangles(
            boolean slim,
            boolean includeHead,
            int playerWarpingMultiplier
    ) {
        // An empty pose makes each bone fall back to Transform.identity(), so the animated and
        // bind frames coincide.
        Map<String, Matrix4f> identity = skinMatrices(Pose.empty());
        // One capacity for both layers, twice the 160 that prepare reserves per layer.
        List<NativeCosmeticRenderData.Triangle> triangles = new ArrayList<>(Math.multiplyExact(320, playerWarpingMultiplier));
        addPlayerLayer(triangles, identity, slim, false, includeHead, playerWarpingMultiplier, CosmeticAppearance.empty());
        addPlayerLayer(triangles, identity, slim, true, includeHead, playerWarpingMultiplier, CosmeticAppearance.empty());
        return triangles;
    }

    /**
     * Appends the body boxes of one skin layer, in the order head, body, right arm, left arm,
     * right leg, left leg. The outer layer is inflated a quarter pixel on every side and reads its
     * UVs from the overlay regions of the skin. Parts the appearance occludes on this layer are
     * skipped, and so is the head when includeHead is false.
     */
    private static void addPlayerLayer(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> skinMatrices,
            boolean slim,
            boolean outer,
            boolean includeHead,
            int playerWarpingMultiplier,
            CosmeticAppearance appearance
    ) {
        // A quarter pixel, 1/64 block, per side for the outer layer; zero for the base.
        float inflate = outer ? PIXEL / 4F : 0F;
        if (includeHead && visible(appearance, CosmeticAppearance.PlayerPart.HEAD, outer)) {
            addBox(output, skinMatrices, part(
                -4F * PIXEL - inflate, 4F * PIXEL + inflate,
                24F * PIXEL - inflate, 32F * PIXEL + inflate,
                -4F * PIXEL - inflate, 4F * PIXEL + inflate,
                outer ? 32 : 0, 0, 8, 8, 8,
                "head", null, Float.NaN), playerWarpingMultiplier);
        }
        if (visible(appearance, CosmeticAppearance.PlayerPart.BODY, outer)) {
            addBox(output, skinMatrices, part(
                -4F * PIXEL - inflate, 4F * PIXEL + inflate,
                12F * PIXEL - inflate, 24F * PIXEL + inflate,
                -2F * PIXEL - inflate, 2F * PIXEL + inflate,
                16, outer ? 32 : 16, 8, 12, 4,
                "torso_upper", "torso_lower", 18F * PIXEL), playerWarpingMultiplier);
        }
        // Slim arms are three pixels wide: the outer X edge moves one pixel in, from ±8 to ±7,
        // while the edge against the body stays at ±4. leftArmMin is the negative-X edge and
        // belongs to the box skinned to the right_arm bones; rightArmMax is the positive-X edge of
        // the left_arm box.
        int armWidth = slim ? 3 : 4;
        float leftArmMin = (slim ? -7F : -8F) * PIXEL - inflate;
        float rightArmMax = (slim ? 7F : 8F) * PIXEL + inflate;
        if (visible(appearance, CosmeticAppearance.PlayerPart.RIGHT_ARM, outer)) {
            addBox(output, skinMatrices, part(
                leftArmMin, -4F * PIXEL + inflate,
                12F * PIXEL - inflate, 24F * PIXEL + inflate,
                -2F * PIXEL - inflate, 2F * PIXEL + inflate,
                40, outer ? 32 : 16, armWidth, 12, 4,
                "right_arm_upper", "right_arm_lower", 18F * PIXEL), playerWarpingMultiplier);
        }
        if (visible(appearance, CosmeticAppearance.PlayerPart.LEFT_ARM, outer)) {
            addBox(output, skinMatrices, part(
                4F * PIXEL - inflate, rightArmMax,
                12F * PIXEL - inflate, 24F * PIXEL + inflate,
                -2F * PIXEL - inflate, 2F * PIXEL + inflate,
                outer ? 48 : 32, 48, armWidth, 12, 4,
                "left_arm_upper", "left_arm_lower", 18F * PIXEL), playerWarpingMultiplier);
        }
        // The legs overlap by 0.2 pixel across the centre line (−3.9 to 0.1 and −0.1 to 3.9). Each
        // is centred on its hip at ±1.9 pixels, and both blend at the 6-pixel knee.
        if (visible(appearance, CosmeticAppearance.PlayerPart.RIGHT_LEG, outer)) {
            addBox(output, skinMatrices, part(
                -3.9F * PIXEL - inflate, 0.1F * PIXEL + inflate,
                -inflate, 12F * PIXEL + inflate,
                -2F * PIXEL - inflate, 2F * PIXEL + inflate,
                0, outer ? 32 : 16, 4, 12, 4,
                "right_leg_upper", "right_leg_lower", 6F * PIXEL), playerWarpingMultiplier);
        }
        if (visible(appearance, CosmeticAppearance.PlayerPart.LEFT_LEG, outer)) {
            addBox(output, skinMatrices, part(
                -0.1F * PIXEL - inflate, 3.9F * PIXEL + inflate,
                -inflate, 12F * PIXEL + inflate,
                -2F * PIXEL - inflate, 2F * PIXEL + inflate,
                outer ? 0 : 16, 48, 4, 12, 4,
                "left_leg_upper", "left_leg_lower", 6F * PIXEL), playerWarpingMultiplier);
        }
    }

    /**
     * A part is drawn unless the appearance occludes it on the layer that matches outer.
     */
    private static boolean visible(
            CosmeticAppearance appearance,
            CosmeticAppearance.PlayerPart part,
            boolean outer
    ) {
        return !appearance.occludes(
            part,
            outer ? CosmeticAppearance.PlayerLayer.OUTER : CosmeticAppearance.PlayerLayer.BASE
        );
    }

    /**
     * Armour head cube: the head box with UVs from the 0,0 corner of the 64×32 armour texture,
     * pushed out by inflate.
     */
    private static void addEquipmentHead(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> matrices,
            float inflate,
            int playerWarpingMultiplier
    ) {
        addBox(output, matrices, equipmentPart(
            -4F * PIXEL - inflate, 4F * PIXEL + inflate,
            24F * PIXEL - inflate, 32F * PIXEL + inflate,
            -4F * PIXEL - inflate, 4F * PIXEL + inflate,
            0, 0, 8, 8, 8, false, "head", null, Float.NaN), playerWarpingMultiplier);
    }

    private static void addEquipmentBody(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> matrices,
            float inflate,
            int playerWarpingMultiplier
    ) {
        addBox(output, matrices, equipmentPart(
            -4F * PIXEL - inflate, 4F * PIXEL + inflate,
            12F * PIXEL - inflate, 24F * PIXEL + inflate,
            -2F * PIXEL - inflate, 2F * PIXEL + inflate,
            16, 16, 8, 12, 4, false, "torso_upper", "torso_lower", 18F * PIXEL), playerWarpingMultiplier);
    }

    /**
     * Arm widths follow slim as in the skin, but both arms read u 40, v 16 of the armour texture.
     */
    private static void addEquipmentArms(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> matrices,
            boolean slim,
            float inflate,
            int playerWarpingMultiplier
    ) {
        int width = slim ? 3 : 4;
        float outer = (slim ? 7F : 8F) * PIXEL;
        // Both arms share the same armour UV rectangle; the left one is mirrored.
        addBox(output, matrices, equipmentPart(
            -outer - inflate, -4F * PIXEL + inflate,
            12F * PIXEL - inflate, 24F * PIXEL + inflate,
            -2F * PIXEL - inflate, 2F * PIXEL + inflate,
            40, 16, width, 12, 4, false, "right_arm_upper", "right_arm_lower", 18F * PIXEL), playerWarpingMultiplier);
        addBox(output, matrices, equipmentPart(
            4F * PIXEL - inflate, outer + inflate,
            12F * PIXEL - inflate, 24F * PIXEL + inflate,
            -2F * PIXEL - inflate, 2F * PIXEL + inflate,
            40, 16, width, 12, 4, true, "left_arm_upper", "left_arm_lower", 18F * PIXEL), playerWarpingMultiplier);
    }

    private static void addEquipmentLegs(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> matrices,
            float inflate,
            int playerWarpingMultiplier
    ) {
        addBox(output, matrices, equipmentPart(
            -3.9F * PIXEL - inflate, 0.1F * PIXEL + inflate,
            -inflate, 12F * PIXEL + inflate,
            -2F * PIXEL - inflate, 2F * PIXEL + inflate,
            0, 16, 4, 12, 4, false, "right_leg_upper", "right_leg_lower", 6F * PIXEL), playerWarpingMultiplier);
        // The left leg reuses the right leg's region at 0,16 with mirrored UVs, as the left arm
        // does.
        addBox(output, matrices, equipmentPart(
            -0.1F * PIXEL - inflate, 3.9F * PIXEL + inflate,
            -inflate, 12F * PIXEL + inflate,
            -2F * PIXEL - inflate, 2F * PIXEL + inflate,
            0, 16, 4, 12, 4, true, "left_leg_upper", "left_leg_lower", 6F * PIXEL), playerWarpingMultiplier);
    }

    /**
     * Like part, but with UVs from a 64×32 armour texture and an optional mirror.
     */
    private static Part equipmentPart(
            float minX, float maxX, float minY, float maxY, float minZ, float maxZ,
            int u, int v, int width, int height, int depth, boolean mirrored,
            String upperBone, String lowerBone, float jointY
    ) {
        return new Part(
            minX, maxX, minY, maxY, minZ, maxZ,
            equipmentBoxUv(u, v, width, height, depth, mirrored),
            upperBone, lowerBone, jointY
        );
    }

    /**
     * Builds a box whose UVs come from the 64×64 player skin layout at (u, v), with the given
     * pixel width, height and depth.
     */
    private static Part part(
            float minX, float maxX, float minY, float maxY, float minZ, float maxZ,
            int u, int v, int width, int height, int depth,
            String upperBone, String lowerBone, float jointY
    ) {
        return new Part(
            minX, maxX, minY, maxY, minZ, maxZ,
            playerSkinBoxUv(u, v, width, height, depth),
            upperBone, lowerBone, jointY
        );
    }

    /**
     * Emits the four side faces as horizontal bands and the top and bottom as single quads. A box
     * without a lower bone has one band from minY to maxY; a jointed box is cut at jointLevels, so
     * the blend window gets enough rows to bend smoothly. For the base arm (0.75 to 1.5 block,
     * joint 1.125) that is 9 levels, 8 bands per side and 34 quads, which is 68 triangles before
     * subdivision; the head gives 6 quads, 12 triangles.
     */
    private static void addBox(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> skinMatrices,
            Part part,
            int playerWarpingMultiplier
    ) {
        for (int face = 0; face < 4; face++) {
            float[] levels = part.lowerBone() == null
                ? new float[]{part.minY(), part.maxY()}
                : jointLevels(part.minY(), part.maxY(), part.jointY());
            for (int band = 0; band + 1 < levels.length; band++) {
                float bottom = levels[band];
                float top = levels[band + 1];
                // Height fractions of the band within the box, used to cut the face's UV rectangle
                // at the same heights. For example, the band 0.9375 to 1.0 in a 0.75 to 1.5 box
                // gives 0.25 and 1/3.
                float bottomAmount = (bottom - part.minY()) / (part.maxY() - part.minY());
                float topAmount = (top - part.minY()) / (part.maxY() - part.minY());
                addQuad(
                    output,
                    skinMatrices,
                    part,
                    faceCorners(part, face, bottom, top),
                    bandUv(part.uv(), face, bottomAmount, topAmount),
                    playerWarpingMultiplier
                );
            }
        }
        // The caps need no bands: all of a cap's corners share one height, so one quad already
        // carries a uniform joint weight.
        addQuad(output, skinMatrices, part, faceCorners(part, 4, part.minY(), part.maxY()), faceUv(part.uv(), 4), playerWarpingMultiplier);
        addQuad(output, skinMatrices, part, faceCorners(part, 5, part.minY(), part.maxY()), faceUv(part.uv(), 5), playerWarpingMultiplier);
    }

    /**
     * Sorts the candidate heights and drops any within 0.000001 of the last kept one, so a window
     * edge that coincides with minY or maxY leaves no zero-height band.
     */
    private static float[] levels(float... candidates) {
        float[] sorted = candidates.clone();
        Arrays.sort(sorted);
        float[] result = new float[sorted.length];
        int count = 0;
        for (float value : sorted) {
            if (count == 0 || Math.abs(value - result[count - 1]) > 0.000001F) {
                result[count++] = value;
            }
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * Returns the box's bottom, seven evenly spaced heights across the blend window clipped to the
     * box, and the box's top, sorted and de-duplicated. For example, minY 0.75, maxY 1.5 and
     * jointY 1.125 give a window from 0.9375 to 1.3125 in 0.0625 steps, so the levels are 0.75,
     * 0.9375, 1.0, …, 1.3125, 1.5, nine in all.
     */
    static float[] jointLevels(float minY, float maxY, float jointY) {
        float start = Math.max(minY, jointY - JOINT_BLEND_RADIUS);
        float end = Math.min(maxY, jointY + JOINT_BLEND_RADIUS);
        // Two slots for the box ends plus JOINT_BLEND_SEGMENTS + 1 window points, nine in total.
        float[] candidates = new float[2 + (JOINT_BLEND_SEGMENTS + 1)];
        candidates[0] = minY;
        for (int segment = 0; segment <= JOINT_BLEND_SEGMENTS; segment++) {
            // The float divisor makes the steps fractions 0, 1/6, …, 1 of the clipped window.
            candidates[segment + 1] = start + (end - start) * segment / (float) JOINT_BLEND_SEGMENTS;
        }
        candidates[candidates.length - 1] = maxY;
        return levels(candidates);
    }

    /**
     * Returns the four corners of one face in bind space. Sides 0 to 3 (at minZ, maxZ, minX and
     * maxX) run bottom, top, top, bottom, matching the corner order putUvRect writes. Face 4 is
     * the top at maxY and face 5 the bottom at minY, and both ignore the bottom and top arguments;
     * any other index throws.
     */
    private static float[][] faceCorners(Part part, int face, float bottom, float top) {
        return switch (face) {
            case 0 -> new float[][]{{part.minX(), bottom, part.minZ()}, {part.minX(), top, part.minZ()}, {part.maxX(), top, part.minZ()}, {part.maxX(), bottom, part.minZ()}};
            case 1 -> new float[][]{{part.maxX(), bottom, part.maxZ()}, {part.maxX(), top, part.maxZ()}, {part.minX(), top, part.maxZ()}, {part.minX(), bottom, part.maxZ()}};
            case 2 -> new float[][]{{part.minX(), bottom, part.maxZ()}, {part.minX(), top, part.maxZ()}, {part.minX(), top, part.minZ()}, {part.minX(), bottom, part.minZ()}};
            case 3 -> new float[][]{{part.maxX(), bottom, part.minZ()}, {part.maxX(), top, part.minZ()}, {part.maxX(), top, part.maxZ()}, {part.maxX(), bottom, part.maxZ()}};
            case 4 -> new float[][]{{part.minX(), part.maxY(), part.minZ()}, {part.minX(), part.maxY(), part.maxZ()}, {part.maxX(), part.maxY(), part.maxZ()}, {part.maxX(), part.maxY(), part.minZ()}};
            case 5 -> new float[][]{{part.minX(), part.minY(), part.maxZ()}, {part.minX(), part.minY(), part.minZ()}, {part.maxX(), part.minY(), part.minZ()}, {part.maxX(), part.minY(), part.maxZ()}};
            default -> throw new IllegalArgumentException("Unknown player skin face");
        };
    }

    /**
     * Reads one face's corners from the 48-float UV table, which holds 8 floats (four u,v pairs)
     * per face.
     */
    private static float[][] faceUv(float[] uv, int face) {
        int offset = face * 8;
        return new float[][]{{uv[offset], uv[offset + 1]}, {uv[offset + 2], uv[offset + 3]}, {uv[offset + 4], uv[offset + 5]}, {uv[offset + 6], uv[offset + 7]}};
    }

    /**
     * Corners 0→1 and 3→2 are the face's two vertical UV edges, so interpolating both at the
     * band's fractions gives the band's sub-rectangle, in the same bottom, top, top, bottom order
     * as faceCorners.
     */
    private static float[][] bandUv(float[] uv, int face, float bottomAmount, float topAmount) {
        float[][] full = faceUv(uv, face);
        return new float[][]{
            lerpUv(full[0], full[1], bottomAmount),
            lerpUv(full[0], full[1], topAmount),
            lerpUv(full[3], full[2], topAmount),
            lerpUv(full[3], full[2], bottomAmount)
        };
    }

    private static float[] lerpUv(float[] from, float[] to, float amount) {
        return new float[]{
            from[0] + (to[0] - from[0]) * amount,
            from[1] + (to[1] - from[1]) * amount
        };
    }

    /**
     * Splits the quad into triangles (0,1,2) and (0,2,3), subdivides them in bind space with the
     * warping multiplier, and only then skins each resulting vertex. Skinning after subdivision
     * gives every added vertex its own joint weight from its bind height, so interior points bend
     * instead of being interpolated between skinned corners.
     */
    private static void addQuad(
            List<NativeCosmeticRenderData.Triangle> output,
            Map<String, Matrix4f> skinMatrices,
            Part part,
            float[][] positions,
            float[][] uv,
            int playerWarpingMultiplier
    ) {
        NativeCosmeticRenderData.Vertex[] bindVertices = new NativeCosmeticRenderData.Vertex[4];
        for (int index = 0; index < bindVertices.length; index++) {
            bindVertices[index] = new NativeCosmeticRenderData.Vertex(
                positions[index][0], positions[index][1], positions[index][2],
                uv[index][0], uv[index][1]
            );
        }
        List<NativeCosmeticRenderData.Triangle> subdivided = PreciseMeshSubdivision.subdivide(
            List.of(
                new NativeCosmeticRenderData.Triangle(
                    bindVertices[0], bindVertices[1], bindVertices[2]
                ),
                new NativeCosmeticRenderData.Triangle(
                    bindVertices[0], bindVertices[2], bindVertices[3]
                )
            ),
            playerWarpingMultiplier
        );
        for (NativeCosmeticRenderData.Triangle triangle : subdivided) {
            output.add(new NativeCosmeticRenderData.Triangle(
                skinnedVertex(triangle.first(), part, skinMatrices),
                skinnedVertex(triangle.second(), part, skinMatrices),
                skinnedVertex(triangle.third(), part, skinMatrices)
            ));
        }
    }

    /**
     * Linear blend skinning: the upper bone's transformed position, weighted by jointWeight, plus
     * the lower bone's, weighted by the remainder. A vertex 1.5 pixels above the joint has weight
     * 0.84375, so it moves about 84% with the upper bone. UVs pass through unchanged, and the
     * lower transform is skipped when the weight is exactly 1.
     */
    private static NativeCosmeticRenderData.Vertex skinnedVertex(
            NativeCosmeticRenderData.Vertex vertex,
            Part part,
            Map<String, Matrix4f> skinMatrices
    ) {
        float upperWeight = part.lowerBone() == null ? 1F : jointWeight(vertex.y(), part.jointY());
        Vector3f upper = new Vector3f(vertex.x(), vertex.y(), vertex.z());
        skinMatrices.get(part.upperBone()).transformPosition(upper);
        Vector3f result = upper.mul(upperWeight);
        if (upperWeight < 1F && part.lowerBone() != null) {
            Vector3f lower = new Vector3f(vertex.x(), vertex.y(), vertex.z());
            skinMatrices.get(part.lowerBone()).transformPosition(lower);
            result.add(lower.mul(1F - upperWeight));
        }
        return new NativeCosmeticRenderData.Vertex(result.x, result.y, result.z, vertex.u(), vertex.v());
    }

    /**
     * Transforms each of the eight corners of the part's box by the matrix and widens the bounds
     * to include it.
     */
    private static void includeFramingCorners(float[] bounds, FramingPart part, Matrix4f matrix) {
        for (int xIndex = 0; xIndex < 2; xIndex++) {
            float x = xIndex == 0 ? part.minX() : part.maxX();
            for (int yIndex = 0; yIndex < 2; yIndex++) {
                float y = yIndex == 0 ? part.minY() : part.maxY();
                for (int zIndex = 0; zIndex < 2; zIndex++) {
                    float z = zIndex == 0 ? part.minZ() : part.maxZ();
                    Vector3f point = new Vector3f(x, y, z);
                    matrix.transformPosition(point);
                    bounds[0] = Math.min(bounds[0], point.x());
                    bounds[1] = Math.min(bounds[1], point.y());
                    bounds[2] = Math.min(bounds[2], point.z());
                    bounds[3] = Math.max(bounds[3], point.x());
                    bounds[4] = Math.max(bounds[4], point.y());
                    bounds[5] = Math.max(bounds[5], point.z());
                }
            }
        }
    }

    /**
     * Converts pixel extents to blocks and pads each side by FRAMING_INFLATE.
     */
    private static FramingPart framingPart(
            float minX, float maxX, float minY, float maxY, float minZ, float maxZ,
            String upperBone, String lowerBone
    ) {
        return new FramingPart(
            minX * PIXEL - FRAMING_INFLATE,
            maxX * PIXEL + FRAMING_INFLATE,
            minY * PIXEL - FRAMING_INFLATE,
            maxY * PIXEL + FRAMING_INFLATE,
            minZ * PIXEL - FRAMING_INFLATE,
            maxZ * PIXEL + FRAMING_INFLATE,
            upperBone,
            lowerBone
        );
    }

    /**
     * For each bone, bindGlobal is the product of bind translations from the root. animatedGlobal
     * is the product of local frames, each built as bind offset, then pose translation, rotation
     * and scale, so rotation and scale pivot on the bone's own origin after the pose translation.
     * The stored matrix is animatedGlobal × bindGlobal⁻¹, which takes a bind-space position to its
     * posed position; the returned map is unmodifiable.
     */
    private static Map<String, Matrix4f> skinMatrices(Pose pose) {
        Map<String, Matrix4f> animatedGlobals = new LinkedHashMap<>();
        Map<String, Matrix4f> bindGlobals = new LinkedHashMap<>();
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        for (Bone bone : BONES) {
            Matrix4f bindLocal = new Matrix4f().translation(bone.bindX(), bone.bindY(), bone.bindZ());
            Matrix4f bindGlobal = bone.parent() == null
                ? bindLocal
                : new Matrix4f(bindGlobals.get(bone.parent())).mul(bindLocal);
            bindGlobals.put(bone.name(), bindGlobal);

            Identifier id = EmoteRigProfile.PRECISE.bone(bone.name());
            Transform transform = pose.contains(id) ? pose.transform(id) : Transform.identity();
            Matrix4f animatedLocal =
                new Matrix4f()
                    .translation(bone.bindX(), bone.bindY(), bone.bindZ())
                    .translate(
                        checkedFloat(transform.translation().x()),
                        checkedFloat(transform.translation().y()),
                        checkedFloat(transform.translation().z())
                    )
                    .rotate(quaternion(transform.rotation()))
                    .scale(
                        checkedFloat(transform.scale().x()),
                        checkedFloat(transform.scale().y()),
                        checkedFloat(transform.scale().z())
                    );
            Matrix4f animatedGlobal = bone.parent() == null
                ? animatedLocal
                : new Matrix4f(animatedGlobals.get(bone.parent())).mul(animatedLocal);
            animatedGlobals.put(bone.name(), animatedGlobal);
            result.put(
                bone.name(),
                new Matrix4f(animatedGlobal).mul(new Matrix4f(bindGlobal).invert())
            );
        }
        return Map.copyOf(result);
    }

    /**
     * Converts the pose rotation component by component; each component must narrow to a finite
     * float.
     */
    private static Quaternionf quaternion(Quaternion source) {
        return new Quaternionf(
            checkedFloat(source.x()),
            checkedFloat(source.y()),
            checkedFloat(source.z()),
            checkedFloat(source.w())
        );
    }

    /**
     * Lays out a box's six faces for a player skin: the minZ side at (u+d, v+d), the maxZ side at
     * u+2d+w, the minX side at u+d+w, the maxX side at u, the top at (u+d, v) and the bottom at
     * (u+d+w, v). Face 0 and the top read left to right, while faces 1 to 3 have mirrored U. The
     * bottom passes v+d as its top edge and v as its bottom edge, so its V runs the opposite way
     * from the top face's.
     */
    private static float[] playerSkinBoxUv(int u, int v, int width, int height, int depth) {
        // The whole unfolded strip must fit: u + 2·depth + 2·width ≤ 64 and v + depth + height ≤
        // 64. The outer head at u 32, with width and depth 8, uses exactly 32 + 32 = 64.
        if (u < 0 || v < 0 || width <= 0 || height <= 0 || depth <= 0
            || u + depth + width + depth + width > TEXTURE_SIZE
            || v + depth + height > TEXTURE_SIZE) {
            throw new IllegalArgumentException("Player skin UV rectangle is invalid");
        }
        float[] output = new float[6 * 8];
        putUvRect(output, 0, u + depth, v + depth, u + depth + width, v + depth + height, false, TEXTURE_SIZE, TEXTURE_SIZE);
        putUvRect(output, 1, u + depth + width + depth, v + depth, u + depth + width + depth + width, v + depth + height, true, TEXTURE_SIZE, TEXTURE_SIZE);
        putUvRect(output, 2, u + depth + width, v + depth, u + depth + width + depth, v + depth + height, true, TEXTURE_SIZE, TEXTURE_SIZE);
        putUvRect(output, 3, u, v + depth, u + depth, v + depth + height, true, TEXTURE_SIZE, TEXTURE_SIZE);
        putUvRect(output, 4, u + depth, v, u + depth + width, v + depth, false, TEXTURE_SIZE, TEXTURE_SIZE);
        putUvRect(output, 5, u + depth + width, v + depth, u + depth + width + width, v, false, TEXTURE_SIZE, TEXTURE_SIZE);
        return output;
    }

    /**
     * Armour form on a 64×32 texture with the same unfolded layout. Every face's mirroring flips
     * when mirrored is true, and the bottom face reads v to v+depth in the same orientation as the
     * top.
     */
    private static float[] equipmentBoxUv(
            int u,
            int v,
            int width,
            int height,
            int depth,
            boolean mirrored
    ) {
        // Legs at v 16 with depth 4 and height 12 reach exactly 32, the texture's height.
        if (u < 0 || v < 0 || width <= 0 || height <= 0 || depth <= 0
            || u + depth + width + depth + width > 64
            || v + depth + height > 32) {
            throw new IllegalArgumentException("Armor UV rectangle is invalid");
        }
        float[] output = new float[6 * 8];
        putUvRect(output, 0, u + depth, v + depth, u + depth + width, v + depth + height, mirrored, 64, 32);
        putUvRect(output, 1, u + depth + width + depth, v + depth, u + depth + width + depth + width, v + depth + height, !mirrored, 64, 32);
        putUvRect(output, 2, u + depth + width, v + depth, u + depth + width + depth, v + depth + height, !mirrored, 64, 32);
        putUvRect(output, 3, u, v + depth, u + depth, v + depth + height, !mirrored, 64, 32);
        putUvRect(output, 4, u + depth, v, u + depth + width, v + depth, mirrored, 64, 32);
        putUvRect(output, 5, u + depth + width, v, u + depth + width + width, v + depth, mirrored, 64, 32);
        return output;
    }

    /**
     * Writes one face's corners as (left, bottom), (left, top), (right, top), (right, bottom). V
     * is 1 minus the normalised pixel row, so row 0 maps to V 1 and row 8 on a 64-pixel texture
     * gives 0.875. Mirroring swaps which pixel column feeds the left and right U.
     */
    private static void putUvRect(
            float[] output,
            int face,
            int left,
            int top,
            int right,
            int bottom,
            boolean mirrored,
            int textureWidth,
            int textureHeight
    ) {
        float leftU = coordinate(mirrored ? right : left, textureWidth);
        float rightU = coordinate(mirrored ? left : right, textureWidth);
        float topV = 1F - coordinate(top, textureHeight);
        float bottomV = 1F - coordinate(bottom, textureHeight);
        int offset = face * 8;
        output[offset] = leftU;
        output[offset + 1] = bottomV;
        output[offset + 2] = leftU;
        output[offset + 3] = topV;
        output[offset + 4] = rightU;
        output[offset + 5] = topV;
        output[offset + 6] = rightU;
        output[offset + 7] = bottomV;
    }

    private static float coordinate(int pixel, int textureSize) {
        return pixel / (float) textureSize;
    }

    /**
     * Keeps the smoothstep input in [0, 1], so the weight never leaves that range.
     */
    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }

    /**
     * Smoothstep weight of the upper bone across the window jointY ± 3 pixels: 0 at or below
     * jointY − 0.1875, 1 at or above jointY + 0.1875, and 0.5 at the joint. At 1.5 pixels above
     * the joint the linear amount is 0.75, giving a weight of 0.5625 × 1.5 = 0.84375. Within this
     * class a NaN jointY always comes with a null lower bone, which every caller tests first.
     */
    static float jointWeight(float bindY, float jointY) {
        float amount = clamp((bindY - (jointY - JOINT_BLEND_RADIUS)) / (JOINT_BLEND_RADIUS * 2F));
        return amount * amount * (3F - 2F * amount);
    }

    /**
     * Narrows a double to float and rejects NaN and infinities, including finite doubles beyond
     * float range, such as 1e39, that become infinite when narrowed.
     */
    private static float checkedFloat(double value) {
        float checked = (float) value;
        if (!Float.isFinite(checked)) {
            throw new IllegalArgumentException("Precise player transform cannot be represented as float");
        }
        return checked;
    }

    private static Bone bone(String name, String parent, float x, float y, float z) {
        return new Bone(name, parent, x, y, z);
    }

    /**
     * Bind offset relative to the parent bone, in blocks, Y up; in BONES the parent is null only
     * for root.
     */
    private record Bone(String name, String parent, float bindX, float bindY, float bindZ) {
    }

    /**
     * World-space box returned by framingBounds; both corners are required.
     */
    record FramingBounds(Vector3 minimum, Vector3 maximum) {
        FramingBounds {
            Objects.requireNonNull(minimum, "minimum");
            Objects.requireNonNull(maximum, "maximum");
        }
    }

    /**
     * A box in bind space with its 48-float UV table (6 faces × 4 corners × u,v) and the bone it
     * follows; when lowerBone is non-null, the box also blends into that bone around jointY.
     */
    private record Part(
            float minX,
            float maxX,
            float minY,
            float maxY,
            float minZ,
            float maxZ,
            float[] uv,
            String upperBone,
            String lowerBone,
            float jointY
    ) {
    }

    /**
     * rigidBone gives the frame in which anchored triangles arrive; upperBone, lowerBone and
     * jointY control the re-skinning, and the anchor offset is the anchor's bind-space position.
     */
    private record AccessorySkin(
        String rigidBone,
        String upperBone,
        String lowerBone,
        float jointY,
        float anchorX,
        float anchorY,
        float anchorZ
    ) {
    }

    /**
     * Framing box in blocks, already padded, with the bones whose matrices its corners are taken
     * under.
     */
    private record FramingPart(
            float minX,
            float maxX,
            float minY,
            float maxY,
            float minZ,
            float maxZ,
            String upperBone,
            String lowerBone
    ) {
    }
}

/*
 * Validates animation poses against the bones a rig profile allows and writes them into a player
 * render, either as whole-actor transforms passed to a poseStack or as offsets, rotations and
 * scale factors on the model's parts. Semantic values become model values by negating the Y
 * translation and the X and Z quaternion components. Translations written to parts are also
 * multiplied by 16 model units. The layer, attachment and part paths validate before writing. The
 * part paths first clear the parent transforms held in PlayerPartTransformRegistry for four parts,
 * so a null or empty pose still leaves no stale registration behind.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.EmoteRigProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Quaternionf;

public final class PlayerAnimationTransforms {
  /**
   * Per-component bound on a translation before conversion; once applyPart multiplies by 16, the
   * largest accepted part offset is 64 model units.
   */
  static final double MAXIMUM_ABSOLUTE_TRANSLATION = 4.0;
  /**
   * Per-component bound on a pivot offset, checked inclusively: 8.0 passes, 8.0001 throws.
   */
  static final double MAXIMUM_ABSOLUTE_PIVOT_OFFSET = 8.0;
  /**
   * Scale bounds are inclusive, so 0.0 is accepted on any axis.
   */
  static final double MINIMUM_SCALE = 0.0;
  static final double MAXIMUM_SCALE = 4.0;

  /**
   * Used only in applyPart; the poseStack paths pass translations through without this factor.
   */
  private static final float MODEL_UNITS_PER_BLOCK = 16.0F;
  /**
   * Bones accepted for SIMPLE and for any profile that is not identical to PRECISE. ROOT is
   * accepted here but removed again by partPose.
   */
  private static final Set<Identifier> SUPPORTED_BONES =
      Set.of(
          CosmeticAnchors.ROOT,
          CosmeticAnchors.UPPER_BODY,
          CosmeticAnchors.HEAD,
          CosmeticAnchors.BODY,
          CosmeticAnchors.LEFT_ARM,
          CosmeticAnchors.RIGHT_ARM,
          CosmeticAnchors.LEFT_LEG,
          CosmeticAnchors.RIGHT_LEG);
  /**
   * Built from the PRECISE profile's bone map values and chosen only when the profile is that
   * exact constant.
   */
  private static final Set<Identifier> PRECISE_BONES =
      Set.copyOf(EmoteRigProfile.PRECISE.bones().values());

  private PlayerAnimationTransforms() {
  }

  public static void validate(final Pose pose) {
    validate(pose, EmoteRigProfile.SIMPLE);
  }

  /**
   * Rejects the first key outside the profile's bone set, then checks that entry's translation and
   * scale; rotations are not bounded here. Entries after the first failure are not examined.
   */
  public static void validate(final Pose pose, final EmoteRigProfile rigProfile) {
    Objects.requireNonNull(pose, "pose");
    final Set<Identifier> supported =
        Objects.requireNonNull(rigProfile, "rigProfile") == EmoteRigProfile.PRECISE
            ? PRECISE_BONES
            : SUPPORTED_BONES;
    for (final Map.Entry<Identifier, Transform> entry : pose.transforms().entrySet()) {
      if (!supported.contains(entry.getKey())) {
        throw new IllegalArgumentException(
            "Unsupported Minecraft player animation bone " + entry.getKey());
      }
      validate(entry.getValue());
    }
  }

  /**
   * Writes ROOT with no bounds check. A null pose or one without ROOT does nothing, but a null
   * poseStack throws first.
   */
  public static void applyRoot(final class_4587 poseStack, final Pose pose) {
    Objects.requireNonNull(poseStack, "poseStack");
    if (pose == null || !pose.contains(CosmeticAnchors.ROOT)) {
      return;
    }
    applyRootTransform(poseStack, pose.transform(CosmeticAnchors.ROOT));
  }

  /**
   * Gives every layer a zero pivot. The list is copied here to learn its size and copied again by
   * the overload.
   */
  public static void applyRootLayers(final class_4587 poseStack, final List<Transform> transforms) {
    final List<Transform> checked =
        List.copyOf(Objects.requireNonNull(transforms, "transforms"));
    applyRootLayers(
        poseStack,
        checked,
        Collections.nCopies(checked.size(), Vector3.ZERO));
  }

  public static void applyRootLayers(
      final class_4587 poseStack,
      final List<Transform> transforms,
      final List<Vector3> pivotOffsets) {
    Objects.requireNonNull(poseStack, "poseStack");
    final List<Transform> checked =
        List.copyOf(Objects.requireNonNull(transforms, "transforms"));
    final List<Vector3> checkedPivots =
        List.copyOf(Objects.requireNonNull(pivotOffsets, "pivotOffsets"));
    // The count check comes before the pivot-count check, so 5 layers with 3 pivots report too
    // many layers.
    if (checked.size() > 4) {
      throw new IllegalArgumentException("Player animation has too many whole-actor layers");
    }
    if (checkedPivots.size() != checked.size()) {
      throw new IllegalArgumentException("Every whole-actor layer needs one pivot");
    }
    // Validation is interleaved with writing, so a bad layer at index 2 throws after layers 0 and
    // 1 were already applied to the stack.
    for (int index = 0; index < checked.size(); index++) {
      final Transform transform = checked.get(index);
      final Vector3 pivotOffset = checkedPivots.get(index);
      validate(transform);
      validatePivotOffset(pivotOffset);
      applyRootTransform(poseStack, transform, pivotOffset);
    }
  }

  /**
   * Runs the same count and bounds checks as applyRootLayers without touching a stack.
   */
  static void validateRootLayers(final List<Transform> transforms) {
    final List<Transform> checked =
        List.copyOf(Objects.requireNonNull(transforms, "transforms"));
    if (checked.size() > 4) {
      throw new IllegalArgumentException("Player animation has too many whole-actor layers");
    }
    checked.forEach(PlayerAnimationTransforms::validate);
  }

  static void validateRootLayers(
      final List<Transform> transforms,
      final List<Vector3> pivotOffsets) {
    final List<Transform> checked =
        List.copyOf(Objects.requireNonNull(transforms, "transforms"));
    final List<Vector3> checkedPivots =
        List.copyOf(Objects.requireNonNull(pivotOffsets, "pivotOffsets"));
    // Layer count and transform bounds are checked before the pivot count, then each pivot is
    // checked.
    validateRootLayers(checked);
    if (checked.size() != checkedPivots.size()) {
      throw new IllegalArgumentException("Every whole-actor layer needs one pivot");
    }
    checkedPivots.forEach(PlayerAnimationTransforms::validatePivotOffset);
  }

  private static void applyRootTransform(final class_4587 poseStack, final Transform transform) {
    applySemanticTransform(poseStack, transform);
  }

  /**
   * Sends translation, then rotation, then scale to the stack, in that order, with no validation.
   * Y is flipped but not multiplied by 16, and each double is narrowed to float.
   */
  static void applySemanticTransform(final class_4587 poseStack, final Transform transform) {
    final Vector3 translation = minecraftTranslation(transform.translation());
    final Quaternion rotation = minecraftRotation(transform.rotation());
    final Vector3 scale = transform.scale();
    poseStack.method_22904(translation.x(), translation.y(), translation.z());
    poseStack.method_22907(new Quaternionf(
        (float) rotation.x(), (float) rotation.y(), (float) rotation.z(), (float) rotation.w()));
    poseStack.method_22905((float) scale.x(), (float) scale.y(), (float) scale.z());
  }

  private static void applyRootTransform(
      final class_4587 poseStack,
      final Transform transform,
      final Vector3 pivotOffset) {
    // The same converted pivot is passed before the layer and negated after it, so both sides
    // share the Y flip.
    final Vector3 pivot = minecraftTranslation(pivotOffset);
    poseStack.method_22904(pivot.x(), pivot.y(), pivot.z());
    applyRootTransform(poseStack, transform);
    poseStack.method_22904(-pivot.x(), -pivot.y(), -pivot.z());
  }

  public static Pose partPose(final Pose pose) {
    return partPose(pose, EmoteRigProfile.SIMPLE);
  }

  /**
   * Validates first, then drops ROOT while keeping the pose's entry order. A pose holding only
   * ROOT, e.g. {root}, yields Pose.empty().
   */
  public static Pose partPose(final Pose pose, final EmoteRigProfile rigProfile) {
    validate(pose, rigProfile);
    final Map<Identifier, Transform> transforms = new LinkedHashMap<>(pose.transforms());
    transforms.remove(CosmeticAnchors.ROOT);
    return transforms.isEmpty() ? Pose.empty() : new Pose(transforms);
  }

  /**
   * Parent registrations are cleared before NativePlayerModels.reset runs on the same model.
   */
  public static void prepareNeutralBase(final class_572<?> model) {
    final class_572<?> checkedModel = Objects.requireNonNull(model, "model");
    clearBodyParentTransforms(checkedModel);
    NativePlayerModels.reset(checkedModel);
  }

  public static void applyParts(final class_572<?> model, final Pose pose) {
    applyParts(model, pose, java.util.Map.of());
  }

  /**
   * UPPER_BODY is applied before BODY, each around its pivot. When neither bone is present it
   * returns before any validation. Otherwise it validates against SIMPLE, so precise-only bones
   * throw here.
   */
  public static void applyBodyAttachment(
      final class_4587 poseStack,
      final Pose pose,
      final java.util.Map<Identifier, Vector3> pivotOffsets) {
    Objects.requireNonNull(poseStack, "poseStack");
    if (pose == null || !(pose.contains(CosmeticAnchors.UPPER_BODY)
        || pose.contains(CosmeticAnchors.BODY))) {
      return;
    }
    validate(pose);
    final java.util.Map<Identifier, Vector3> checkedPivots =
        java.util.Map.copyOf(Objects.requireNonNull(pivotOffsets, "pivotOffsets"));
    validatePivotOffsets(checkedPivots);
    if (pose.contains(CosmeticAnchors.UPPER_BODY)) {
      applySemanticTransform(
          poseStack, pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.UPPER_BODY));
    }
    if (pose.contains(CosmeticAnchors.BODY)) {
      applySemanticTransform(
          poseStack, pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.BODY));
    }
  }

  public static void applyParts(
      final class_572<?> model,
      final Pose pose,
      final Map<Identifier, Vector3> pivotOffsets) {
    Objects.requireNonNull(model, "model");
    // Clearing happens before the null check so a later empty pose cannot inherit registrations
    // from an earlier call.
    clearBodyParentTransforms(model);
    if (pose == null || pose.transforms().isEmpty()) {
      return;
    }

    validate(pose);
    final Map<Identifier, Vector3> checkedPivots =
        Map.copyOf(Objects.requireNonNull(pivotOffsets, "pivotOffsets"));
    validatePivotOffsets(checkedPivots);
    final boolean upperBodyAnimated = pose.contains(CosmeticAnchors.UPPER_BODY);
    final boolean bodyAnimated = pose.contains(CosmeticAnchors.BODY);
    // A missing bone becomes identity, and identity with any pivot stays identity: translation 0 +
    // p − p = 0.
    final Transform upperBodyTransform = pivotedTransform(
        upperBodyAnimated ? pose.transform(CosmeticAnchors.UPPER_BODY) : Transform.identity(),
        checkedPivots.getOrDefault(CosmeticAnchors.UPPER_BODY, Vector3.ZERO));
    final Transform bodyTransform = pivotedTransform(
        bodyAnimated ? pose.transform(CosmeticAnchors.BODY) : Transform.identity(),
        checkedPivots.getOrDefault(CosmeticAnchors.BODY, Vector3.ZERO));
    final Transform headTransform =
        pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.HEAD);
    final Transform leftArmTransform =
        pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.LEFT_ARM);
    final Transform rightArmTransform =
        pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.RIGHT_ARM);
    // Each part gets its own bone transform as direct offsets; inheritance from the torso is
    // expressed only through the registrations below.
    applyPart(model.field_3398, headTransform);
    applyPart(model.field_3391, bodyTransform);
    applyPart(model.field_27433, leftArmTransform);
    applyPart(model.field_3401, rightArmTransform);
    // When both bones are animated, only UPPER_BODY is registered as a parent, and it is also
    // registered on field_3391. BODY then reaches only field_3391 through applyPart. field_3397
    // and field_3392 are never registered.
    if (upperBodyAnimated) {
      registerUpperBodyParentTransforms(model, upperBodyTransform);
    } else if (bodyAnimated) {
      registerBodyParentTransforms(model, bodyTransform);
    }
    applyPart(model.field_3397, pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.LEFT_LEG));
    applyPart(model.field_3392, pivotedBoneTransform(pose, checkedPivots, CosmeticAnchors.RIGHT_LEG));
  }

  public static void applyPreciseParts(
      final class_572<?> model,
      final Pose pose,
      final Map<Identifier, Vector3> pivotOffsets) {
    Objects.requireNonNull(model, "model");
    // Registrations are cleared even though this path never registers, so ones left by applyParts
    // do not carry over.
    clearBodyParentTransforms(model);
    if (pose == null || pose.transforms().isEmpty()) {
      return;
    }
    validate(pose, EmoteRigProfile.PRECISE);
    final Map<Identifier, Vector3> checkedPivots =
        Map.copyOf(Objects.requireNonNull(pivotOffsets, "pivotOffsets"));
    validatePivotOffsets(checkedPivots, EmoteRigProfile.PRECISE);
    // The chain is composed directly with Transform.combine: torso_lower then torso_upper form the
    // torso. Head and upper arms sit under the torso, upper legs under torso_lower only. Absent
    // bones count as identity.
    final Transform torsoLower = preciseTransform(pose, checkedPivots, "torso_lower");
    final Transform torsoUpper = preciseTransform(pose, checkedPivots, "torso_upper");
    final Transform torso = Transform.combine(torsoLower, torsoUpper);
    applyPart(model.field_3391, torso);
    applyPart(
        model.field_3398,
        Transform.combine(
            torso,
            preciseTransform(pose, checkedPivots, "head")));
    applyPart(
        model.field_27433,
        Transform.combine(
            torso,
            preciseTransform(pose, checkedPivots, "left_arm_upper")));
    applyPart(
        model.field_3401,
        Transform.combine(
            torso,
            preciseTransform(pose, checkedPivots, "right_arm_upper")));
    applyPart(
        model.field_3397,
        Transform.combine(
            torsoLower,
            preciseTransform(pose, checkedPivots, "left_leg_upper")));
    applyPart(
        model.field_3392,
        Transform.combine(
            torsoLower,
            preciseTransform(pose, checkedPivots, "right_leg_upper")));
  }

  /**
   * Maps a semantic name to the PRECISE profile's bone identifier before the usual lookup with
   * identity and zero-pivot defaults.
   */
  private static Transform preciseTransform(
      final Pose pose,
      final Map<Identifier, Vector3> pivotOffsets,
      final String semanticBone) {
    return pivotedBoneTransform(
        pose,
        pivotOffsets,
        EmoteRigProfile.PRECISE.bone(semanticBone));
  }

  /**
   * BODY is registered on field_3398, field_27433 and field_3401 but not on field_3391, which
   * already got it through applyPart.
   */
  private static void registerBodyParentTransforms(
      final class_572<?> model, final Transform bodyTransform) {
    PlayerPartTransformRegistry.register(model.field_3398, bodyTransform);
    PlayerPartTransformRegistry.register(model.field_27433, bodyTransform);
    PlayerPartTransformRegistry.register(model.field_3401, bodyTransform);
  }

  private static void registerUpperBodyParentTransforms(
      final class_572<?> model, final Transform upperBodyTransform) {
    PlayerPartTransformRegistry.register(model.field_3391, upperBodyTransform);
    PlayerPartTransformRegistry.register(model.field_3398, upperBodyTransform);
    PlayerPartTransformRegistry.register(model.field_27433, upperBodyTransform);
    PlayerPartTransformRegistry.register(model.field_3401, upperBodyTransform);
  }

  /**
   * Only these four parts ever receive registrations, so only they need clearing.
   */
  private static void clearBodyParentTransforms(final class_572<?> model) {
    PlayerPartTransformRegistry.clear(model.field_3391);
    PlayerPartTransformRegistry.clear(model.field_3398);
    PlayerPartTransformRegistry.clear(model.field_27433);
    PlayerPartTransformRegistry.clear(model.field_3401);
  }

  /**
   * A missing bone gives identity, and a missing pivot gives Vector3.ZERO.
   */
  private static Transform pivotedBoneTransform(
      final Pose pose,
      final Map<Identifier, Vector3> pivotOffsets,
      final Identifier boneId) {
    final Transform transform =
        pose.contains(boneId) ? pose.transform(boneId) : Transform.identity();
    return pivotedTransform(transform, pivotOffsets.getOrDefault(boneId, Vector3.ZERO));
  }

  // Rotates and scales around the pivot instead of the bone origin.
  static Transform pivotedTransform(final Transform transform, final Vector3 pivotOffset) {
    // The translation is t + p − R(S·p), which keeps the pivot fixed. For example, with p =
    // (0,1,0), scale 2 and no rotation, the translation becomes t − (0,1,0), and S·p plus that
    // gives back (0,1,0) when t is zero.
    final Vector3 transformedPivot =
        transform.rotation().rotate(pivotOffset.multiply(transform.scale()));
    return new Transform(
        transform.translation()
            .add(pivotOffset)
            .add(transformedPivot.multiply(-1.0)),
        transform.rotation(),
        transform.scale());
  }

  /**
   * Values are added to and multiplied into the part's current fields, so repeating a call without
   * restoring them compounds the effect. For example, a semantic y of 0.5 adds −8.0 to field_3656.
   */
  private static void applyPart(final class_630 part, final Transform transform) {
    final Vector3 translation = minecraftTranslation(transform.translation());
    final Quaternion rotation = minecraftRotation(transform.rotation());
    final Vector3 scale = transform.scale();
    part.field_3657 += checkedFloat(translation.x() * MODEL_UNITS_PER_BLOCK);
    part.field_3656 += checkedFloat(translation.y() * MODEL_UNITS_PER_BLOCK);
    part.field_3655 += checkedFloat(translation.z() * MODEL_UNITS_PER_BLOCK);
    // The NativePlayerModels.rotate call is skipped when the converted rotation equals
    // Quaternion.IDENTITY.
    if (!Quaternion.IDENTITY.equals(rotation)) {
      NativePlayerModels.rotate(part, new Quaternionf(
          (float) rotation.x(), (float) rotation.y(), (float) rotation.z(), (float) rotation.w()));
    }
    part.field_37938 *= (float) scale.x();
    part.field_37939 *= (float) scale.y();
    part.field_37940 *= (float) scale.z();
  }

  /**
   * Only translation and scale are bounded; rotation is accepted as given.
   */
  private static void validate(final Transform transform) {
    final Transform checked = Objects.requireNonNull(transform, "transform");
    final Vector3 translation = checked.translation();
    if (Math.abs(translation.x()) > MAXIMUM_ABSOLUTE_TRANSLATION
        || Math.abs(translation.y()) > MAXIMUM_ABSOLUTE_TRANSLATION
        || Math.abs(translation.z()) > MAXIMUM_ABSOLUTE_TRANSLATION) {
      throw new IllegalArgumentException("Player animation translation exceeds bounds");
    }
    final Vector3 scale = checked.scale();
    validateScale(scale.x(), "x");
    validateScale(scale.y(), "y");
    validateScale(scale.z(), "z");
  }

  static void validatePivotOffsets(final java.util.Map<Identifier, Vector3> pivotOffsets) {
    validatePivotOffsets(pivotOffsets, EmoteRigProfile.SIMPLE);
  }

  static void validatePivotOffsets(
      final java.util.Map<Identifier, Vector3> pivotOffsets,
      final EmoteRigProfile rigProfile) {
    final java.util.Map<Identifier, Vector3> checked =
        java.util.Map.copyOf(Objects.requireNonNull(pivotOffsets, "pivotOffsets"));
    final Set<Identifier> supported =
        Objects.requireNonNull(rigProfile, "rigProfile") == EmoteRigProfile.PRECISE
            ? PRECISE_BONES
            : SUPPORTED_BONES;
    for (final java.util.Map.Entry<Identifier, Vector3> entry : checked.entrySet()) {
      if (!supported.contains(entry.getKey())) {
        throw new IllegalArgumentException(
            "Unsupported Minecraft player pivot bone " + entry.getKey());
      }
      validatePivotOffset(entry.getValue());
    }
  }

  private static void validatePivotOffset(final Vector3 pivotOffset) {
    final Vector3 checked = Objects.requireNonNull(pivotOffset, "pivotOffset");
    // The finite check runs first, so infinite or NaN components get the finite message rather
    // than the bounds message.
    if (!Double.isFinite(checked.x())
        || !Double.isFinite(checked.y())
        || !Double.isFinite(checked.z())) {
      throw new IllegalArgumentException("Player animation pivot must be finite");
    }
    if (Math.abs(checked.x()) > MAXIMUM_ABSOLUTE_PIVOT_OFFSET
        || Math.abs(checked.y()) > MAXIMUM_ABSOLUTE_PIVOT_OFFSET
        || Math.abs(checked.z()) > MAXIMUM_ABSOLUTE_PIVOT_OFFSET) {
      throw new IllegalArgumentException("Player animation pivot exceeds bounds");
    }
  }

  private static void validateScale(final double scale, final String axis) {
    if (scale < MINIMUM_SCALE || scale > MAXIMUM_SCALE) {
      throw new IllegalArgumentException(
          "Player animation " + axis + " scale must be between 0.0 and 4.0");
    }
  }

  /**
   * Throws when narrowing to float gives an infinite or NaN value rather than writing it into a
   * part.
   */
  private static float checkedFloat(final double value) {
    final float converted = (float) value;
    if (!Float.isFinite(converted)) {
      throw new IllegalArgumentException("Player animation value cannot be represented as float");
    }
    return converted;
  }

  // Minecraft model space has its Y axis pointing down.
  private static Vector3 minecraftTranslation(final Vector3 semanticTranslation) {
    return new Vector3(semanticTranslation.x(), -semanticTranslation.y(), semanticTranslation.z());
  }

  /**
   * Matches the Y flip in minecraftTranslation: reflecting Y turns a rotation axis (ax, ay, az)
   * into (−ax, ay, −az) with the same angle. For example, (0.1, 0.2, 0.3, w) becomes (−0.1, 0.2,
   * −0.3, w).
   */
  static Quaternion minecraftRotation(final Quaternion semanticRotation) {
    return new Quaternion(
        -semanticRotation.x(),
        semanticRotation.y(),
        -semanticRotation.z(),
        semanticRotation.w());
  }
}

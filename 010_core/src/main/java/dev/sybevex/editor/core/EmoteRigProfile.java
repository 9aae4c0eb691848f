/*
 * Defines the closed set of emote rigs. Each constant pairs a source id with a player skeleton id
 * and a fixed map from semantic bone names to bone identifiers. Lookups by either id scan the
 * constants and return the first exact, case-sensitive match, or throw IllegalArgumentException.
 * Bone lookup by semantic name throws for names the chosen profile does not define.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticAnchors;

import java.util.Map;
import java.util.Objects;

/** Closed emote-focused Blockbench subset accepted by the product pipeline. */
public enum EmoteRigProfile {
	/**
	 * Seven bone names, each mapped onto an existing CosmeticAnchors constant.
	 */
	SIMPLE("simple", "sybevex:player/humanoid-v1", Map.of(
			"root", CosmeticAnchors.ROOT, "body", CosmeticAnchors.BODY, "head", CosmeticAnchors.HEAD,
			"left_arm", CosmeticAnchors.LEFT_ARM, "right_arm", CosmeticAnchors.RIGHT_ARM,
			"left_leg", CosmeticAnchors.LEFT_LEG, "right_leg", CosmeticAnchors.RIGHT_LEG)),
	/**
	 * Twelve entries, so Map.ofEntries is required, because the Map.of overloads stop at ten
	 * pairs. Only "root" and "head" reuse anchors; the other ten identifiers are built here.
	 */
	PRECISE("precise", "sybevex:player/humanoid-precise-v1", Map.ofEntries(
			Map.entry("root", CosmeticAnchors.ROOT),
			Map.entry("torso_lower", dev.sybevex.core.Identifier.of("sybevex", "player/torso_lower")),
			Map.entry("torso_upper", dev.sybevex.core.Identifier.of("sybevex", "player/torso_upper")),
			Map.entry("head", CosmeticAnchors.HEAD),
			Map.entry("left_arm_upper", dev.sybevex.core.Identifier.of("sybevex", "player/left_arm_upper")),
			Map.entry("left_arm_lower", dev.sybevex.core.Identifier.of("sybevex", "player/left_arm_lower")),
			Map.entry("right_arm_upper", dev.sybevex.core.Identifier.of("sybevex", "player/right_arm_upper")),
			Map.entry("right_arm_lower", dev.sybevex.core.Identifier.of("sybevex", "player/right_arm_lower")),
			Map.entry("left_leg_upper", dev.sybevex.core.Identifier.of("sybevex", "player/left_leg_upper")),
			Map.entry("left_leg_lower", dev.sybevex.core.Identifier.of("sybevex", "player/left_leg_lower")),
			Map.entry("right_leg_upper", dev.sybevex.core.Identifier.of("sybevex", "player/right_leg_upper")),
			Map.entry("right_leg_lower", dev.sybevex.core.Identifier.of("sybevex", "player/right_leg_lower"))));

	private final String sourceId;
	private final String skeletonId;
	private final Map<String, Identifier> bones;
	EmoteRigProfile(String sourceId, String skeletonId, Map<String, Identifier> bones) {
		this.sourceId = sourceId;
		this.skeletonId = skeletonId;
		// Map.copyOf yields an unmodifiable map that rejects null keys and values. bones() hands
		// out this same map.
		this.bones = Map.copyOf(bones);
	}
	public String sourceId() { return sourceId; }
	public String skeletonId() { return skeletonId; }
	public Map<String, Identifier> bones() { return bones; }
	/**
	 * A null name throws NullPointerException. A name missing from this profile throws
	 * IllegalArgumentException. For example, PRECISE.bone("body") fails because PRECISE has only
	 * "torso_lower" and "torso_upper".
	 */
	public Identifier bone(String semanticName) {
		Identifier bone = bones.get(Objects.requireNonNull(semanticName, "semanticName"));
		if (bone == null) {
			throw new IllegalArgumentException("Unknown " + sourceId + " Emote bone " + semanticName);
		}
		return bone;
	}
	/**
	 * Compares against the source ids "simple" and "precise" exactly, so "Simple" is rejected.
	 */
	public static EmoteRigProfile fromSourceId(String sourceId) {
		String checked = Objects.requireNonNull(sourceId, "sourceId");
		for (EmoteRigProfile profile : values()) {
			if (profile.sourceId.equals(checked)) return profile;
		}
		throw new IllegalArgumentException("Unsupported Emote rig profile " + sourceId);
	}
	/**
	 * Same scan as fromSourceId, but it matches the skeleton id instead.
	 */
	public static EmoteRigProfile fromSkeletonId(String skeletonId) {
		String checked = Objects.requireNonNull(skeletonId, "skeletonId");
		for (EmoteRigProfile profile : values()) {
			if (profile.skeletonId.equals(checked)) return profile;
		}
		throw new IllegalArgumentException("Unsupported Emote player skeleton " + skeletonId);
	}
}

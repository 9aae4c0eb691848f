/*
 * Stores one bone's keyframes in separate position, Euler rotation, quaternion rotation and scale
 * lists, and evaluates them into a Transform at a given time. The Builder only collects keyframes.
 * The private constructor sorts and copies each list, rejects duplicate times within a channel,
 * forbids mixing both rotation kinds, and requires at least one keyframe overall. The constructor
 * also precomputes a summary of the scale keys that are not identity. Sampling clamps to the end
 * keyframes and interpolates between neighbours, either linearly or by slerp, unless the left
 * keyframe is marked step.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;

/**
 * A minimal Blockbench-compatible local transform timeline for one Emote bone.
 *
 * <p>Positions are expressed in a local coordinate space; rotations are either Euler degrees
 * applied X, then Y, then Z, or quaternions; scale is sampled as authored unless the scale policy
 * disallows it.
 */
public final class EmoteTransformTrack {
	private final List<Keyframe> positions;
	private final List<Keyframe> rotations;
	/**
	 * At most one of this list and the Euler list is non-empty; the constructor enforces this.
	 */
	private final List<RotationKeyframe> quaternionRotations;
	private final List<Keyframe> scales;
	/**
	 * Computed once from the authored scale keys, and independent of any policy later passed to
	 * sample.
	 */
	private final ScaleUsage scaleUsage;

	private EmoteTransformTrack(
		List<Keyframe> positions,
		List<Keyframe> rotations,
		List<RotationKeyframe> quaternionRotations,
		List<Keyframe> scales
	) {
		// Sorting here means keyframes may be added to the builder in any order. Duplicates are
		// checked only within a channel, so position and scale may share a time.
		this.positions = sortedCopy(positions, "position");
		this.rotations = sortedCopy(rotations, "rotation");
		this.quaternionRotations = sortedRotationCopy(quaternionRotations);
		this.scales = sortedCopy(scales, "scale");
		if (!this.rotations.isEmpty() && !this.quaternionRotations.isEmpty()) {
			throw new IllegalArgumentException("An emote track cannot mix Euler and quaternion rotation keyframes");
		}
		this.scaleUsage = summarizeScale(this.scales);
		// A single keyframe in any one channel is enough; channels left empty fall back to
		// defaults during sampling.
		if (this.positions.isEmpty()
			&& this.rotations.isEmpty()
			&& this.quaternionRotations.isEmpty()
			&& this.scales.isEmpty()) {
			throw new IllegalArgumentException("An emote transform track needs a keyframe");
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	public Transform sample(long timelineMillis) {
		return sample(timelineMillis, ScaleChannelPolicy.ALLOW);
	}

	public Transform sample(long timelineMillis, ScaleChannelPolicy scalePolicy) {
		// Negative times clamp to 0. Since every keyframe time is at least 0, this always yields
		// the first keyframe of each channel.
		long time = Math.max(0L, timelineMillis);
		Vector3 position = sample(positions, time, Vector3.ZERO);
		// When there are no quaternion keys, the Euler path is used even if its list is empty, so
		// eulerDegrees receives the zero vector.
		Quaternion rotation = quaternionRotations.isEmpty()
			? eulerDegrees(sample(rotations, time, Vector3.ZERO))
			: sampleRotation(quaternionRotations, time);
		// A null policy throws even when the track has no scale keys. A policy that disallows
		// scale forces ONE regardless of the authored keys.
		Vector3 scale = Objects.requireNonNull(scalePolicy, "scalePolicy").allowsScale()
			? sample(scales, time, Vector3.ONE)
			: Vector3.ONE;
		return new Transform(position, rotation, scale);
	}

	public List<Keyframe> positionKeyframes() {
		return positions;
	}

	public List<Keyframe> rotationEulerDegreesKeyframes() {
		return rotations;
	}

	public List<RotationKeyframe> rotationQuaternionKeyframes() {
		return quaternionRotations;
	}

	public List<Keyframe> scaleKeyframes() {
		return scales;
	}

	public ScaleUsage scaleUsage() {
		return scaleUsage;
	}

	/**
	 * The TreeSet merges and deduplicates times across all channels in ascending order. For
	 * example, positions at 0 and 500 plus scales at 500 and 1000 give [0, 500, 1000].
	 */
	public List<Long> keyframeTimesMillis() {
		TreeSet<Long> times = new TreeSet<>();
		positions.forEach(point -> times.add(point.atMillis()));
		rotations.forEach(point -> times.add(point.atMillis()));
		quaternionRotations.forEach(point -> times.add(point.atMillis()));
		scales.forEach(point -> times.add(point.atMillis()));
		return List.copyOf(times);
	}

	/**
	 * When step is true, this keyframe's value is held unchanged until the next keyframe, with no
	 * interpolation.
	 */
	public record Keyframe(long atMillis, Vector3 value, boolean step) {
		public Keyframe {
			if (atMillis < 0) {
				throw new IllegalArgumentException("Keyframe time must be non-negative");
			}
			Objects.requireNonNull(value, "value");
		}
	}
	public record RotationKeyframe(long atMillis, Quaternion value, boolean step) {
		public RotationKeyframe {
			if (atMillis < 0) throw new IllegalArgumentException("Keyframe time must be non-negative");
			Objects.requireNonNull(value, "value");
		}
	}

	/**
	 * Immutable summary retained beside the full scale track.
	 *
	 * <p>Scale keyframes equal to {@link Vector3#ONE} are ignored. {@code nonUniform} compares X,
	 * Y, and Z with an epsilon of {@code 1.0e-6}.
	 */
	public record ScaleUsage(
		int nonIdentityKeyframeCount,
		Vector3 minimumScale,
		Vector3 maximumScale,
		boolean nonUniform
	) {
		/**
		 * Shared result for tracks with no scale keys or only identity ones. Its minimum and
		 * maximum are both ONE.
		 */
		private static final ScaleUsage NONE =
			new ScaleUsage(0, Vector3.ONE, Vector3.ONE, false);

		public ScaleUsage {
			if (nonIdentityKeyframeCount < 0) {
				throw new IllegalArgumentException("Scale keyframe count cannot be negative");
			}
			Objects.requireNonNull(minimumScale, "minimumScale");
			Objects.requireNonNull(maximumScale, "maximumScale");
		}

		public boolean detected() {
			return nonIdentityKeyframeCount > 0;
		}
	}

	public static final class Builder {
		private final List<Keyframe> positions = new ArrayList<>();
		private final List<Keyframe> rotations = new ArrayList<>();
		private final List<RotationKeyframe> quaternionRotations = new ArrayList<>();
		private final List<Keyframe> scales = new ArrayList<>();
		private Builder() {
		}

		/**
		 * The channel name is matched after lowercasing with the root locale, so "Position" is
		 * accepted. The Keyframe is built first, so a negative time or null value fails before the
		 * channel is checked. "rotation" here means Euler degrees; quaternions use
		 * quaternionKeyframe.
		 */
		public Builder keyframe(
			String channel,
			long atMillis,
			Vector3 value,
			boolean step
		) {
			Keyframe point = new Keyframe(atMillis, value, step);
			switch (Objects.requireNonNull(channel, "channel").toLowerCase(java.util.Locale.ROOT)) {
				case "position" -> positions.add(point);
				case "rotation" -> rotations.add(point);
				case "scale" -> scales.add(point);
				default -> throw new IllegalArgumentException(
					"Unsupported emote transform channel " + channel);
			}
			return this;
		}

		public Builder quaternionKeyframe(long atMillis, Quaternion value, boolean step) {
			quaternionRotations.add(new RotationKeyframe(atMillis, value, step));
			return this;
		}

		/**
		 * Each build copies the builder's lists, so adding keyframes afterwards does not alter
		 * tracks already built.
		 */
		public EmoteTransformTrack build() {
			return new EmoteTransformTrack(
				positions, rotations, quaternionRotations, scales);
		}
	}

	/**
	 * After sorting, duplicates are adjacent. Starting previous at -1 cannot match a real time
	 * because keyframe times are non-negative. List.copyOf also rejects null entries.
	 */
	private static List<Keyframe> sortedCopy(List<Keyframe> source, String channel) {
		List<Keyframe> sorted = new ArrayList<>(source);
		sorted.sort(Comparator.comparingLong(Keyframe::atMillis));
		long previous = -1L;
		for (Keyframe point : sorted) {
			if (point.atMillis() == previous) {
				throw new IllegalArgumentException(
					"Duplicate " + channel + " keyframe at " + previous + " ms");
			}
			previous = point.atMillis();
		}
		return List.copyOf(sorted);
	}
	private static List<RotationKeyframe> sortedRotationCopy(List<RotationKeyframe> source) {
		List<RotationKeyframe> sorted = new ArrayList<>(source);
		sorted.sort(Comparator.comparingLong(RotationKeyframe::atMillis));
		long previous = -1L;
		for (RotationKeyframe point : sorted) {
			if (point.atMillis() == previous) {
				throw new IllegalArgumentException(
					"Duplicate quaternion rotation keyframe at " + previous + " ms");
			}
			previous = point.atMillis();
		}
		return List.copyOf(sorted);
	}

	/**
	 * Used both to treat near-ONE keys as identity and to decide whether axes differ.
	 */
	private static final double SCALE_IDENTITY_EPSILON = 0.000_001D;

	/**
	 * For example, keys (1,1,1), (2,2,2) and (1,0.5,1) are summarized as follows. The first key is
	 * skipped as identity, giving a count of 2. The minimum is (1,0.5,1) and the maximum is
	 * (2,2,2). nonUniform becomes true from the third key.
	 */
	private static ScaleUsage summarizeScale(List<Keyframe> frames) {
		int nonIdentityKeyframes = 0;
		double minimumX = Double.POSITIVE_INFINITY;
		double minimumY = Double.POSITIVE_INFINITY;
		double minimumZ = Double.POSITIVE_INFINITY;
		double maximumX = Double.NEGATIVE_INFINITY;
		double maximumY = Double.NEGATIVE_INFINITY;
		double maximumZ = Double.NEGATIVE_INFINITY;
		boolean nonUniform = false;
		for (Keyframe frame : frames) {
			Vector3 scale = frame.value();
			if (isIdentityScale(scale)) {
				continue;
			}
			nonIdentityKeyframes++;
			minimumX = Math.min(minimumX, scale.x());
			minimumY = Math.min(minimumY, scale.y());
			minimumZ = Math.min(minimumZ, scale.z());
			maximumX = Math.max(maximumX, scale.x());
			maximumY = Math.max(maximumY, scale.y());
			maximumZ = Math.max(maximumZ, scale.z());
			nonUniform |= Math.abs(scale.x() - scale.y()) > SCALE_IDENTITY_EPSILON
				|| Math.abs(scale.x() - scale.z()) > SCALE_IDENTITY_EPSILON
				|| Math.abs(scale.y() - scale.z()) > SCALE_IDENTITY_EPSILON;
		}
		if (nonIdentityKeyframes == 0) {
			return ScaleUsage.NONE;
		}
		return new ScaleUsage(
			nonIdentityKeyframes,
			new Vector3(minimumX, minimumY, minimumZ),
			new Vector3(maximumX, maximumY, maximumZ),
			nonUniform);
	}

	private static boolean isIdentityScale(Vector3 scale) {
		return Math.abs(scale.x() - 1.0D) <= SCALE_IDENTITY_EPSILON
			&& Math.abs(scale.y() - 1.0D) <= SCALE_IDENTITY_EPSILON
			&& Math.abs(scale.z() - 1.0D) <= SCALE_IDENTITY_EPSILON;
	}

	/**
	 * With a single keyframe, one of the two end checks always returns it. For example, with keys
	 * at 0, 1000 and 2000 and time 1500, the search settles on index 2. The left key is then the
	 * one at 1000, and alpha is 500/1000 = 0.5.
	 */
	private static Vector3 sample(List<Keyframe> points, long time, Vector3 fallback) {
		if (points.isEmpty()) {
			return fallback;
		}
		Keyframe first = points.get(0);
		if (time <= first.atMillis()) {
			return first.value();
		}
		Keyframe last = points.get(points.size() - 1);
		if (time >= last.atMillis()) {
			return last.value();
		}
		// The search finds the first index from 1 to size-1 whose time is at least the requested
		// time. Index 0 is excluded because the earlier check guarantees time is past the first
		// key.
		int low = 1;
		int high = points.size() - 1;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (points.get(middle).atMillis() < time) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		Keyframe right = points.get(low);
		if (time == right.atMillis()) {
			return right.value();
		}
		Keyframe left = points.get(low - 1);
		if (left.step()) {
			return left.value();
		}
		// The denominator is never zero, because sorted times within a channel strictly increase.
		double alpha = (time - left.atMillis()) / (double) (right.atMillis() - left.atMillis());
		return Vector3.lerp(left.value(), right.value(), alpha);
	}

	/**
	 * Called only when the quaternion list is non-empty, so getFirst and getLast have an element
	 * to return. Apart from the interpolation call, the search and end handling mirror sample.
	 */
	private static Quaternion sampleRotation(List<RotationKeyframe> points, long time) {
		RotationKeyframe first = points.getFirst();
		if (time <= first.atMillis()) return first.value();
		RotationKeyframe last = points.getLast();
		if (time >= last.atMillis()) return last.value();
		int low = 1, high = points.size() - 1;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (points.get(middle).atMillis() < time) low = middle + 1; else high = middle;
		}
		RotationKeyframe right = points.get(low);
		if (time == right.atMillis()) return right.value();
		RotationKeyframe left = points.get(low - 1);
		if (left.step()) return left.value();
		double alpha = (time - left.atMillis()) / (double) (right.atMillis() - left.atMillis());
		// Quaternions are interpolated with slerp rather than lerp.
		return Quaternion.slerp(left.value(), right.value(), alpha);
	}

	/**
	 * Each Euler angle is converted from degrees to radians about its own unit axis. The three
	 * rotations are then combined as z times y times x.
	 */
	private static Quaternion eulerDegrees(Vector3 rotation) {
		Quaternion x = Quaternion.fromAxisAngle(new Vector3(1, 0, 0), Math.toRadians(rotation.x()));
		Quaternion y = Quaternion.fromAxisAngle(new Vector3(0, 1, 0), Math.toRadians(rotation.y()));
		Quaternion z = Quaternion.fromAxisAngle(new Vector3(0, 0, 1), Math.toRadians(rotation.z()));
		return z.multiply(y).multiply(x);
	}
}

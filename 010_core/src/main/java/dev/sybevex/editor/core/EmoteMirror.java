/*
 * Mirrors emote poses left to right across the X axis. vector negates x, and transform also
 * negates the rotation quaternion's y and z. actor applies both to the actor transform, every bone
 * transform and every pivot offset, and moves each bone's data onto its opposite-side bone through
 * the rig profile. requireAllowed limits mirroring to single-actor emotes that permit it.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class EmoteMirror {
    private EmoteMirror() {
    }

    /**
     * Returns the requested flag so it can be used inline. A false request always passes.
     */
    public static boolean requireAllowed(ImportedEmote emote, boolean requestedMirror) {
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        if (requestedMirror && (!checked.emoteMirrorAllowed() || checked.actors().size() != 1)) {
            throw new IllegalArgumentException("This Emote does not permit wearer mirroring");
        }
        return requestedMirror;
    }

    public static Transform transform(Transform value) {
        Transform checked = Objects.requireNonNull(value, "value");
        Quaternion rotation = checked.rotation();
        // Reflecting across the YZ plane turns (x, y, z, w) into (x, -y, -z, w). Scale is left
        // unchanged.
        return new Transform(vector(checked.translation()),
            new Quaternion(rotation.x(), -rotation.y(), -rotation.z(), rotation.w()), checked.scale());
    }

    public static Vector3 vector(Vector3 value) {
        Vector3 checked = Objects.requireNonNull(value, "value");
        return new Vector3(-checked.x(), checked.y(), checked.z());
    }

    public static EmoteActorPose actor(EmoteActorPose value) {
        EmoteActorPose checked = Objects.requireNonNull(value, "value");
        Map<Identifier, Transform> transforms = new LinkedHashMap<>();
        // The LinkedHashMap keeps the source bone order. If two bones map to the same mirrored id,
        // the later one overwrites the earlier.
        checked.bonePose().transforms().forEach((bone, boneTransform) ->
            transforms.put(bone(checked.rigProfile(), bone), transform(boneTransform)));
        Map<Identifier, Vector3> offsets = new LinkedHashMap<>();
        checked.bonePivotOffsetsBlocks().forEach((bone, offset) ->
            offsets.put(bone(checked.rigProfile(), bone), vector(offset)));
        return new EmoteActorPose(transform(checked.actorTransform()), new Pose(transforms),
            vector(checked.actorPivotOffsetBlocks()), offsets, checked.rigProfile());
    }

    /**
     * Finds the first role bound to this bone and swaps its left_/right_ prefix, e.g. left_arm
     * becomes right_arm. An unprefixed role maps to itself, and an id with no role or a missing
     * opposite role is returned unchanged.
     */
    public static Identifier bone(EmoteRigProfile profile, Identifier id) {
        Objects.requireNonNull(profile, "profile");
        Identifier checked = Objects.requireNonNull(id, "id");
        for (Map.Entry<String, Identifier> entry : profile.bones().entrySet()) {
            if (!entry.getValue().equals(checked)) {
                continue;
            }
            String role = entry.getKey();
            String oppositeRole = role.startsWith("left_") ? "right_" + role.substring(5)
                : role.startsWith("right_") ? "left_" + role.substring(6) : role;
            return profile.bones().getOrDefault(oppositeRole, checked);
        }
        return checked;
    }
}

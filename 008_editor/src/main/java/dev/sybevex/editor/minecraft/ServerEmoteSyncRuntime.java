/*
 * Picks the other player's server emote playback that the local player is looking at, and later
 * checks that choice again. findTarget walks the recorded server playbacks and matches each to a
 * player in the world list. It scores each with targetScore and keeps the best one whose asset
 * maps to a gameplay-compatible assignment. resolve repeats the assignment check and looks the
 * playback up again, producing a Join with fresh timing.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalEmoteWheelStore;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Resolves another player's server emote playback against trusted wardrobe and recorder playback state.
 *
 * <p>The result never trusts wire-supplied names as authority: the assignment conversion,
 * actor compatibility, local player identity, and playback match are all
 * resolved from Sybevex-owned state.</p>
 */
public final class ServerEmoteSyncRuntime {
    /** Inclusive center-view range for another player's emote. */
    static final double MAXIMUM_DISTANCE = 8.0D;
    /**
     * This is the cosine of the angle between the look and target directions; 0.5 allows targets
     * within 60 degrees of the view center.
     */
    static final double MINIMUM_FACING_DOT = 0.5D;
    /**
     * Scores closer than this are treated as equal, and the nearer player wins.
     */
    private static final double SCORE_EPSILON = 1e-9D;

    private ServerEmoteSyncRuntime() { }

    /** Finds the trusted visual playback most directly under the local camera center. */
    public static synchronized Optional<Target> findTarget(class_310 minecraft) {
        Objects.requireNonNull(minecraft, "minecraft");
        class_746 local = minecraft.field_1724;
        if (local == null || minecraft.field_1687 == null) return Optional.empty();
        class_243 eye = local.method_33571();
        class_243 look = local.method_5720();
        Target best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (RecordedPlayerEmoteRuntime.ServerPlayback playback : RecordedPlayerEmoteRuntime.serverPlaybacks()) {
            if (playback.playerId().equals(local.method_5667())) continue;
            // Wardrobe actor instances are excluded, so only ordinary players with the playback's
            // id are matched.
            class_742 player = minecraft.field_1687.method_18456().stream()
                    .filter(candidate -> !((Object) candidate instanceof NativeWardrobeActor))
                    .filter(candidate -> candidate.method_5667().equals(playback.playerId()))
                    .findFirst().orElse(null);
            if (player == null || player.method_31481() || !player.method_5805() || player.method_7325()) continue;
            class_243 target = player.method_33571().method_1020(eye);
            OptionalDouble score = targetScore(look.field_1352, look.field_1351, look.field_1350,
                    target.field_1352, target.field_1351, target.field_1350);
            if (score.isEmpty()) continue;
            double distance = target.method_1027();
            // Skips unless the score beats the best by more than the epsilon, or ties within it at
            // a smaller distance; a best of 0.9 is replaced by 0.95, and by 0.9 only when the new
            // player is nearer.
            if (score.getAsDouble() < bestScore + SCORE_EPSILON
                    && (Math.abs(score.getAsDouble() - bestScore) > SCORE_EPSILON || distance >= bestDistance)) continue;
            LocalEmoteWheelStore.Assignment assignment = ServerVerifiedEmoteRuntime
                    .assignment(playback.assetId()).orElse(null);
            // This check runs after scoring, so a better-scoring but incompatible playback is
            // skipped without changing best. A malformed asset id throws from assignment.
            if (assignment == null || !assignment.gameplayCompatible()) continue;
            best = new Target(playback.playerId(), playback.playbackId(), playback.assetId(),
                    player.method_5477().getString(), assignment, playback.timelineMillis(),
                    playback.playbackAgeMillis());
            bestScore = score.getAsDouble();
            bestDistance = distance;
        }
        return Optional.ofNullable(best);
    }

    /** Revalidates a target against the current server playback state. */
    public static synchronized Optional<Join> resolve(Target target) {
        Objects.requireNonNull(target, "target");
        LocalEmoteWheelStore.Assignment assignment = ServerVerifiedEmoteRuntime
                .assignment(target.assetId()).orElse(null);
        if (assignment == null || !assignment.gameplayCompatible()) return Optional.empty();
        // Empty when the playback has ended or now plays another asset; timing comes from the
        // current playback, while the name is kept from the target.
        return RecordedPlayerEmoteRuntime.serverPlayback(target.playerId(), target.playbackId())
                .filter(playback -> playback.assetId().equals(target.assetId()))
                .map(playback -> new Join(target.playerId(), target.playbackId(), target.playerName(),
                        assignment, playback.timelineMillis(), playback.playbackAgeMillis()));
    }

    /** Deterministic close-range center-targeting rule. */
    static OptionalDouble targetScore(double lookX, double lookY, double lookZ,
                                      double vectorX, double vectorY, double vectorZ) {
        double lookLength = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        double distance = Math.sqrt(vectorX * vectorX + vectorY * vectorY + vectorZ * vectorZ);
        // Zero-length or non-finite vectors and targets beyond MAXIMUM_DISTANCE get no score.
        if (!Double.isFinite(lookLength) || !Double.isFinite(distance)
                || lookLength <= 0.0D || distance <= 0.0D
                || distance > MAXIMUM_DISTANCE) return OptionalDouble.empty();
        // Normalized dot product: look (0,0,1) toward (3,0,3) gives 3 / 4.24 ≈ 0.71, which passes;
        // (0,0,9) has already been rejected by distance.
        double score = (lookX * vectorX + lookY * vectorY + lookZ * vectorZ)
                / (lookLength * distance);
        return Double.isFinite(score) && score >= MINIMUM_FACING_DOT
                ? OptionalDouble.of(score) : OptionalDouble.empty();
    }

    public record Target(UUID playerId, UUID playbackId, String assetId, String playerName,
                         LocalEmoteWheelStore.Assignment assignment, long timelineMillis,
                         long playbackAgeMillis) { }

    public record Join(UUID playerId, UUID playbackId, String playerName,
                       LocalEmoteWheelStore.Assignment assignment,
                       long timelineMillis, long playbackAgeMillis) { }
}

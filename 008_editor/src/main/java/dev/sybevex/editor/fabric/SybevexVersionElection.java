/*
 * Decides which of several installed Sybevex mod copies may run the entrypoint for a Fabric stage,
 * so that only one copy initializes each stage. claim finds the stage's entrypoint containers,
 * keeps those from the public or legacy mod id, elects a provider with winner and compare, and
 * lets the caller through only if its own container belongs to that provider. The claimed-stage
 * set is shared by all callers and is touched only inside the synchronized claim, so each stage is
 * granted at most once per run.
 */
package dev.sybevex.editor.fabric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

final class SybevexVersionElection {
    private static final String PUBLIC_MOD_ID = "sybevex";
    private static final String LEGACY_MOD_ID = "sybevex_editor";
    private static final System.Logger LOGGER = System.getLogger("Sybevex/VersionElection");
    /**
     * Stage names already granted. Names are never removed, so a second successful election for
     * the same stage returns false.
     */
    private static final Set<String> CLAIMED_STAGES = new HashSet<>();

    private SybevexVersionElection() {}

    static synchronized <T> boolean claim(String stage, Class<T> type, T entrypoint) {
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(entrypoint, "entrypoint");
        // Holds the containers of every mod for this stage. Non-Sybevex providers are dropped
        // next, so they take no part in the election.
        List<EntrypointContainer<T>> containers = FabricLoader.getInstance().getEntrypointContainers(stage, type);
        List<EntrypointContainer<T>> sybevexContainers = containers.stream()
                .filter(container -> isSybevexId(container.getProvider().getMetadata().getId()))
                .toList();
        // With no container from a Sybevex id there is nothing to elect, and the stage goes to the
        // first caller.
        if (sybevexContainers.isEmpty()) {
            return claimOnce(stage);
        }
        EntrypointContainer<T> current = null;
        List<Candidate> candidates = new ArrayList<>(sybevexContainers.size());
        for (EntrypointContainer<T> container : sybevexContainers) {
            candidates.add(new Candidate(
                    container.getProvider().getMetadata().getId(),
                    container.getProvider().getMetadata().getVersion()
            ));
            // Identity comparison finds the container that holds this exact entrypoint instance,
            // which tells which mod copy is calling.
            if (container.getEntrypoint() == entrypoint) {
                current = container;
            }
        }
        Candidate winner = winner(candidates);
        // If the caller's instance is not among the Sybevex containers, its provider can't be
        // ranked, so the stage goes to whoever claims it first.
        if (current == null) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not identify the current "
                    + stage + " provider; accepting only the first Sybevex entrypoint");
            return claimOnce(stage);
        }
        Candidate provider = new Candidate(
                current.getProvider().getMetadata().getId(),
                current.getProvider().getMetadata().getVersion()
        );

        // Only the elected provider gets past this point. compare returns 0 only when both version
        // and id match, so every other Sybevex copy returns false without claiming the stage.
        if (compare(provider, winner) != 0) {
            LOGGER.log(System.Logger.Level.INFO, "Suppressing older Sybevex "
                    + provider.id() + " " + provider.version()
                    + "; elected " + winner.id() + " " + winner.version());
            return false;
        }
        // Several entrypoints from the same provider give equal candidates and all pass the check
        // above; this claim lets only the first of them through.
        if (!claimOnce(stage)) {
            LOGGER.log(System.Logger.Level.INFO, "Suppressing duplicate Sybevex "
                    + stage + " initialization from " + provider.id() + " " + provider.version());
            return false;
        }
        for (Candidate candidate : candidates) {
            if (compare(candidate, winner) != 0) {
                LOGGER.log(System.Logger.Level.INFO, "Disabled lower-priority Sybevex provider "
                        + candidate.id() + " " + candidate.version()
                        + " in favor of " + winner.id() + " " + winner.version());
            }
        }
        return true;
    }

    /**
     * Linear scan that replaces the leader only on a strictly greater rank, so among candidates
     * that compare equal the earliest in the list wins.
     */
    static Candidate winner(List<Candidate> candidates) {
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("At least one Sybevex candidate is required");
        }
        Candidate winner = candidates.getFirst();
        for (int index = 1; index < candidates.size(); index++) {
            Candidate candidate = candidates.get(index);
            if (compare(candidate, winner) > 0) {
                winner = candidate;
            }
        }
        return winner;
    }

    /**
     * Candidates are ordered by version, then by id: "sybevex" beats "sybevex_editor" at equal
     * versions, and a lexical id comparison breaks any remaining tie. For example, sybevex 1.2.0
     * ranks above sybevex_editor 1.2.0.
     */
    private static int compare(Candidate left, Candidate right) {
        int versionOrder;
        try {
            versionOrder = SybevexUpdateProtocol.compare(
                    left.version().getFriendlyString(),
                    right.version().getFriendlyString()
            );
        } catch (IllegalArgumentException legacyVersion) {
            // Versions that SybevexUpdateProtocol rejects with IllegalArgumentException are ranked
            // by Fabric's own Version ordering instead.
            versionOrder = left.version().compareTo(right.version());
        }
        if (versionOrder != 0) {
            return versionOrder;
        }
        // Boolean.compare ranks true above false, so the public id wins when exactly one side has
        // it.
        int publicIdOrder = Boolean.compare(
                PUBLIC_MOD_ID.equals(left.id()),
                PUBLIC_MOD_ID.equals(right.id())
        );
        if (publicIdOrder != 0) {
            return publicIdOrder;
        }
        // Candidate accepts only the two Sybevex ids, so once the public flags match both ids are
        // the same and this returns 0.
        return left.id().compareTo(right.id());
    }

    private static boolean claimOnce(String stage) {
        return CLAIMED_STAGES.add(stage);
    }

    private static boolean isSybevexId(String id) {
        return PUBLIC_MOD_ID.equals(id) || LEGACY_MOD_ID.equals(id);
    }

    record Candidate(String id, Version version) {
        Candidate {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(version, "version");
            // Limits ids to the public and legacy ones, which is what keeps compare's id tiebreak
            // to those two values.
            if (!isSybevexId(id)) {
                throw new IllegalArgumentException("Unsupported Sybevex mod id: " + id);
            }
        }
    }
}

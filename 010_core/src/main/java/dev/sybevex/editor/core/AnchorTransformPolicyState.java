/*
 * Turns the current player anchor transforms into outputs from each cosmetic's anchor transform
 * policies, measured against a remembered baseline. For every policy node, resolve stores the
 * first current transform it sees as that node's baseline. It then passes current and baseline to
 * the policy. The clear methods drop stored baselines so the next resolve starts fresh.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Remembers, per imported cosmetic, the first anchor transform seen for each policy node and
 * applies each anchor transform policy against that baseline.
 */
public final class AnchorTransformPolicyState {
    /**
     * Keyed by instance identity, so an equal but distinct cosmetic object gets its own baselines.
     */
    private final Map<ImportedCosmetic, Map<Identifier, AffineTransform>> baselines =
            new IdentityHashMap<>();

    public Map<Identifier, AffineTransform> resolve(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors) {
        ImportedCosmetic checked = Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        // A cosmetic with no policies keeps no state, so policies that come back later start from
        // new baselines.
        if (checked.anchorTransformPolicies().isEmpty()) {
            baselines.remove(checked);
            return Map.of();
        }

        Map<Identifier, CosmeticNode> nodes = new LinkedHashMap<>();
        checked.definition().nodes().forEach(node -> nodes.put(node.id(), node));
        Map<Identifier, AffineTransform> activation =
                baselines.computeIfAbsent(checked, ignored -> new LinkedHashMap<>());
        // Drops baselines for nodes no longer under a policy, so a node that regains one captures
        // a new baseline.
        activation.keySet().retainAll(checked.anchorTransformPolicies().keySet());
        Map<Identifier, AffineTransform> output = new LinkedHashMap<>();
        checked.anchorTransformPolicies().forEach((nodeId, policy) -> {
            CosmeticNode root = nodes.get(nodeId);
            AffineTransform current = playerAnchors.get(root.anchorId());
            // Nodes whose anchor is missing are left out of the output and record no baseline
            // until the anchor appears.
            if (current == null) {
                return;
            }
            // The first transform stays fixed as the baseline until this cosmetic is cleared or
            // the node is pruned.
            AffineTransform baseline = activation.computeIfAbsent(nodeId, ignored -> current);
            output.put(nodeId, policy.apply(current, baseline));
        });
        return Collections.unmodifiableMap(output);
    }

    public void clear(ImportedCosmetic cosmetic) {
        baselines.remove(Objects.requireNonNull(cosmetic, "cosmetic"));
    }

    public void clear() {
        baselines.clear();
    }
}

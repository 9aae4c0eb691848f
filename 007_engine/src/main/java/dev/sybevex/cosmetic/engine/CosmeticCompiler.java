/*
 * Checks a cosmetic definition and turns it into a CompiledCosmetic. compile runs every check in
 * turn and adds each problem to a single list: budget counts, mesh, material, parent and animation
 * references, and one shared anchor across roots when placement is not identity. topologicalOrder
 * then walks parent links depth-first through visit, and the complete and visiting sets it passes
 * along decide when a node is emitted and when a cycle is seen. If any issue was recorded, a
 * CosmeticValidationException carrying the whole list is thrown instead of a result.
 */
package dev.sybevex.cosmetic.engine;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticBudget;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.CosmeticNode;
import dev.sybevex.cosmetic.api.MeshData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Validates a cosmetic definition against its budget and orders its nodes parents-first. */
public final class CosmeticCompiler {
    public CompiledCosmetic compile(CosmeticDefinition definition) {
        List<String> issues = new ArrayList<>();
        CosmeticBudget budget = definition.budget();
        if (definition.nodes().isEmpty()) issues.add("At least one cosmetic node is required");
        if (definition.nodes().size() > budget.maximumNodes()) issues.add("Node count exceeds cosmetic budget");
        if (definition.materials().size() > budget.maximumMaterials()) issues.add("Material count exceeds cosmetic budget");

        int vertices = 0;
        int triangles = 0;
        for (MeshData mesh : definition.meshes().values()) {
            // safeAdd records an issue and clamps at Integer.MAX_VALUE, so an overflowing total
            // stays large rather than wrapping negative before the budget comparison below.
            vertices = safeAdd(vertices, mesh.vertexCount(), "vertex count", issues);
            triangles = safeAdd(triangles, mesh.triangleCount(), "triangle count", issues);
            if (!definition.materials().containsKey(mesh.materialId())) {
                issues.add("Mesh " + mesh.id() + " references missing material " + mesh.materialId());
            }
        }
        if (vertices > budget.maximumVertices()) issues.add("Vertex count exceeds cosmetic budget");
        if (triangles > budget.maximumTriangles()) issues.add("Triangle count exceeds cosmetic budget");

        // Keyed by id in definition order. On a duplicate id the later node replaces the earlier
        // one but keeps the first position.
        Map<Identifier, CosmeticNode> nodes = new LinkedHashMap<>();
        for (CosmeticNode node : definition.nodes()) {
            if (nodes.put(node.id(), node) != null) issues.add("Duplicate node id " + node.id());
            if (node.meshId() != null && !definition.meshes().containsKey(node.meshId())) {
                issues.add("Node " + node.id() + " references missing mesh " + node.meshId());
            }
        }
        for (CosmeticNode node : nodes.values()) {
            if (node.parentId() != null && !nodes.containsKey(node.parentId())) {
                issues.add("Node " + node.id() + " references missing parent " + node.parentId());
            }
        }
        if (!definition.placement().isIdentity()) {
            Identifier placementAnchor = null;
            for (CosmeticNode node : nodes.values()) {
                if (node.parentId() != null) continue;
                if (placementAnchor == null) {
                    placementAnchor = node.anchorId();
                } else if (!placementAnchor.equals(node.anchorId())) {
                    issues.add("A non-identity cosmetic placement requires every root to use one player anchor");
                    break;
                }
            }
        }
        for (AnimationClip animation : definition.animations().values()) {
            for (Identifier animatedNode : animation.tracks().keySet()) {
                if (!nodes.containsKey(animatedNode)) {
                    issues.add("Animation " + animation.id() + " targets missing node " + animatedNode);
                }
            }
        }
        // This runs even when issues already exist, so cycles are reported in the same exception
        // as every other problem.
        List<CosmeticNode> ordered = topologicalOrder(nodes, issues);
        if (!issues.isEmpty()) throw new CosmeticValidationException(issues);
        return new CompiledCosmetic(definition, ordered);
    }

    private static int safeAdd(int left, int right, String label, List<String> issues) {
        // The test is written as a subtraction so it cannot overflow itself when left is
        // non-negative. For example, left = MAX_VALUE - 5 and right = 10 records an issue and
        // returns MAX_VALUE.
        if (right > Integer.MAX_VALUE - left) {
            issues.add(label + " overflow");
            return Integer.MAX_VALUE;
        }
        return left + right;
    }

    private static List<CosmeticNode> topologicalOrder(Map<Identifier, CosmeticNode> nodes, List<String> issues) {
        List<CosmeticNode> ordered = new ArrayList<>();
        Set<Identifier> complete = new HashSet<>();
        Set<Identifier> visiting = new HashSet<>();
        Map<Identifier, Integer> visitState = new HashMap<>();
        for (CosmeticNode node : nodes.values()) {
            visit(node, nodes, complete, visiting, visitState, ordered, issues);
        }
        return ordered;
    }

    private static void visit(CosmeticNode node, Map<Identifier, CosmeticNode> nodes,
            Set<Identifier> complete, Set<Identifier> visiting,
            Map<Identifier, Integer> visitState, List<CosmeticNode> ordered, List<String> issues) {
        if (complete.contains(node.id())) return;
        // A node already on the current parent chain means the links loop back to it, and
        // visitState makes that cycle get reported only once. For A→B→A, the walk visits A, then
        // B, then A again and reports A; as it unwinds it still appends B and then A.
        if (!visiting.add(node.id())) {
            if (!visitState.containsKey(node.id())) issues.add("Cycle detected at node " + node.id());
            visitState.put(node.id(), 1);
            return;
        }
        if (node.parentId() != null) {
            CosmeticNode parent = nodes.get(node.parentId());
            // A missing parent was already reported in compile, so here the node is treated as a
            // root.
            if (parent != null) visit(parent, nodes, complete, visiting, visitState, ordered, issues);
        }
        visiting.remove(node.id());
        // A node is appended only after its parent chain, so every parent comes before its
        // children. If child C is listed before its parent P, the result is still [P, C].
        if (complete.add(node.id())) ordered.add(node);
    }
}

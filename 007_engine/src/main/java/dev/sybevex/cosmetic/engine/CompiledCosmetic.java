/*
 * Holds the output of compilation: a cosmetic definition paired with its nodes in an order fixed
 * when it is built, using a package-private constructor that CosmeticCompiler calls.
 */
package dev.sybevex.cosmetic.engine;

import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.CosmeticNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CompiledCosmetic {
    private final CosmeticDefinition definition;
    private final List<CosmeticNode> orderedNodes;

    CompiledCosmetic(CosmeticDefinition definition, List<CosmeticNode> orderedNodes) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show through here.
        this.orderedNodes = Collections.unmodifiableList(new ArrayList<>(orderedNodes));
    }

    public CosmeticDefinition definition() {
        return definition;
    }

    public List<CosmeticNode> orderedNodes() {
        return orderedNodes;
    }
}

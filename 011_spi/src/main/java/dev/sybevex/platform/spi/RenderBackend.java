/*
 * Renderer contract: open a state scope per snapshot, prepare definitions, draw command lists for
 * a snapshot, and release by identifier.
 */
package dev.sybevex.platform.spi;

import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.RenderCommand;

import java.util.List;

public interface RenderBackend { RenderStateScope begin(PlayerSnapshot snapshot); void prepare(CosmeticDefinition definition); void render(PlayerSnapshot snapshot, List<RenderCommand> commands); void release(Identifier identifier); }

/*
 * Tracks the owned capes, the confirmed cape (the one loaded as active or last saved) and a local
 * draft, and exposes preview copies whose active flag marks the draft. A reload keeps a changed
 * draft only while it is still owned. save pushes the draft through the given submit function and
 * moves confirmed only on success, while pending blocks new selections until it settles.
 */
package dev.sybevex.editor.minecraft;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

final class MinecraftCapeSelection {
    private List<MinecraftCapeService.Cape> owned = List.of();
    private List<MinecraftCapeService.Cape> preview = List.of();
    private String confirmed;
    private String selected;
    private CompletableFuture<Void> pending;

    void load(List<MinecraftCapeService.Cape> capes) {
        var preserveDraft = dirty();
        owned = List.copyOf(capes);
        confirmed = owned.stream().filter(MinecraftCapeService.Cape::active)
                .map(MinecraftCapeService.Cape::id).findFirst().orElse(null);
        // With A confirmed and B drafted, B survives a reload that still owns B and falls back to
        // the confirmed cape if B is gone; a drafted null, meaning no cape, is always kept.
        if (!preserveDraft || selected != null && !owns(selected)) selected = confirmed;
        updatePreview();
    }

    List<MinecraftCapeService.Cape> capes() {
        return preview;
    }

    private void updatePreview() {
        preview = owned.stream()
                .map(cape -> new MinecraftCapeService.Cape(
                        cape.id(), cape.name(), cape.texture(), Objects.equals(cape.id(), selected)))
                .toList();
    }

    boolean dirty() {
        return !Objects.equals(selected, confirmed);
    }

    private boolean owns(String id) {
        return owned.stream().anyMatch(cape -> cape.id().equals(id));
    }

    void select(String id) {
        if (pending != null) throw new IllegalStateException("Minecraft cape save in progress.");
        // A null id is allowed and means wearing no cape.
        if (id != null && !owns(id)) throw new IllegalArgumentException("Minecraft cape is not owned.");
        selected = id;
        updatePreview();
    }

    CompletableFuture<Void> save(Function<String, CompletableFuture<Void>> submit) {
        // Repeated saves while one is running all get the same future.
        if (pending != null) return pending;
        if (!dirty()) return CompletableFuture.completedFuture(null);
        var id = selected;
        var result = new CompletableFuture<Void>();
        pending = result;
        CompletableFuture<Void> request;
        try {
            request = submit.apply(id);
        } catch (RuntimeException failure) {
            // A synchronous throw from submit becomes a failed future, so pending is still cleared
            // below.
            request = CompletableFuture.failedFuture(failure);
        }
        request.whenComplete((ignored, failure) -> {
            // pending is cleared on either outcome; after a failure confirmed is unchanged, so
            // dirty() stays true and the save can be retried.
            pending = null;
            if (failure == null) {
                confirmed = id;
                result.complete(null);
            } else {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }
}

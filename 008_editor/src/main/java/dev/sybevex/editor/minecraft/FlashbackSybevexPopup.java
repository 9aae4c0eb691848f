/*
 * Draws a collapsible section of cosmetic visibility checkboxes for a replayed player entity by
 * calling ImGui methods found through reflection. initialize looks up the two methods once and
 * caches them in static fields. Any lookup or invocation failure calls disable, which sets a
 * sticky flag so later frames skip the UI and the warning is logged only once.
 */
package dev.sybevex.editor.minecraft;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1297;

/**
 * Adds Sybevex cosmetic visibility toggles to Flashback's selected-player popup through reflective
 * ImGui calls.
 */
public final class FlashbackSybevexPopup {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/FlashbackSybevexPopup");
    private static Method collapsingHeader;
    private static Method checkbox;
    private static boolean unavailable;

    private FlashbackSybevexPopup() {}

    public static void render(class_1297 entity) {
        List<RemotePlayerCosmeticRuntime.ReplayCosmeticControl> cosmetics =
            RemotePlayerCosmeticRuntime.replayCosmetics(entity.method_5667()); if (cosmetics.isEmpty() || !initialize()) return;
        try {
            // The header call returns true only while the section is expanded, so a collapsed
            // section draws no checkboxes.
            if (!Boolean.TRUE.equals(collapsingHeader.invoke(null, "Sybevex"))) return;
            for (RemotePlayerCosmeticRuntime.ReplayCosmeticControl cosmetic : cosmetics) {
                // The text after ## gives each checkbox an id built from the cosmetic id, so two
                // cosmetics with the same display name and type do not clash.
                String label = cosmetic.displayName() + typeSuffix(cosmetic.cosmeticType()) + "##sybevex_" + cosmetic.cosmeticId();
                // A true result means the user clicked this frame, so the stored visibility is
                // flipped rather than read back from the checkbox.
                if (Boolean.TRUE.equals(checkbox.invoke(null, label, cosmetic.visible()))) {
                    RemotePlayerCosmeticRuntime.setReplayCosmeticVisible(
                        entity.method_5667(), cosmetic.cosmeticId(), !cosmetic.visible());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
    }

    private static synchronized boolean initialize() {
        if (unavailable) return false;
        // A non-null collapsingHeader means an earlier call got past the first lookup; if the
        // checkbox lookup then failed, unavailable was already set and the check above returns
        // first.
        if (collapsingHeader != null) return true;
        try {
            Class<?> imGui = Class.forName("imgui.moulberry90.ImGui");
            collapsingHeader = imGui.getMethod("collapsingHeader", String.class);
            checkbox = imGui.getMethod("checkbox", String.class, boolean.class);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
            return false;
        }
    }

    private static void disable(Throwable failure) {
        if (unavailable) return;
        unavailable = true;
        LOGGER.log(System.Logger.Level.WARNING,
            "Flashback's selected-player popup cannot expose Sybevex controls", failure);
    }

    private static String typeSuffix(String cosmeticType) {
        return switch (cosmeticType) {
            case "back" -> " (Back)";
            case "cape" -> " (Cape)";
            case "front" -> " (Front)";
            // Any type other than back, cape or front is labelled as an accessory.
            default -> " (Accessory)";
        };
    }
}

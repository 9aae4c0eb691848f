// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** The screen's clickable widgets, as a live list. */
    public static List<class_339> getButtons(class_437 screen) {
        return screen.standInButtons();
    }

    public static class_327 getTextRenderer(class_437 screen) {
        return screen.field_22793;
    }

    public static class_310 getClient(class_437 screen) {
        return screen.field_22787;
    }
}

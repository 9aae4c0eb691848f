package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiThemes;

/** Fabric uses the development dark theme as its default. */
public final class FabricUiTheme {
    private FabricUiTheme() {}

    /**
     * Each call returns whatever UiThemes.developmentDark() returns; no caching here.
     */
    public static UiTheme defaultTheme() {
        return UiThemes.developmentDark();
    }
}

/*
 * Gates a developer UI editor behind the build profile and a hidden click sequence on editor
 * logos. Ten logo clicks enable dev mode through openUiEditor, which installs bundled fixtures on
 * first enable, starts WardrobeLayoutDevServer and opens its URL; while enabled, three clicks call
 * endSession instead. All state is static, and the public entry points synchronize on the class,
 * so clickLogo and installDeveloperFixtures run under that lock. The click handlers return a
 * status message for display, or an empty string in non-development builds.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EditorImportException;

import java.io.IOException;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_442;

public final class SybevexDevMode {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/DevMode");
    private static final int REQUIRED_LOGO_CLICKS = 10;
    private static final int REQUIRED_DISABLE_CLICKS = 3;
    private static final long CLICK_WINDOW_MILLIS = 10_000L;
    private enum EditorPage { WARDROBE, SETTINGS }

    private static boolean enabled;
    private static int logoClicks;
    private static int disableClicks;
    /**
     * Time of the last logo click. A gap of more than 10 seconds after it resets both counters, so
     * the window is measured between clicks rather than from the first one.
     */
    private static long lastLogoClickMillis;

    private SybevexDevMode() { }

    public static boolean available() {
        return SybevexBuildProfile.development();
    }

    public static synchronized boolean enabled() {
        // Also false in non-development builds, even if the flag was left set.
        return available() && enabled;
    }

    public static synchronized String clickWardrobeLogo(class_310 minecraft) {
        return clickLogo(minecraft, EditorPage.WARDROBE);
    }

    public static synchronized String clickSettingsLogo(class_310 minecraft) {
        return clickLogo(minecraft, EditorPage.SETTINGS);
    }

    private static String clickLogo(class_310 minecraft, EditorPage page) {
        if (!available()) return "";
        long now = System.currentTimeMillis();
        // Example: clicks at 0 s and 9 s keep counting, while a click at 20 s starts again from 1.
        if (now - lastLogoClickMillis > CLICK_WINDOW_MILLIS) {
            logoClicks = 0;
            disableClicks = 0;
        }
        lastLogoClickMillis = now;

        // While enabled, clicks count toward disabling and never toward logoClicks.
        if (enabled) {
            disableClicks++;
            if (disableClicks < REQUIRED_DISABLE_CLICKS) {
                return "Disable dev mode: " + disableClicks + "/" + REQUIRED_DISABLE_CLICKS;
            }
            endSession();
            return "Dev mode disabled";
        }

        logoClicks++;
        if (logoClicks < REQUIRED_LOGO_CLICKS) {
            return "Dev mode: " + logoClicks + "/" + REQUIRED_LOGO_CLICKS;
        }
        // The tenth click inside the window enables dev mode and returns openUiEditor's message.
        return openUiEditor(minecraft);
    }

    public static synchronized String openUiEditor(class_310 minecraft) {
        if (!available()) return "UI Editor is available only in Dev/Local builds";
        // Fixtures are installed only on the change from disabled to enabled, not on repeated
        // opens.
        boolean starting = !enabled;
        enabled = true;
        logoClicks = 0;
        disableClicks = 0;
        String fixtureWarning = starting ? installDeveloperFixtures(minecraft) : null;

        WardrobeLayoutDevServer.start();
        // Checked after start, so a port conflict returns an explanatory message instead of a URL.
        if (!WardrobeLayoutDevServer.isRunning()) {
            return "UI Editor could not start. Its local port may be in use; retry after closing the other editor server.";
        }
        String url = WardrobeLayoutDevServer.menusUrl()
                + (minecraft != null && minecraft.field_1755 instanceof class_442 ? "?page=home-screen" : "");
        LocalEquippedCosmeticRuntime.ensureLoaded();
        openSite(minecraft, url);
        return fixtureWarning == null
                ? "Dev mode enabled: " + url
                : "Dev mode enabled; " + fixtureWarning;
    }

    /**
     * Resets every counter and flag, then stops the server and clears developer cosmetics and
     * preview assets.
     */
    public static synchronized void endSession() {
        enabled = false;
        logoClicks = 0;
        disableClicks = 0;
        lastLogoClickMillis = 0L;
        WardrobeLayoutDevServer.stop();
        LocalEquippedCosmeticRuntime.suspendDeveloperCosmetics();
        WardrobeActorCosmeticPreviewRuntime.clearDevAssets();
        WardrobeActorEmotePreviewRuntime.clearDevAssets();
    }

    private static String installDeveloperFixtures(class_310 minecraft) {
        // With no client there is no directory to install into, and no warning is reported.
        if (minecraft == null) return null;
        try {
            BundledTestContent.install(minecraft.field_1697.toPath());
            return null;
        } catch (IOException | EditorImportException exception) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not install developer fixtures", exception);
            return "developer fixtures could not be installed";
        }
    }

    /**
     * Failures to open are only logged, and the caller still reports dev mode as enabled.
     */
    private static void openSite(class_310 minecraft, String url) {
        if (minecraft != null) {
            try {
                class_156.method_668().method_670(url);
            } catch (RuntimeException exception) {
                LOGGER.log(System.Logger.Level.WARNING, "Could not open Sybevex UI editor", exception);
            }
        }
    }
}

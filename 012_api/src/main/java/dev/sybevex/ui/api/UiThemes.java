/*
 * Builds the built-in development theme from scratch, returning a new UiTheme on every call. Its
 * keys include metric.backdrop.blur, the default token that UiComponents.backdropBlur adds, and a
 * color.presence entry for each of online, idle, dnd and offline.
 */
package dev.sybevex.ui.api;

/** Built-in semantic themes. */
public final class UiThemes {
    private UiThemes() {
    }

    /** Creates the built-in dark development theme. */
    public static UiTheme developmentDark() {
        // Tokens are checked only at lookup time, so a style that names a token absent here makes
        // UiTheme throw when it is resolved; durations are in milliseconds, as durationMillis
        // returns them.
        return UiTheme.builder()
                .color("color.background", new ColorRgba(17, 19, 24, 255))
                .color("color.surface", new ColorRgba(27, 30, 37, 245))
                .color("color.surface.raised", new ColorRgba(38, 42, 51, 250))
                .color("color.accent", new ColorRgba(105, 125, 255, 255))
                .color("color.text", new ColorRgba(240, 242, 247, 255))
                .color("color.text.muted", new ColorRgba(164, 170, 184, 255))
                .color("color.outline", new ColorRgba(78, 84, 99, 255))
                .color("color.presence.online", new ColorRgba(35, 213, 151, 255))
                .color("color.presence.idle", new ColorRgba(250, 184, 43, 255))
                .color("color.presence.dnd", new ColorRgba(237, 66, 69, 255))
                .color("color.presence.offline", new ColorRgba(128, 132, 142, 255))
                .metric("metric.radius.small", 4.0)
                .metric("metric.radius.medium", 8.0)
                .metric("metric.radius.large", 14.0)
                .metric("metric.shadow.soft", 12.0)
                .metric("metric.stroke.hairline", 1.0)
                .metric("metric.backdrop.blur", 8.0)
                .typography("typography.body", new Typography("default", 14.0, 400, 18.0, 0.0))
                .typography("typography.label", new Typography("default", 13.0, 600, 16.0, 0.1))
                .typography("typography.heading", new Typography("default", 20.0, 700, 24.0, -0.2))
                .duration("duration.fast", 120)
                .duration("duration.normal", 220)
                .build();
    }
}

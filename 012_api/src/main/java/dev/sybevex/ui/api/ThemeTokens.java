/*
 * String keys naming theme values in five dot-separated groups: colors, presence colors, metrics,
 * typography and durations. Only the keys are defined here, with no values attached. PresenceState
 * stores the four presence keys as its color tokens.
 */
package dev.sybevex.ui.api;

/**
 * A holder of constants only; the private constructor stops anyone from creating an instance.
 */
public final class ThemeTokens {
    public static final String COLOR_BACKGROUND = "color.background";
    public static final String COLOR_SURFACE = "color.surface";
    public static final String COLOR_SURFACE_RAISED = "color.surface.raised";
    public static final String COLOR_ACCENT = "color.accent";
    public static final String COLOR_TEXT = "color.text";
    public static final String COLOR_TEXT_MUTED = "color.text.muted";
    public static final String COLOR_OUTLINE = "color.outline";

    /**
     * One key per PresenceState constant, passed to its PresencePresentation.
     */
    public static final String COLOR_PRESENCE_ONLINE = "color.presence.online";
    public static final String COLOR_PRESENCE_IDLE = "color.presence.idle";
    public static final String COLOR_PRESENCE_DND = "color.presence.dnd";
    public static final String COLOR_PRESENCE_OFFLINE = "color.presence.offline";

    /**
     * Metric keys covering corner radii, shadow, stroke width and backdrop blur.
     */
    public static final String METRIC_RADIUS_SMALL = "metric.radius.small";
    public static final String METRIC_RADIUS_MEDIUM = "metric.radius.medium";
    public static final String METRIC_RADIUS_LARGE = "metric.radius.large";
    public static final String METRIC_SHADOW_SOFT = "metric.shadow.soft";
    public static final String METRIC_STROKE_HAIRLINE = "metric.stroke.hairline";
    public static final String METRIC_BACKDROP_BLUR = "metric.backdrop.blur";

    /**
     * Typography keys, one per text role.
     */
    public static final String TYPOGRAPHY_BODY = "typography.body";
    public static final String TYPOGRAPHY_LABEL = "typography.label";
    public static final String TYPOGRAPHY_HEADING = "typography.heading";

    /**
     * Two duration keys; their lengths are not given here.
     */
    public static final String DURATION_FAST = "duration.fast";
    public static final String DURATION_NORMAL = "duration.normal";

    private ThemeTokens() {}
}

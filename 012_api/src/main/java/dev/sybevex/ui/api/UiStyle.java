/*
 * Immutable set of optional style tokens plus a numeric corner radius, a clip flag and an opacity.
 * All of them are checked once, in the private all-field constructor that every public route
 * passes through. The public constructors leave the shape, blur and numeric radius fields unset.
 * Each with method copies every field and replaces one group, so each copy is validated again.
 * Tokens stay plain strings here; nothing in this class resolves them.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

/** Visual style described with semantic theme tokens. */
public final class UiStyle {
    private final String backgroundColorToken;
    private final String foregroundColorToken;
    private final String typographyToken;
    private final String cornerRadiusToken;
    private final String shadowToken;
    private final String fillColorToken;
    private final String strokeColorToken;
    private final String strokeWidthToken;
    private final String backdropBlurRadiusToken;
    private final Double cornerRadius;
    private final boolean clipChildren;
    private final double opacity;

    /**
     * This six-argument form leaves typography unset by passing null to the seven-argument
     * constructor.
     */
    public UiStyle(
            String backgroundColorToken,
            String foregroundColorToken,
            String cornerRadiusToken,
            String shadowToken,
            boolean clipChildren,
            double opacity
    ) {
        this(
                backgroundColorToken,
                foregroundColorToken,
                null,
                cornerRadiusToken,
                shadowToken,
                clipChildren,
                opacity
        );
    }

    /** Creates a style with optional semantic background, foreground, typography, corner, and shadow tokens. */
    public UiStyle(
            String backgroundColorToken,
            String foregroundColorToken,
            String typographyToken,
            String cornerRadiusToken,
            String shadowToken,
            boolean clipChildren,
            double opacity
    ) {
        this(
                backgroundColorToken,
                foregroundColorToken,
                typographyToken,
                cornerRadiusToken,
                shadowToken,
                null,
                null,
                null,
                null,
                null,
                clipChildren,
                opacity
        );
    }

    private UiStyle(
            String backgroundColorToken,
            String foregroundColorToken,
            String typographyToken,
            String cornerRadiusToken,
            String shadowToken,
            String fillColorToken,
            String strokeColorToken,
            String strokeWidthToken,
            String backdropBlurRadiusToken,
            Double cornerRadius,
            boolean clipChildren,
            double opacity
    ) {
        // Each token must be null or 1 to 96 characters; an empty string throws rather than
        // meaning unset.
        this.backgroundColorToken = optionalToken(backgroundColorToken);
        this.foregroundColorToken = optionalToken(foregroundColorToken);
        this.typographyToken = optionalToken(typographyToken);
        this.cornerRadiusToken = optionalToken(cornerRadiusToken);
        this.shadowToken = optionalToken(shadowToken);
        this.fillColorToken = optionalToken(fillColorToken);
        this.strokeColorToken = optionalToken(strokeColorToken);
        this.strokeWidthToken = optionalToken(strokeWidthToken);
        this.backdropBlurRadiusToken = optionalToken(backdropBlurRadiusToken);
        // A numeric radius goes through UiEditorStyles.validateRadius and the value it returns is
        // stored; null leaves only the token.
        this.cornerRadius = cornerRadius == null ? null : UiEditorStyles.validateRadius(cornerRadius);
        // This runs on the normalized tokens, so withShape(fill, null, "metric.stroke.hairline")
        // throws, while a stroke color with no width is allowed.
        if (this.strokeWidthToken != null && this.strokeColorToken == null) {
            throw new IllegalArgumentException("A stroke width token requires a stroke color token");
        }
        this.clipChildren = clipChildren;
        // NaN fails every comparison, so it needs an explicit check; for example, 0.0 and 1.0 pass
        // while 1.0001 throws.
        if (Double.isNaN(opacity) || Double.isInfinite(opacity) || opacity < 0.0 || opacity > 1.0) {
            throw new IllegalArgumentException("Opacity must be between 0 and 1");
        }
        this.opacity = opacity;
    }

    /**
     * No tokens, no clipping and full opacity; shape() starts from this.
     */
    public static UiStyle none() {
        return new UiStyle(null, null, null, null, false, 1.0);
    }

    /** Creates a filled or stroked vector shape using optional theme color and metric tokens. */
    public static UiStyle shape(String fillColorToken, String strokeColorToken, String strokeWidthToken) {
        return none().withShape(fillColorToken, strokeColorToken, strokeWidthToken);
    }

    /**
     * Replaces all three shape tokens at once, so passing null clears a token the style already
     * had.
     */
    public UiStyle withShape(String newFillColorToken, String newStrokeColorToken, String newStrokeWidthToken) {
        return new UiStyle(
                backgroundColorToken,
                foregroundColorToken,
                typographyToken,
                cornerRadiusToken,
                shadowToken,
                newFillColorToken,
                newStrokeColorToken,
                newStrokeWidthToken,
                backdropBlurRadiusToken,
                cornerRadius,
                clipChildren,
                opacity
        );
    }

    /** Returns a copy of this style with the given backdrop blur radius token. */
    public UiStyle withBackdropBlur(String newBackdropBlurRadiusToken) {
        // Passing null clears the blur, and UiComponents.backdropBlur then substitutes its default
        // token.
        return new UiStyle(
                backgroundColorToken,
                foregroundColorToken,
                typographyToken,
                cornerRadiusToken,
                shadowToken,
                fillColorToken,
                strokeColorToken,
                strokeWidthToken,
                newBackdropBlurRadiusToken,
                cornerRadius,
                clipChildren,
                opacity
        );
    }

    /**
     * Returns a copy with a corner radius given as a fraction of the shorter side, 0 to 0.5. When
     * set it takes the place of the corner radius token; null clears it.
     */
    public UiStyle withCornerRadius(Double newCornerRadius) {
        // Keeps cornerRadiusToken, so a style can hold both the token and a numeric radius.
        return new UiStyle(
                backgroundColorToken,
                foregroundColorToken,
                typographyToken,
                cornerRadiusToken,
                shadowToken,
                fillColorToken,
                strokeColorToken,
                strokeWidthToken,
                backdropBlurRadiusToken,
                newCornerRadius,
                clipChildren,
                opacity
        );
    }

    /**
     * A null token means absent; any non-null token must be 1 to 96 characters, the same range
     * UiTheme accepts for its keys.
     */
    private static String optionalToken(String token) {
        if (token == null) {
            return null;
        }
        Objects.requireNonNull(token, "token");
        if (token.isEmpty() || token.length() > 96) {
            throw new IllegalArgumentException("Style token must be 1-96 characters");
        }
        return token;
    }

    public String backgroundColorToken() {
        return backgroundColorToken;
    }

    public String foregroundColorToken() {
        return foregroundColorToken;
    }

    public String typographyToken() {
        return typographyToken;
    }

    public String cornerRadiusToken() {
        return cornerRadiusToken;
    }

    public String shadowToken() {
        return shadowToken;
    }

    public String fillColorToken() {
        return fillColorToken;
    }

    public String strokeColorToken() {
        return strokeColorToken;
    }

    public String strokeWidthToken() {
        return strokeWidthToken;
    }

    public String backdropBlurRadiusToken() {
        return backdropBlurRadiusToken;
    }

    /** Corner radius as a fraction of the shorter side, or null when only the token applies. */
    public Double cornerRadius() {
        return cornerRadius;
    }

    public boolean clipChildren() {
        return clipChildren;
    }

    public double opacity() {
        return opacity;
    }
}

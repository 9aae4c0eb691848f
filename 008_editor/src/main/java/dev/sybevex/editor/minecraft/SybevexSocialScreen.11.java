package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import net.minecraft.class_1068;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * This value is shared by the status dot atlas in the constructor and by statusDotUv. Changing
     * one without the other selects the wrong atlas cell.
     */
    private static final int IDLE = 0xFFFBBF24;
    
    private List<SybevexSocialRuntime.IncomingRequest> incomingRequests = List.of();
    private boolean addingFriends;

    private double scrollOffset;
    private final SybevexDrawerScroll listScroll = new SybevexDrawerScroll();
    private final SybevexStatusDot statusDots = new SybevexStatusDot(0xFF34D399, IDLE, 0xFF71717A);
    private final SybevexRoundedGradientTextureCache roundedGradientTextures =
            new SybevexRoundedGradientTextureCache();

    private SybevexSocialWorkspaceLayout.Layout workspaceLayout;
    private SybevexSocialWorkspaceLayout.Layout interactionStartLayout;
    private LayoutInteraction layoutInteraction = LayoutInteraction.NONE;
    private int activeResizeEdges;
    private double interactionStartMouseX;
    private double interactionStartMouseY;
    private boolean workspaceLayoutLoaded;
    private boolean workspaceLayoutDirty;

    private class_8685 skin(SybevexSocialRuntime.Profile profile) {
        // The local account's skin is used when its UUID equals the profile's. A null profile UUID
        // never matches here, so it falls through to the checks below.
        if (field_22787.method_1548().method_44717().equals(profile.minecraftUuid())) {
            return localAccountSkin();
        }
        if (profile.minecraftUuid() != null) {
            return NativePlayerSkinRenderCache.get().getOrDefault(
                    NativePlayerSkinRenderCache.unresolved(profile.minecraftUuid())).playerSkin();
        }
        String seed = profile.defaultSkin() == null ? profile.displayName() : profile.defaultSkin().name();
        // Profiles without a Minecraft UUID get a name-based UUID from "OfflinePlayer:" plus the
        // default skin name, or else the display name. The same seed always maps to the same
        // fallback skin.
        UUID fallbackId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + seed).getBytes(StandardCharsets.UTF_8));
        return class_1068.method_4648(fallbackId);
    }

    private void resetListScroll() {
        listScroll.jumpTo(0.0);
        scrollOffset = 0.0;
    }

    private void configureListScroll() {
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        double origin = sidebar.listTop();
        // Adding the rounded offset back makes each stop independent of the current scroll,
        // measured from the list top. For example, a row top of 130 with list top 100 and offset
        // 40 gives stop 70.
        double unscroll = Math.round(scrollOffset);
        double bottom = origin;
        ArrayList<Double> stops = new ArrayList<>();
        stops.add(0.0);
        if (!addingFriends) {
            for (int index = 0; index < roster().size(); index++) {
                SybevexSocialWorkspaceLayout.FriendRow row = rosterRow(sidebar, index);
                double top = row.top() + unscroll - origin;
                if (SybevexSocialRosterLayout.sectionStart(roster(), index)) {
                    // Adds an extra snap stop 18 pixels above the first row of each roster
                    // section.
                    stops.add(top - 18);
                }
                stops.add(top);
                bottom = Math.max(bottom, row.bottom() + unscroll);
            }
        }
        if (sidebar.expanded() && (addingFriends || !incomingRequests.isEmpty())) {
            double section = SybevexSocialWorkspaceLayout.requestSectionTop(sidebar, roster().size(), addingFriends, requestScroll(sidebar))
                    + unscroll;
            stops.add(section - origin);
            // Makes sure the request section counts at least 40 pixels of height, even when it has
            // no request rows.
            bottom = Math.max(bottom, section + 40);
            for (int index = 0; index < incomingRequests.size(); index++) {
                SybevexSocialWorkspaceLayout.ActionButton row = incomingRequestControl(sidebar, index);
                stops.add(row.top() + unscroll - origin);
                bottom = Math.max(bottom, row.bottom() + unscroll);
            }
        }
        // The maximum scroll is how far the content runs past the list bottom. It is clamped at 0,
        // so short content does not scroll.
        listScroll.configure(Math.max(0, bottom - sidebar.listBottom()), stops);
        // Reads the offset back, since configure may have moved it to fit the new range.
        scrollOffset = listScroll.offset();
    }

    private static String failureMessage(Throwable failure, String fallback) {
        Throwable cause = failure;
        // Unwraps only CompletionException and ExecutionException layers. For example, a
        // CompletionException wrapping an IOException("timeout") yields "timeout".
        while (cause.getCause() != null && (cause instanceof CompletionException || cause instanceof ExecutionException)) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        // A null or blank message falls back to the caller's text.
        return message == null || message.isBlank() ? fallback : message;
    }
    
    private int panelWidth() {
        return sidebarLayout().width();
    }

    private int panelHeight() {
        return sidebarLayout().height();
    }

    private int railWidth() {
        return sidebarLayout().width();
    }

    private int panelLeft() {
        return sidebarLayout().left();
    }

    private int panelTop() {
        return sidebarLayout().top();
    }

    private void initializeWorkspaceLayout() {
        // The file is read only on the first call. A migrated layout is marked dirty so it is
        // written back in the new form.
        if (!workspaceLayoutLoaded) {
            workspaceLayoutLoaded = true;
            SybevexSocialWorkspaceLayout.LoadedLayout loaded =
                    SybevexSocialWorkspaceLayout.loadForViewportOrNull(workspaceLayoutFile(), field_22789, field_22790);
            if (loaded == null) {
                workspaceLayout = SybevexSocialWorkspaceLayout.defaults(field_22789, field_22790);
            } else {
                workspaceLayout = loaded.layout();
                workspaceLayoutDirty = loaded.migrated();
            }
        }
        // Runs on every call, so a changed viewport always gets a layout that fits.
        workspaceLayout = SybevexSocialWorkspaceLayout.constrain(workspaceLayout, field_22789, field_22790);
    }

    private static Path workspaceLayoutFile() {
        return LocalClientSettingsRuntime.configFile().resolveSibling("sybevex-social-layout.properties");
    }

    private void saveWorkspaceLayout() {
        if (!workspaceLayoutLoaded || !workspaceLayoutDirty || workspaceLayout == null) {
            return;
        }
        try {
            SybevexSocialWorkspaceLayout.write(workspaceLayoutFile(), workspaceLayout);
            workspaceLayoutDirty = false;
        } catch (java.io.IOException ignored) {
            // A failed save is ignored; the layout stays dirty.
        }
    }

    private void beginLayoutInteraction(LayoutInteraction interaction, int resizeEdges, double mouseX, double mouseY) {
        layoutInteraction = interaction;
        activeResizeEdges = resizeEdges;
        interactionStartMouseX = mouseX;
        interactionStartMouseY = mouseY;
        // Keeps the layout from the start of the drag, so movement is measured from there and not
        // step by step.
        interactionStartLayout = workspaceLayout;
    }

    private boolean insideDragRegion(double mouseX, double mouseY) {
        int dragLeft = panelLeft() + railWidth() + 8;
        int dragRight = panelLeft() + panelWidth() - 98;
        return dragRight > dragLeft
                && inside(mouseX, mouseY, dragLeft, panelTop() + 2,
                dragRight, panelTop() + 62 - 2);
    }

    /**
     * Each edge has a 6 pixel band on both sides. Corners set two bits, so top-left gives 1|4 = 5.
     * On a panel 12 pixels wide or less, one point can set both left and right.
     */
    private int resizeEdgesAt(double mouseX, double mouseY) {
        int left = panelLeft();
        int top = panelTop();
        int right = left + panelWidth();
        int bottom = top + panelHeight();
        boolean withinHorizontalSpan = mouseX >= left - 6 && mouseX <= right + 6;
        boolean withinVerticalSpan = mouseY >= top - 6 && mouseY <= bottom + 6;
        int edges = 0;
        // Edge bits: 1 left, 2 right, 4 top, 8 bottom.
        if (withinVerticalSpan && Math.abs(mouseX - left) <= 6) {
            edges |= 1;
        }
        if (withinVerticalSpan && Math.abs(mouseX - right) <= 6) {
            edges |= 2;
        }
        if (withinHorizontalSpan && Math.abs(mouseY - top) <= 6) {
            edges |= 4;
        }
        if (withinHorizontalSpan && Math.abs(mouseY - bottom) <= 6) {
            edges |= 8;
        }
        return edges;
    }
    
    private String fit(String value, int availableWidth) {
        if (availableWidth <= 0) {
            return "";
        }
        if (field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        // The ellipsis is kept even when it alone is wider than the available space.
        String suffix = "...";
        return field_22793.method_27523(
                value,
                Math.max(0, availableWidth - field_22793.method_1727(suffix))) + suffix;
    }

    static int scaledTextHeight(int lineHeight, float scale) {
        // Rounds up and never goes below 1. For example, 9 * 0.5 = 4.5 gives 5.
        return Math.max(1, (int) Math.ceil(lineHeight * scale));
    }

    static float profileTextScale(int textWidth, int availableWidth, float maximumScale) {
        // Shrinks to fit but never goes above the maximum. For example, text 120 wide in 60 with
        // maximum 1.0 gives 0.5. A zero text width counts as 1.
        return Math.min(maximumScale, Math.max(0, availableWidth) / (float) Math.max(1, textWidth));
    }

    private void renderScaledProfileText(class_332 graphics, class_2561 text, int x, int y,
            int availableWidth, int color, float scale, boolean shadow) {
        if (availableWidth <= 0) {
            return;
        }
        float fittedScale = profileTextScale(
                field_22793.method_27525(text) + (shadow ? 1 : 0), availableWidth, scale);
        graphics.method_51448().method_22903();
        try {
            // Centres the shrunk text in the line at the requested scale. With line height 9,
            // scale 1 and fitted scale 0.5, the text moves down 2.25.
            NativeGui.translate(graphics, x,
                    y + field_22793.field_2000 * (scale - fittedScale) / 2.0f);
            NativeGui.scale(graphics, fittedScale);
            graphics.method_51439(field_22793, text, 0, 0, color, shadow);
        } finally {
            // This runs in finally so the closing call matches the one before the transform, even
            // if drawing throws.
            graphics.method_51448().method_22909();
        }
    }

    private List<String> wrap(String value, int availableWidth, int maximumLines) {
        List<String> lines = new ArrayList<>();
        String remaining = value.strip();
        while (!remaining.isEmpty() && lines.size() < maximumLines) {
            String candidate = field_22793.method_27523(remaining, availableWidth);
            // Empty means not even one character fits. Stopping here prevents an endless loop.
            if (candidate.isEmpty()) {
                break;
            }
            if (candidate.length() < remaining.length()) {
                // Breaks at the last space only when the text was cut. A single word longer than
                // the width is split mid-word.
                int breakAt = candidate.lastIndexOf(' ');
                if (breakAt > 0) {
                    candidate = candidate.substring(0, breakAt);
                }
            }
            lines.add(candidate.strip());
            // Advances by the unstripped candidate length, so the break space is dropped by the
            // strip.
            remaining = remaining.substring(candidate.length()).strip();
        }
        // Leftover text is marked by ending the last kept line with an ellipsis.
        if (!remaining.isEmpty() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, fit(lines.get(last) + "...", availableWidth));
        }
        return lines;
    }

    static String miniActivityPresenceTooltip(SybevexSocialRuntime.Activity activity, Instant now,
            double mouseX, double mouseY, int right, int top) {
        if (activity == null || !inside(mouseX, mouseY, right - 11, top + 4, right - 3, top + 12)) {
            return null;
        }
        // A start time in the future clamps to 0 and shows "<1 min". Hours and days are truncated,
        // so 125 minutes shows "2 hr".
        long minutes = Math.max(0, Duration.between(activity.startedAt(), now).toMinutes());
        String duration;
        if (minutes < 1) {
            duration = "<1 min";
        } else if (minutes < 60) {
            duration = minutes + " min";
        } else if (minutes < 24 * 60) {
            duration = minutes / 60 + " hr";
        } else if (minutes < 30 * 24 * 60) {
            long days = minutes / (24 * 60);
            duration = days + (days == 1 ? " day" : " days");
        } else {
            // Months are counted as 30 days.
            long months = minutes / (30 * 24 * 60);
            duration = months + (months == 1 ? " month" : " months");
        }
        String label = switch (activity.kind()) {
            case STREAMING -> "Streaming";
            case ONLINE -> "Online";
            // This case is the activity kind's enum constant, not the IDLE colour field.
            case IDLE -> "Idle";
            case IN_GAME -> "Playing";
            default -> "Active";
        };
        return label + " for " + duration;
    }

    private static String elapsed(Instant startedAt) {
        long seconds = Math.max(0, Duration.between(startedAt, Instant.now()).toSeconds());
        if (seconds < 60) {
            return "Active just now";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return "Active for " + minutes + "m";
        }
        long hours = minutes / 60;
        // For example, 3725 seconds gives 62 minutes and shows "Active for 1h 2m".
        return "Active for " + hours + "h " + (minutes % 60) + "m";
    }

    private static SybevexSocialRuntime.ProfileColors fallbackColors() {
        return new SybevexSocialRuntime.ProfileColors(0x4C1D95, 0x7C3AED, false);
    }

    private static boolean inside(double x, double y, int left, int top, int right, int bottom) {
        // Right and bottom are exclusive.
        return x >= left && x < right && y >= top && y < bottom;
    }
    
    private static void renderGradient(class_332 graphics, int left, int top, int right, int bottom, int startRgb, int endRgb) {
        int width = Math.max(1, right - left);
        // Uses at most 32 bands. A zero width still draws one band.
        int steps = Math.min(32, width);
        for (int step = 0; step < steps; step++) {
            double ratio = steps == 1 ? 0.0 : step / (double) (steps - 1);
            int x1 = left + width * step / steps;
            // Integer division makes the bands meet exactly and cover the full width.
            int x2 = left + width * (step + 1) / steps;
            graphics.method_25294(x1, top, x2, bottom, 0xFF000000 | interpolate(startRgb, endRgb, ratio));
        }
    }

    private void renderRoundedGradient(class_332 graphics, int left, int top, int right, int bottom,
            int radius, int startRgb, int endRgb) {
        renderRoundedGradient(graphics, left, top, right, bottom, radius, startRgb, endRgb, 90);
    }

    private void renderRoundedGradient(class_332 graphics, int left, int top, int right, int bottom,
            int radius, int startRgb, int endRgb, int angleDegrees) {
        // Falls back to row-by-row drawing only when the cached texture does not draw.
        if (roundedGradientTextures.render(graphics, left, top, right, bottom, radius, startRgb, endRgb, angleDegrees)) {
            return;
        }
        renderRoundedGradientFallback(graphics, left, top, right, bottom, radius, startRgb, endRgb, angleDegrees);
    }

    private static void renderRoundedGradientFallback(class_332 graphics, int left, int top, int right,
            int bottom, int radius, int startRgb, int endRgb, int angleDegrees) {
        int width = Math.max(1, right - left);
        int height = Math.max(0, bottom - top);
        for (int row = 0; row < height; row++) {
            int inset = roundedInset(radius, row, height);
            int visibleLeft = left + inset;
            int visibleRight = right - inset;
            int visibleWidth = Math.max(0, visibleRight - visibleLeft);
            int steps = Math.min(32, visibleWidth);
            for (int step = 0; step < steps; step++) {
                int x1 = visibleLeft + visibleWidth * step / steps;
                int x2 = visibleLeft + visibleWidth * (step + 1) / steps;
                // The ratio uses the full rectangle and not the visible span, so rounded rows keep
                // the same colour positions.
                double ratio = gradientRatio(width, height, angleDegrees, (x1 + x2) / 2.0 - left, row + 0.5);
                graphics.method_25294(x1, top + row, x2, top + row + 1,
                        0xFF000000 | interpolate(startRgb, endRgb, ratio));
            }
        }
    }

    private static double gradientRatio(int width, int height, int angleDegrees, double x, double y) {
        double angle = Math.toRadians(angleDegrees);
        // 0 degrees points up and 90 points right. At 90 the ratio is x / width, so x 25 in width
        // 100 gives 0.25.
        double directionX = Math.sin(angle);
        double directionY = -Math.cos(angle);
        double extent = (Math.abs(directionX) * width + Math.abs(directionY) * height) / 2.0;
        if (extent == 0.0) {
            return 0.0;
        }
        double projection = (x - width / 2.0) * directionX + (y - height / 2.0) * directionY;
        // Clamped so points outside the rectangle take the end colours.
        return Math.min(1.0, Math.max(0.0, 0.5 + projection / (2.0 * extent)));
    }

    private static int interpolate(int start, int end, double ratio) {
        int red = (int) Math.round(((start >> 16) & 0xFF) * (1.0 - ratio) + ((end >> 16) & 0xFF) * ratio);
        int green = (int) Math.round(((start >> 8) & 0xFF) * (1.0 - ratio) + ((end >> 8) & 0xFF) * ratio);
        int blue = (int) Math.round((start & 0xFF) * (1.0 - ratio) + (end & 0xFF) * ratio);
        // Alpha is dropped, so callers OR in 0xFF000000.
        return (red << 16) | (green << 8) | blue;
    }

    private static void fillActivityRounded(class_332 graphics, int left, int top, int right, int bottom, int radius, int color) {
        int height = Math.max(0, bottom - top);
        for (int row = 0; row < height; row++) {
            // The radius is capped at half the width so the two corners never overlap.
            int inset = activityRoundedInset(Math.min(radius, (right - left) / 2), row, height);
            graphics.method_25294(left + inset, top + row, right - inset, top + row + 1, color);
        }
    }

    private static void fillRounded(class_332 graphics, int left, int top, int right, int bottom, int radius, int color) {
        int height = Math.max(0, bottom - top);
        for (int row = 0; row < height; row++) {
            int inset = roundedInset(radius, row, height);
            graphics.method_25294(left + inset, top + row, right - inset, top + row + 1, color);
        }
    }
    
    static int roundedInset(int radius, int row, int height) {
        if (radius <= 0 || height <= 0 || row < 0 || row >= height) {
            return 0;
        }
        // The corner radius is capped at half the height, with a minimum of 1.
        int cornerRadius = Math.min(radius, Math.max(1, height / 2));
        int edgeDistance = Math.min(row, height - row - 1);
        if (edgeDistance >= cornerRadius) {
            return 0;
        }
        int yOffset = cornerRadius - edgeDistance - 1;
        // For example, radius 4, height 20 and row 0 give offset 3 and half width floor(sqrt(7)) =
        // 2, so the inset is 2. Row 3 gives inset 0. Here the offset stays within the radius, so
        // -1 is never returned.
        return Math.max(0, cornerRadius - circleHalfWidth(cornerRadius, yOffset));
    }

    static int activityRoundedInset(int radius, int row, int height) {
        if (radius <= 0 || height <= 0 || row < 0 || row >= height) {
            return 0;
        }
        int cornerRadius = Math.min(radius, Math.max(1, height / 2));
        int edgeDistance = Math.min(row, height - row - 1);
        if (edgeDistance >= cornerRadius) {
            return 0;
        }
        // Samples at the pixel centre. For example, radius 4 and row 0 give ceil(3.5 - sqrt(3.75))
        // = 2.
        double yOffset = cornerRadius - edgeDistance - 0.5;
        return Math.max(0, (int) Math.ceil(cornerRadius - 0.5
                - Math.sqrt((double) cornerRadius * cornerRadius - yOffset * yOffset)));
    }

    static int circleHalfWidth(int radius, int yOffset) {
        if (radius < 0 || Math.abs(yOffset) > radius) {
            // -1 marks a row outside the circle or a negative radius.
            return -1;
        }
        return (int) Math.floor(Math.sqrt((double) radius * radius - (double) yOffset * yOffset));
    }

    private void statusDot(class_332 graphics, int centerX, int centerY, int color) {
        statusDot(graphics, centerX, centerY, color, 7);
    }

    private void statusDot(class_332 graphics, int centerX, int centerY, int color, int screenSize) {
        statusDots.draw(graphics, centerX, centerY, color, screenSize, 1.0);
    }

    static StatusDotUv statusDotUv(int color) {
        // The colour picks the atlas cell in the order given to the SybevexStatusDot constructor:
        // IDLE is cell 1, grey is cell 2, and any other colour is cell 0.
        int index = color == IDLE ? 1 : color == 0xFF71717A ? 2 : 0;
        SybevexStatusDot.Uv uv = SybevexStatusDot.uv(index, 3);
        return new StatusDotUv(uv.u0(), uv.u1(), uv.v0(), uv.v1());
    }

    private void closeStatusDotAtlas() {
        statusDots.close();
    }

    static int statusDotPixelArgb(int x, int y, int color) {
        return SybevexStatusDot.pixelArgb(x, y, color);
    }
    
    private static void outline(class_332 graphics, int left, int top, int right, int bottom, int color) {
        // Draws 1 pixel lines inside the bounds. The corners are painted twice.
        graphics.method_25294(left, top, right, top + 1, color);
        graphics.method_25294(left, bottom - 1, right, bottom, color);
        graphics.method_25294(left, top, left + 1, bottom, color);
        graphics.method_25294(right - 1, top, right, bottom, color);
    }

    private enum LayoutInteraction { NONE, MOVE, RESIZE, DIVIDER }
    enum EscapeAction { CLOSE_OVERLAY }
    record PreviewSelection(String pinnedUserId, String hoveredUserId) {}

    record StatusDotUv(float u0, float u1, float v0, float v1) {}

    record NameplatePresentation(
            String displayName,
            String minecraftIdentity,
            SybevexSocialRuntime.ProfileTag profileTag,
            String presence,
            String activity) {}

    record StatusMenuPlacement(int left, int top, int right, int bottom) {
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    private record PreviewPlacement(
            SybevexSocialRuntime.Friend friend,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialWorkspaceLayout.PreviewCard card,
            boolean viewer) {}

    private record ProfileDescriptionAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            // A hit needs the matching user id and a point inside the half-open box. Two null ids
            // count as a match.
            return java.util.Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    private record ActivityJoinAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            return java.util.Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    private record HostButtonPlacement(SybevexMenuButton button, int originalX) {}

    record SkinFaceUv(float u0, float u1, float v0, float v1) {}
}

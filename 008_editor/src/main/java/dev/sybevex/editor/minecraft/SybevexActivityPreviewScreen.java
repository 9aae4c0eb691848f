/*
 * Draws a paged grid of synthetic friend activity cards so activity widgets can be previewed,
 * using a SybevexSocialScreen painter to render each card. The fixture list is built once when the
 * screen is created. On each frame, beforeNativeWidgetExtraction derives columns and rows from the
 * screen size, clamps the page, draws the header and the visible cards inside a scissor, and then
 * places the Previous, Next and Done widgets. Scrolling and the Previous and Next handlers change
 * the shared page field.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SybevexActivityPreviewScreen extends FabricRetainedUiScreen {
    private final List<SybevexSocialRuntime.Friend> fixtures = fixtures();
    private SybevexSocialScreen painter;
    private net.minecraft.class_4185 previous, next, done;
    private int page;

    public SybevexActivityPreviewScreen(net.minecraft.class_437 parent) {
        super(net.minecraft.class_2561.method_43470("Activity Widgets"), parent);
        // Construction fails outright unless SybevexDevMode reports the preview as available.
        if (!SybevexDevMode.available()) throw new IllegalStateException("Developer preview is unavailable");
    }
    public boolean preservesCompositionParent() { return true; }
    @Override protected void method_25426() {
        // Init can run again on the same screen, so the earlier painter gets method_25432 before a
        // new one sized to the current screen replaces it.
        if (painter != null) painter.method_25432();
        painter = SybevexSocialScreen.activityPreview(this, field_22789, field_22790);
        // The handlers change page without bounds, and the zero positions are overwritten every
        // frame; beforeNativeWidgetExtraction clamps page and places the widgets before the next
        // draw.
        previous = method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Previous"), b -> page--).method_46434(0,0,80,20).method_46431());
        next = method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Next"), b -> page++).method_46434(0,0,80,20).method_46431());
        done = method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Done"), b -> method_25419()).method_46434(0,0,60,20).method_46431());
    }
    /**
     * The retained root is an empty centred panel covering 96% of the screen; the cards and header
     * are drawn natively on top of it.
     */
    @Override protected dev.sybevex.ui.api.UiNode retainedRoot() { return UiComponents.panel(dev.sybevex.core.Identifier.of("sybevex","activity-preview/panel"), dev.sybevex.ui.api.LayoutSpec.builder(dev.sybevex.ui.api.LayoutDirection.COLUMN).percentSize(0.96,0.96).alignment(dev.sybevex.ui.api.LayoutAlignment.CENTER, dev.sybevex.ui.api.LayoutAlignment.CENTER).build(), SybevexSettingsScreen.panelStyle(), new dev.sybevex.ui.api.UiNode[0]); }
    /**
     * Allows one column per 200 pixels after a 32-pixel margin, clamped to 1..4; width 650 gives
     * 618/200 = 3, and width 200 gives 0, which is raised to 1.
     */
    static int columns(int width) { return Math.max(1, Math.min(4, (width - 32) / 200)); }
    /**
     * Allows one 90-pixel row after 90 pixels of header and footer, with at least 1; height 480
     * gives 390/90 = 4.
     */
    static int rows(int height) { return Math.max(1, (height - 90) / 90); }
    @Override protected void beforeNativeWidgetExtraction(dev.sybevex.ui.engine.UiFrame frame, net.minecraft.class_332 g) {
        // Pages uses ceiling division, so 13 fixtures at 8 per page gives (13+7)/8 = 2. There are
        // always at least 13 fixtures, so pages is at least 1 and page stays within 0..pages-1.
        int columns = columns(field_22789), count = columns * rows(field_22790), pages = (fixtures.size() + count - 1) / count; page = Math.max(0, Math.min(page, pages - 1));
        g.method_51433(field_22793, "Activity Widgets  " + (page + 1) + " / " + pages, 18, 16, -1, false);
        g.method_51433(field_22793, field_22793.method_27523("Synthetic previews - edit activity-widgets in UI Editor", field_22789 - 36), 18, 29, -5592406, false);
        // Each card takes its column share minus a 10-pixel gap, capped at 230; width 850 with 4
        // columns gives 818/4 - 10 = 194.
        int width = Math.min(230, ((field_22789 - 32) / columns) - 10);
        // Clips the cards to the area between the header text and the bottom widget row; the
        // finally block turns the scissor off even if a card render throws.
        NativeScissor.enable(g, 12, 44, field_22789 - 12, field_22790 - 36);
        // Slot i fills row-major. IN_GAME cards are 74 pixels tall and others are 54, both inside
        // the 90-pixel row pitch.
        try { for (int i = 0; i < count && page * count + i < fixtures.size(); i++) { var friend = fixtures.get(page * count + i); int x = 18 + (i % columns) * (width + 10), y = 48 + (i / columns) * 90; painter.renderMiniActivity(g, friend, false, x, y, x + width, y + (friend.profile().activity().kind() == SybevexSocialRuntime.ActivityKind.IN_GAME ? 74 : 54)); }
        } finally { g.method_44380(); }
        // Previous is active only past the first page, and Next only before the last page.
        previous.method_46421(18); previous.method_46419(field_22790-30); previous.field_22763 = page > 0;
        next.method_46421(104); next.method_46419(field_22790-30); next.field_22763 = page + 1 < pages;
        done.method_46421(field_22789-78); done.method_46419(field_22790-30);
        MenuUiRuntime.widget("activity-preview","previous",previous,field_22789,field_22790,Map.of()); MenuUiRuntime.widget("activity-preview","next",next,field_22789,field_22790,Map.of()); MenuUiRuntime.widget("activity-preview","done",done,field_22789,field_22790,Map.of());
    }
    @Override public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Horizontal-only scrolling is left unhandled.
        if (vertical == 0) return false;
        // Repeats the page count from beforeNativeWidgetExtraction so that scrolling clamps
        // immediately.
        int pages = (fixtures.size() + columns(field_22789) * rows(field_22790) - 1) / (columns(field_22789) * rows(field_22790));
        // Scrolling down (negative vertical) moves forward one page and scrolling up moves back.
        page = Math.max(0, Math.min(pages - 1, page + (vertical < 0 ? 1 : -1)));
        return true;
    }
    @Override public void method_25432() { if (painter != null) painter.method_25432(); super.method_25432(); }
    /**
     * Builds one ONLINE card per SybevexMenuActivity state, five kind-only cards, four IN_GAME
     * cards covering public and private crossed with playing and emoting, one IN_GAME card with no
     * server kind, and three STREAMING cards.
     */
    static List<SybevexSocialRuntime.Friend> fixtures() {
        var activities = new ArrayList<SybevexSocialRuntime.Activity>();
        for (var state : SybevexMenuActivity.values()) activities.add(activity(SybevexSocialRuntime.ActivityKind.ONLINE, null, null, state.key()));
        for (var kind : new SybevexSocialRuntime.ActivityKind[]{SybevexSocialRuntime.ActivityKind.BROWSING_SERVERS, SybevexSocialRuntime.ActivityKind.WARDROBE, SybevexSocialRuntime.ActivityKind.CREATOR_STUDIO, SybevexSocialRuntime.ActivityKind.ONLINE, SybevexSocialRuntime.ActivityKind.IDLE}) activities.add(activity(kind, null, null, null));
        for (var privacy : new String[]{"public", "private"}) for (var state : new String[]{"playing", "emoting"}) activities.add(activity(SybevexSocialRuntime.ActivityKind.IN_GAME, null, privacy, state));
        activities.add(activity(SybevexSocialRuntime.ActivityKind.IN_GAME, null, null, "playing"));
        for (var provider : new String[]{"twitch", "youtube", "tiktok"}) activities.add(activity(SybevexSocialRuntime.ActivityKind.STREAMING, provider, null, null));
        // All cards share the same profile and IN_GAME availability. Only public server kinds get
        // a server address.
        return activities.stream().map(activity -> new SybevexSocialRuntime.Friend(new SybevexSocialRuntime.Profile("activity-preview","Preview",null,"Preview",SybevexSocialRuntime.DefaultSkin.STEVE,new SybevexSocialRuntime.ProfileColors(0x55C8DF, 0x9870BB, false),null,null,List.of(),activity), SybevexSocialRuntime.Availability.IN_GAME, "public".equals(activity.serverKind()) ? "play.example.test" : null)).toList();
    }
    /**
     * Every activity starts at Instant.EPOCH, and only streaming fixtures with a provider get the
     * "Live stream" title.
     */
    private static SybevexSocialRuntime.Activity activity(SybevexSocialRuntime.ActivityKind kind, String provider, String serverKind, String status) { return new SybevexSocialRuntime.Activity(kind, provider, serverKind, java.time.Instant.EPOCH, status, provider == null ? null : "Live stream"); }
}

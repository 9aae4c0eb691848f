/*
 * Shows one friend's chat history in a scrollable panel with Back, Older and Latest buttons, and
 * only under the development build profile. Pages come from SybevexSocialRuntime.chatHistory, and
 * each result is applied through field_22787.execute. Only one request runs at a time, and after
 * each result the next refresh is due 2 s later, or 15 s after an error. Ticks, renders and
 * callbacks all check currentSession first, and once the screen is removed, the social session
 * generation changes, the profile leaves development or controls go offline, they drop the cached
 * page and conversation. The before cursor chooses the page: null follows the latest messages,
 * while a value stays on an older page.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Native development chat page for one friend conversation. */
final class SybevexChatScreen extends class_437 implements NativeBackgroundScreen {
    private final class_437 parent;
    private final SybevexSocialRuntime.Friend friend;
    /**
     * Generation taken when the screen is built; a later change makes currentSession false.
     */
    private final long session = SybevexSocialRuntime.sessionGeneration();
    /**
     * conversation is taken from the first result and sent with later requests.
     */
    private SybevexChatHistory.Page page; private UUID conversation; private String before, status = "Loading conversation...";
    /**
     * scrollToEnd starts true so the first page opens at its newest message; maximumScroll is set
     * by the last render.
     */
    private boolean loading, removed, scrollToEnd = true; private long nextRefresh; private double scroll, maximumScroll;
    private class_4185 older, latest; private UiRect historyBounds = new UiRect(0, 0, 0, 0);
    private SybevexChatScreen(class_437 parent, SybevexSocialRuntime.Friend friend) { super(class_2561.method_43470("Chat")); this.parent = parent; this.friend = friend; }
    static void open(class_310 client, class_437 parent, SybevexSocialRuntime.Friend friend) { if (SybevexBuildProfile.development()) client.method_1507(new SybevexChatScreen(parent, friend)); }
    @Override protected void method_25426() {
        // Rebuilding outside the development profile closes at once.
        if (!SybevexBuildProfile.development()) { method_25419(); return; }
        // Panel is 420 wide and centred, with at least an 8 px margin; at width 300 this gives
        // left 8, right 292.
        int left = Math.max(8, (this.field_22789 - 420) / 2), right = this.field_22789 - left;
        class_4185 back = method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> method_25419()).method_46434(left, 12, 55, 20).method_46431());
        // Older acts only when the page has a cursor and no request is pending.
        older = method_37063(class_4185.method_46430(class_2561.method_43470("Older"), b -> { if (page != null && page.nextBefore() != null && !loading) changePage(page.nextBefore()); }).method_46434(left, this.field_22790 - 32, 70, 20).method_46431());
        latest = method_37063(class_4185.method_46430(class_2561.method_43470("Latest"), b -> { if (!loading) changePage(null); }).method_46434(right - 70, this.field_22790 - 32, 70, 20).method_46431());
        MenuUiRuntime.widget("social", "chat-back", back, this.field_22789, this.field_22790, Map.of());
        MenuUiRuntime.widget("social", "chat-older", older, this.field_22789, this.field_22790, Map.of());
        MenuUiRuntime.widget("social", "chat-latest", latest, this.field_22789, this.field_22790, Map.of());
        // The default history area starts at y 58 and leaves 100 px for header and buttons; the
        // rect returned by MenuUiRuntime.region is what render and scrolling use.
        historyBounds = MenuUiRuntime.region("social", "chat-history", new UiRect(left, 58, right - left, Math.max(1, this.field_22790 - 100)), this.field_22789, this.field_22790);
        // Fetches only when nothing is loaded or pending, so a repeat call to method_25426 keeps
        // the shown page.
        updateButtons(); if (page == null && !loading) refresh();
    }
    /**
     * Switching pages drops the shown page and resets scroll; only a jump to the latest page
     * (null) sticks to the bottom again.
     */
    private void changePage(String cursor) { before = cursor; page = null; scroll = 0; scrollToEnd = cursor == null; refresh(); }
    private boolean currentSession() { return !removed && session == SybevexSocialRuntime.sessionGeneration() && SybevexBuildProfile.development() && SybevexOnlineControls.online(); }
    private void refresh() {
        // Blocks overlapping requests and any request once the session has ended.
        if (loading || !currentSession()) return;
        // The loading text shows only when nothing is displayed; background refreshes keep the old
        // messages on screen.
        loading = true; status = page == null ? "Loading conversation..." : ""; updateButtons();
        SybevexSocialRuntime.chatHistory(friend.userId(), conversation, before).whenComplete((result, error) -> field_22787.execute(() -> {
            // The session may have ended while the request was pending, so the result is thrown
            // away.
            loading = false; if (!currentSession()) { clearHistory(); return; }
            nextRefresh = System.nanoTime() + (error == null ? 2_000_000_000L : 15_000_000_000L);
            // Sticks to the bottom only on the latest page when the reader was already within 1 px
            // of it; a reader who has scrolled up keeps their place. An error clears the page and
            // shows a retry message.
            if (error != null) { page = null; status = "Chat unavailable. Retrying..."; } else { scrollToEnd |= before == null && scroll >= maximumScroll - 1; page = result; conversation = result.conversationId(); status = page.messages().isEmpty() ? "No messages yet." : ""; }
            updateButtons();
        }));
    }
    private void updateButtons() { if (older != null) older.field_22763 = !loading && page != null && page.nextBefore() != null; if (latest != null) latest.field_22763 = !loading && before != null; }
    @Override public void method_25393() {
        // A session that has ended closes the screen back to the parent.
        if (!currentSession()) { clearHistory(); method_25419(); return; }
        // Timed refresh runs only while field_22787.method_1569() is true and the 2 s or 15 s
        // delay has passed.
        if (field_22787.method_1569() && System.nanoTime() >= nextRefresh) refresh();
    }
    @Override public void method_25394(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        if (!currentSession()) { clearHistory(); return; }
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xed0c0c10);
        ctx.method_51439(this.field_22793, class_2561.method_43470("Chat with " + friend.displayName()), (int) historyBounds.x(), 40, 0xfff4f4f5, false);
        int left = (int) historyBounds.x(), top = (int) historyBounds.y(), right = (int) historyBounds.right(), bottom = (int) historyBounds.bottom();
        ctx.method_25294(left, top, right, bottom, 0xff18181c);
        List<class_5481> lines = new ArrayList<>();
        if (page != null) for (var message : page.messages()) {
            String sender = message.senderUserId().equals(friend.userId()) ? friend.displayName() : "You";
            // Header then body are each wrapped to the panel width minus 16 px, which is 8 px
            // padding on each side.
            lines.addAll(this.field_22793.method_1728(class_2561.method_43470(sender + " · " + SybevexTimeFormat.formatChat(message.createdAt(), java.time.ZoneId.systemDefault())), Math.max(1, right - left - 16)));
            lines.addAll(this.field_22793.method_1728(class_2561.method_43470(message.body() == null ? "Message deleted" : message.body()), Math.max(1, right - left - 16)));
            // Blank line separates messages.
            lines.add(class_5481.field_26385);
        }
        // Content height is lines times (font height + 2) minus the visible height (panel minus
        // 16). Example: 30 lines, font 9, panel 200 gives 330 - 184 = 146.
        maximumScroll = Math.max(0, lines.size() * (this.field_22793.field_2221 + 2) - (bottom - top - 16));
        // scrollToEnd is used once and then cleared, so later frames only clamp the current
        // scroll.
        scroll = scrollToEnd ? maximumScroll : Math.clamp(scroll, 0, maximumScroll);
        scrollToEnd = false;
        // Clipped to the panel; the finally call to ctx.method_44380 runs even if drawing throws.
        NativeScissor.enable(ctx, left, top, right, bottom);
        try {
            int y = top + 8 - (int) scroll;
            // Only lines that reach into the panel are drawn; the y step matches the 2 px gap used
            // for maximumScroll.
            for (var line : lines) { if (y + this.field_22793.field_2221 >= top && y < bottom) ctx.method_51430(this.field_22793, line, left + 8, y, 0xfff4f4f5, false); y += this.field_22793.field_2221 + 2; }
            if (!status.isEmpty()) ctx.method_51433(this.field_22793, status, left + 8, top + 8, 0xffa1a1aa, false);
        } finally { ctx.method_44380(); }
        super.method_25394(ctx, mouseX, mouseY, partialTick);
    }
    /**
     * Over the panel, each wheel unit scrolls 24 px (scroll 50, vertical 1 gives 26), clamped to
     * the content; elsewhere the event goes to the superclass.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { if (!historyBounds.contains(mouseX, mouseY)) return super.method_25401(mouseX, mouseY, horizontal, vertical); scroll = Math.clamp(scroll - vertical * 24, 0, maximumScroll); return true; }
    private void clearHistory() { page = null; conversation = null; }
    /**
     * removed makes any pending callback or later tick discard its data.
     */
    @Override public void method_25432() { removed = true; clearHistory(); super.method_25432(); }
    @Override public boolean method_25421() { return parent.method_25421(); }
    /**
     * Clears the cached chat before returning to the parent screen.
     */
    @Override public void method_25419() { clearHistory(); field_22787.method_1507(parent); }
}

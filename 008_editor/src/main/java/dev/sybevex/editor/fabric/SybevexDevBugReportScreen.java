/*
 * Presents a modal form for writing and sending a bug report, drawn over a parent screen with a
 * retained-UI panel plus native widgets. Initialisation builds the form widgets and, once per
 * screen, starts a background scan of the client's latest log, whose result is applied through
 * field_22787.execute. Editing the subject or detail, or toggling the log checkbox, discards any
 * prepared report. Submit prepares the report off-thread once, sends it with an idempotency key,
 * and complete restores the controls. Layout maps fixed 336x264 design coordinates into the
 * laid-out panel, and drawing reads those named regions.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5481;

final class SybevexDevBugReportScreen extends FabricRetainedUiScreen {
    private static final int TEXT = 0xFFF5F5F5, MUTED = 0xFFA1A1AA;
    private final class_437 parent;
    private final SybevexDevBugReportClient client;
    private SybevexDevBugReportForm form;
    /**
     * Named rectangles rebuilt after every layout; the drawing code looks them up by these same
     * names.
     */
    private final Map<String, UiRect> regions = new LinkedHashMap<>();
    private UiRect panel;
    private class_4185 close;
    /**
     * Kept on the screen rather than only in the widgets, so each re-initialisation passes them
     * back into a new form.
     */
    private String subject = "", detail = "", status = "";
    /**
     * Cleared only after a successful send, so a retry after a failure keeps its state.
     */
    private final SybevexDevBugReportIdempotency idempotency = new SybevexDevBugReportIdempotency();
    /**
     * True while a send is in flight; it blocks submit, closing, mouse input and status resets.
     */
    private boolean pending;
    /**
     * logsChoiceChanged records that the user touched the checkbox, so a late log scan does not
     * overwrite their choice with the snapshot default.
     */
    private boolean sendClientLogs, logsChoiceChanged;
    private SybevexBugReportLogs.Snapshot logs;
    private CompletableFuture<SybevexBugReportLogs.Snapshot> logScan;
    /**
     * Report built from the current text and log choice; every edit or checkbox toggle sets it to
     * null so the next submit rebuilds it.
     */
    private CompletableFuture<SybevexDevBugReportPolicy.Report> preparedReport;

    SybevexDevBugReportScreen(class_437 parent) {
        super(class_2561.method_43470("Bug Report"), parent);
        this.parent = parent;
        this.client = SybevexDevBugReportClient.create();
    }

    /**
     * Used when logs were already scanned: the snapshot's default seeds the checkbox, and
     * method_25426 then skips starting its own scan.
     */
    SybevexDevBugReportScreen(class_437 parent, SybevexBugReportLogs.Snapshot preloadedLogs) {
        this(parent);
        logs = preloadedLogs;
        sendClientLogs = preloadedLogs.selectedByDefault();
    }

    @Override
    protected void method_25426() {
        UiRect panel = panelBounds(field_22789, field_22790);
        // Field width keeps the design ratio 314/336 of the panel; a 480-wide panel gives
        // round(448.57) = 449.
        int fieldWidth = Math.max(1, (int) Math.round(panel.width() * 314.0 / 336.0));
        // The form is rebuilt on each initialisation from the saved subject, detail and checkbox
        // state; the checkbox callback also drops the prepared report and clears status, because
        // the log choice changes what gets sent.
        form = new SybevexDevBugReportForm(field_22793, 0, 0, fieldWidth, subject, detail,
                sendClientLogs, value -> changed(value, detail), value -> changed(subject, value),
                value -> { sendClientLogs = value; logsChoiceChanged = true; preparedReport = null; status = ""; }, this::submit, this::method_25419);
        form.widgets().forEach(this::method_37063);
        close = method_37063(SybevexDevBugReportForm.action(field_22793, "Close", false, true, this::method_25419));
        form.refresh(pending); method_48265(form.subject());
        // One scan per screen instance: a later initialisation, such as after a resize, starts
        // nothing while a scan exists or logs are already known.
        if (logs != null || logScan != null) { return; }
        Path latestLog = field_22787.field_1697.toPath().resolve("logs/latest.log");
        // A failed read still yields a snapshot with an unavailable message, so submit does not
        // wait on logs forever.
        logScan = CompletableFuture.supplyAsync(() -> SybevexBugReportLogs.read(latestLog)).exceptionally(ignored ->
            new SybevexBugReportLogs.Snapshot("Client console log unavailable.", 0));
        // The snapshot is applied through field_22787.execute instead of on the worker thread, and
        // method_41843 is called only while this screen is still field_1755, so the checkbox can
        // pick up the new default.
        logScan.thenAccept(snapshot -> field_22787.execute(() -> {
            logs = snapshot;
            if (!logsChoiceChanged) { sendClientLogs = snapshot.selectedByDefault(); }
            if (field_22787.field_1755 == this) { method_41843(); }
        }));
    }
    /**
     * Either text callback passes the full new pair, with the other value unchanged. Validation
     * runs only when both fields are non-blank and nothing is sending; its message becomes the
     * status, and a valid pair leaves the status empty.
     */
    private void changed(String nextSubject, String nextDetail) {
        subject = nextSubject; detail = nextDetail; preparedReport = null;
        if (form != null) { form.refresh(pending); }
        if (!pending) { status = ""; }
        if (pending || subject.isBlank() || detail.isBlank()) { return; }
        try { SybevexDevBugReportPolicy.validate(subject, detail); } catch (IllegalArgumentException exception) { status = exception.getMessage(); }
    }

    private void submit() {
        if (pending) { return; }
        // Submitting waits for the log scan; form.report() throws on invalid input, which is shown
        // as status without locking the form.
        if (logs == null) { status = "Checking client logs..."; return; }
        SybevexDevBugReportPolicy.Report report;
        try { report = form.report(); } catch (IllegalArgumentException exception) { status = exception.getMessage(); return; }
        // Locks the form, disables the close button and clears focus before the asynchronous work
        // starts.
        pending = true; status = "Sending report..."; form.refresh(true); close.field_22763 = false; method_25395(null);
        if (preparedReport == null) {
            // Copies the choice and the excerpt into locals, so the background task reads none of
            // the screen fields that later edits change.
            boolean includeLogs = sendClientLogs; String excerpt = logs.excerpt();
            preparedReport = CompletableFuture.supplyAsync(() -> SybevexBugReportLogs.prepare(report, includeLogs, () -> excerpt));
        }
        // On a retry, an earlier preparedReport that completed normally is reused; complete runs
        // through field_22787.execute whether sending succeeded or failed.
        preparedReport.thenCompose(prepared -> client.submit(prepared, idempotency.forReport(prepared)))
            .whenComplete((ignored, error) -> field_22787.execute(() -> complete(error)));
    }

    private void complete(Throwable error) {
        if (field_22787.field_1755 != this) { return; }
        pending = false; close.field_22763 = true;
        if (error != null) {
            // A failed preparation is discarded so the next submit rebuilds it, while a failed
            // send keeps the prepared report for the retry.
            if (preparedReport.isCompletedExceptionally()) { preparedReport = null; }
            status = "Could not send: " + failureMessage(error); form.refresh(false);
            return;
        }
        // Success clears the text, the idempotency state and the cached report.
        subject = "";
        detail = "";
        idempotency.clear(); preparedReport = null; form.clear(); status = "Bug report sent.";
    }

    @Override protected UiNode retainedRoot() {
        UiRect bounds = panelBounds(field_22789, field_22790);
        return UiComponents.panel(id("bug-report/panel"), LayoutSpec.fixed(bounds.width(), bounds.height())
            .withAlignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER), UiStyle.none().withCornerRadius(0.0));
    }

    // Scales the 336x264 design panel to fit the screen, keeping an 8px margin.
    static UiRect panelBounds(int width, int height) {
        // Example: 854x480 gives preferred = 456.89 and scale = min(1.3598, 2.494, 1.7576) =
        // 1.3598, so the panel is 456.89x358.99 at x 198.56. At 320x240 the height term 224/264 =
        // 0.848 is the one that limits the scale.
        double preferred = Math.min(480.0, Math.max(300.0, width * 0.535));
        double scale = Math.max(0.0, Math.min(preferred / 336.0,
            Math.min(Math.max(0, width - 16) / 336.0, Math.max(0, height - 16) / 264.0)));
        return new UiRect((width - 336.0 * scale) / 2.0, (height - 264.0 * scale) / 2.0, 336.0 * scale, 264.0 * scale);
    }

    /**
     * Runs after the retained layout: it takes the panel's laid-out bounds, rebuilds every region
     * and places the native widgets into the subject, detail, log, cancel and send slots.
     */
    @Override protected void afterRetainedLayout(UiFrame frame) {
        if (form == null) { return; }
        panel = retainedHost().bounds(id("bug-report/panel"));
        if (panel == null) { return; }
        regions.clear();
        region("icon", 11.0, 9.0, 15.0, 15.0); region("heading", 33.0, 9.0, 265.0, 15.0);
        region("subtitle", 11.0, 30.0, 314.0, 12.0); region("subject-label", 11.0, 48.0, 314.0, 12.0);
        var subject = region("subject-slot", 11.0, 61.0, 314.0, 20.0);
        // The subject widget is inset 6px on each side and centred vertically at the font's line
        // height inside its slot.
        place(form.subject(), new UiRect(subject.x() + 6.0, subject.y() + Math.max(0.0, (subject.height() - field_22793.field_2000) / 2.0), Math.max(1.0, subject.width() - 12.0), field_22793.field_2000));
        region("detail-label", 11.0, 92.0, 314.0, 12.0);
        place(form.widgets().get(1), region("detail-slot", 11.0, 105.0, 314.0, 63.0));
        region("limits", 11.0, 171.0, 242.0, 12.0); region("counter", 257.0, 171.0, 68.0, 12.0);
        place(form.widgets().get(4), region("client-logs", 11.0, 186.0, 314.0, 20.0));
        class_339 checkbox = form.widgets().get(4); int offset = class_4286.method_54786(field_22793) + 4;
        // The help text starts past the checkbox's box plus 4px and just below it, using the
        // widget's actual position instead of design coordinates.
        regions.put("client-logs-help", MenuUiRuntime.region("bug-report", "client-logs-help", "panel", new UiRect(checkbox.method_46426() + offset, checkbox.method_46427() + class_4286.method_54786(field_22793) + 2, Math.max(1, checkbox.method_25368() - offset), 12.0), panel, panel));
        region("status", 11.0, 221.0, 314.0, 12.0); region("footer-divider", 11.0, 229.0, 314.0, 1.0);
        place(form.widgets().get(3), region("cancel-slot", 174.0, 236.0, 68.0, 20.0)); place(form.widgets().get(2), region("send-slot", 250.0, 236.0, 75.0, 20.0));
        // The close button's enabled state is applied again here because layout can run while a
        // send is pending.
        place(close, region("close", 311.0, 8.0, 15.0, 15.0)); close.field_22763 = !pending;
    }

    private UiRect region(String name, double x, double y, double width, double height) {
        // Scales design coordinates by panelBounds' factor, then MenuUiRuntime.region maps them
        // from that panel onto the laid-out one; at scale 1.3598 the subject slot's x of 11
        // becomes naturalPanel.x + 14.96.
        UiRect naturalPanel = panelBounds(field_22789, field_22790); double scale = naturalPanel.width() / 336.0; UiRect natural = new UiRect(naturalPanel.x() + x * scale, naturalPanel.y() + y * scale, width * scale, height * scale);
        UiRect out = MenuUiRuntime.region("bug-report", name, "panel", natural, naturalPanel, panel); regions.put(name, out); return out;
    }

    @Override protected int retainedScrimArgb() { return 0x70000000; }
    @Override public boolean preservesCompositionParent() { return true; }

    @Override protected void beforeNativeWidgetExtraction(UiFrame frame, class_332 graphics) {
        if (panel == null) { return; }
        chrome(graphics, "panel", panel, 0xFF111111, 0xFF383838);
        // A slot's border switches to the highlight colour while its widget reports focus.
        chrome(graphics, "subject-slot", regions.get("subject-slot"), 0xFF191919, form.subject().method_25370() ? 0xFFC4B5FD : 0xFF777777);
        chrome(graphics, "detail-slot", regions.get("detail-slot"), 0xFF191919, form.widgets().get(1).method_25370() ? 0xFFC4B5FD : 0xFF777777);
        UiRect iconBounds = regions.get("icon");
        NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, class_2960.method_60655("sybevex", "menu/icons/bug"),
            (int) iconBounds.x(), (int) iconBounds.y(), (int) iconBounds.width(), (int) iconBounds.height(), 0xFFC4B5FD);
        label(graphics, "heading", "Bug Report", TEXT, 1.22f, false); label(graphics, "subtitle", "Help us track down the issue.", MUTED, 1f, false);
        label(graphics, "subject-label", "Subject", TEXT, 1f, false); label(graphics, "detail-label", "Detail", TEXT, 1f, false);
        label(graphics, "limits", "3,500 characters / 8 KiB max", MUTED, .9f, false);
        // Until the scan finishes, the help line shows a placeholder in white.
        label(graphics, "client-logs-help", logs == null ? "Checking for errors..." : logs.statusText(), logs == null ? 0xFFFFFFFF : logs.statusColor(), .9f, false);
        // Counts detail characters with grouping, e.g. 1234 gives "1,234 / 3,500", and
        // right-aligns the result.
        label(graphics, "counter", String.format(Locale.ROOT, "%,d / 3,500", detail.length()), MUTED, .9f, true);
        UiRect divider = regions.get("footer-divider");
        // The status text and the divider share a row, and the divider is drawn only when there is
        // no status.
        if (status.isBlank()) {
            graphics.method_25294((int) divider.x(), (int) divider.y(), (int) divider.right(), (int) divider.y() + 1, 0xFF383838);
        } else { label(graphics, "status", status, MUTED, .85f, false); }
        if (subject.isEmpty()) {
            graphics.method_51433(field_22793, field_22793.method_27523("Briefly describe the issue", form.subject().method_25368()), form.subject().method_46426(), form.subject().method_46427(), MUTED, false);
        }
        if (detail.isEmpty()) {
            // The placeholder is clipped to the slot inset by 4px and wrapped to the slot width
            // minus 12, advancing 13px per line; the clip opened here is closed after the loop.
            UiRect slot = regions.get("detail-slot"); NativeScissor.enable(graphics, (int) slot.x() + 4, (int) slot.y() + 4, (int) slot.right() - 4, (int) slot.bottom() - 4);
            int y = (int) slot.y() + 6; for (class_5481 line : field_22793.method_1728(class_2561.method_43470("What happened, and how can we reproduce it?\nInclude what you expected to happen."), Math.max(1, (int) slot.width() - 12))) { graphics.method_51430(field_22793, line, (int) slot.x() + 6, y, MUTED, false); y += 13; }
            graphics.method_44380();
        }
    }
    private void chrome(class_332 graphics, String name, UiRect bounds, int fill, int border) { FabricUiCorners.region(graphics, "bug-report", name, bounds, () -> { graphics.method_25294((int)bounds.x(),(int)bounds.y(),(int)bounds.right(),(int)bounds.bottom(),border); graphics.method_25294((int)bounds.x()+1,(int)bounds.y()+1,(int)bounds.right()-1,(int)bounds.bottom()-1,fill); }); }
    /**
     * Clips text to the region width divided by the scale so it fits once scaled, centres the
     * scaled line height, and for right alignment shifts by the region width minus the scaled text
     * width. The matrix pop sits in finally so a failed draw cannot leave the transform applied.
     */
    private void label(class_332 graphics, String name, String text, int color, float size, boolean right) { UiRect b = regions.get(name); String clipped = field_22793.method_27523(text, Math.max(1, (int) (b.width() / size))); graphics.method_51448().method_22903(); try { double dx = right ? b.width() - field_22793.method_1727(clipped) * size : 0; NativeGui.translate(graphics, (float) (b.x() + dx), (float) (b.y() + (b.height() - field_22793.field_2000 * size) / 2.0)); NativeGui.scale(graphics, size, size); graphics.method_51433(field_22793, clipped, 0, 0, color, false); } finally { graphics.method_51448().method_22909(); } }
    /**
     * While sending, every click is consumed. A click that no widget handles but that lands in the
     * subject slot focuses the subject field, which makes the slot's padding clickable.
     */
    @Override public boolean method_25402(double x, double y, int button) { NativeInput.MouseButtonEvent mouse = NativeInput.mouse(x, y, button); NativeInput.doubleClick(this, mouse); if (pending) { return true; } if (super.method_25402(mouse.x(), mouse.y(), mouse.button())) { return true; } UiRect slot = regions.get("subject-slot"); if (slot != null && slot.contains(mouse.x(), mouse.y())) { method_25395(form.subject()); } return true; }
    @Override public boolean method_25421() { return parent.method_25421(); }
    /**
     * Ignored while pending, which also covers the form's cancel and close actions routed here.
     */
    @Override public void method_25419() { if (!pending) { field_22787.method_1507(parent); } }
    /**
     * Walks to the innermost cause, stopping on a self-referencing cause, and falls back to a
     * fixed hint when that cause has no text.
     */
    private static String failureMessage(Throwable error) { Throwable cause = error; while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause(); String text = cause.getMessage(); return text == null || text.isBlank() ? "Your text was kept; try again." : text; }
    /**
     * Rounds to whole pixels and keeps the size at least 1px; a null widget or region is skipped.
     */
    private static void place(class_339 widget, UiRect bounds) { if (widget == null || bounds == null) { return; } widget.method_46421((int) Math.round(bounds.x())); widget.method_46419((int) Math.round(bounds.y())); widget.method_25358(Math.max(1, (int) Math.round(bounds.width()))); widget.method_53533(Math.max(1, (int) Math.round(bounds.height()))); MenuUiRuntime.bindWidget(widget, bounds); }
    private static Identifier id(String value) { return Identifier.of("sybevex", value); }
}

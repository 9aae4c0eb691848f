/*
 * Builds the five widgets of a bug report form and keeps them in step with a pending flag. Each
 * edit and the checkbox toggle go to caller callbacks, and the form only reads the current text
 * back: report hands it to SybevexDevBugReportPolicy.validate, and refresh uses
 * SybevexDevBugReportPolicy.valid to decide whether submit may be used. Callers take widgets for
 * display and call refresh with true while a submission is in flight and with false afterwards.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.NativeEditBoxStyle;
import dev.sybevex.editor.minecraft.NativeMultiLineEditBox;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.ui.api.UiRect;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_7529;

/** Dev Mode bug report form with subject and detail fields; actions go through the supplied callbacks. */
final class SybevexDevBugReportForm {
    private final class_342 subject;
    private final class_7529 detail;
    private final class_4185 submit;
    private final class_4185 cancel;
    private final class_4286 clientLogs;
    private final List<class_339> widgets;

    SybevexDevBugReportForm(class_327 font, int left, int top, int width,
            String subjectValue, String detailValue, boolean sendClientLogs,
            Consumer<String> onSubject, Consumer<String> onDetail,
            Consumer<Boolean> onClientLogs, Runnable onSubmit, Runnable onCancel) {
        // The subject is placed 12 pixels below top and the detail 55 below top, and both span the
        // full width.
        subject = new class_342(
                font, left, top + 12, width, 22, class_2561.method_43470("Bug report subject"));
        subject.method_1880(120);
        subject.method_1858(false);
        subject.method_1868(0xFFF5F5F5);
        ((NativeEditBoxStyle) subject).sybevex$setTextShadow(false);
        subject.method_1852(subjectValue);
        subject.method_1863(onSubject);

        detail = new NativeMultiLineEditBox(font, left, top + 55, width, 82, class_2561.method_43473(),
                class_2561.method_43470("Bug report detail"), false, false, 0xFFF5F5F5, false);
        detail.method_44402(3_500);
        detail.method_44400(detailValue);
        detail.method_44401(onDetail);

        submit = action(font, "Send Report", true, false, onSubmit);
        cancel = action(font, "Cancel", false, false, onCancel);
        clientLogs = class_4286
                .method_54787(class_2561.method_43470("Include Client Logs"), font)
                .method_54794(sendClientLogs)
                .method_61131(width)
                .method_54791((checkbox, selected) -> onClientLogs.accept(selected))
                .method_54788();
        // The order is fixed: subject, detail, submit, cancel, client logs checkbox. The two
        // buttons are created at 0,0 and this class never moves them.
        widgets = List.of(subject, detail, submit, cancel, clientLogs);
        // Runs once here so the submit button starts in the state that the initial subject and
        // detail values call for.
        refresh(false);
    }

    List<class_339> widgets() { return widgets; }
    SybevexDevBugReportPolicy.Report report() {
        return SybevexDevBugReportPolicy.validate(subject.method_1882(), detail.method_44405());
    }

    /**
     * Writes !pending to every widget, so true turns all five off. Submit also needs the current
     * subject and detail to pass SybevexDevBugReportPolicy.valid, so invalid text keeps it off
     * even when pending is false.
     */
    void refresh(boolean pending) {
        subject.method_1888(!pending);
        detail.field_22763 = !pending;
        submit.field_22763 = !pending && SybevexDevBugReportPolicy.valid(subject.method_1882(), detail.method_44405());
        cancel.field_22763 = !pending;
        clientLogs.field_22763 = !pending;
    }

    /**
     * Empties both fields and reruns refresh so that submit follows the now empty text.
     */
    void clear() { subject.method_1852(""); detail.method_44400(""); refresh(false); }
    class_342 subject() { return subject; }

    /**
     * Builds a 75 by 20 button that paints itself: primary chooses the colored palette, and close
     * draws a cross in place of the label.
     */
    static class_4185 action(class_327 font, String label, boolean primary,
            boolean close, Runnable callback) {
        // The press handler ignores the button argument and just runs callback.
        return new class_4185(0, 0, 75, 20, class_2561.method_43470(label), ignored -> callback.run(),
                Supplier::get) {
            @Override protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
                // Hover highlights a button only while its field_22763 is true.
                boolean highlighted = field_22763 && method_25367();
                // Primary buttons have three fills (highlighted, field_22763 true, otherwise); the
                // others have only two and ignore field_22763.
                int fill = primary
                        ? highlighted ? 0xFF9465C9 : field_22763 ? 0xFF8054B7 : 0xFF543A70
                        : highlighted ? 0xFF343434 : 0xFF242424;
                // Highlight overrides the border color for both kinds of button.
                int border = highlighted ? 0xFFC4B5FD : primary ? 0xFFAF8BCF : 0xFF85858F;
                // The region name passed to FabricUiCorners.region is close, send-slot for primary
                // buttons, or cancel-slot.
                String name = close ? "close" : primary ? "send-slot" : "cancel-slot";
                UiRect bounds = new UiRect(
                        method_46426(), method_46427(), method_25368(), method_25364());
                FabricUiCorners.region(graphics, "bug-report", name, bounds, () -> {
                    // The border rectangle covers the full bounds, and the fill drawn next is
                    // inset by one pixel on each side, leaving a one-pixel frame.
                    graphics.method_25294(method_46426(), method_46427(), method_55442(), method_55443(), border);
                    graphics.method_25294(method_46426() + 1, method_46427() + 1,
                            method_55442() - 1, method_55443() - 1, fill);
                });
                // The text and the cross switch to the dimmer color when field_22763 is false.
                int color = field_22763 ? 0xFFF5F5F5 : 0xFFA1A1AA;
                // Buttons other than close draw the label centered instead; with height 20 and a
                // font field_2000 of 9, the text starts (20 - 9) / 2 = 5 pixels down.
                if (close) {
                    // Integer division: with width 75 the center is 37 pixels from the left edge.
                    int centerX = method_46426() + method_25368() / 2; int centerY = method_46427() + method_25364() / 2;
                    // For i from -3 to 3, one 1x1 square goes on each diagonal, and the two
                    // diagonals meet at the center to form a cross 7 pixels wide.
                    for (int i = -3; i <= 3; i++) {
                        graphics.method_25294(centerX + i, centerY + i, centerX + i + 1, centerY + i + 1, color);
                        graphics.method_25294(centerX + i, centerY - i, centerX + i + 1, centerY - i + 1, color);
                    }
                } else graphics.method_27534(font, method_25369(), method_46426() + method_25368() / 2,
                        method_46427() + (method_25364() - font.field_2000) / 2, color);
            }
        };
    }
}

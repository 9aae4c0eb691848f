/*
 * Turns raw GUI input into small event records and forwards them to `class_364` widgets through
 * their `method_` calls. During each mouse dispatch, the static `dispatch` holds the target, event
 * and double-click flag. Nested calls to `mouse` with matching values get the same event back, and
 * `doubleClick` for that target returns the given flag instead of re-detecting. Modifier bits come
 * from a `withMouseModifiers` override or are polled from GLFW key state. Per-owner weak maps keep
 * the last click for double-click timing and a pending high surrogate for pairing with the next
 * character.
 */
package dev.sybevex.editor.minecraft;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.class_156;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4264;

import org.lwjgl.glfw.GLFW;

public final class NativeInput {
    /**
     * The last click per owner: position, button and time from `class_156.method_658`.
     */
    private record Click(double x, double y, int button, long time) {
    }

    /**
     * The in-flight mouse call; saved and restored around each dispatch so nested dispatches
     * unwind correctly.
     */
    private record Dispatch(Object target, MouseButtonEvent event, boolean doubleClick) {
    }

    private NativeInput() {
    }

    public record MouseButtonInfo(int button, int modifiers) {
    }

    public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
        public int button() {
            return buttonInfo.button();
        }

        public int modifiers() {
            return buttonInfo.modifiers();
        }
    }

    public record KeyEvent(int key, int scancode, int modifiers) {
        public boolean isEscape() {
            return key == GLFW.GLFW_KEY_ESCAPE;
        }

        public boolean isLeft() {
            return key == GLFW.GLFW_KEY_LEFT;
        }

        public boolean isRight() {
            return key == GLFW.GLFW_KEY_RIGHT;
        }

        public boolean isUp() {
            return key == GLFW.GLFW_KEY_UP;
        }

        public boolean isDown() {
            return key == GLFW.GLFW_KEY_DOWN;
        }

        /**
         * Enter, keypad Enter and Space all count as confirmation, and `isSelection` accepts the
         * same three keys.
         */
        public boolean isConfirmation() {
            return key == GLFW.GLFW_KEY_ENTER
                    || key == GLFW.GLFW_KEY_KP_ENTER
                    || key == GLFW.GLFW_KEY_SPACE;
        }

        public boolean isSelection() {
            return isConfirmation();
        }
    }

    public record CharacterEvent(int codepoint, int modifiers) {
        /**
         * Code points above U+FFFF produce a two-char string.
         */
        public String codepointAsString() {
            return new String(Character.toChars(codepoint));
        }
    }

    private static Dispatch dispatch;
    /**
     * -1 means no override; any value of 0 or more, including 0, replaces the polled modifiers.
     */
    private static int mouseModifiers = -1;
    /**
     * Weak keys let discarded owners drop their click and surrogate entries.
     */
    private static final Map<Object, Click> CLICKS = new WeakHashMap<>();
    private static final Map<Object, Character> SURROGATES = new WeakHashMap<>();

    public static MouseButtonEvent mouse(double x, double y, int button) {
        // The in-flight event is reused only when x, y and button all match exactly; any
        // difference builds a new event with fresh modifiers.
        if (dispatch != null
                && dispatch.event().x() == x
                && dispatch.event().y() == y
                && dispatch.event().button() == button) {
            return dispatch.event();
        }
        int modifiers = mouseModifiers >= 0 ? mouseModifiers : currentModifiers();
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers));
    }

    /**
     * The previous override is restored in `finally`, so nested calls unwind even if `action`
     * throws.
     */
    public static void withMouseModifiers(int modifiers, Runnable action) {
        int previous = mouseModifiers;
        mouseModifiers = modifiers;
        try {
            action.run();
        } finally {
            mouseModifiers = previous;
        }
    }

    private static int currentModifiers() {
        long window = class_310.method_1551().method_22683().method_4490();
        // Either the left or the right key sets the bit. Left Shift with Right Control held gives
        // `MOD_SHIFT | MOD_CONTROL` = 3.
        return (pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT)
                ? GLFW.GLFW_MOD_SHIFT : 0)
                | (pressed(window, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL)
                ? GLFW.GLFW_MOD_CONTROL : 0)
                | (pressed(window, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT)
                ? GLFW.GLFW_MOD_ALT : 0)
                | (pressed(window, GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER)
                ? GLFW.GLFW_MOD_SUPER : 0);
    }

    private static boolean pressed(long window, int left, int right) {
        return GLFW.glfwGetKey(window, left) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, right) == GLFW.GLFW_PRESS;
    }

    /**
     * Outside a dispatch for this owner, every call records the click. The result is true only for
     * the same button at identical coordinates less than 250 apart. Clicks at t=1000, 1200 and
     * 1300 in one spot give false, true, true, because the third is compared with the second.
     */
    public static boolean doubleClick(Object owner, MouseButtonEvent event) {
        if (dispatch != null && dispatch.target() == owner) {
            return dispatch.doubleClick();
        }
        long now = class_156.method_658();
        Click previous = CLICKS.put(owner, new Click(event.x(), event.y(), event.button(), now));
        return previous != null
                && previous.button() == event.button()
                && now - previous.time() < 250L
                && previous.x() == event.x()
                && previous.y() == event.y();
    }

    public static CharacterEvent character(Object owner, char character, int modifiers) {
        // Any pending high surrogate is removed on every call, so it pairs only with the owner's
        // very next char. Followed by anything but a low surrogate, it is dropped.
        Character high = SURROGATES.remove(owner);
        if (Character.isHighSurrogate(character)) {
            SURROGATES.put(owner, character);
            return null;
        }
        if (Character.isLowSurrogate(character)) {
            // A lone low surrogate yields null. High U+D83D followed by low U+DE00 yields code
            // point U+1F600.
            return high == null
                    ? null
                    : new CharacterEvent(Character.toCodePoint(high, character), modifiers);
        }
        return new CharacterEvent(character, modifiers);
    }

    public static boolean mouseClicked(class_364 target, MouseButtonEvent event,
                                       boolean doubleClick) {
        Dispatch previous = dispatch;
        // The target, event and flag are published so `mouse` and `doubleClick` calls made inside
        // the widget handler see them.
        dispatch = new Dispatch(target, event, doubleClick);
        try {
            return target.method_25402(event.x(), event.y(), event.button());
        } finally {
            dispatch = previous;
        }
    }

    public static boolean mouseReleased(class_364 target, MouseButtonEvent event) {
        Dispatch previous = dispatch;
        dispatch = new Dispatch(target, event, false);
        try {
            return target.method_25406(event.x(), event.y(), event.button());
        } finally {
            dispatch = previous;
        }
    }

    public static boolean mouseDragged(class_364 target, MouseButtonEvent event,
                                       double dx, double dy) {
        Dispatch previous = dispatch;
        dispatch = new Dispatch(target, event, false);
        try {
            return target.method_25403(event.x(), event.y(), event.button(), dx, dy);
        } finally {
            dispatch = previous;
        }
    }

    public static boolean keyPressed(class_364 target, KeyEvent event) {
        // Key events run without a dispatch context; only key, scancode and modifiers are
        // forwarded.
        return target.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    public static boolean keyReleased(class_364 target, KeyEvent event) {
        return target.method_16803(event.key(), event.scancode(), event.modifiers());
    }

    public static boolean charTyped(class_364 target, CharacterEvent event) {
        return characters(target::method_25400, event);
    }

    public static boolean characters(BiPredicate<Character, Integer> receiver,
                                     CharacterEvent event) {
        boolean consumed = false;
        // The code point is split back into UTF-16 chars. Each char reaches the receiver even
        // after an earlier one is consumed, and the result is true if any call returned true.
        for (char character : Character.toChars(event.codepoint())) {
            consumed |= receiver.test(character, event.modifiers());
        }
        return consumed;
    }

    public static void onClick(class_339 target, MouseButtonEvent event, boolean doubleClick) {
        // Only x and y are forwarded; the button, modifiers and `doubleClick` are ignored.
        target.method_25348(event.x(), event.y());
    }

    public static void onPress(class_4264 target, MouseButtonEvent event) {
        target.method_25306();
    }

    public static boolean matches(class_304 target, KeyEvent event) {
        // Only key and scancode take part in the match; modifiers are ignored.
        return target.method_1417(event.key(), event.scancode());
    }
}

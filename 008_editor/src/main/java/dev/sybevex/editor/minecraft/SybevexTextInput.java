/*
 * Sends GLFW key events straight to a screen while it has a text input to type into, and reports
 * them as consumed. On a press or repeat in such a screen, the key is recorded in CAPTURED and
 * every mapping bound to it is released. The event then passes through Fabric's allow, before and
 * after key-press hooks to the screen. Releases of a recorded key are consumed too, even after
 * focus has moved, so the key's whole press and release stay with the editor. capturesKeyboard
 * decides which screens qualify.
 */
package dev.sybevex.editor.minecraft;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_4069;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_8015;

import org.lwjgl.glfw.GLFW;

public final class SybevexTextInput
{
    /**
     * Keys whose press was consumed and whose release has not yet arrived; each consumed press
     * adds one, and any release of that key removes it.
     */
    private static final Set<class_3675.class_306> CAPTURED = new HashSet<>();

    private SybevexTextInput()
    {
    }

    public static boolean consumeKey(
        final class_310 client,
        final long window,
        final int action,
        final NativeInput.KeyEvent event
    )
    {
        // Events for any other window are left untouched.
        if(window != client.method_22683().method_4490())
        {
            return false;
        }
        final var screen = client.field_1755;
        final var editing = capturesKeyboard(screen);
        final var key = class_3675.method_15985(event.key(), event.scancode());
        final var captured = CAPTURED.contains(key);
        if(action == GLFW.GLFW_RELEASE)
        {
            // The key is forgotten before anything else, so a release always ends its capture even
            // when the event then passes on.
            CAPTURED.remove(key);
            if(!editing && !captured)
            {
                return false;
            }
            // A captured key released after leaving the text input still has its mappings cleared,
            // but it does not reach the screen.
            releaseMappings(client, key, event);
            // The screen gets the release only while editing and only if no allowKeyRelease
            // listener rejects it; in both cases the event is consumed.
            if(editing && ScreenKeyboardEvents.allowKeyRelease(screen)
                .invoker()
                .allowKeyRelease(screen, event.key(), event.scancode(), event.modifiers()))
            {
                ScreenKeyboardEvents.beforeKeyRelease(screen)
                    .invoker()
                    .beforeKeyRelease(screen, event.key(), event.scancode(), event.modifiers());
                NativeInput.keyReleased(screen, event);
                ScreenKeyboardEvents.afterKeyRelease(screen)
                    .invoker()
                    .afterKeyRelease(screen, event.key(), event.scancode(), event.modifiers());
            }
            return true;
        }
        if(action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT)
        {
            return false;
        }
        if(!editing)
        {
            // Outside editing, only repeats of a key whose press was captured are swallowed, such
            // as a letter held while focus leaves the field; new presses pass through.
            return action == GLFW.GLFW_REPEAT && captured;
        }
        CAPTURED.add(key);
        // Clearing mappings at once keeps game bindings on the same key from acting as held while
        // typing.
        releaseMappings(client, key, event);
        if(event.key() == GLFW.GLFW_KEY_TAB)
        {
            client.method_48185(class_8015.field_41780);
        }
        else if(event.isLeft() || event.isRight() || event.isUp() || event.isDown())
        {
            client.method_48185(class_8015.field_43097);
        }
        screen.method_37070();
        if(ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(
            screen,
            event.key(),
            event.scancode(),
            event.modifiers()
        ))
        {
            ScreenKeyboardEvents.beforeKeyPress(screen)
                .invoker()
                .beforeKeyPress(screen, event.key(), event.scancode(), event.modifiers());
            NativeInput.keyPressed(screen, event);
            ScreenKeyboardEvents.afterKeyPress(screen)
                .invoker()
                .afterKeyPress(screen, event.key(), event.scancode(), event.modifiers());
        }
        // A press in an editing screen returns true whether or not allowKeyPress let it reach the
        // screen.
        return true;
    }

    private static void releaseMappings(
        final class_310 client,
        final class_3675.class_306 key,
        final NativeInput.KeyEvent event
    )
    {
        // Called on both press and release so nothing bound to this key stays set while the screen
        // owns it.
        class_304.method_1416(key, false);
        for(final var mapping : client.field_1690.field_1839)
        {
            if(NativeInput.matches(mapping, event))
            {
                mapping.method_23481(false);
            }
        }
    }

    /**
     * Attached social text inputs and the wardrobe's active input always capture. Any other screen
     * captures only if its class, or a superclass below class_437, is in a dev.sybevex. package and
     * it has a focused text input.
     */
    static boolean capturesKeyboard(final class_437 screen)
    {
        // A null screen never captures.
        if(screen == null)
        {
            return false;
        }
        if(SybevexSocialScreen.hasAttachedTextInput(screen))
        {
            return true;
        }
        if(screen instanceof final WardrobeQuickMenuScreen wardrobe && wardrobe.hasActiveTextInput())
        {
            return true;
        }
        // The first matching class returns its result, so hasFocusedTextInput runs at most once
        // per call.
        for(Class<?> type = screen.getClass(); type != class_437.class; type = type.getSuperclass())
        {
            if(type.getName().startsWith("dev.sybevex."))
            {
                return hasFocusedTextInput(screen);
            }
        }
        return false;
    }

    /**
     * Searches the listener tree depth first. A class_342 counts when field_22763 and method_20315
     * hold, and a class_7529 when field_22763, field_22764 and method_25370 hold. A container's
     * children are tried in order until one matches, and any other listener counts as having none.
     */
    static boolean hasFocusedTextInput(final class_364 listener)
    {
        if(listener instanceof final class_342 field)
        {
            return field.field_22763 && field.method_20315();
        }
        if(listener instanceof final class_7529 field)
        {
            return field.field_22763 && field.field_22764 && field.method_25370();
        }
        if(listener instanceof final class_4069 container)
        {
            for(final var child : container.method_25396())
            {
                if(hasFocusedTextInput(child))
                {
                    return true;
                }
            }
        }
        return false;
    }
}

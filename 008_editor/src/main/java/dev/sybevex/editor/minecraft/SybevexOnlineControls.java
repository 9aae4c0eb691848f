/*
 * Reports online only when the connection control is not offline and the supplier passed to
 * configure returns true; before configure runs, the default supplier returns false. update
 * applies that result to a widget.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_7919;

public final class SybevexOnlineControls {
    private static final class_7919 OFFLINE =
            class_7919.method_47407(class_2561.method_43470("Currently Offline"));
    private static volatile BooleanSupplier authenticated = () -> false;

    private SybevexOnlineControls() {
    }

    public static void configure(BooleanSupplier available) {
        authenticated = Objects.requireNonNull(available);
    }

    static boolean online() {
        return !SybevexConnectionControl.offline() && authenticated.getAsBoolean();
    }

    static void update(class_339 widget, boolean enabled) {
        update(widget, enabled, null);
    }

    /**
     * Ignores null widgets. field_22763 becomes online && enabled. method_47400 gets the fixed
     * Currently Offline value when offline, otherwise one built from description, or null when no
     * description is given.
     */
    static void update(class_339 widget, boolean enabled, String description) {
        if (widget == null) {
            return;
        }
        boolean online = online();
        widget.field_22763 = online && enabled;
        widget.method_47400(!online ? OFFLINE :
                description == null ? null : class_7919.method_47407(class_2561.method_43470(description)));
    }
}

/*
 * Adds two buttons to class_500 and keeps them in step with SybevexSocialRuntime. method_25426
 * builds both buttons from a SybevexMultiplayerTabs layout. method_25393 relabels the friends
 * button when the joinable friend server count changes. method_48640 recomputes the layout,
 * resizes the server list and moves both buttons. The stored count is shared between the creation
 * hook and the tick hook, so the label is rebuilt only on a change.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.SybevexFriendServersScreen;
import dev.sybevex.editor.minecraft.SybevexMultiplayerTabs;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_4267;
import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// [SYBEVEX] Adds a Servers/Friends tab pair above the server list; the Servers tab is the current,
// inactive one and Friends opens the friend servers screen.
@Mixin(class_500.class)
abstract class JoinMultiplayerScreenMixin extends class_437 {
    /**
     * field_3049 is passed as the constructor argument of SybevexFriendServersScreen when the
     * friends button is pressed.
     */
    @Shadow @Final private class_437 field_3049;
    @Shadow protected class_4267 field_3043;

    private class_4185 sybevex$serversTab;
    private class_4185 sybevex$friendsTab;
    /**
     * Starts at -1 before the buttons exist. The tick hook ignores it until sybevex$friendsTab is
     * set, and the creation hook replaces it with the live count.
     */
    private int sybevex$shownFriendServerCount = -1;

    protected JoinMultiplayerScreenMixin(final class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void sybevex$addFriendServerTabs(final CallbackInfo callback) {
        final SybevexMultiplayerTabs.Layout layout = SybevexMultiplayerTabs.layout(field_22789, field_22790);
        sybevex$serversTab = method_37063(
                class_4185.method_46430(class_2561.method_43471("gui.sybevex.multiplayer.servers"), button -> {})
                        .method_46434(layout.serversLeft(), 38,
                                layout.serversWidth(), 20)
                        .method_46431()
        );
        sybevex$serversTab.field_22763 = false;
        // The count is stored before the label is built from it, so the tick hook compares against
        // the value actually shown.
        sybevex$shownFriendServerCount = SybevexSocialRuntime.joinableFriendServerCount();
        sybevex$friendsTab = method_37063(
                class_4185.method_46430(
                        SybevexMultiplayerTabs.friendsLabel(sybevex$shownFriendServerCount),
                        button -> field_22787.method_1507(new SybevexFriendServersScreen(field_3049))
                ).method_46434(
                        layout.friendsLeft(), 38,
                        layout.friendsWidth(), 20
                ).method_46431()
        );
    }

    /**
     * Runs each time method_25393 returns and touches the button only when the runtime count
     * differs; for example, a stored 2 and a new 3 rebuild the label once, and further ticks at 3
     * do nothing.
     */
    @Inject(method = "method_25393", at = @At("TAIL"))
    private void sybevex$updateFriendServerCount(final CallbackInfo callback) {
        final int count = SybevexSocialRuntime.joinableFriendServerCount();
        // The null check covers ticks that run before method_25426 has created the buttons.
        if (sybevex$friendsTab != null && count != sybevex$shownFriendServerCount) {
            sybevex$shownFriendServerCount = count;
            sybevex$friendsTab.method_25355(SybevexMultiplayerTabs.friendsLabel(count));
        }
    }

    /**
     * Both buttons go back on the row at y 38 with height 20, as at creation, so their placement
     * matches method_25426 after field_22789 or field_22790 change.
     */
    @Inject(method = "method_48640", at = @At("TAIL"))
    private void sybevex$repositionFriendServerTabs(final CallbackInfo callback) {
        final SybevexMultiplayerTabs.Layout layout = SybevexMultiplayerTabs.layout(field_22789, field_22790);
        // Shrinks the server list to leave room for the tab row.
        if (field_3043 != null) {
            field_3043.method_57714(field_22789, layout.listHeight(), layout.listTop());
            field_3043.method_46421(0);
        }
        if (sybevex$serversTab != null) {
            sybevex$serversTab.method_55444(layout.serversWidth(), 20,
                    layout.serversLeft(), 38);
        }
        if (sybevex$friendsTab != null) {
            sybevex$friendsTab.method_55444(
                    layout.friendsWidth(), 20,
                    layout.friendsLeft(), 38
            );
        }
    }
}

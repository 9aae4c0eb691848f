/*
 * Lets the user switch two MFA requirements, one for paid purchases and one for other secure
 * actions, and save them through SybevexWardrobeRuntime. The toggles start from a snapshot of the
 * current security preferences. method_25426 creates four buttons with placeholder 1x20 bounds.
 * retainedRoot lays out empty slot panels, and afterRetainedLayout copies each slot's bounds onto
 * its button. Saving needs an active unlock; without one it opens SybevexSecurityUnlockScreen and
 * passes this::save as the action to retry. The pending flag, read by the toggles, save and
 * updateControls, stops edits and repeat saves while a request is in flight.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SybevexSecuritySettingsScreen extends FabricRetainedUiScreen {
    /**
     * Each slot id links one layout node in retainedRoot to the button that afterRetainedLayout
     * places over it.
     */
    private static final Identifier PAID_SLOT_ID=id("security-settings/paid-slot"),SENSITIVE_SLOT_ID=id("security-settings/sensitive-slot"),SAVE_SLOT_ID=id("security-settings/save-slot"),BACK_SLOT_ID=id("security-settings/back-slot");
    private static final UiStyle PANEL_STYLE=new UiStyle("color.surface","color.text","typography.body","metric.radius.large","metric.shadow.soft",true,0.98d);
    private static final UiStyle HEADING_STYLE=textStyle("color.text","typography.heading"),MUTED_STYLE=textStyle("color.text.muted","typography.body");
    private final class_437 parent;
    /**
     * Local edits only; nothing is sent until save succeeds.
     */
    private boolean paidPurchases,sensitiveActions;
    private class_4185 paidButton,sensitiveButton,saveButton,backButton;
    private String status="";
    private boolean pending;

    /**
     * The preferences are read once here, so a change made elsewhere while this screen is open
     * does not refresh the toggles.
     */
    SybevexSecuritySettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Security Settings"),parent); this.parent=Objects.requireNonNull(parent,"parent");
        var preferences=SybevexWardrobeRuntime.securityState().preferences();
        paidPurchases=preferences.paidPurchases(); sensitiveActions=preferences.sensitiveActions();
    }

    @Override protected void method_25426() {
        // This value only picks the status message; button enablement is left to updateControls.
        boolean mutable=SybevexWardrobeRuntime.securityState().preferencesMutable();
        // Toggles are ignored while offline or saving; the handler flips the flag and relabels the
        // clicked button through b.
        paidButton=method_37063(class_4185.method_46430(label("Require MFA for paid purchases",paidPurchases),b->{
            if (!SybevexOnlineControls.online() || pending) return;
            paidPurchases=!paidPurchases; b.method_25355(label("Require MFA for paid purchases",paidPurchases));
        }).method_46434(0,0,1,20).method_46431());
        sensitiveButton=method_37063(class_4185.method_46430(label("Require MFA for other secure actions",sensitiveActions),b->{
            if (!SybevexOnlineControls.online() || pending) return;
            sensitiveActions=!sensitiveActions; b.method_25355(label("Require MFA for other secure actions",sensitiveActions));
        }).method_46434(0,0,1,20).method_46431());
        saveButton=method_37063(class_4185.method_46430(class_2561.method_43470("Save Security Settings"),b->save()).method_46434(0,0,1,20).method_46431());
        backButton=method_37063(class_4185.method_46430(class_2561.method_43470("Back"),b->method_25419()).method_46434(0,0,1,20).method_46431());
        // Applies enablement straight away rather than waiting for the first tick.
        updateControls();
        if (!mutable) status="These controls are available on production accounts.";
    }

    /**
     * With no active unlock, control passes to the unlock screen, which calls save again after a
     * verified code, so the same guards run a second time.
     */
    private void save() {
        if (pending || !SybevexOnlineControls.online()) return;
        if (!SybevexWardrobeRuntime.securityState().hasActiveUnlock()) {
            field_22787.method_1507(new SybevexSecurityUnlockScreen(this,"Unlock security settings","Enter MFA before changing protection options.",this::save)); return;
        }
        // saveButton is disabled directly so a second click cannot land before the next
        // updateControls.
        pending=true; saveButton.field_22763=false; status="Saving...";
        // The completion runs through field_22787.execute. If this screen is no longer field_1755
        // by then, the result is dropped and nothing on this instance changes.
        SybevexWardrobeRuntime.updateSecurityPreferences(new SybevexWardrobeRuntime.SecurityPreferences(paidPurchases,sensitiveActions,false)).whenComplete((state,failure)->field_22787.execute(()->{
            if (field_22787.field_1755!=this) return;
            // pending is cleared before updateControls so the toggles and Save are evaluated
            // again. A failure shows its unwrapped message, or the fallback text when that message
            // is null or blank.
            pending=false; updateControls();
            if (failure==null) status="Security settings saved.";
            else {Throwable cause=rootCause(failure); String message=cause.getMessage(); status=message==null||message.isBlank()?"Could not save security settings.":message;}
        }));
    }

    /**
     * backButton is not passed here, so saving never changes its state.
     */
    private void updateControls() {
        boolean mutable=!pending && SybevexWardrobeRuntime.securityState().preferencesMutable();
        SybevexOnlineControls.update(paidButton,mutable); SybevexOnlineControls.update(sensitiveButton,mutable); SybevexOnlineControls.update(saveButton,mutable);
    }
    /**
     * Re-evaluated every tick so changes to online state or mutability reach the buttons.
     */
    @Override public void method_25393() {super.method_25393(); updateControls();}
    /**
     * Unwraps nested wrappers. For example, CompletionException(ExecutionException(e)) gives e; a
     * wrapper with no cause is returned as is. It expects a non-null failure.
     */
    private static Throwable rootCause(Throwable failure) {Throwable cause=failure; while((cause instanceof CompletionException||cause instanceof ExecutionException)&&cause.getCause()!=null) cause=cause.getCause(); return cause;}
    /**
     * For example, label("X", true) gives "X: On".
     */
    private static class_2561 label(String text,boolean enabled){return class_2561.method_43470(text+": "+(enabled?"On":"Off"));}

    /**
     * The panel takes 56% x 80% of the screen, clamped between 280x200 and 640x420. A blank status
     * renders as a single space, so its row still exists.
     */
    @Override protected UiNode retainedRoot() {
        return UiComponents.panel(id("security-settings/panel"),LayoutSpec.builder(LayoutDirection.COLUMN).percentSize(0.56d,0.80d).minimumSize(280,200).maximumSize(640,420).padding(Insets.all(16)).gap(8).alignment(LayoutAlignment.CENTER,LayoutAlignment.CENTER).build(),PANEL_STYLE,new UiNode[]{
                text("security-settings/heading","Security Settings",26,HEADING_STYLE), text("security-settings/detail","Protection is on by default. Free items never prompt.",24,MUTED_STYLE),
                slot(PAID_SLOT_ID,20), slot(SENSITIVE_SLOT_ID,20), text("security-settings/status",status.isBlank()?" ":status,18,MUTED_STYLE),
                UiComponents.panel(id("security-settings/actions"),LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1,20).gap(8).build(),UiStyle.none(),new UiNode[]{growingSlot(SAVE_SLOT_ID),growingSlot(BACK_SLOT_ID)})});
    }
    @Override protected void afterRetainedLayout(UiFrame frame) {
        place(paidButton,retainedHost().bounds(PAID_SLOT_ID)); place(sensitiveButton,retainedHost().bounds(SENSITIVE_SLOT_ID)); place(saveButton,retainedHost().bounds(SAVE_SLOT_ID)); place(backButton,retainedHost().bounds(BACK_SLOT_ID));
    }
    @Override public void method_25419(){field_22787.method_1507(parent);} @Override public boolean method_25421(){return false;}
    private static UiNode text(String path,String value,double h,UiStyle s){return UiComponents.text(id(path),value,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1,h).build(),s);}
    private static UiNode slot(Identifier id,double h){return UiComponents.panel(id,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1,h).build(),UiStyle.none(),new UiNode[0]);}
    /**
     * A preferred width of 0 with grow 1 lets Save and Back split the row's free width between
     * them.
     */
    private static UiNode growingSlot(Identifier id){return UiComponents.panel(id,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0,20).grow(1).build(),UiStyle.none(),new UiNode[0]);}
    private static UiStyle textStyle(String c,String t){return new UiStyle(null,c,t,null,null,false,1d);}
    /**
     * Skips when either the widget or the rect is null. Coordinates are rounded, and width and
     * height are kept at least 1, so a width of 0.4 becomes 1.
     */
    private static void place(class_339 w,UiRect r){if(w==null||r==null)return;w.method_46421((int)Math.round(r.x()));w.method_46419((int)Math.round(r.y()));w.method_25358(Math.max(1,(int)Math.round(r.width())));w.method_53533(Math.max(1,(int)Math.round(r.height())));MenuUiRuntime.bindWidget(w,r);}
    private static Identifier id(String path){return Identifier.of("sybevex",path);}
}

/*
 * Prompts for a six-digit authenticator code and, once SybevexWardrobeRuntime.unlockSecurity
 * reports the account unlocked, hands parent to method_1507 and runs the caller's unlockedAction.
 * method_25426 builds a digit-only code field, Verify, a web setup link and Cancel. dialogRoot
 * lays out empty slot panels, and afterRetainedLayout copies their bounds onto those widgets. The
 * pending flag and the status text are shared: pending gates typing, Enter, Verify and the setup
 * link, and status drives both the message row and the error outline the code cells draw.
 * updateControls runs each tick, and the field's responder reruns the six-digit check on each
 * edit.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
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
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.UiFrame;

import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SybevexSecurityUnlockScreen extends FabricRetainedUiScreen {
    @Override public boolean preservesCompositionParent() { return true; }

    private static final Identifier CODE_SLOT_ID=id("security-unlock/code-slot"),VERIFY_SLOT_ID=id("security-unlock/verify-slot"),SETUP_SLOT_ID=id("security-unlock/setup-slot"),CANCEL_SLOT_ID=id("security-unlock/cancel-slot");
    /**
     * Resolved once at class load from a fixed 960x540 size and the default layout, so the
     * typography here does not follow the real window size.
     */
    private static final UiTheme THEME=SybevexSettingsScreen.settingsRetainedTheme(SettingsUiResponsiveTokens.resolve(960,540,SettingsUiLayoutStore.Layout.defaults()).typography());
    private static final UiStyle HEADING_STYLE=textStyle("color.text","typography.heading"),MUTED_STYLE=textStyle("color.text.muted","typography.body"),ERROR_STYLE=textStyle("settings.error","typography.body");
    private final class_437 parent;
    private final String detail;
    /**
     * Runs only after a verified unlock, and after parent has been passed to method_1507.
     */
    private final Runnable unlockedAction;
    private class_342 codeInput;
    private class_4185 verifyButton,cancelButton,setupButton;
    private String status="";
    private boolean pending;

    SybevexSecurityUnlockScreen(class_437 parent,String heading,String detail,Runnable unlockedAction){
        super(class_2561.method_43470(Objects.requireNonNull(heading,"heading")),parent); this.parent=Objects.requireNonNull(parent,"parent");
        this.detail=Objects.requireNonNull(detail,"detail"); this.unlockedAction=Objects.requireNonNull(unlockedAction,"unlockedAction");
    }
    @Override protected void method_25426(){
        codeInput=new TotpCodeInput();
        // The length limit is 6. verifyButton is still null when the responder is installed, hence
        // the check. For example, "12345" leaves Verify disabled and "123456" enables it.
        codeInput.method_1880(6); codeInput.method_1858(false); codeInput.method_1868(0xFFF4F4F5); codeInput.method_1860(0xFFA1A1AA);
        ((NativeEditBoxStyle)codeInput).sybevex$setTextShadow(false); codeInput.method_1863(value->{if(verifyButton!=null)SybevexOnlineControls.update(verifyButton,!pending&&value.matches("[0-9]{6}"));});
        method_37063(codeInput); method_48265(codeInput);
        verifyButton=method_37063(new SybevexSettingsScreen.FooterActionButton(0,0,1,28,field_22793,class_2561.method_43470("Verify & continue"),true,b->submit()));
        // Starts disabled because the field starts empty.
        verifyButton.field_22763=false;
        setupButton=method_37063(new SetupLink());
        setupButton.field_22763=SybevexSettingsScreen.accountAvailable();
        cancelButton=method_37063(new SybevexSettingsScreen.FooterActionButton(0,0,1,28,field_22793,class_2561.method_43470("Cancel"),false,b->method_25419()));
        updateControls();
    }
    @Override public void method_25393(){super.method_25393();updateControls();}
    private void updateControls(){
        // The field is editable only when not pending and online; SybevexOnlineControls.update
        // handles the rest of its state.
        SybevexOnlineControls.update(codeInput,!pending); codeInput.method_1888(!pending&&SybevexOnlineControls.online());
        SybevexOnlineControls.update(verifyButton,!pending&&codeInput.method_1882().matches("[0-9]{6}")); SybevexOnlineControls.update(setupButton,!pending&&SybevexSettingsScreen.accountAvailable());
    }
    private void submit(){
        // These guards mirror Verify's enablement, so the Enter path cannot send a partial code or
        // a second request.
        if(pending||!SybevexOnlineControls.online()||codeInput==null||!codeInput.method_1882().matches("[0-9]{6}"))return; pending=true; verifyButton.field_22763=false; codeInput.method_1888(false); status="Verifying...";
        SybevexWardrobeRuntime.unlockSecurity(codeInput.method_1882()).whenComplete((state,failure)->field_22787.execute(()->{
            if(field_22787.field_1755!=this)return;
            // Success needs no failure, a non-null state and currentlyLocked() false. A completed
            // response that is still locked falls through with a null cause, which shows
            // "Verification was not accepted.".
            pending=false; if(failure==null&&state!=null&&!state.currentlyLocked()){
                // parent goes to method_1507 before the action, so a caller such as a settings
                // save runs with parent current. The action is skipped if the client went offline.
                field_22787.method_1507(parent); if(SybevexOnlineControls.online())unlockedAction.run(); return;
            }
            Throwable cause=rootCause(failure); String message=cause==null?null:cause.getMessage(); status=message==null||message.isBlank()?"Verification was not accepted.":message;
            // Clearing the field also disables Verify again, and focus returns to it for another
            // attempt.
            codeInput.method_1852(""); updateControls(); method_48265(codeInput);
        }));
    }
    /**
     * Tolerates null because the still-locked path calls it with no failure.
     */
    private static Throwable rootCause(Throwable failure){Throwable cause=failure;while(cause!=null&&(cause instanceof CompletionException||cause instanceof ExecutionException)&&cause.getCause()!=null)cause=cause.getCause();return cause;}

    // 257 and 335 are the Enter and keypad Enter key codes
    @Override public boolean method_25404(int key,int scancode,int modifiers){NativeInput.KeyEvent event=new NativeInput.KeyEvent(key,scancode,modifiers);if(!pending&&(event.key()==257||event.key()==335)){submit();return true;}return super.method_25404(event.key(),event.scancode(),event.modifiers());}

    /**
     * dialogRoot is static and reads only its parameters. A screen height under 300 uses smaller
     * heights, padding and gaps. panelWidth is min(0.9 x width, 360): a width of 320 gives 288, so
     * the code slot is 172.8 wide. The error style applies only when status is non-blank and not
     * pending, so "Verifying..." stays muted.
     */
    @Override protected UiNode retainedRoot(){return dialogRoot(field_22789,field_22790,field_22785.getString(),detail,status,pending);}    static UiNode dialogRoot(int screenWidth,int screenHeight,String title,String detail,String status,boolean pending){
        boolean narrow=screenHeight<300;
        double panelWidth=Math.min(screenWidth*0.90d,360d); return UiComponents.panel(id("security-unlock/panel"),LayoutSpec.builder(LayoutDirection.COLUMN).percentSize(0.90d,0.94d).maximumSize(360,narrow?206:254).padding(Insets.all(narrow?12:16)).gap(narrow?4:6).alignment(LayoutAlignment.CENTER,LayoutAlignment.CENTER).build(),SybevexSettingsScreen.panelStyle(),new UiNode[]{
                text("security-unlock/heading",title,narrow?20:22,HEADING_STYLE),text("security-unlock/detail",detail,narrow?24:26,MUTED_STYLE),text("security-unlock/code-label","Authenticator code",12,textStyle("color.text","typography.label")),UiComponents.panel(CODE_SLOT_ID,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(panelWidth*0.60d,narrow?36:40).alignment(LayoutAlignment.CENTER,LayoutAlignment.STRETCH).build(),UiStyle.none(),new UiNode[0]),
                text("security-unlock/status",status.isBlank()?"Unlocks protected actions for 10 minutes.":status,narrow?24:26,!status.isBlank()&&!pending?ERROR_STYLE:MUTED_STYLE),UiComponents.panel(id("security-unlock/actions"),LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1,narrow?24:28).gap(8).build(),UiStyle.none(),new UiNode[]{UiComponents.panel(CANCEL_SLOT_ID,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(76,-1).build(),UiStyle.none(),new UiNode[0]),UiComponents.panel(VERIFY_SLOT_ID,LayoutSpec.builder(LayoutDirection.COLUMN).grow(1).build(),UiStyle.none(),new UiNode[0])}),slot(SETUP_SLOT_ID,narrow?18:20)});
    }
    @Override protected UiTheme retainedTheme(){return THEME;} @Override protected int retainedScrimArgb(){return SybevexSettingsScreen.settingsScrimArgb();}
    @Override protected void afterRetainedLayout(UiFrame frame){place(codeInput,retainedHost().bounds(CODE_SLOT_ID));place(verifyButton,retainedHost().bounds(VERIFY_SLOT_ID));place(cancelButton,retainedHost().bounds(CANCEL_SLOT_ID));place(setupButton,retainedHost().bounds(SETUP_SLOT_ID));}

    // Six-cell digit entry; 9 is the font line height
    private final class TotpCodeInput extends class_342 {
        /**
         * The selection's other end, clamped to the text length so the render loop never
         * highlights past the typed digits.
         */
        private int selectionAnchor;
        private TotpCodeInput(){super(SybevexSecurityUnlockScreen.this.field_22793,0,0,1,40,class_2561.method_43470("Authenticator code, 6 digits"));}
        /**
         * Strips every non-digit before inserting. "12-34" inserts "1234", but text with no digits
         * at all, such as "ab", is ignored entirely.
         */
        @Override public void method_1867(String text){String digits=text.replaceAll("[^0-9]","");if(!text.isEmpty()&&digits.isEmpty())return;super.method_1867(digits);}
        @Override public void method_1884(int position){super.method_1884(position);selectionAnchor=Math.clamp(position,0,method_1882().length());}
        /**
         * Each cell is (width+8)/6 wide, the last 8 of which is a gap. With width 172 the step is
         * 30, so a click 65 in maps to cell 2. The cursor is clamped to the text length, and the
         * selection extends one cell to cover the clicked digit.
         */
        @Override public void method_25348(double mouseX,double mouseY){NativeInput.MouseButtonEvent event=NativeInput.mouse(mouseX,mouseY,0);NativeInput.doubleClick(this,event);int index=Math.clamp((int)((event.x()-method_46426())/((method_25368()+8d)/6d)),0,5);int cursor=Math.min(index,method_1882().length());method_1883(cursor,false);method_1884(Math.min(cursor+1,method_1882().length()));}
        @Override protected void method_25349(double mouseX,double mouseY,double deltaX,double deltaY){NativeInput.mouse(mouseX,mouseY,0);}
        /**
         * Draws six boxes, each a step wide minus the 8 gap. The outline takes the error colour
         * while status holds an error, the highlight colour on the selected or cursor cell, and
         * otherwise the default. The active cell is min(cursor, 5). The caret sits 5 left of a
         * digit's centre, or 5 right only when the cursor is past the last cell (cursor 6). It
         * blinks as class_156.method_658()/500 alternates parity, and only when there is no
         * selection.
         */
        @Override public void method_48579(class_332 context,int mouseX,int mouseY,float deltaTicks){int cursor=method_1881(),start=Math.min(cursor,selectionAnchor),end=Math.max(cursor,selectionAnchor);double step=(method_25368()+8d)/6d;for(int i=0;i<6;i++){int left=method_46426()+(int)Math.round(i*step),right=method_46426()+(int)Math.round((i+1)*step)-8;boolean selected=method_25370()&&i>=start&&i<end,active=method_25370()&&i==Math.min(cursor,5);int outline=!status.isBlank()&&!pending?0xFFF07C78:selected||active?0xFF9B6ADD:0xFF3F3F46;SybevexSettingsButtonSkin.button(context,left,method_46427(),right-left,method_25364(),selected?0xFF2E2043:0xFF09090B,outline);int centerX=(left+right)/2,textY=method_46427()+(method_25364()-9)/2;if(i<method_1882().length()){String digit=method_1882().substring(i,i+1);context.method_51433(field_22793,digit,centerX-field_22793.method_1727(digit)/2,textY,field_22763?0xFFF4F4F5:0xFFA1A1AA,false);}if(active&&field_22763&&start==end&&class_156.method_658()/500L%2L==0L){int caretX=centerX+(i<method_1882().length()?(cursor>i?5:-5):0);context.method_25294(caretX,textY-1,caretX+1,textY+9+1,0xFFC4B5FD);}}}    }
    private final class SetupLink extends class_4185 {
        /**
         * A borderless text button that calls SybevexSettingsScreen.openAccountWebsite.
         */
        private SetupLink(){super(0,0,1,20,class_2561.method_43470("Manage security on web \u2197"),b->SybevexSettingsScreen.openAccountWebsite(),field_40754);} 
        /**
         * Draws only centred text, coloured by field_22763 and method_25367.
         */
        @Override protected void method_48579(class_332 context,int mouseX,int mouseY,float deltaTicks){int color=!field_22763?0xFF71717A:method_25367()?0xFFC4B5FD:0xFFA1A1AA;context.method_27534(field_22793,method_25369(),method_46426()+method_25368()/2,method_46427()+(method_25364()-9)/2,color);}    }
    @Override public void method_25419(){field_22787.method_1507(parent);} @Override public boolean method_25421(){return false;}
    private static UiNode text(String path,String value,double h,UiStyle s){return UiComponents.text(id(path),value,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1,h).build(),s);} private static UiNode slot(Identifier id,double h){return UiComponents.panel(id,LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1,h).build(),UiStyle.none(),new UiNode[0]);}
    /**
     * The same placement rule as the settings screen: skip on null, round, and keep width and
     * height at least 1.
     */
    private static UiStyle textStyle(String c,String t){return new UiStyle(null,c,t,null,null,false,1d);} private static void place(class_339 w,UiRect r){if(w==null||r==null)return;w.method_46421((int)Math.round(r.x()));w.method_46419((int)Math.round(r.y()));w.method_25358(Math.max(1,(int)Math.round(r.width())));w.method_53533(Math.max(1,(int)Math.round(r.height())));MenuUiRuntime.bindWidget(w,r);} private static Identifier id(String path){return Identifier.of("sybevex",path);}
}

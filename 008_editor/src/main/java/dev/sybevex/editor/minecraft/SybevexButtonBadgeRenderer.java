/*
 * Draws a text badge over a menu button. The current badge for the id is looked up by time, and
 * its natural bounds come from SybevexButtonBadges. MenuUiRuntime.region may then replace those
 * bounds before painting, which happens inside a MenuUiArtwork ownership scope.
 */
package dev.sybevex.editor.minecraft;

final class SybevexButtonBadgeRenderer {
    private SybevexButtonBadgeRenderer() {}

    static void draw(net.minecraft.class_332 g, SybevexMenuButton button, net.minecraft.class_437 screen, String page, String id, float alpha) {
        var badge = SybevexButtonBadges.current(id, System.nanoTime());
        // Nothing is drawn when there is no current badge, when alpha is not positive, or when
        // button.field_22764 is false.
        if (badge == null || alpha <= 0 || !button.field_22764) return;
        var font = net.minecraft.class_310.method_1551().field_1772;
        var b = new dev.sybevex.ui.api.UiRect(button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364());
        var natural = SybevexButtonBadges.bounds(b, font.method_1727(badge.text()), font.field_2000, screen.field_22789, screen.field_22790, position(page,badge.position()));
        var bounds = dev.sybevex.editor.minecraft.ui.MenuUiRuntime.region(page, id + "-badge", natural, screen.field_22789, screen.field_22790);
        var ownership = MenuUiArtwork.element("sybevex:" + page + "/" + id + "-badge");
        // The ownership scope is closed in finally, so a failed paint still releases it.
        try { paint(g, badge, bounds, alpha); } finally { ownership.close(); }
    }

    private static void paint(net.minecraft.class_332 g, SybevexButtonBadges.Badge badge, dev.sybevex.ui.api.UiRect bounds, float alpha) {
        var font = net.minecraft.class_310.method_1551().field_1772;
        // The badge is capped at 160 by 32 pixels, whatever size region returns.
        int x = (int)Math.round(bounds.x()), y = (int)Math.round(bounds.y()), w = Math.min(160,(int)Math.round(bounds.width())), h = Math.min(32,(int)Math.round(bounds.height()));
        // A badge narrower than 9 pixels, or too short for one text line plus the one-pixel
        // outline, is skipped.
        if (w < 9 || h < font.field_2000 + 2) return;
        g.method_25294(x,y,x+w,y+h,SybevexMenuButton.applyOpacity(0xF0181820,alpha));
        // A rainbow outline samples a 0..1 gradient across the width; with w = 9, column 4 samples
        // 0.5. Since w is at least 9, w-1 is never zero here.
        for (int i=0;i<w;i++) { int c = badge.outline().equals("rainbow") ? SybevexButtonBadges.rainbow(w<=1?0:i/(double)(w-1)) : badge.outlineColor(); int a=SybevexMenuButton.applyOpacity(c,alpha); g.method_25294(x+i,y,x+i+1,y+1,a); g.method_25294(x+i,y+h-1,x+i+1,y+h,a);}
        // The side edges use the gradient's end colours so that they meet the top and bottom
        // corners.
        int leftColor = badge.outline().equals("rainbow") ? SybevexButtonBadges.rainbow(0) : badge.outlineColor();
        int rightColor = badge.outline().equals("rainbow") ? SybevexButtonBadges.rainbow(1) : badge.outlineColor();
        g.method_25294(x,y+1,x+1,y+h-1,SybevexMenuButton.applyOpacity(leftColor,alpha));
        g.method_25294(x+w-1,y+1,x+w,y+h-1,SybevexMenuButton.applyOpacity(rightColor,alpha));
        // The text is trimmed to the badge width minus 8 pixels of padding, then centred.
        String text = font.method_27523(badge.text(), Math.max(1,w-8)); int tx=x+(w-font.method_1727(text))/2;
        g.method_51433(font,text,tx,y+(h-font.field_2000)/2,SybevexMenuButton.applyOpacity(badge.textColor(),alpha),false);
    }

    /**
     * On the pause screen a "below" badge is moved to "left"; every other page keeps the requested
     * position.
     */
    static String position(String page, String position) { return page.equals("pause-screen") && position.equals("below") ? "left" : position; }
}

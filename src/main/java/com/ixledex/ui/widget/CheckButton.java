/*
 * Draws a check sprite centred over a SelectButton's background. Six optional sprites cover
 * checked and unchecked states, each with focus and mouse-over variants. getCurrentCheck picks one
 * from the selection first, then focus, then hover. That same pick decides opacity, what renderGL
 * draws and the minimum size.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

import collada.RenderScratch;

public class CheckButton extends SelectButton {

    /**
     * Any of these may be null; a missing focus or hover variant falls back to the plain sprite of
     * the same state.
     */
    private Sprite check;
    private Sprite checkFocus;
    private Sprite checkOver;
    private Sprite uncheck;
    private Sprite uncheckFocus;
    private Sprite uncheckOver;

    public CheckButton() {
        super();
        setStyle("checkButton-default");
    }

    public Sprite getCheck() {
        return check;
    }

    public Sprite getCheckFocus() {
        return checkFocus;
    }

    public Sprite getCheckOver() {
        return checkOver;
    }

    protected Sprite getCurrentCheck() {
        Sprite check;
        Sprite checkFocus;
        Sprite checkOver;
        // The selection picks the sprite set, and focus outranks hover: a focused, hovered,
        // selected button uses checkFocus, or checkOver if that is unset, or else check. The
        // result is null when the chosen plain sprite is unset and no variant applies.
        if (isSelected()) {
            check = this.check;
            checkFocus = this.checkFocus;
            checkOver = this.checkOver;
        } else {
            check = this.uncheck;
            checkFocus = this.uncheckFocus;
            checkOver = this.uncheckOver;
        }

        if (hasFocus() && checkFocus != null) {
            return checkFocus;
        } else if (isMouseOver() && checkOver != null) {
            return checkOver;
        } else {
            return check;
        }
    }

    public Sprite getUncheck() {
        return uncheck;
    }

    public Sprite getUncheckFocus() {
        return uncheckFocus;
    }

    public Sprite getUncheckOver() {
        return uncheckOver;
    }

    @Override
    protected boolean isBackgroundOpaque() {
        // Counts as opaque whenever a check sprite would be drawn, even if the background itself
        // is not opaque.
        return super.isBackgroundOpaque() || getCurrentCheck() != null;
    }

    @Override
    protected void renderGL(UI ui) {
        super.renderGL(ui);

        if (!RENDER_FOREGROUND) return;

        Sprite check = getCurrentCheck();
        if (check == null) return;

        SpriteRenderer spriteRenderer = ui.getSpriteRenderer();

        int xOff = getLocationXOnScreen();
        int yOff = getLocationYOnScreen();
        int width = getWidthOnScreen();
        int height = getHeightOnScreen();

        int minWidth = check.getWidth();
        int minHeight = check.getHeight();

        // Centres the sprite's own size inside the widget bounds using shared scratch objects; the
        // sprite is drawn at its natural size, not stretched to the widget.
        RenderScratch rs = RenderScratch.current();
        rs.maxSize.set(width, height);
        rs.minSize.set(minWidth, minHeight);
        Anchor.Center.getCenteringOffset(rs.offset, rs.maxSize, rs.minSize);

        // Drawn at full alpha when enabled through the hierarchy, otherwise at the disable fade.
        spriteRenderer.renderSprite((int) (xOff + rs.offset.x), (int) (yOff + rs.offset.y),
                rs.minSize.width, rs.minSize.height, check,
                isEnabledHerited() ? 1 : getDisableFade());
    }

    public void setCheck(Sprite check) {
        this.check = check;
    }

    public void setCheckFocus(Sprite checkFocus) {
        this.checkFocus = checkFocus;
    }

    public void setCheckOver(Sprite checkOver) {
        this.checkOver = checkOver;
    }

    public void setUncheck(Sprite uncheck) {
        this.uncheck = uncheck;
    }

    public void setUncheckFocus(Sprite uncheckFocus) {
        this.uncheckFocus = uncheckFocus;
    }

    public void setUncheckOver(Sprite uncheckOver) {
        this.uncheckOver = uncheckOver;
    }

    @Override
    protected void updateMinViewport(Viewport vp) {
        // Each axis takes the larger of the background's fixed part (its size minus its scale-9
        // size) and the check sprite's size, and an axis counts only when auto-pack is on.
        // Example: a 32-wide background with scale-9 width 20 gives 12, and a 16-wide check gives
        // a minimum width of 16.
        int minWidth, minHeight;

        Sprite bg = getRefBackground();
        int minWidthBg, minHeightBg;
        if (bg != null) {
            if (isAutoPackWidth()) minWidthBg = bg.getWidth() - bg.getScale9Width();
            else minWidthBg = 0;
            if (isAutoPackHeight()) minHeightBg = bg.getHeight() - bg.getScale9Height();
            else minHeightBg = 0;
        } else {
            minWidthBg = minHeightBg = 0;
        }

        // Uses the current sprite, so the minimum size can change with selection, focus or hover.
        Sprite check = getCurrentCheck();
        int minWidthCheck, minHeightCheck;
        if (check != null) {
            if (isAutoPackWidth()) minWidthCheck = check.getWidth();
            else minWidthCheck = 0;
            if (isAutoPackHeight()) minHeightCheck = check.getHeight();
            else minHeightCheck = 0;
        } else {
            minWidthCheck = minHeightCheck = 0;
        }

        minWidth = MathFunc.max(minWidthCheck, minWidthBg);
        minHeight = MathFunc.max(minHeightCheck, minHeightBg);

        vp.set(0, 0, minWidth, minHeight);
    }
}

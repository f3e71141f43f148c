/*
 * Holds a table, indexed by Anchor ordinal, that gives the nine listed anchors the case numbers 1
 * to 9 for a switch on Anchor. Each entry sits in its own try, so a constant missing at run time
 * throws NoSuchFieldError and leaves only its own slot at the default 0.
 */
package collada;

import com.ixledex.font.Anchor;

public final class AnchorSwitchMap2 {
    /**
     * Sized from values() so every ordinal has a slot, with 0 meaning no case.
     */
    public static final int[] ANCHOR_CASES = new int[Anchor.values().length];

    static {
        try {
            ANCHOR_CASES[Anchor.TopRight.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.Right.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.BotRight.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.TopCenter.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.Center.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.BotCenter.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.TopLeft.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.Left.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ANCHOR_CASES[Anchor.BotLeft.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}

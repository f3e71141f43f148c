package collada;

import com.ixledex.font.Anchor;

/**
 * Maps each Anchor ordinal to a case number in the order right, center, left, each from top to
 * bottom.
 */
public final class AnchorSwitchMap2 {
    public static final int[] $SwitchMap$com$ixledex$font$Anchor = new int[Anchor.values().length];

    static {
        // Each assignment is guarded on its own, so an absent constant leaves 0 and the other
        // entries are still filled.
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.TopRight.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.Right.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.BotRight.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.TopCenter.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.Center.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.BotCenter.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.TopLeft.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.Left.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$font$Anchor[Anchor.BotLeft.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}

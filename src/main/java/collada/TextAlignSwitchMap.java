/*
 * Maps TextAlign.OnBase to case 1 and OnLine to case 2 by ordinal; other or missing constants keep
 * 0.
 */
package collada;

import com.ixledex.font.TextAlign;

public final class TextAlignSwitchMap {
    public static final int[] TEXT_ALIGN_CASES = new int[TextAlign.values().length];

    static {
        try {
            TEXT_ALIGN_CASES[TextAlign.OnBase.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TEXT_ALIGN_CASES[TextAlign.OnLine.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}

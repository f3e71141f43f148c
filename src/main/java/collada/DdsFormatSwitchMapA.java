/*
 * Builds a lookup table that turns a Dds.DdsFormat ordinal into a fixed small int, 1 through 14,
 * so other code can switch on a plain number. Each assignment sits in its own try: if a named
 * constant is absent from the enum loaded at run time, the NoSuchFieldError is swallowed and only
 * that entry is lost, while the rest still fill.
 */
package collada;

import com.ixledex.texture.Dds;

/** Maps DdsFormat ordinals to switch case numbers. */
public final class DdsFormatSwitchMapA {
    /**
     * Sized from values() at class load, so every ordinal has a slot. Any format not assigned
     * below reads as 0, a value no case number uses.
     */
    public static final int[] formatCodes = new int[Dds.DdsFormat.values().length];
    static {
        try {
            formatCodes[Dds.DdsFormat.DXT1.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.DXT3.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.DXT5.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.ATI1.ordinal()] = 4;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.ATI2.ordinal()] = 5;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.ETC1.ordinal()] = 6;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.R16F.ordinal()] = 7;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.R32F.ordinal()] = 8;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.RG16F.ordinal()] = 9;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.RG32F.ordinal()] = 10;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.RGBA16F.ordinal()] = 11;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.RGBA32F.ordinal()] = 12;
        } catch (NoSuchFieldError e) { }
        try {
            formatCodes[Dds.DdsFormat.NoCompression.ordinal()] = 13;
        } catch (NoSuchFieldError e) { }
        try {
            // Unknown gets its own code, 14, rather than sharing the default 0 of unmapped slots.
            formatCodes[Dds.DdsFormat.Unknown.ordinal()] = 14;
        } catch (NoSuchFieldError e) { }
    }
}

/*
 * Builds two static lookup tables that map the ordinal of each listed Dds format and swizzling
 * enum constant to a fixed case number: 1 to 13 for formats and 1 to 8 for swizzling modes. A
 * switch can index a table with an enum value's ordinal and branch on that number, which stays the
 * same even if the enum's constant order changes. Every assignment is wrapped in its own try
 * block. A constant that is missing when the class initializes then leaves its slot at 0 instead
 * of stopping initialization.
 */
package collada;

import com.ixledex.texture.Dds;

/**
 * Ordinal lookup tables used when switching over the DDS format and swizzling enums.
 */
public final class DdsFormatSwitchMaps {
    /**
     * Sized to the enum's constant count so every ordinal has a slot. Slots never assigned keep
     * Java's default 0, which matches no case number.
     */
    public static final int[] DDS_FORMAT_CASES = new int[Dds.DdsFormat.values().length];
    public static final int[] DDS_SWIZZLING_CASES;

    static {
        // Referencing a constant that does not exist at runtime throws NoSuchFieldError. The empty
        // catch skips only that entry, and the remaining assignments still run.
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.NoCompression.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.R16F.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.R32F.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.RG16F.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.RG32F.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.RGBA16F.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.RGBA32F.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.DXT1.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.DXT3.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.ATI1.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.ETC1.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.ATI2.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_FORMAT_CASES[Dds.DdsFormat.DXT5.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        // Allocated inside the static block, after the format entries, because this final field
        // has no initializer and must be assigned exactly once here.
        DDS_SWIZZLING_CASES = new int[Dds.DdsSwizzling.values().length];
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.NoSwizzling.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.RBxG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.RGxB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.RxBG.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.xGBR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.xGxR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.xRBG.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            DDS_SWIZZLING_CASES[Dds.DdsSwizzling.A2D5.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}

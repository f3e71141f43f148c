package collada;

import com.ixledex.texture.Dds;

/**
 * Ordinal lookup tables used when switching over the DDS format and swizzling enums.
 */
public final class DdsFormatSwitchMaps {
    /**
     * Indexed by enum ordinal; a zero entry means the constant has no case, so switches fall to
     * their default branch.
     */
    public static final int[] $SwitchMap$com$ixledex$texture$Dds$DdsFormat = new int[Dds.DdsFormat.values().length];
    /**
     * Assigned in the static block after the format table, so it is declared without an
     * initializer.
     */
    public static final int[] $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling;

    static {
        // Each assignment sits in its own try so that a constant missing from the runtime enum
        // leaves its slot at zero instead of failing class initialization.
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.NoCompression.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.R16F.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.R32F.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.RG16F.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.RG32F.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.RGBA16F.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.RGBA32F.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.DXT1.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.DXT3.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.ATI1.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.ETC1.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.ATI2.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsFormat[Dds.DdsFormat.DXT5.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        // Sized from the runtime enum, so an enum with added constants still fits and the extra
        // constants map to zero.
        $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling = new int[Dds.DdsSwizzling.values().length];
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.NoSwizzling.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.RBxG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.RGxB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.RxBG.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.xGBR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.xGxR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.xRBG.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$texture$Dds$DdsSwizzling[Dds.DdsSwizzling.A2D5.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}

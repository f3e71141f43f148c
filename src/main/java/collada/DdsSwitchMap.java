/*
 * Builds two lookup tables that turn the ordinal of a Dds.DdsSwizzling or Dds.DdsFormat constant
 * into a fixed case number, so code can branch on a number that does not move when the enums'
 * declaration order changes. Both tables are filled once, by the two static blocks, when the class
 * is first initialized, and each slot that is never assigned stays 0.
 */
package collada;

@SuppressWarnings("all")
public final class DdsSwitchMap
{
    /**
     * Sized by values().length, so every swizzling ordinal has a slot. The eight listed constants
     * get 1 through 8 and any other constant reads 0; for example, if RBxG were declared third,
     * slot 2 would hold 1.
     */
    public static final int[] DDS_SWIZZLING_CASES = new int[com.ixledex.texture.Dds.DdsSwizzling.values().length];
    /**
     * Left blank here and assigned exactly once in the second static block below, as a blank
     * static final must be.
     */
    public static final int[] DDS_FORMAT_CASES;
    static
    {
        // Each assignment sits in its own try. A constant missing from the enum as loaded at run
        // time raises NoSuchFieldError when referenced, and that only leaves its own slot at 0
        // while the remaining assignments still run.
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.RBxG.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
            ;
        }
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.RGxB.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.RxBG.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.xGBR.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.xGxR.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }        
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.A2D5.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.xRBG.ordinal()] = 7;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_SWIZZLING_CASES[com.ixledex.texture.Dds.DdsSwizzling.A2XY.ordinal()] = 8;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
    }    
    
    static
    {
        // Thirteen format constants map to 1 through 13, DXT1 first and NoCompression last. A
        // lookup such as DDS_FORMAT_CASES[format.ordinal()] that returns 0 means the constant is
        // none of those listed or was absent at run time.
        DDS_FORMAT_CASES = new int[com.ixledex.texture.Dds.DdsFormat.values().length];
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.DXT1.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
            ;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.DXT3.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.DXT5.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.ATI1.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.ATI2.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }        
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.ETC1.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.R16F.ordinal()] = 7;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.R32F.ordinal()] = 8;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }        
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.RG16F.ordinal()] = 9;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.RG32F.ordinal()] = 10;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.RGBA16F.ordinal()] = 11;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }        
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.RGBA32F.ordinal()] = 12;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }    
        try
        {
            DDS_FORMAT_CASES[com.ixledex.texture.Dds.DdsFormat.NoCompression.ordinal()] = 13;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
    }
}

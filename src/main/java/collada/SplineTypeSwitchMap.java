/*
 * Maps SplineType ordinals to case numbers, Hermite as 1 and Bezier as 2; any other constant, or
 * one absent at run time, reads 0.
 */
package collada;

@SuppressWarnings("all")
public final class SplineTypeSwitchMap
{
    public static final int[] SPLINE_TYPE_CASES = new int[com.ixledex.spline.Spline.SplineType.values().length];
    static
    {
        try
        {
            SPLINE_TYPE_CASES[com.ixledex.spline.Spline.SplineType.Hermite.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
            ;
        }
        try
        {
            SPLINE_TYPE_CASES[com.ixledex.spline.Spline.SplineType.Bezier.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
    }    
}

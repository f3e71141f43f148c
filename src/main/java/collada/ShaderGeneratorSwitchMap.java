/*
 * Holds two tables that turn the ordinal of a ShaderGeneratorConfig.NoLightingColorSource or
 * ShaderGeneratorConfig.LightingAlgo constant into a fixed case number starting at 1. Each table
 * is filled once by the static block that follows its declaration, at class initialization. A slot
 * for any constant that is not listed, or that is missing from the enum at run time, keeps the
 * default 0.
 */
package collada;

import com.ixledex.shader.ShaderGeneratorConfig;

@SuppressWarnings("all")
public final class ShaderGeneratorSwitchMap
{
    /**
     * Six color sources map to 1 through 6 in the order written, MaterialAmbiant first and Black
     * last; for example, if White had ordinal 0, slot 0 would hold 5.
     */
    public static final int[] NO_LIGHTING_COLOR_SOURCE_CASES = new int[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.values().length];
    static
    {
        // NoSuchFieldError is swallowed per constant, because an uncaught error here would fail
        // class initialization with ExceptionInInitializerError and skip every later entry.
        try
        {
            NO_LIGHTING_COLOR_SOURCE_CASES[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.MaterialAmbiant.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
            ;
        }
        try
        {
            NO_LIGHTING_COLOR_SOURCE_CASES[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.MaterialDiffuse.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            NO_LIGHTING_COLOR_SOURCE_CASES[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.MaterialEmission.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            NO_LIGHTING_COLOR_SOURCE_CASES[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.MaterialSpecular.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            NO_LIGHTING_COLOR_SOURCE_CASES[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.White.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            NO_LIGHTING_COLOR_SOURCE_CASES[com.ixledex.shader.ShaderGeneratorConfig.NoLightingColorSource.Black.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
    }

    
    /**
     * Four lighting algorithms map to 1 through 4, with None as 1, so a lookup result of 0 means a
     * constant outside these four.
     */
    public static final int[] LIGHTING_ALGO_CASES = new int[ShaderGeneratorConfig.LightingAlgo.values().length];
    static
    {
        try
        {
            LIGHTING_ALGO_CASES[ShaderGeneratorConfig.LightingAlgo.None.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            LIGHTING_ALGO_CASES[ShaderGeneratorConfig.LightingAlgo.PerVertex.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            LIGHTING_ALGO_CASES[ShaderGeneratorConfig.LightingAlgo.PerPixel.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            LIGHTING_ALGO_CASES[ShaderGeneratorConfig.LightingAlgo.ToonShading.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
    }    
}

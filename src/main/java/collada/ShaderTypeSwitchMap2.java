/*
 * Maps the ordinal of each com.ixledex.shader.ShaderType constant to a fixed case number, filled
 * once by the static block when the class is initialized. Eleven constants are listed, from Int as
 * 1 to samplerCube as 11. Any other constant, or one that the enum lacks at run time, keeps 0.
 */
package collada;

@SuppressWarnings("all")
public final class ShaderTypeSwitchMap2
{
    /**
     * Indexed by ShaderType.ordinal(); because the length comes from values().length, every
     * constant has a slot and no lookup can fall out of range. For example, a lookup for sampler2D
     * yields 9 whatever its position in the enum.
     */
    public static final int[] SHADER_TYPE_CASES = new int[com.ixledex.shader.ShaderType.values().length];
    static
    {
        // Each try guards one entry, so NoSuchFieldError for a missing constant leaves only that
        // slot at 0.
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.Int.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
            ;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.Float.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.vec2.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.vec3.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.vec4.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.mat3.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.mat4.ordinal()] = 7;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.LightMaterial.ordinal()] = 8;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.sampler2D.ordinal()] = 9;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.sampler3D.ordinal()] = 10;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.samplerCube.ordinal()] = 11;
        }
        catch (NoSuchFieldError ex)
        {
        	;
        }        
    }    
}

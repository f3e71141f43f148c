/*
 * Gives the same ShaderType-to-number table as ShaderTypeSwitchMap2, with Int as 1 through
 * samplerCube as 11, but in a class of its own. The two arrays are therefore separate objects,
 * each filled independently when its own class is initialized.
 */
package collada;

public final class ShaderTypeSwitchMapAlt
{
    /**
     * A slot stays 0 for any ShaderType constant not listed here; for example, mat3 reads 6 and
     * vec4 reads 5 regardless of declaration order.
     */
    public static final int[] SHADER_TYPE_CASES = new int[com.ixledex.shader.ShaderType.values().length];
    static
    {
        // When a constant is missing at run time, the empty catch bodies leave its slot at the
        // default and let the next assignment run.
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.Int.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.Float.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.vec2.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.vec3.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.vec4.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.mat3.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.mat4.ordinal()] = 7;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.LightMaterial.ordinal()] = 8;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.sampler2D.ordinal()] = 9;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.sampler3D.ordinal()] = 10;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            SHADER_TYPE_CASES[com.ixledex.shader.ShaderType.samplerCube.ordinal()] = 11;
        }
        catch (NoSuchFieldError ex) {}        
    }    
}

package com.ixledex.material.graph.compiler;

/**
 * Code of a {@link CodeBlock} produced when the shader source is written, once all the variables
 * are known.
 */
public interface LazyCode {

    /**
     * @param compiler the compiler writing the source.
     * @param block the block holding the code.
     * @param scope the stage the block was added to.
     * @return the GLSL statements.
     */
    String getCode(Compiler compiler, Block block, ShaderScope scope);
}

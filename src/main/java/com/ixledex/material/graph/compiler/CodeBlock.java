/*
 * Records the GLSL statements of one stage of a Block, either as fixed text or as a LazyCode
 * producing the text when the source is written, plus every name and piece of code the statements
 * need. Each list keeps insertion order and drops duplicates, so declarations come out in the
 * order first added. dependsOn links this code to another block and records the variable it reads.
 * The package-private copy constructor lets Block.withCode keep the lists while changing the code.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The code of a {@link Block} for one shader stage, with what it reads and declares: the compiler
 * orders the blocks so each one follows those declaring the variables it reads, and declares the
 * uniforms, attributes and varyings the blocks name.
 */
public final class CodeBlock {

    /** Local variables read. */
    public final LinkedHashSet<String> variables = new LinkedHashSet<String>();
    /** Local variables declared. */
    public final LinkedHashSet<String> declarations = new LinkedHashSet<String>();
    /** Varyings read or written. */
    public final LinkedHashSet<String> varyings = new LinkedHashSet<String>();
    /** Uniforms read, each with the define guarding it, or null. */
    public final LinkedHashMap<String, String> uniforms = new LinkedHashMap<String, String>();
    /** Attributes read (vertex stage), each with the define guarding it, or null. */
    public final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    /** Code of structures declared before the uniforms. */
    public final LinkedHashSet<String> structures = new LinkedHashSet<String>();
    /** Code of functions declared before main. */
    public final LinkedHashSet<String> functions = new LinkedHashSet<String>();
    /** Extensions to enable. */
    public final LinkedHashSet<String> extensions = new LinkedHashSet<String>();
    /** GLSL versions needed; the highest is used. */
    public final LinkedHashSet<Integer> versions = new LinkedHashSet<Integer>();
    /** Outputs written. */
    public final Array<Output> outputs = new Array<Output>();
    /** Blocks this code depends on, added to the shader with it. */
    public final Array<Block> blocks = new Array<Block>();

    /**
     * The constructors set at most one of code and lazyCode, leaving the other null; lazyCode,
     * when set, takes precedence in getCode.
     */
    private final String code;
    private final LazyCode lazyCode;

    public CodeBlock(final String code) {
        this.code = code;
        this.lazyCode = null;
    }

    /**
     * Code produced when the source is written.
     */
    public CodeBlock(final LazyCode lazyCode) {
        this.code = null;
        this.lazyCode = lazyCode;
    }

    /**
     * A copy of the other block's lists, with another code.
     */
    CodeBlock(final CodeBlock other, final String code) {
        // The lists are copied into this block's own sets and maps, so adding to one block's lists
        // later does not show in the other; the Block and Output objects themselves are shared.
        this(code);
        variables.addAll(other.variables);
        declarations.addAll(other.declarations);
        varyings.addAll(other.varyings);
        uniforms.putAll(other.uniforms);
        attributes.putAll(other.attributes);
        structures.addAll(other.structures);
        functions.addAll(other.functions);
        extensions.addAll(other.extensions);
        versions.addAll(other.versions);
        outputs.addAll(other.outputs);
        blocks.addAll(other.blocks);
    }

    /**
     * Makes the block a dependency of this code, which reads the block's variable.
     */
    public final void dependsOn(final Compiler compiler, final Block block) {
        // The check keeps a block listed once when this code depends on it through several inputs.
        if (!blocks.contains(block)) {
            blocks.add(block);
        }
        // The variable name is added on every call; being a set, the list holds it once.
        variables.add(compiler.getVariable(block).name);
    }

    /**
     * The GLSL statements of this code.
     */
    public final String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
        // Lazy code is asked on each call, with the block and scope, so its text can depend on the
        // variables known at that moment.
        if (lazyCode != null) {
            return lazyCode.getCode(compiler, block, scope);
        }
        return code;
    }
}

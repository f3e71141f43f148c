/*
 * Groups the code of one graph value for both stages, as two CodeBlocks, with the attributes and
 * uniforms it declares and an optional alternative. The compiler reads the local variables of
 * either stage through getDeclarations and the varyings through getGlobalDeclarations. withCode
 * derives a block with new code that keeps every list of this one.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

import java.util.Collection;

/**
 * A unit of shader code: its vertex and/or fragment code, the attributes and uniforms it declares
 * itself, and an alternative block the compiler uses instead when all the alternative needs is
 * available.
 */
public final class Block {

    /** Code of the vertex stage, or null. */
    public CodeBlock vertex;
    /** Code of the fragment stage, or null. */
    public CodeBlock fragment;
    /** Block used instead of this one when it is complete, or null. */
    public Block alternative;
    /** Attributes this block declares, rather than the built-in ones. */
    public final Array<Attribute> userAttributes = new Array<Attribute>();
    /** Uniforms this block declares, rather than the built-in ones. */
    public final Array<Uniform> userUniforms = new Array<Uniform>();

    /**
     * Adds the local variables the block's code of the given stage declares.
     */
    public final void getDeclarations(final Compiler compiler, final Collection<String> out, final boolean vertexShader) {
        // A stage with no code adds nothing, so the collection is left as it was.
        final CodeBlock code = vertexShader ? vertex : fragment;
        if (code != null) {
            out.addAll(code.declarations);
        }
    }

    /**
     * Adds the names the block's vertex code passes to the fragment stage: its varyings.
     */
    public final void getGlobalDeclarations(final Compiler compiler, final Collection<String> out) {
        // Only the vertex code's varyings are added; those listed by the fragment code are left
        // out.
        if (vertex != null) {
            out.addAll(vertex.varyings);
        }
    }

    /**
     * A block like this one, with the same lists and declarations, but other code; a null code
     * leaves that stage out.
     */
    public final Block withCode(final String vertexCode, final String fragmentCode) {
        final Block block = new Block();
        // Each stage keeps the lists of this block's code when it has some, or starts empty; a
        // null vertexCode gives the new block no vertex stage even if this one had one.
        if (vertexCode != null) {
            block.vertex = vertex != null ? new CodeBlock(vertex, vertexCode) : new CodeBlock(vertexCode);
        }
        if (fragmentCode != null) {
            block.fragment = fragment != null ? new CodeBlock(fragment, fragmentCode) : new CodeBlock(fragmentCode);
        }
        // The new block has no alternative; besides the code lists, only the two declaration lists
        // are carried over.
        block.userAttributes.addAll(userAttributes);
        block.userUniforms.addAll(userUniforms);
        return block;
    }
}

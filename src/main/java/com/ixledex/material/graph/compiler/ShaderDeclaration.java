/*
 * Shared base of attributes, outputs, uniforms and varyings: it holds the declared fields and
 * writes the declaration line after a qualifier that each subclass picks by GLSL version and
 * stage. Ordering and equality differ: ordering looks only at guard and name, equality at every
 * field. The hash leaves out the guard, the one field that may change.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

import java.util.Objects;

/**
 * A global declaration of a shader: its type, precision, array length (-1 for none), name, and the
 * define it is guarded by (null for none). Declarations sort by guard, then by name, so those
 * sharing a guard are grouped.
 */
abstract class ShaderDeclaration implements Comparable<ShaderDeclaration> {

    public final ShaderType type;
    public final ShaderPrecision precision;
    public final int length;
    public final String name;
    public String defineConditional;

    ShaderDeclaration(final ShaderType type, final ShaderPrecision precision, final int length, final String name, final String defineConditional) {
        this.type = type;
        this.precision = precision;
        this.length = length;
        this.name = name;
        this.defineConditional = defineConditional;
    }

    /**
     * The text is the qualifier, the precision when its text is not empty, the type and the name;
     * a length of 4 appends [4], while 0 or -1 adds no brackets.
     */
    final String code(final String qualifier) {
        final StringBuilder sb = new StringBuilder(qualifier).append(' ');
        final String p = precision != null ? precision.toString() : "";
        if (!p.isEmpty()) {
            sb.append(p).append(' ');
        }
        sb.append(type).append(' ').append(name);
        if (length > 0) {
            sb.append('[').append(length).append(']');
        }
        return sb.append(';').toString();
    }

    @Override
    public final int compareTo(final ShaderDeclaration o) {
        // Unguarded declarations sort first, then guards in string order, then names; two
        // declarations with the same guard and name compare as 0 whatever their type, so a sorted
        // set keeps only one.
        if (!Objects.equals(defineConditional, o.defineConditional)) {
            if (defineConditional == null) {
                return -1;
            }
            if (o.defineConditional == null) {
                return 1;
            }
            return defineConditional.compareTo(o.defineConditional);
        }
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Matching on the exact class keeps a uniform and a varying with the same fields apart.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final ShaderDeclaration o = (ShaderDeclaration) obj;
        return type == o.type && precision == o.precision && length == o.length
                && Objects.equals(name, o.name) && Objects.equals(defineConditional, o.defineConditional);
    }

    @Override
    public int hashCode() {
        // The guard is left out, so changing defineConditional leaves the hash as it was, and
        // equal declarations still hash alike.
        return Objects.hash(type, precision, length, name);
    }

    /**
     * The name, so a declaration can be written into code as it is.
     */
    @Override
    public final String toString() {
        return name;
    }
}

/*
 * Bundles the per-draw pipeline settings of depth test, depth write, blending, culling and color,
 * with shared preset instances. New and cloned instances start from setDefault. The fields and
 * presets are public and mutable, so changing a preset's field changes it for everyone holding
 * that preset.
 */
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.texture.TextureID;

public final class RenderState
    implements Cloneable {
    public enum Cull {
        NONE,
        FRONT,
        BACK,
        BOTH;

        /**
         * Cached because values() returns a new array on each call.
         */
        private static final Cull[] cullValues = Cull.values();

        public final static Cull of(boolean front, boolean back) {
            // Front gives bit 1 and back gives bit 2, matching the declaration order NONE, FRONT,
            // BACK, BOTH. For example, both true gives 3, which is BOTH, so reordering the
            // constants would change the result.
            final int idx = (front ? 1 : 0) | (back ? 2 : 0);
            return cullValues[idx];
        }
    }

    public final Color4 color = new Color4();
    public boolean depthTest;
    public boolean depthWrite;
    public TextureID.AlphaMode blending;
    public Cull cull;

    public RenderState() {
        setDefault();
    }

    @Override
    public final RenderState clone() {
        RenderState that = new RenderState();
        that.depthTest = this.depthTest;
        that.depthWrite = this.depthWrite;
        that.blending = this.blending;
        that.cull = this.cull;
        // Color is copied by value into the clone's own Color4, while blending and cull are shared
        // enum references.
        that.color.set(this.color);
        return that;
    }

    public final void setDefault() {
        depthTest = true;
        depthWrite = true;
        blending = TextureID.AlphaMode.No;
        color.set(Color4.WHITE);
        cull = Cull.NONE;
    }

    public static final RenderState RENDERSTATE_DEFAULT = new RenderState();
    public static final RenderState RENDERSTATE_DEPTH_NOTEST;
    static {
        // Each preset starts from the defaults and then turns off only the depth settings its name
        // lists.
        RENDERSTATE_DEPTH_NOTEST = new RenderState();
        RENDERSTATE_DEPTH_NOTEST.depthTest = false;
    }
    public static final RenderState RENDERSTATE_DEPTH_NOWRITE;
    static {
        RENDERSTATE_DEPTH_NOWRITE = new RenderState();
        RENDERSTATE_DEPTH_NOWRITE.depthWrite = false;
    }
    public static final RenderState RENDERSTATE_DEPTH_NOTEST_NOWRITE;
    static {
        RENDERSTATE_DEPTH_NOTEST_NOWRITE = new RenderState();
        RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthTest  = false;
        RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthWrite = false;
    }
}

/*
 * Holds texture bindings keyed by sampler uniform name in a mutable map. Each uniform maps to at
 * most one texture, and a later bind replaces the earlier one.
 */
package com.ixledex.renderer;

import com.ixledex.texture.TextureID;

import java.util.HashMap;
import java.util.Set;

public final class SamplerState {

    public final HashMap<String, TextureID> bindings = new HashMap<String, TextureID>();

    public final void bindSampler(final String uniform, final TextureID texture) {
        this.bindings.put(uniform, texture);
    }

    /**
     * Entries from the other state override bindings with the same name and keep the rest.
     */
    public final void bindSamplers(final SamplerState state) {
        this.bindings.putAll(state.bindings);
    }
    
    /**
     * Replaces all contents with a copy of the other state's entries.
     */
    protected final void set(final SamplerState state) {
        this.bindings.clear();
        this.bindings.putAll(state.bindings);
    }

    public final void unbindSampler(final String uniform) {
        this.bindings.remove(uniform);
    }

    public final void unbindSamplers() {
        this.bindings.clear();
    }

    /**
     * Removes every uniform named in the other state, whatever texture is bound to it here.
     */
    public final void unbindSamplers(final SamplerState state) {
        if (state.bindings.isEmpty()) return;

        final Set<String> keys = state.bindings.keySet();
        for( final String k : keys )
            this.bindings.remove(k);
    }
}

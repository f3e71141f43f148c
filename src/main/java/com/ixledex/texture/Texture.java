/*
 * Names a texture and holds the GL texture loaded for it, along with a usage count kept apart from
 * it. use and release only move the count, and set swaps the loaded texture, so a null from get
 * means the texture is not loaded. The handle is volatile and the count atomic, so other threads
 * see changes to either.
 */
package com.ixledex.texture;

import com.ixledex.io.ParserUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared handle on a texture known by its name. The GL texture behind it is set once loaded and
 * cleared when unloaded; users count themselves with {@link #use()} and {@link #release()}.
 */
public class Texture implements Comparable<Texture> {

    public final String name;

    /**
     * Volatile so that a texture set by one thread is seen by other threads calling get.
     */
    private volatile TextureID textureID;
    private final AtomicInteger refCount = new AtomicInteger();

    public Texture(String name) {
        this.name = name;
    }

    /**
     * Handle on an already loaded texture, named after it.
     */
    public Texture(TextureID textureID) {
        this(textureID.getName());
        this.textureID = textureID;
    }

    /**
     * Orders textures by name, a null name first.
     */
    @Override
    public int compareTo(Texture other) {
        // Only names are compared, so two handles with the same name order as equal.
        return ParserUtils.compare(name, other.name);
    }

    /**
     * The loaded texture, or null while it is not loaded.
     */
    public final TextureID get() {
        return textureID;
    }

    public final int getRefCount() {
        return refCount.get();
    }

    /**
     * Drops one reference taken by {@link #use()}.
     */
    public final void release() {
        refCount.decrementAndGet();
    }

    public final void set(TextureID textureID) {
        this.textureID = textureID;
    }

    /**
     * Takes one reference.
     */
    public final void use() {
        refCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return name;
    }
}

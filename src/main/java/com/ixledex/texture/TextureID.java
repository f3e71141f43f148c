/*
 * Carries what the renderer needs about one loaded texture. The GL name and target are fixed and
 * used by bind and unbind. The name and size can be replaced through set, and the internal format
 * and byte size are filled in later by setFormatAndSize. The two channel modes are fixed at
 * construction and tell whether the texture needs alpha testing or blending.
 */
package com.ixledex.texture;

import com.ixledex.opengl.IGL;

/**
 * Identifies a texture loaded in the GPU: its GL name and target, its size and what its channels
 * hold.
 */
public class TextureID {

    /**
     * How the alpha channel of a texture is rendered.
     */
    public enum AlphaMode {
        /** No alpha, or every pixel is opaque. */
        No,
        /** Pixels are either drawn or discarded. */
        AlphaTest,
        /** Pixels are blended with what is behind them. */
        AlphaBlend,
        /** The color is added to what is behind it. */
        Additive,
        /** The maximum of the color and of what is behind it is kept. */
        AdditiveMax;

        /**
         * True for the modes that need blending, that is all but {@link #No} and {@link #AlphaTest}.
         */
        public final boolean isBlend() {
            return this == AlphaBlend || this == Additive || this == AdditiveMax;
        }
    }

    /**
     * What the color channels of a texture hold.
     */
    public enum RgbMode {
        /** No color channel, the texture holds alpha only. */
        No,
        /** Grey pixels that are either black or white. */
        BlackWhite,
        /** Grey pixels, red, green and blue are equal. */
        Grey,
        /** Colored pixels. */
        Rgb
    }

    /** GL texture name. */
    public final int id;
    /** GL texture target, for example GL_TEXTURE_2D. */
    public final int target;

    /**
     * Name, width and height are not final because set replaces them after construction.
     */
    private String name;
    private int width;
    private int height;
    private final RgbMode rgbMode;
    private final AlphaMode alphaMode;
    private int format;
    private int sizeInBytes;

    public TextureID(String name, int id, int target, int width, int height, int depth, RgbMode rgbMode, AlphaMode alphaMode) {
        this.name = name;
        this.id = id;
        this.target = target;
        this.width = width;
        this.height = height;
        this.rgbMode = rgbMode;
        this.alphaMode = alphaMode;
    }

    public final void bind(IGL gl) {
        // Binds on the stored target, so the same call serves 2D textures and any other target.
        gl.glBindTexture(target, id);
    }

    public final void unbind(IGL gl) {
        // Binding 0 on the target restores that target's default texture, whatever texture was
        // bound there before.
        gl.glBindTexture(target, 0);
    }

    /**
     * Alpha mode the texture was loaded with; null when unknown.
     */
    public final AlphaMode getAlphaChannelMode() {
        return alphaMode;
    }

    /**
     * GL internal format of the uploaded pixels, 0 until set by the loader.
     */
    public final int getFormat() {
        return format;
    }

    public final int getHeight() {
        return height;
    }

    public final String getName() {
        return name;
    }

    /**
     * RGB mode the texture was loaded with; null when unknown.
     */
    public final RgbMode getRgbChannelMode() {
        return rgbMode;
    }

    /**
     * Size in bytes of all the uploaded levels.
     */
    public final int getSizeInBytes() {
        return sizeInBytes;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * True when the alpha channel is used, that is the alpha mode is known and not {@link AlphaMode#No}.
     */
    public final boolean hasAlphaChannel() {
        return alphaMode != null && alphaMode != AlphaMode.No;
    }

    public final boolean isAlphaBlendChannel() {
        // Only AlphaBlend counts here: Additive and AdditiveMax also blend but give false, unlike
        // AlphaMode.isBlend.
        return alphaMode == AlphaMode.AlphaBlend;
    }

    /**
     * Replaces name and size together and leaves the id, target and channel modes as they were.
     */
    public final void set(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * Both values are stored as given, with no check against the texture's size.
     */
    public final void setFormatAndSize(int format, int sizeInBytes) {
        this.format = format;
        this.sizeInBytes = sizeInBytes;
    }
}

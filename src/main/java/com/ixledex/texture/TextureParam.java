/*
 * Holds the loading parameters as mutable fields with GL defaults: linear mipmapped filtering,
 * repeat wrapping on all three axes, a 2D target, driver-chosen channel bits and no compression.
 * clone and set both copy every field, so a shared default can be copied and then changed without
 * touching the original. Compression and its swizzling are kept as int codes of Dds.DdsFormat and
 * Dds.DdsSwizzling rather than as the enums.
 */
package com.ixledex.texture;

/**
 * Parameters a texture is loaded with: sampling (filters, wrap modes, mipmaps), target, and how
 * its pixels are stored on the GPU (channel bits, compression).
 */
public class TextureParam implements Cloneable {

    private boolean mipmap = true;
    private float anisotropicDegree = 1f;
    private int minFilter = 9987;           // GL_LINEAR_MIPMAP_LINEAR
    private int magFilter = 9729;           // GL_LINEAR
    private int wrapS = 10497;              // GL_REPEAT
    private int wrapT = 10497;              // GL_REPEAT
    private int wrapR = 10497;              // GL_REPEAT
    private int target = 3553;              // GL_TEXTURE_2D
    private int numChannelBits = -1;        // driver default
    /**
     * Compared with a count of half-transparent pixels, not with an alpha value:
     * TextureByte.getAlphaChannelMode gives AlphaTest for up to 128 such pixels and AlphaBlend
     * from the 129th.
     */
    private int alphaTestThreshold = 128;
    private int compression = Dds.DdsFormat.NoCompression.getFourCC();
    /**
     * The swizzling is stored as the int that getRgbBitCount returns for NoSwizzling, and
     * getCompressionSwizzling hands back that same code.
     */
    private int compressionSwizzling = Dds.DdsSwizzling.NoSwizzling.getRgbBitCount();
    /**
     * Added to the level of detail GL picks when sampling; 0 leaves that level unchanged.
     */
    private float lodBias = 0f;

    @Override
    public TextureParam clone() {
        try {
            // Every field is a primitive, so the shallow copy made by Object.clone is a full,
            // independent copy.
            return (TextureParam) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable; wrapping it spares
            // callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Alpha test threshold, 0 to 255: the number of half transparent pixels a texture can hold
     * and still be rendered with alpha test rather than alpha blending.
     */
    public final int getAlphaTestThreshold() {
        return alphaTestThreshold;
    }

    public final float getAnisotropicDegree() {
        return anisotropicDegree;
    }

    /**
     * FourCC of the {@link Dds.DdsFormat} the texture is compressed with, 0 for none.
     */
    public final int getCompression() {
        return compression;
    }

    /**
     * Code of the {@link Dds.DdsSwizzling} used with the compression.
     */
    public final int getCompressionSwizzling() {
        return compressionSwizzling;
    }

    public final float getLodBias() {
        return lodBias;
    }

    public final int getMagFilter() {
        return magFilter;
    }

    public final int getMinFilter() {
        return minFilter;
    }

    /**
     * Bits per channel of the GPU storage, -1 for the driver default.
     */
    public final int getNumChannelBits() {
        return numChannelBits;
    }

    public final int getTarget() {
        return target;
    }

    public final int getWrapR() {
        return wrapR;
    }

    public final int getWrapS() {
        return wrapS;
    }

    public final int getWrapT() {
        return wrapT;
    }

    public final boolean isMipmap() {
        return mipmap;
    }

    /**
     * Copies all the parameters of another instance.
     */
    public final TextureParam set(TextureParam other) {
        // Copies field by field rather than cloning, so an existing, possibly shared instance
        // takes the new values in place. Any new field must be added here or it keeps its old
        // value. The method returns this so calls can be chained.
        mipmap = other.mipmap;
        anisotropicDegree = other.anisotropicDegree;
        minFilter = other.minFilter;
        magFilter = other.magFilter;
        wrapS = other.wrapS;
        wrapT = other.wrapT;
        wrapR = other.wrapR;
        target = other.target;
        numChannelBits = other.numChannelBits;
        alphaTestThreshold = other.alphaTestThreshold;
        compression = other.compression;
        compressionSwizzling = other.compressionSwizzling;
        lodBias = other.lodBias;
        return this;
    }

    /**
     * No range check is made: values outside 0..255 are stored as given.
     */
    public final void setAlphaTestThreshold(int alphaTestThreshold) {
        this.alphaTestThreshold = alphaTestThreshold;
    }

    public final void setAnisotropicDegree(float anisotropicDegree) {
        this.anisotropicDegree = anisotropicDegree;
    }

    public final void setCompression(int compression) {
        this.compression = compression;
    }

    public final void setCompressionSwizzling(int compressionSwizzling) {
        this.compressionSwizzling = compressionSwizzling;
    }

    public final void setLodBias(float lodBias) {
        this.lodBias = lodBias;
    }

    public final void setMagFilter(int magFilter) {
        this.magFilter = magFilter;
    }

    public final void setMinFilter(int minFilter) {
        this.minFilter = minFilter;
    }

    public final void setMipmap(boolean mipmap) {
        this.mipmap = mipmap;
    }

    public final void setNumChannelBits(int numChannelBits) {
        this.numChannelBits = numChannelBits;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final void setWrapR(int wrapR) {
        this.wrapR = wrapR;
    }

    public final void setWrapS(int wrapS) {
        this.wrapS = wrapS;
    }

    public final void setWrapT(int wrapT) {
        this.wrapT = wrapT;
    }
}

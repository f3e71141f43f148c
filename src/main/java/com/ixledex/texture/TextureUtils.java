package com.ixledex.texture;

import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureFloat;

/**
 * Static methods for textures.
 */
public class TextureUtils {

    /**
     * Uncompress a texture to another texture.
     */
    private static final void uncompressTo(ITextureCompressed src, int srcFace, int srcLevel, ITexture dest, int destFace, int destLevel) {
        // The destination arguments come before the source arguments in this call, which is the
        // reverse of this helper's parameter order.
        src.uncompress(dest, destFace, destLevel, srcFace, srcLevel);
    }

    /**
     * Add an alpha channel (solid alpha) to the texture if there is not already an alpha channel.
     */
    public final static ITexture addAlphaChannel(ITexture texture) {
        // A texture that already has alpha is cloned, so the caller always receives a separate
        // object.
        if (texture.hasAlpha()) {
            return texture.clone();
        }

        final int numChannels = texture.getNumChannels();

        // Only byte textures with 1 or 3 channels are accepted, giving 2 or 4 channels with alpha.
        // Float textures, and textures with 2 or 4 channels and no alpha, end in the exception.
        if ((numChannels == 1 || numChannels == 3) && !(texture instanceof TextureFloat)) {

            TextureByte newTexture = new TextureByte(texture.getNumChannels() + 1, texture.getWidth(), texture.getHeight(), texture.getDepth(), true, texture.getNumTextures(),
                    texture.getNumLevels());
            // The new texture is created with hasAlpha true. The copy fills its color channels
            // from the source.
            copy(newTexture, texture);

            return newTexture;
        }
        else {
            throw new IllegalArgumentException("malformed texture: " + texture.getNumChannels() + " " + texture.hasAlpha());
        }
    }

    /**
     * Set the alpha of the texture to either 0 or 1. Useful when alpha test is used in shaders.
     */
    public final static void alphaChannelToAlphaTest(ITexture texture) {
        if (!texture.hasAlpha()) {
            return;
        }

        final int numTextures = texture.getNumTextures();
        final int numChannels = texture.getNumChannels();
        final int numLevels = texture.getNumLevels();
        final int alphaChannel = numChannels - 1;

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            int currentWidth = texture.getWidth();
            int currentHeight = texture.getHeight();
            int currentDepth = texture.getDepth();

            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                for (int z = 0; z < currentDepth; ++z) {
                    for (int y = 0; y < currentHeight; ++y) {
                        for (int x = 0; x < currentWidth; ++x) {
                            byte channel = texture.getChannel(iTexture, iLevel, alphaChannel, x, y, z);
                            // The alpha byte is read as unsigned, so values 128 to 255 become
                            // fully opaque (0xFF) and 0 to 127 become fully transparent. Without
                            // the & 0xff, every byte of 128 or more would compare as negative.
                            channel = (channel & 0xff) > 127 ? (byte) (0xff) : 0;

                            texture.setChannel(iTexture, iLevel, alphaChannel, x, y, z, channel);
                        }
                    }
                }

                // Each mip level halves every dimension, rounding down and never going below 1.
                // For example, 5x3x1 becomes 2x1x1 and then 1x1x1. These running sizes must match
                // the sizes the texture stores for each level.
                currentWidth = MathFunc.max(currentWidth / 2, 1);
                currentHeight = MathFunc.max(currentHeight / 2, 1);
                currentDepth = MathFunc.max(currentDepth / 2, 1);
            }
        }
    }

    /**
     * Return a clipped texture using the given coordinate and size. If no clipping is needed then this instance is directly returned.
     */
    public final static TextureByte clip(TextureByte texture, Area bounds) {
        // The original instance is returned only when the bounds cover the whole texture from the
        // origin. Any other bounds produce a new single-level texture.
        if (texture.getWidth() == bounds.width && texture.getHeight() == bounds.height && bounds.x == 0 && bounds.y == 0) {
            return texture;
        }
        else {
            final int numTextures = texture.getNumTextures();

            // The clipped result has only one level, so just level 0 of each layer is copied.
            TextureByte newTexture = new TextureByte(texture.getNumChannels(), bounds.getWidth(), bounds.getHeight(), texture.getDepth(), texture.hasAlpha(), texture.getNumTextures(),
                    1);

            for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
                int currentDepth = texture.getLevelDepth(0);

                for (int z = 0; z < currentDepth; ++z) {
                    for (int y = 0; y < bounds.height; ++y) {
                        for (int x = 0; x < bounds.width; ++x) {
                            // The source is read at the bounds offset. The bounds must fit inside
                            // level 0, because no range check is made here.
                            newTexture.setColor(iTexture, 0, x, y, z, texture.getColor(iTexture, 0, bounds.x + x, bounds.y + y, z));
                        }
                    }
                }
            }

            return newTexture;
        }
    }

    /**
     * Copy this texture.
     */
    public final static ITexture copy(ITexture texture) {
        if (texture instanceof TextureFloat) {
            return texture.clone();
        }
        else if (texture instanceof TextureByte) {
            return texture.clone();
        }
        else {
            // Textures that are neither float nor byte are converted into a new byte texture with
            // the same shape, not cloned.
            TextureByte dest = new TextureByte(texture.getNumChannels(), texture.getWidth(), texture.getHeight(), texture.getDepth(), texture.hasAlpha(), texture.getNumTextures(),
                    texture.getNumLevels());

            if (texture instanceof ITextureCompressed) {
                final ITextureCompressed src = (ITextureCompressed) texture;
                final int numTextures = src.getNumTextures();
                final int numLevels = src.getNumLevels();

                for (int i = 0; i < numTextures; ++i) {
                    for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                        // Each layer and level is expanded separately into the same layer and
                        // level of the byte texture.
                        uncompressTo(src, i, iLevel, dest, i, iLevel);
                    }
                }
            }
            else {
                copy(dest, texture);
            }

            return dest;
        }
    }

    /**
     * Copy the specified texture.
     */
    public final static ITexture copy(ITexture dest, int iDestTexture, int destLevel, ITexture src, int iSrcTexture, int srcLevel) {
        final int destWidth = dest.getLevelWidth(destLevel);
        final int destHeight = dest.getLevelHeight(destLevel);
        final int destDepth = dest.getLevelDepth(destLevel);
        final int srcWidth = src.getLevelWidth(srcLevel);
        final int srcHeight = src.getLevelHeight(srcLevel);
        final int srcDepth = src.getLevelDepth(srcLevel);

        // Copies never resize, so the two levels must have identical dimensions or the copy is
        // rejected.
        if (srcWidth != destWidth || srcHeight != destHeight || srcDepth != destDepth) {
            throw new IllegalArgumentException();
        }

        // Two float textures are copied directly so float values keep their precision. The generic
        // path below goes through packed int colors.
        if (src instanceof TextureFloat && dest instanceof TextureFloat) {
            TextureFloat.copyUnsafe((TextureFloat)dest, iDestTexture, destLevel, (TextureFloat)src, iSrcTexture, srcLevel);
        }
        else if (src instanceof ITextureCompressed) {
            uncompressTo((ITextureCompressed)src, iSrcTexture, srcLevel, dest, iDestTexture, destLevel);
        }
        else {
            for (int z = 0; z < destDepth; ++z) {
                for (int y = 0; y < destHeight; ++y) {
                    for (int x = 0; x < destWidth; ++x) {
                        dest.setColor(iDestTexture, destLevel, x, y, z, src.getColor(iSrcTexture, srcLevel, x, y, z));
                    }
                }
            }
        }

        return dest;
    }

    /**
     * Copy the specified texture.
     */
    public final static ITexture copy(ITexture dest, ITexture src) {
        final int srcNumTextures = src.getNumTextures();
        final int destNumTextures = dest.getNumTextures();
        // Only layers present in both textures are copied.
        final int numTextures = MathFunc.min(srcNumTextures, destNumTextures);

        final int srcNumLevels = src.getNumLevels();
        final int destNumLevels = dest.getNumLevels();
        // Only levels present in both textures are copied.
        final int numLevels = MathFunc.min(srcNumLevels, destNumLevels);

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                copy(dest, iTexture, iLevel, src, iTexture, iLevel);
            }
        }

        return dest;
    }

    /**
     * Copy the red channel into the alpha channel.
     * 
     * @param dest Destination texture which must already have an alpha channel with same size.
     * @param src Source texture.
     */
    public final static void copyRToA(ITexture dest, ITexture src) {
        final int destWidth = dest.getWidth();
        final int destHeight = dest.getHeight();
        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();

        // Only the base width and height are compared. Depth and level counts are limited by the
        // loops below instead.
        if (!dest.hasAlpha() || srcWidth != destWidth || srcHeight != destHeight) {
            throw new IllegalArgumentException();
        }

        // Alpha is taken to be the last channel. It receives channel 0 of the source at the same
        // layer, level and position.
        final int destAlphaChannel = dest.getNumChannels() - 1;

        // Only layers and levels present in both textures are copied. Extra layers or levels in
        // either texture are left untouched.
        final int numTextures = MathFunc.min(src.getNumTextures(), dest.getNumTextures());
        final int numLevels = MathFunc.min(src.getNumLevels(), dest.getNumLevels());

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            int currentWidth = dest.getWidth();
            int currentHeight = dest.getHeight();
            int currentDepth = dest.getDepth();

            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                for (int z = 0; z < currentDepth; ++z) {
                    for (int y = 0; y < currentHeight; ++y) {
                        for (int x = 0; x < currentWidth; ++x) {
                            dest.setChannel(iTexture, iLevel, destAlphaChannel, x, y, z, src.getChannel(iTexture, iLevel, 0, x, y, z));
                        }
                    }
                }

                currentWidth = MathFunc.max(currentWidth / 2, 1);
                currentHeight = MathFunc.max(currentHeight / 2, 1);
                currentDepth = MathFunc.max(currentDepth / 2, 1);
            }
        }
    }

    /**
     * Copy the specified region of this texture.
     * 
     * @param src Source texture.
     * @param srcLevel Source texture level.
     * @param srcArea Source region.
     * @param dest Destination texture.
     * @param destLevel Destination texture level.
     * @param destArea Destination region.
     * @return Destination texture.
     */
    public final static ITexture copyRegion(ITexture dest, Area destArea, int destFace, int destLevel, ITexture src, Area srcArea, int srcFace, int srcLevel) {
        final int destRegionWidth = destArea.width;
        final int destRegionHeight = destArea.height;
        final int destRegionDepth = dest.getLevelDepth(destLevel);

        final int srcRegionWidth = srcArea.width;
        final int srcRegionHeight = srcArea.height;
        final int srcRegionDepth = src.getLevelDepth(srcLevel);

        // Check areas and depth.
        final boolean isSameDepth = (srcRegionDepth == destRegionDepth);
        // The two regions must be the same size and lie within their levels, and the whole level
        // depth is copied. Any failed check throws, and nothing is written before the check.
        final boolean isSameSize = (srcArea.width == destArea.width && srcArea.height == destArea.height);
        // Only the far edges are tested against the level size. The region origins themselves are
        // not checked here.
        final boolean isRegionInSourceBounds = (srcArea.x + srcRegionWidth) <= src.getLevelWidth(srcLevel) && (srcArea.y + srcRegionHeight) <= src.getLevelHeight(srcLevel);
        final boolean isRegionInDestBounds = (destArea.x + destRegionWidth) <= dest.getLevelWidth(destLevel) && (destArea.y + destRegionHeight) <= dest.getLevelHeight(destLevel);

        if (isSameSize && isSameDepth && isRegionInSourceBounds && isRegionInDestBounds) {
            for (int z = 0; z < srcRegionDepth; ++z) {
                for (int y = 0; y < srcRegionHeight; ++y) {
                    for (int x = 0; x < srcRegionWidth; ++x) {
                        final int color = src.getColor(srcFace, srcLevel, srcArea.x + x, srcArea.y + y, z);
                        dest.setColor(destFace, destLevel, destArea.x + x, destArea.y + y, z, color);
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException();
        }

        return dest;
    }

    /**
     * Copy the specified region of this texture.
     * 
     * @param src Source texture.
     * @param srcLevel Source texture level.
     * @param srcArea Source region.
     * @param dest Destination texture.
     * @param destLevel Destination texture level.
     * @param destArea Destination region.
     * @return Destination texture.
     */
    public final static ITexture copyRegion(ITexture dest, Area destArea, int destLevel, ITexture src, Area srcArea, int srcLevel) {
        final int srcNumTextures = src.getNumTextures();
        final int destNumTextures = dest.getNumTextures();
        // The same region is copied for each layer index present in both textures.
        final int numTextures = MathFunc.min(srcNumTextures, destNumTextures);

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            copyRegion(dest, destArea, iTexture, destLevel, src, srcArea, iTexture, srcLevel);
        }

        return dest;
    }

    /**
     * Create an alpha layer from the texture. If a pixel match the given color then the alpha will be zero.
     */
    public final static TextureByte createsAlphaLayer(ITexture texture, int alphaColor) {
        final int numTextures = texture.getNumTextures();
        final int numLevels = texture.getNumLevels();

        TextureByte newTexture = new TextureByte(4, texture.getWidth(), texture.getHeight(), texture.getDepth(), true, numTextures, numLevels);

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            int currentWidth = texture.getWidth();
            int currentHeight = texture.getHeight();
            int currentDepth = texture.getDepth();

            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                for (int z = 0; z < currentDepth; ++z) {
                    for (int y = 0; y < currentHeight; ++y) {
                        for (int x = 0; x < currentWidth; ++x) {
                            final int color = texture.getColor(iTexture, iLevel, x, y, z);
                            // The color is written first and alpha is written after it, so the
                            // computed alpha replaces whatever alpha setColor stored.
                            newTexture.setColor(iTexture, iLevel, x, y, z, color);

                            // Only the low 24 color bits are compared, so the source alpha byte
                            // never affects the match. alphaColor must therefore be given without
                            // alpha bits, or no pixel can match it.
                            final byte alpha = (byte)((color & 0xFFFFFF) != alphaColor ? 0xFF : 0);
                            newTexture.setChannel(iTexture, iLevel, 3, x, y, z, alpha);
                        }
                    }
                }

                currentWidth = MathFunc.max(currentWidth / 2, 1);
                currentHeight = MathFunc.max(currentHeight / 2, 1);
                currentDepth = MathFunc.max(currentDepth / 2, 1);
            }
        }

        return newTexture;
    }

    /**
     * Create a new texture to use in mask effect combiner.
     */
    public final static TextureByte createsMaskEffect(ITexture texture, ITexture mask) {
        final int textureWidth = texture.getWidth();
        final int textureHeight = texture.getHeight();
        final int textureDepth = texture.getDepth();

        final int maskNumTextures = mask.getNumTextures();
        final int maskNumLevels = mask.getNumLevels();

        // Create a new texture which will contains the mask as color and the texture as alpha.
        TextureByte newTexture = new TextureByte(4, textureWidth, textureHeight, textureDepth, true, maskNumTextures, maskNumLevels);

        for (int iTexture = 0; iTexture < maskNumTextures; ++iTexture) {
            int currentWidth = newTexture.getWidth();
            int currentHeight = newTexture.getHeight();
            int currentDepth = newTexture.getDepth();

            for (int iLevel = 0; iLevel < maskNumLevels; ++iLevel) {
                for (int z = 0; z < currentDepth; ++z) {
                    for (int y = 0; y < currentHeight; ++y) {
                        for (int x = 0; x < currentWidth; ++x) {
                            // The mask is tiled over the texture using the modulo of its own size.
                            // A mask smaller than the texture therefore repeats, and a mask size
                            // of zero would throw ArithmeticException.
                            final int color = mask.getColor(iTexture, iLevel, x % mask.getLevelWidth(iLevel), y % mask.getLevelHeight(iLevel), z % mask.getLevelDepth(iLevel));
                            newTexture.setColor(iTexture, iLevel, x, y, z, color);

                            // Channel 0 of the texture becomes the alpha of the result. The
                            // texture must hold at least as many layers and levels as the mask,
                            // because the loops run over the mask counts.
                            final byte alpha = texture.getChannel(iTexture, iLevel, 0, x, y, z);
                            newTexture.setChannel(iTexture, iLevel, 3, x, y, z, alpha);
                        }
                    }
                }

                currentWidth = MathFunc.max(currentWidth / 2, 1);
                currentHeight = MathFunc.max(currentHeight / 2, 1);
                currentDepth = MathFunc.max(currentDepth / 2, 1);
            }
        }

        return newTexture;
    }

    /**
     * Create a new cubemap texture. The size is based on the first face specified in the array. If the other faces doesn't match then the texture is resized. The base format is based on
     * the first face specified also.
     * 
     * @param faces Contains the six textures representing each faces.
     * @return The new cubemap texture.
     */
    public final static ITexture cubemap(ITexture[] faces) {
        // A cubemap needs exactly six faces. Any other array length is rejected before any work is
        // done.
        if (faces.length != 6) {
            throw new IllegalArgumentException();
        }

        // The first face sets the size, channel count, alpha and storage type for the whole
        // cubemap.
        final ITexture textureRef = faces[0];

        final int faceWidth = textureRef.getWidth();
        final int faceHeight = textureRef.getHeight();
        final int faceDepth = textureRef.getDepth();
        final int faceNumChannels = textureRef.getNumChannels();
        final boolean faceHasAlpha = textureRef.hasAlpha();

        int numLevels = textureRef.getNumLevels();

        for (ITexture face : faces) {
            // The cubemap keeps only as many levels as the face with the fewest levels, so every
            // face can supply each copied level.
            numLevels = MathFunc.min(numLevels, face.getNumLevels());
        }

        ITexture cubemap = null;

        if (textureRef instanceof TextureFloat) {
            // The float texture built here has no depth argument, so a float reference face must
            // be 2D.
            if (faceDepth != 1) {
                throw new IllegalArgumentException("3D Float texture not supported");
            }

            TextureFloat textureFloat = (TextureFloat)textureRef;
            cubemap = new TextureFloat(textureFloat.getFloatPrecisionInBits(), faceNumChannels, faceWidth, faceHeight, faceHasAlpha, 6, numLevels);
        }
        else {
            cubemap = new TextureByte(faceNumChannels, faceWidth, faceHeight, faceDepth, faceHasAlpha, 6, numLevels);
        }

        for (int i = 0; i < 6; ++i) {
            // Faces whose size differs from the first face are resized to match it. Faces that
            // already match are used directly.
            final ITexture face = resizeNoCopy(faces[i], faceWidth, faceHeight, faceDepth);

            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                // Face i of the cubemap is filled from layer 0 of the i-th input. Any further
                // layers of an input face are not copied.
                copy(cubemap, i, iLevel, face, 0, iLevel);
            }
        }

        return cubemap;
    }

    /**
     * Fill the channel for all textures.
     */
    public final static void fill(ITexture texture, int channel, byte value) {
        // The value is written to one channel of every texel in every layer and level. The level
        // sizes are halved as described above.
        final int numTextures = texture.getNumTextures();
        final int numLevels = texture.getNumLevels();

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            int currentWidth = texture.getWidth();
            int currentHeight = texture.getHeight();
            int currentDepth = texture.getDepth();

            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                for (int z = 0; z < currentDepth; ++z) {
                    for (int y = 0; y < currentHeight; ++y) {
                        for (int x = 0; x < currentWidth; ++x) {
                            texture.setChannel(iTexture, iLevel, channel, x, y, z, value);
                        }
                    }
                }

                currentWidth = MathFunc.max(currentWidth / 2, 1);
                currentHeight = MathFunc.max(currentHeight / 2, 1);
                currentDepth = MathFunc.max(currentDepth / 2, 1);
            }
        }
    }

    /**
     * Generate mipmap levels for each texture.
     * 
     * @return Texture containing mipmaps chain for each texture in the array.
     */
    public final static ITexture generateMipmap(ITexture texture) {
        ITexture srcTexture = texture;

        final int numTextures = texture.getNumTextures();
        final int numLevels = getMaximumMipmapLevels(texture);

        // Check if the texture already contains a mipmap chain.
        if (texture.getNumLevels() == numLevels) {
            return texture;
        }

        // The pixel format and swizzling of a compressed texture are kept to compress the result again.
        Dds.DdsFormat textureFormat = null;
        Dds.DdsSwizzling textureSwizzling = null;

        if (texture instanceof ITextureCompressed) {
            textureFormat = TextureUtils.getFormat(texture);
            textureSwizzling = TextureUtils.getSwizzling(texture);

            // A compressed source is expanded first because resizing reads and writes individual
            // colors. Its format and swizzling were saved above so the result can be compressed
            // the same way.
            srcTexture = copy(texture);
        }

        ITexture newTexture;

        if (srcTexture instanceof TextureFloat) {
            TextureFloat src = (TextureFloat)srcTexture;

            newTexture = new TextureFloat(src.getFloatPrecisionInBits(), srcTexture.getNumChannels(), srcTexture.getWidth(), srcTexture.getHeight(), srcTexture.hasAlpha(), numTextures,
                    numLevels);
        }
        else {
            newTexture = new TextureByte(srcTexture.getNumChannels(), srcTexture.getWidth(), srcTexture.getHeight(), srcTexture.getDepth(), srcTexture.hasAlpha(), numTextures, numLevels);
        }

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                if (iLevel == 0) {
                    copy(newTexture, iTexture, 0, srcTexture, iTexture, 0);
                }
                else {
                    // Each level is built from the previous level of the new texture. Levels must
                    // therefore be produced in increasing order, and level 0 must be copied first.
                    resize(newTexture, iTexture, iLevel, newTexture, iTexture, iLevel - 1);
                }
            }
        }

        // The result is compressed again only when the input was compressed. Otherwise the
        // uncompressed result is returned.
        return textureFormat == null ? newTexture : Dds.compress(newTexture, textureFormat, textureSwizzling, false);
    }

    /**
     * Get the pixel format.
     */
    public final static Dds.DdsFormat getFormat(ITexture texture) {
        if (texture instanceof ITextureCompressed) {
            return ((ITextureCompressed)texture).getDdsFormat();
        }
        else if (texture instanceof TextureFloat) {
            final TextureFloat src = (TextureFloat)texture;
            final float precision = src.getFloatPrecisionInBits();
            // The channel count is held in a float, but the comparisons below stay exact for small
            // counts. A 3-channel float texture maps to Unknown.
            final float numChannels = src.getNumChannels();

            if (numChannels == 4) {
                // Any precision other than 32 bits is reported as the 16-bit format.
                return precision == 32 ? Dds.DdsFormat.RGBA32F : Dds.DdsFormat.RGBA16F;
            }
            else if (numChannels == 2) {
                return precision == 32 ? Dds.DdsFormat.RG32F : Dds.DdsFormat.RG16F;
            }
            else if (numChannels == 1) {
                return precision == 32 ? Dds.DdsFormat.R32F : Dds.DdsFormat.R16F;
            }
            else {
                return Dds.DdsFormat.Unknown;
            }
        }
        else if (texture instanceof TextureByte) {
            return Dds.DdsFormat.NoCompression;
        }

        return Dds.DdsFormat.Unknown;
    }

    /**
     * Gets the maximum number of mipmap levels that this texture could have.
     */
    public final static int getMaximumMipmapLevels(ITexture texture) {
        int currentWidth = texture.getWidth();
        int currentHeight = texture.getHeight();
        int numLevels = 1;

        // Depth is ignored here, and levels continue until both width and height reach 1. For
        // example, 256x64 gives 256, 128, 64, 32, 16, 8, 4, 2, 1, which is 9 levels.
        while (currentWidth > 1 || currentHeight > 1) {
            currentWidth = MathFunc.max(currentWidth / 2, 1);
            currentHeight = MathFunc.max(currentHeight / 2, 1);
            ++numLevels;
        }

        return numLevels;
    }

    /**
     * Gets the RGBA swizzling of this compressed texture.
     */
    public final static Dds.DdsSwizzling getSwizzling(ITexture texture) throws IllegalArgumentException {
        if (texture instanceof ITextureCompressed) {
            return ((ITextureCompressed)texture).getDdsSwizzling();
        }
        else {
            return Dds.DdsSwizzling.NoSwizzling;
        }
    }

    /**
     * Test if the specified swizzling can be applied to the given format.
     */
    public final static boolean isValidSwizzling(Dds.DdsFormat format, Dds.DdsSwizzling swizzling) throws IllegalArgumentException {
        switch (format) {
            case ATI2:
                // ATI2 accepts only its A2XY swizzling besides none. DXT5 accepts the listed set,
                // and every other format accepts no swizzling at all.
                return swizzling == Dds.DdsSwizzling.NoSwizzling || swizzling == Dds.DdsSwizzling.A2XY;

            case DXT5:
                switch (swizzling) {
                    case NoSwizzling:
                    case RBxG:
                    case RGxB:
                    case RxBG:
                    case xGBR:
                    case xGxR:
                    case xRBG:
                    case A2D5:
                        return true;

                    default:
                        return false;
                }

            default:
                return swizzling == Dds.DdsSwizzling.NoSwizzling;
        }
    }

    /**
     * Reduce the number of channels of the specified texture.
     * 
     * @param channels Number of channels in the new texture.
     * @param removeAlpha If the texture has already an alpha channel then setting this parameter to true will cause the new texture to not have an alpha channel.
     * @return Contains the new reduced texture.
     */
    public final static ITexture reduce(ITexture texture, int channels, boolean removeAlpha) {
        ITexture newTexture;

        if (texture instanceof TextureFloat) {
            TextureFloat src = (TextureFloat)texture;

            // The float branch keeps the source's alpha flag even when removeAlpha is true. Only
            // the byte branch drops alpha on request.
            newTexture = new TextureFloat(src.getFloatPrecisionInBits(), channels, texture.getWidth(), texture.getHeight(), texture.hasAlpha(), texture.getNumTextures(), texture.getNumLevels());
        }
        else {
            newTexture = new TextureByte(channels, texture.getWidth(), texture.getHeight(), texture.getDepth(), removeAlpha ? false : texture.hasAlpha(), texture.getNumTextures(),
                    texture.getNumLevels());
        }

        // The channel reduction happens inside the per-pixel copy, which writes each source color
        // into the smaller destination.
        return copy(newTexture, texture);
    }

    /**
     * Resize this texture considering each well textures chain. This function use a very simple do-box algorithm to resize texture.
     * 
     * @param width New texture width.
     * @param height New texture height.
     * @param depth New texture depth.
     * @return New resized texture.
     */
    public final static ITexture resize(ITexture texture, int width, int height, int depth) {
        final int currentWidth = texture.getWidth();
        final int currentHeight = texture.getHeight();
        final int currentDepth = texture.getDepth();

        // Check if the size is already correct. Then just copy and return the texture.
        if (currentWidth == width && currentHeight == height && currentDepth == depth) {
            // When no resize is needed, a copy is still returned so the caller never shares the
            // input. resizeNoCopy skips this copy.
            return copy(texture);
        }

        final int numTextures = texture.getNumTextures();
        final int numLevels = texture.getNumLevels();

        ITexture newTexture = null;

        if (texture instanceof TextureFloat) {
            if (depth != 1) {
                throw new IllegalArgumentException("3D Float texture not supported");
            }

            TextureFloat src = (TextureFloat)texture;
            newTexture = new TextureFloat(src.getFloatPrecisionInBits(), texture.getNumChannels(), width, height, texture.hasAlpha(), numTextures, numLevels);
        }
        else {
            newTexture = new TextureByte(texture.getNumChannels(), width, height, depth, texture.hasAlpha(), numTextures, numLevels);
        }

        for (int iTexture = 0; iTexture < numTextures; ++iTexture) {
            for (int iLevel = 0; iLevel < numLevels; ++iLevel) {
                // Every layer and level is resized separately from the matching source level, so
                // level sizes follow the new base size.
                resize(newTexture, iTexture, iLevel, texture, iTexture, iLevel);
            }
        }

        return newTexture;
    }

    /**
     * Resize and copy a specified texture of this texture. This function use a very simple do-box algorithm to resize texture.
     * 
     * @param iTextureRef Reference texture index.
     * @param levelRef Reference level index.
     * @param width New texture width.
     * @param height New texture height.
     * @param depth New texture depth.
     * @return New texture containing the resized texture.
     */
    public final static ITexture resize(ITexture texture, int iTextureRef, int levelRef, int width, int height, int depth) {
        ITexture newTexture = null;

        if (texture instanceof TextureFloat) {
            if (depth != 1) {
                throw new IllegalArgumentException("3D Float texture not supported");
            }

            TextureFloat src = (TextureFloat)texture;
            newTexture = new TextureFloat(src.getFloatPrecisionInBits(), texture.getNumChannels(), width, height, texture.hasAlpha(), 1, 1);
        }
        else {
            // The result holds a single layer and level, and the chosen source level is written
            // into layer 0, level 0.
            newTexture = new TextureByte(texture.getNumChannels(), width, height, depth, texture.hasAlpha(), 1, 1);
        }

        final int currentWidth = texture.getLevelWidth(levelRef);
        final int currentHeight = texture.getLevelHeight(levelRef);
        final int currentDepth = texture.getLevelDepth(levelRef);

        // Width, height and depth are compared to decide between a plain copy and a resize.
        if (currentWidth == width && currentHeight == height && currentDepth == depth) {
            copy(newTexture, 0, 0, texture, iTextureRef, levelRef);
        }
        else {
            resize(newTexture, 0, 0, texture, iTextureRef, levelRef);
        }

        return newTexture;
    }

    /**
     * Resize the specified texture. This function use a very simple do-box algorithm to resize texture.
     */
    public final static ITexture resize(ITexture dest, int iDestTexture, int destLevel, ITexture src, int iSrcTexture, int srcLevel) {
        final int srcWidth = src.getLevelWidth(srcLevel);
        final int srcHeight = src.getLevelHeight(srcLevel);
        final int srcDepth = src.getLevelDepth(srcLevel);

        final int destWidth = dest.getLevelWidth(destLevel);
        final int destHeight = dest.getLevelHeight(destLevel);
        final int destDepth = dest.getLevelDepth(destLevel);

        // The fast halving paths apply only when this level is exactly twice the destination in
        // width and height, with equal depth and equal channel count. Anything else, including an
        // upscale or an odd source size such as 5 to 2, takes the general path below.
        final boolean isResizeTwo = srcWidth == destWidth * 2 && srcHeight == destHeight * 2 && srcDepth == destDepth && src.getNumChannels() == dest.getNumChannels();

        // The byte halving path needs both textures to be TextureByte. A byte texture mixed with a
        // float texture, or a compressed texture, goes through the per-pixel getColor/setColor
        // loop.
        if (isResizeTwo && src instanceof TextureByte && dest instanceof TextureByte) {
            TextureByte.divideByTwoUnsafe((TextureByte)dest, iDestTexture, destLevel, (TextureByte)src, iSrcTexture, srcLevel);
        }
        else if (src instanceof TextureFloat && dest instanceof TextureFloat) {
            final TextureFloat destFloat = (TextureFloat)dest;
            final TextureFloat srcFloat = (TextureFloat)src;

            if (isResizeTwo) {
                TextureFloat.divideByTwoUnsafe(destFloat, iDestTexture, destLevel, srcFloat, iSrcTexture, srcLevel);
            }
            else {
                TextureFloat.resizeUnsafe(destFloat, iDestTexture, destLevel, srcFloat, iSrcTexture, srcLevel);
            }
        }
        else {
            // Each ratio says how many source texels one destination texel covers. For example, a
            // source width of 10 and a destination width of 4 give 2.5. Destination column 1 then
            // averages source columns 2 to 4, because (int)2.5 is 2 and (int)5.0 is the exclusive
            // end 5.
            final float ratioWidth = ((float)srcWidth) / destWidth;
            final float ratioHeight = ((float)srcHeight) / destHeight;
            final float ratioDepth = ((float)srcDepth) / destDepth;

            for (int z = 0; z < destDepth; ++z) {
                for (int y = 0; y < destHeight; ++y) {
                    for (int x = 0; x < destWidth; ++x) {
                        final int u1 = (int)((x + 1) * ratioWidth);
                        final int v1 = (int)((y + 1) * ratioHeight);
                        final int u0 = (int)(y * ratioHeight);
                        final int v0 = (int)(z * ratioDepth);
                        final int sampleWidth = (int)(x * ratioWidth);
                        int componentCount = 0;

                        int color;
                        int r, g, b, a;
                        r = g = b = a = 0;

                        for (int v = u0; v < v1; ++v) {
                            for (int u = sampleWidth; u < u1; ++u) {
                                color = src.getColor(iSrcTexture, srcLevel, u, v, v0);
                                ++componentCount;

                                r += color & 0xFF;
                                g += (color >> 8) & 0xFF;
                                b += (color >> 16) & 0xFF;
                                // The unsigned shift keeps alpha in 0..255. A signed shift would
                                // sign-extend when the top bit is set and make the alpha sum
                                // negative.
                                a += color >>> 24;
                            }
                        }

                        // When the destination is larger than the source, a ratio below 1 can make
                        // the sample range empty. In that case the single texel at the range start
                        // is copied instead of averaged, which avoids dividing by zero.
                        if (componentCount == 0) {
                            color = src.getColor(iSrcTexture, srcLevel, sampleWidth, u0, v0);
                        }
                        else {
                            float cca = componentCount;

                            // Colors are packed one byte per channel, red in the low byte and
                            // alpha in the high byte. Each sum is divided by the sample count and
                            // rounded, and the & 0xFF keeps each channel inside its own byte
                            // before shifting.
                            color = (Math.round(r / cca) & 0xFF) | ((Math.round(g / cca) & 0xFF) << 8) | ((Math.round(b / cca) & 0xFF) << 16) | ((Math.round(a / cca) & 0xFF) << 24);
                        }

                        dest.setColor(iDestTexture, destLevel, x, y, z, color);
                    }
                }
            }
        }

        return dest;
    }

    /**
     * Resize this texture considering each well textures chain. If the texture is already with good size, this function return directly the texture. Use this function when you're not sure
     * of modifying this instance or a copy. This function use a very simple do-box algorithm to resize texture.
     * 
     * @param width New texture width.
     * @param height New texture height.
     * @param depth New texture depth.
     * @return This texture or a new resized texture.
     */
    public final static ITexture resizeNoCopy(ITexture texture, int width, int height, int depth) {
        final int currentWidth = texture.getWidth();
        final int currentHeight = texture.getHeight();
        final int currentDepth = texture.getDepth();

        // Check if the size is already correct. Then just return the texture.
        if (currentWidth == width && currentHeight == height && currentDepth == depth) {
            // The same instance is returned when the size already matches, so callers must not
            // change it unless they own it.
            return texture;
        }

        return resize(texture, width, height, depth);
    }

    /**
     * Uncompress and copy the texture into a new texture.
     * 
     * @param iFace Texture index.
     * @param iLevel Mipmap level.
     * @return New texture containing uncompressed data.
     */
    public final static ITexture uncompress(ITextureCompressed texture, int iFace, int iLevel) {
        final int width = texture.getLevelWidth(iLevel);
        final int height = texture.getLevelHeight(iLevel);
        final int depth = texture.getLevelDepth(iLevel);
        final int numChannels = texture.getNumChannels();
        final boolean hasAlpha = texture.hasAlpha();

        // The expanded level becomes the only layer and level of a new byte texture, keeping the
        // source's channel count and alpha flag.
        final TextureByte newTexture = new TextureByte(numChannels, width, height, depth, hasAlpha, 1, 1);

        uncompressTo(texture, iFace, iLevel, newTexture, 0, 0);

        return newTexture;
    }
}

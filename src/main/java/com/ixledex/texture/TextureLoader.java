package com.ixledex.texture;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.format.TextureByte;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Utility class for loading {@link ITexture} images in the GPU.
 */
public final class TextureLoader {

    private boolean debugMipmap = false;

    /**
     * Sets the state of the debug mipmap feature. When enabled, each generated mipmap level is
     * filled with a distinct color and compression is disabled.
     *
     * @param debugMipmap The state of the debug mipmap feature. True will enable to debug.
     */
    public final void setDebugMipmap(boolean debugMipmap) {
        this.debugMipmap = debugMipmap;
    }

    /**
     * The level argument is the texture index passed to uncompression, not a mipmap level; a null
     * texture is returned unchanged.
     */
    private final ITexture adjustCompression(IGL gl, ITexture texture, TextureParam textureParam,
                                             int level) {

        if (texture == null) {
            return texture;
        }

        boolean isFormatSupported = false;
        boolean compact = true;

        if (texture instanceof ITextureCompressed) {
            ITextureCompressed compressedTexture = (ITextureCompressed) texture;
            isFormatSupported = isFormatSupported(gl, compressedTexture);

            // In debug mode compressed input is always uncompressed so that per-level debug colors
            // can be drawn.
            if (!isFormatSupported || debugMipmap) {
                Log.printf("Uncompressing texture: %s\n", texture.getClass().getSimpleName());
                // Uncompress texture.
                texture = TextureUtils.uncompress(compressedTexture, level, 0);
            }
        } else if (!gl.isSupported(GLApiExt.textureCompressed)
                || debugMipmap) {
            // Don't need to compress texture.
        } else {
            Dds.DdsFormat compressionFormat = Dds.DdsFormat.get(textureParam.getCompression());

            if (compressionFormat != Dds.DdsFormat.NoCompression) {
                boolean s3tcSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
                boolean textureCompressedRgtc = gl.isSupported(GLApiExt.textureCompressedRgtc);
                boolean textureCompressedLatc = gl.isSupported(GLApiExt.textureCompressedLatc);
                boolean rgtcLatcSupported = textureCompressedRgtc || textureCompressedLatc;
                boolean textureCompressed3dc = gl.isSupported(GLApiExt.textureCompressed3dc);
                boolean ati2Supported = gl.isSupported(GLApiExt.shader)
                        && (rgtcLatcSupported || textureCompressed3dc);
                boolean etc1Supported = gl.isSupported(GLApiExt.textureCompressedEtc1);

                // S3TC support is the default answer, and the switch replaces it for the formats
                // that depend on other capabilities.
                isFormatSupported = s3tcSupported;

                switch (compressionFormat) {
                    case DXT1:
                    case DXT3:
                    case DXT5:
                        // DXT formats depend on S3TC support.
                        break;

                    case ATI1:
                        isFormatSupported = rgtcLatcSupported;
                        break;

                    case ATI2:
                        isFormatSupported = ati2Supported;
                        break;

                    case ETC1:
                        isFormatSupported = etc1Supported;
                        break;

                    default:
                        isFormatSupported = false;
                        break;
                }

                if (isFormatSupported) {
                    Log.println("Compressing texture.");
                    // This flag is passed to the compressor; it stays true unless compression
                    // actually happens here.
                    compact = false;

                    // Generate result image.
                    ITextureCompressed compressedTexture = Dds.compress(
                            texture,
                            compressionFormat,
                            Dds.DdsSwizzling.get(textureParam.getCompressionSwizzling()),
                            compact);

                    // When compression fails the uncompressed texture is kept, so loading goes on
                    // without compression.
                    if (compressedTexture != null) {
                        texture = compressedTexture;
                    } else {
                        Log.println("Fail to compress texture.");
                    }
                }
            }
        }

        return texture;
    }

    private final TextureID uploadTextures(IGLApi gl, ITexture[] textures,
                                           TextureParam textureParam, TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode, TextureID textureID) {

        IGL igl = gl.getGL();
        boolean cubeMap = false;
        int target;

        if (textures.length != 1 && textures.length != 6) {
            throw new IllegalArgumentException("Number of texture must be 1 or 6, found: " + textures.length);
        }

        ITexture texture = textures[0];
        // A single source that holds six textures is also treated as a cube map, with each held
        // texture used as one face.
        cubeMap = textures.length == 6 || texture.getNumTextures() == 6;

        if (cubeMap) {
            if (!igl.isSupported(GLApiExt.textureCubeMap)) {
                // Unsupported cube map, return null.
                return null;
            }
        }

        boolean texture3D = texture.getDepth() > 1;

        if (texture3D) {
            if (!igl.isSupported(GLApiExt.texture3D)) {
                // Unsupported 3D, return null.
                return null;
            }
        }

        if (cubeMap) {
            target = 34067 /* GL_TEXTURE_CUBE_MAP */;
        } else if (texture3D) {
            target = 32879 /* GL_TEXTURE_3D */;
        } else {
            target = 3553 /* GL_TEXTURE_2D */;
        }

        // The target is written into the parameters before any upload, because the face uploads
        // overwrite it with the face target and the code after them reads it back.
        textureParam.setTarget(target);

        // A non-null id means a reload: the existing GL name is reused and only its recorded size
        // is updated.
        boolean useExisting = textureID != null;
        int id = 0;

        if (!useExisting) {
            // Create texture and its id.
            id = igl.glGenTexture();

            textureID = new TextureID(null, id, target, texture.getWidth(),
                    texture.getHeight(), texture.getDepth(), rgbMode, alphaMode);
        } else {
            textureID.set(textureID.getName(), texture.getWidth(), texture.getHeight());
        }

        boolean upload = false;
        boolean[] compressed = {false};

        // Bind texture.
        igl.glBindTexture(target, textureID.id);

        // Apply parameters.
        applyTextureParams(igl, textureParam);

        // Ensure.
        if (!isTexture(gl, textureID)) {
            return null;
        }

        if (cubeMap) {
            if (textures.length == 6) {
                // One texture per face.
                uploadFace(igl, textures[0] /* GL_TEXTURE_CUBE_MAP_POSITIVE_X */, 0, textureParam,
                        textureID, 34069, compressed);
                uploadFace(igl, textures[1] /* GL_TEXTURE_CUBE_MAP_NEGATIVE_X */, 0, textureParam,
                        textureID, 34070, compressed);
                uploadFace(igl, textures[2] /* GL_TEXTURE_CUBE_MAP_POSITIVE_Y */, 0, textureParam,
                        textureID, 34071, compressed);
                uploadFace(igl, textures[3] /* GL_TEXTURE_CUBE_MAP_NEGATIVE_Y */, 0, textureParam,
                        textureID, 34072, compressed);
                uploadFace(igl, textures[4] /* GL_TEXTURE_CUBE_MAP_POSITIVE_Z */, 0, textureParam,
                        textureID, 34073, compressed);
                uploadFace(igl, textures[5] /* GL_TEXTURE_CUBE_MAP_NEGATIVE_Z */, 0, textureParam,
                        textureID, 34074, compressed);
            } else {
                uploadFace(igl, texture, 0, textureParam, textureID, 34069 /* GL_TEXTURE_CUBE_MAP_POSITIVE_X */, compressed);
                uploadFace(igl, texture, 1, textureParam, textureID, 34070 /* GL_TEXTURE_CUBE_MAP_NEGATIVE_X */, compressed);
                uploadFace(igl, texture, 2, textureParam, textureID, 34071 /* GL_TEXTURE_CUBE_MAP_POSITIVE_Y */, compressed);
                uploadFace(igl, texture, 3, textureParam, textureID, 34072 /* GL_TEXTURE_CUBE_MAP_NEGATIVE_Y */, compressed);
                uploadFace(igl, texture, 4, textureParam, textureID, 34073 /* GL_TEXTURE_CUBE_MAP_POSITIVE_Z */, compressed);
                uploadFace(igl, texture, 5, textureParam, textureID, 34074 /* GL_TEXTURE_CUBE_MAP_NEGATIVE_Z */, compressed);
            }

            // Restore the cube map target.
            textureParam.setTarget(target);
            upload = true;
        } else {
            // Only upload 2D or 3D texture.
            upload = uploadTexture(igl, texture, 0, textureParam, textureID, compressed);
        }

        // The hardware mipmap capability is chosen by whether any face ended up compressed, since
        // compressed and plain textures have separate capabilities.
        boolean hardwareMipmapSupport = igl.isSupported(compressed[0]
                ? GLApiExt.textureCompressedHwMipmap : GLApiExt.textureHwMipmap);
        // True when the whole mipmap chain is already available.
        boolean hwMipmap = TextureUtils.getMaximumMipmapLevels(texture) == texture.getNumLevels();
        // Compressed texture without mipmap chain nor hardware mipmap support.
        boolean fixMinFilter = compressed[0] && !hwMipmap && !hardwareMipmapSupport;

        // Hardware generation is skipped in debug mode because the distinct color per level, built
        // on the CPU, would be overwritten.
        if (!debugMipmap
                && textureParam.isMipmap()
                && !hwMipmap
                && hardwareMipmapSupport) {

            // The texture is bound again because the face uploads changed the parameter target but
            // not the binding; the bind makes sure generation acts on this texture.
            igl.glBindTexture(target, textureID.id);

            if (igl.isSupported(GLApiExt.fixedPipeline)) {
                // Ensure texture target is enabled.
                igl.glEnable(target);
            }

            // Generate mipmap from hardware.
            igl.glGenerateMipmap(target);
        }

        if (fixMinFilter) {
            // Force a non mipmap min filter.
            removeMipmapMinFilter(igl, textureParam);
        }

        // Unbind texture.
        igl.glBindTexture(target, 0);

        // A failed upload deletes the texture only if this call created it; an existing id passed
        // in for reload is left alive, and null is returned in both cases.
        if (upload) {
            return textureID;
        } else if (!useExisting) {
            // Unload texture.
            unloadTexture(gl, textureID);
        }

        return null;
    }

    /**
     * Generates the mipmap levels of the given texture on the CPU and uploads them in the GPU. It
     * assumes that the texture is already bound.
     *
     * @param gl           GL Interface.
     * @param texture      The texture to upload.
     * @param level        Index of the texture to upload (cube map face).
     * @param textureParam Parameter of the texture, used for getting the target. Cannot be null.
     * @param textureID    Receives the format and size of the uploaded texture. out
     */
    private final void uploadLevels(IGL gl, ITexture texture, int level, TextureParam textureParam,
                                    TextureID textureID) {
        ByteBuffer data = null;
        int levels = 0;
        ITexture newTexture;

        if (debugMipmap) {
            newTexture = new TextureByte(
                    texture.getNumChannels(),
                    texture.getWidth(), texture.getHeight(), texture.getDepth(),
                    texture.hasAlpha(),
                    texture.getNumTextures(), 1 /* mipmap */);

            // Fill texture.
            TextureUtils.copy(newTexture, texture);
        } else {
            newTexture = texture;
        }

        int format = newTexture.getFormat();
        int target = textureParam.getTarget();
        int internalFormat = newTexture.getInternalFormat(gl, textureParam.getNumChannelBits());
        int type = newTexture.getDataType();
        int textureSize = 0;
        int width = newTexture.getWidth();
        int height = newTexture.getHeight();
        int depth = newTexture.getDepth();
        int resizeWidth = MathFunc.nearestPowerOfTwo(width);
        int resizeHeight = MathFunc.nearestPowerOfTwo(height);
        int resizeDepth = MathFunc.nearestPowerOfTwo(depth);
        int mipmapLevel = 0;

        // Width, height and depth are all checked, so the data always matches the upload sizes.
        if (resizeWidth != width || resizeHeight != height || resizeDepth != depth) {
            // Generate a new texture.
            newTexture = TextureUtils.resize(newTexture, level, 0, resizeWidth, resizeHeight,
                    resizeDepth);
            // The resized copy holds only the requested texture index, so later reads must use
            // index 0 instead of the cube face index passed in.
            level = 0;
        }

        // The same buffer is reused for every level.
        data = BufferPool.useByteBuffer(newTexture.getSizeInBytes(0));

        // Loop while != (1,1,1).
        do {
            ((Buffer) data).limit(newTexture.getSizeInBytes(0));

            if (debugMipmap) {
                // Fill each mipmap level with a distinct color.
                byte[] colorFactor = new byte[4];

                switch (mipmapLevel) {
                    case 0:
                        colorFactor[0] = (byte) 0xFF;
                        colorFactor[1] = (byte) 0xFF;
                        colorFactor[2] = (byte) 0xFF;
                        colorFactor[3] = (byte) 0xFF;
                        break;

                    case 1:
                        colorFactor[0] = 0;
                        colorFactor[1] = (byte) 0xFF;
                        colorFactor[2] = 0;
                        colorFactor[3] = (byte) 0xFF;
                        break;

                    default:
                        colorFactor[0] = (byte) 0xFF;
                        colorFactor[1] = 0;
                        colorFactor[2] = 0;
                        colorFactor[3] = (byte) 0xFF;
                        break;
                }

                int channels = texture.getNumChannels();

                // The debug fill writes resizeWidth * resizeHeight pixels of the source channel
                // count, which is assumed to fit the limit set from the level size; the depth is
                // not part of the loop.
                for (int y = 0; y < resizeHeight; y++) {
                    for (int x = 0; x < resizeWidth; x++) {
                        data.put(colorFactor, 0, channels);
                    }
                }

                ((Buffer) data).rewind();
            } else {
                newTexture.getRaw(level, 0, data);
            }

            // The byte count is read before the upload call, while position and limit still
            // describe this level's data.
            textureSize += data.remaining();
            if (target == 32879 /* GL_TEXTURE_3D */) {
                gl.glTexImage3D(target, levels, internalFormat, resizeWidth,
                        resizeHeight, resizeDepth, 0, format, type, data);
            } else {
                gl.glTexImage2D(target, levels, internalFormat, resizeWidth,
                        resizeHeight, 0, format, type, data);
            }
            levels++;

            // The exit check runs after the upload, so the 1x1x1 level is always sent before the
            // loop stops.
            if (resizeWidth == 1 && resizeHeight == 1 && resizeDepth == 1) {
                break;
            }

            // Generate reduced texture.
            resizeWidth = MathFunc.max(resizeWidth / 2, 1);
            resizeHeight = MathFunc.max(resizeHeight / 2, 1);
            resizeDepth = MathFunc.max(resizeDepth / 2, 1);
            // Every level is built from the previous reduced image, not from the original, so each
            // level is a box reduction of the one above it.
            newTexture = TextureUtils.resize(newTexture, level, 0, resizeWidth, resizeHeight,
                    resizeDepth);
            level = 0;

            mipmapLevel++;
        } while (true);

        textureID.setFormatAndSize(internalFormat, textureSize);
    }

    private final void applyTextureParams(IGL gl, TextureParam textureParam) {
        int target = textureParam.getTarget();
        boolean cubeMap = target == 34067 /* GL_TEXTURE_CUBE_MAP */;
        // Cube maps always clamp to edge.
        int wrapS = cubeMap ? 33071 /* GL_CLAMP_TO_EDGE */ : textureParam.getWrapS();
        int wrapT = cubeMap ? 33071 /* GL_CLAMP_TO_EDGE */ : textureParam.getWrapT();
        int wrapR = cubeMap ? 33071 /* GL_CLAMP_TO_EDGE */ : textureParam.getWrapR();

        // These fallbacks run in order: clamp-to-edge or clamp-to-border become plain clamp when
        // unsupported, then plain clamp becomes clamp-to-edge when clamp itself is unsupported.
        if (!gl.isSupported(GLApiExt.textureClampToEdge)) {
            if (wrapS == 33071 /* GL_CLAMP_TO_EDGE */) {
                wrapS = 10496 /* GL_CLAMP */;
            }
            if (wrapT == 33071 /* GL_CLAMP_TO_EDGE */) {
                wrapT = 10496 /* GL_CLAMP */;
            }
            if (wrapR == 33071 /* GL_CLAMP_TO_EDGE */) {
                wrapR = 10496 /* GL_CLAMP */;
            }
        }
        if (!gl.isSupported(GLApiExt.textureClampToBorder)) {
            if (wrapS == 33069 /* GL_CLAMP_TO_BORDER */) {
                wrapS = 10496 /* GL_CLAMP */;
            }
            if (wrapT == 33069 /* GL_CLAMP_TO_BORDER */) {
                wrapT = 10496 /* GL_CLAMP */;
            }
            if (wrapR == 33069 /* GL_CLAMP_TO_BORDER */) {
                wrapR = 10496 /* GL_CLAMP */;
            }
        }
        if (!gl.isSupported(GLApiExt.textureClamp)) {
            if (wrapS == 10496 /* GL_CLAMP */) {
                wrapS = 33071 /* GL_CLAMP_TO_EDGE */;
            }
            if (wrapT == 10496 /* GL_CLAMP */) {
                wrapT = 33071 /* GL_CLAMP_TO_EDGE */;
            }
            if (wrapR == 10496 /* GL_CLAMP */) {
                wrapR = 33071 /* GL_CLAMP_TO_EDGE */;
            }
        }

        int magFilter = textureParam.getMagFilter();
        int minFilter = textureParam.getMinFilter();

        // Debug mode forces trilinear filtering so the colored levels blend visibly.
        if (debugMipmap) {
            magFilter = 9729 /* GL_LINEAR */;
            minFilter = 9987 /* GL_LINEAR_MIPMAP_LINEAR */;
        }

        // Alignment 1 lets rows of any width, such as three-channel rows, be read without padding.
        gl.glPixelStore(3317 /* GL_UNPACK_ALIGNMENT */, 1);
        gl.glPixelStore(3333 /* GL_PACK_ALIGNMENT */, 1);
        gl.glTexParameter(target, 10242 /* GL_TEXTURE_WRAP_S */, wrapS);
        gl.glTexParameter(target, 10243 /* GL_TEXTURE_WRAP_T */, wrapT);

        if (target == 32879 /* GL_TEXTURE_3D */) {
            gl.glTexParameter(target, 32882 /* GL_TEXTURE_WRAP_R */, wrapR);
        }

        gl.glTexParameter(target, 10240 /* GL_TEXTURE_MAG_FILTER */, magFilter);
        gl.glTexParameter(target, 10241 /* GL_TEXTURE_MIN_FILTER */, minFilter);

        if (gl.isSupported(GLApiExt.textureAnisotropic)) {
            // The requested degree is limited to between 1 and the driver maximum.
            gl.glTexParameter(target, 34046 /* GL_TEXTURE_MAX_ANISOTROPY_EXT */, MathFunc.clamp(textureParam.getAnisotropicDegree(), 1f, getMaxAnisotropy(gl)));
        }

        if (gl.isSupported(GLApiExt.textureParamLodBias)) {
            gl.glTexParameter(target, 34049 /* GL_TEXTURE_LOD_BIAS */, textureParam.getLodBias());
        }
    }

    /**
     * Decides whether the driver can take the texture's format as it is; uncompressed data is
     * always accepted and float formats need float texture support.
     */
    private static boolean isFormatSupported(IGL gl, ITexture texture) {
        boolean formatSupported = false;

        boolean s3tcSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
        boolean rgtcLatcSupported = gl.isSupported(GLApiExt.textureCompressedRgtc)
                || gl.isSupported(GLApiExt.textureCompressedLatc);
        // ATI2 needs shader support as well as one of the two-channel compressed formats.
        boolean ati2Supported = gl.isSupported(GLApiExt.shader)
                && (rgtcLatcSupported || gl.isSupported(GLApiExt.textureCompressed3dc));
        boolean etcSupported = gl.isSupported(GLApiExt.textureCompressedEtc1);

        switch (TextureUtils.getFormat(texture)) {
            case DXT1:
            case DXT3:
            case DXT5:
                formatSupported = s3tcSupported;
                break;

            case ATI1:
                formatSupported = rgtcLatcSupported;
                break;

            case ATI2:
                formatSupported = ati2Supported;
                break;

            case ETC1:
                formatSupported = etcSupported;
                break;

            case R16F:
            case R32F:
            case RG16F:
            case RG32F:
            case RGBA16F:
            case RGBA32F:
                formatSupported = gl.isSupported(GLApiExt.textureFloat);
                break;

            case NoCompression:
                formatSupported = true;
                break;

            default:
                formatSupported = false;
                break;
        }

        return formatSupported;
    }

    /**
     * Uploads the specified cube map's texture face in the GPU.
     *
     * @param gl           GL Interface.
     * @param texture      The texture.
     * @param level        Index of the texture to upload (cube map face).
     * @param textureParam Parameter of the texture, its target is set to the face. Cannot be
     *                     null. out
     * @param textureID    Receives the format and size of the uploaded texture. out
     * @param face         The face of the cube map texture.
     * @param compressed   Set to true when the uploaded texture format is compressed. out
     */
    private final boolean uploadFace(IGL gl, ITexture texture, int level,
                                     TextureParam textureParam, TextureID textureID, int face, boolean[] compressed) {

        boolean result = false;

        textureParam.setTarget(face);

        // Delegate upload.
        result = uploadTexture(gl, texture, level, textureParam, textureID, compressed);

        return result;
    }

    private boolean uploadTexture(IGL gl, ITexture texture, int level,
                                  TextureParam textureParam, TextureID textureID, boolean[] compressed) {
        boolean result = false;
        ITexture newTexture;

        if (texture == null) {
            return result;
        }

        // Make sure format supported for texture end-user.
        newTexture = adjustCompression(gl, texture, textureParam, level);

        // Clamp the texture index to the available textures.
        level = MathFunc.min(level, newTexture.getNumTextures() - 1);

        if (newTexture instanceof ITextureCompressed) {
            compressed[0] = true;
            result = uploadCompressed(gl, (ITextureCompressed) newTexture, level, textureParam, textureID);
        } else {
            // Manage Luminance texture format fallback if needed.
            if (!gl.isSupported(GLApiExt.textureLuminanceAlpha) && newTexture.getNumChannels() <= 2) {
                boolean hasAlpha = newTexture.hasAlpha();
                int numChannels = hasAlpha ? 4 : 3;
                ITexture tempTexture = new TextureByte(
                        numChannels, // Expand to RGB or RGBA.
                        newTexture.getWidth(),
                        newTexture.getHeight(),
                        newTexture.getDepth(),
                        hasAlpha,
                        newTexture.getNumTextures(), newTexture.getNumLevels());

                TextureUtils.copy(tempTexture, newTexture);
                newTexture = tempTexture;
            }

            // Auto generate mipmaps if necessary.
            boolean autoMipmap = debugMipmap
                    || (textureParam.isMipmap() && !gl.isSupported(GLApiExt.textureHwMipmap));

            // Should not regenerate mipmap if whole chain available.
            boolean hwMipmap = TextureUtils.getMaximumMipmapLevels(newTexture) == newTexture.getNumLevels();

            // CPU Mipmap generation if hardware not supported or not enough.
            if (autoMipmap && !hwMipmap) {
                // The buffer pool is pushed and popped around the CPU generation so the level
                // buffer it takes is released afterwards.
                BufferPool.push();
                uploadLevels(gl, newTexture, level, textureParam, textureID);
                BufferPool.pop();
            } else {
                int width = newTexture.getWidth();
                int height = newTexture.getHeight();
                int depth = newTexture.getDepth();
                boolean npotRequired = !MathFunc.isPowerOfTwo(width) || !MathFunc.isPowerOfTwo(height) || !MathFunc.isPowerOfTwo(depth);
                boolean npotSupported = gl.isSupported(GLApiExt.textureNpod);
                int resizeWidth;
                int resizeHeight;
                int resizeDepth;

                // Power of two sizes are forced only when the source is not already a power of two
                // in every dimension and the driver lacks support for other sizes.
                if (npotRequired && !npotSupported) {
                    // Non power of two unsupported, resize to power of two dimensions.
                    resizeWidth = MathFunc.nearestPowerOfTwo(width);
                    resizeHeight = MathFunc.nearestPowerOfTwo(height);
                    resizeDepth = MathFunc.nearestPowerOfTwo(depth);
                } else {
                    resizeWidth = width;
                    resizeHeight = height;
                    resizeDepth = depth;
                }

                int levels;
                int textureSize = 0;
                int target = textureParam.getTarget();
                ByteBuffer data;
                int internalFormat = 0;
                ITexture textureLevel;

                // All stored levels are sent only when the chain is complete; otherwise only the
                // base level is sent and any further levels are left to hardware generation.
                if (hwMipmap) {
                    levels = newTexture.getNumLevels();
                } else {
                    levels = 1;
                }

                // Send to GPU level by level.
                for (int i = 0; i < levels; i++) {
                    // These equalities hold after halving only if no resize was needed, because
                    // both sets of sizes are halved together each pass.
                    int readIndex = level;
                    int readMipmap = i;
                    if (resizeWidth == width && resizeHeight == height && resizeDepth == depth) {
                        // No resize.
                        textureLevel = newTexture;
                    } else {
                        // Generate reduced texture.
                        textureLevel = TextureUtils.resize(newTexture, level, i, resizeWidth,
                                resizeHeight, resizeDepth);
                        // The resized copy holds a single texture at level 0.
                        readIndex = 0;
                        readMipmap = 0;
                    }

                    internalFormat = textureLevel.getInternalFormat(gl, textureParam.getNumChannelBits());

                    int bytes = textureLevel.getSizeInBytes(readMipmap);
                    textureSize += bytes;

                    // Each level takes its own pooled buffer sized to that level, released right
                    // after the upload call.
                    BufferPool.push();
                    data = BufferPool.useByteBuffer(bytes);
                    textureLevel.getRaw(readIndex /* n */, readMipmap /* mipmap */, data);

                    if (target == 32879 /* GL_TEXTURE_3D */) {
                        gl.glTexImage3D(target, i /* mipmap */, internalFormat, resizeWidth,
                                resizeHeight, resizeDepth, 0 /* border */,
                                textureLevel.getFormat(), textureLevel.getDataType(), data);
                    } else {
                        gl.glTexImage2D(target, i /* mipmap */, internalFormat, resizeWidth,
                                resizeHeight, 0 /* border */, textureLevel.getFormat(),
                                textureLevel.getDataType(), data);
                    }

                    BufferPool.pop();

                    resizeWidth = MathFunc.max(resizeWidth / 2, 1);
                    resizeHeight = MathFunc.max(resizeHeight / 2, 1);
                    resizeDepth = MathFunc.max(resizeDepth / 2, 1);
                    width = MathFunc.max(width / 2, 1);
                    height = MathFunc.max(height / 2, 1);
                    depth = MathFunc.max(depth / 2, 1);
                }

                // The recorded format is the one of the last level uploaded, and the size is the
                // sum of the bytes of all levels.
                textureID.setFormatAndSize(internalFormat, textureSize);
            }

            result = true;
        }

        return result;
    }

    private static boolean uploadCompressed(IGL gl, ITextureCompressed texture, int level,
                                            TextureParam textureParam, TextureID textureID) {
        int levels;
        int textureSize = 0;
        boolean npot;
        int internalFormat = texture.getInternalFormat(gl, textureParam.getNumChannelBits());
        ByteBuffer data;
        int bytes = 0;
        // The buffer is sized for level 0 and reused with a smaller limit for each later level.
        BufferPool.push();
        data = BufferPool.useByteBuffer(texture.getSizeInBytes(0));

        int maxMipmaps = TextureUtils.getMaximumMipmapLevels(texture);

        // Upload texture mipmap.
        npot = maxMipmaps == texture.getNumLevels();

        if (npot) {
            // Send all mipmaps to GPU.
            levels = texture.getNumLevels();
        } else {
            levels = 1;
        }

        // Send to GPU.
        int width = texture.getWidth();
        int height = texture.getHeight();
        int depth = texture.getDepth();

        // Only 2D compressed uploads are issued here, so the depth tracked alongside the other
        // sizes is never passed to the driver.
        for (int i = 0; i < levels; i++) {
            bytes = texture.getSizeInBytes(i);

            // Restrict the buffer to this level's size.
            ((Buffer) data).limit(bytes);

            // Set pixels uploaded to GPU.
            texture.getRaw(level, i, data);

            // Upload to GPU.
            gl.glCompressedTexImage2D(textureParam.getTarget(), i, internalFormat, width,
                    height, 0 /* border */, bytes, data);

            // Recompute width and height.
            width = MathFunc.max(width / 2, 1);
            height = MathFunc.max(height / 2, 1);
            depth = MathFunc.max(depth / 2, 1);

            textureSize += bytes;
        }

        BufferPool.pop();
        // The recorded size is the sum of the bytes of every level uploaded.
        textureID.setFormatAndSize(internalFormat, textureSize);

        return true;
    }

    /**
     * Checks if the specified texture's ID is texture on the GPU.
     *
     * @param gl        GL interface.
     * @param textureID The texture.
     * @return True when the texture is in the GPU, false otherwise.
     */
    public final boolean isTexture(IGLApi gl, TextureID textureID) {
        boolean result = false;
        IGL igl = gl.getGL();

        // Query only if exists.
        if (textureID != null) {
            result = igl.glIsTexture(textureID.id);
        }

        return result;
    }

    /**
     * Sets mipmap lod bias.
     *
     * @param gl            GL Interface.
     * @param mipmapLodBias Mipmap lod bias.
     */
    public final void loadMipmapLodBias(IGL gl, float mipmapLodBias) {
        if (gl.isSupported(GLApiExt.textureLodBias)) {
            gl.glTexEnv(34048 /* GL_TEXTURE_FILTER_CONTROL */, 34049 /* GL_TEXTURE_LOD_BIAS */, mipmapLodBias);
        }
    }

    /**
     * Loads the specified texture in the GPU.
     *
     * @param gl           GL Interface.
     * @param texture      The texture.
     * @param textureParam Parameter of the texture, its target is updated. Cannot be null. out
     * @return The new texture ID, or null when the texture could not be loaded.
     */
    public final TextureID loadTexture(IGLApi gl, ITexture texture, TextureParam textureParam) {
        ITexture[] textures = {texture};
        return loadTexture(gl, textures, textureParam);
    }

    /**
     * A cube map can be 6 textures, this function load this 6 images. The order is as follows.
     * <code><br/>
     * GL_TEXTURE_CUBE_MAP_POSITIVE_X [0]<br/>
     * GL_TEXTURE_CUBE_MAP_NEGATIVE_X [1]<br/>
     * GL_TEXTURE_CUBE_MAP_POSITIVE_Y [2]<br/>
     * GL_TEXTURE_CUBE_MAP_NEGATIVE_Y [3]<br/>
     * GL_TEXTURE_CUBE_MAP_POSITIVE_Z [4]<br/>
     * GL_TEXTURE_CUBE_MAP_NEGATIVE_Z [5]<br/>
     * </code>
     *
     * @param gl           GL Interface.
     * @param textures     The textures, cannot be null, the array must have 1 or 6 textures.
     * @param textureParam Parameter of the texture, its target is updated. Cannot be null. out
     * @return The new texture ID, or null when the texture could not be loaded.
     */
    public final TextureID loadTexture(IGLApi gl,
                                       ITexture[] textures, TextureParam textureParam) {
        return loadTexture(gl, textures, textureParam,
                textures[0].getRgbMode(textureParam.getAlphaTestThreshold()),
                textures[0].getAlphaMode(textureParam.getAlphaTestThreshold()));
    }

    /**
     * Loads the given textures.
     *
     * @param gl           GL Interface.
     * @param textures     The textures, cannot be null, the array must have 1 or 6 textures.
     * @param textureParam Parameter of the texture, its target is updated. Cannot be null. out
     * @param rgbMode      Texture's RGB mode.
     * @param alphaMode    Texture's alpha mode.
     * @return The new texture ID, or null when the texture could not be loaded.
     */
    public final TextureID loadTexture(IGLApi gl, ITexture[] textures, TextureParam textureParam,
                                       TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode) {

        return uploadTextures(gl, textures, textureParam, rgbMode, alphaMode, null);
    }

    /**
     * Loads the specified parameters for the texture.
     *
     * @param gl           GL Interface.
     * @param textureID    The texture ID, cannot be null.
     * @param textureParam Contains the parameters that must be assigned for the specified texture,
     *                     cannot be null.
     */
    public final void loadTextureParams(IGLApi gl, TextureID textureID,
                                        TextureParam textureParam) {
        IGL igl = gl.getGL();
        textureID.bind(igl);
        applyTextureParams(igl, textureParam);
        textureID.unbind(igl);
    }

    /**
     * Reloads the specified texture in the GPU.
     *
     * @param gl           GL Interface.
     * @param textureID    The texture ID, cannot be null. out
     * @param texture      The texture data used to reload the specified texture on the GPU.
     * @param textureParam Parameter of the texture, its target is updated. Cannot be null. out
     * @return True when the texture is correctly reloaded in the GPU, false otherwise.
     */
    public final boolean reloadTexture(IGLApi gl, TextureID textureID, ITexture texture,
                                       TextureParam textureParam) {
        ITexture[] textures = {texture};
        return reloadTexture(gl, textureID, textures, textureParam);
    }

    /**
     * A cube map can be 6 textures, this function will reload these 6 images. The order is as
     * follows: <code><br/>
     * GL_TEXTURE_CUBE_MAP_POSITIVE_X [0]<br/>
     * GL_TEXTURE_CUBE_MAP_NEGATIVE_X [1]<br/>
     * GL_TEXTURE_CUBE_MAP_POSITIVE_Y [2]<br/>
     * GL_TEXTURE_CUBE_MAP_NEGATIVE_Y [3]<br/>
     * GL_TEXTURE_CUBE_MAP_POSITIVE_Z [4]<br/>
     * GL_TEXTURE_CUBE_MAP_NEGATIVE_Z [5]<br/>
     * </code>
     *
     * @param gl           GL Interface.
     * @param textureID    The texture ID, cannot be null. out
     * @param textures     The texture data used to reload the specified texture on the GPU.
     * @param textureParam Parameter of the texture, its target is updated. Cannot be null. out
     * @return True when the texture is correctly reloaded in the GPU, false otherwise.
     */
    public final boolean reloadTexture(IGLApi gl, TextureID textureID, ITexture[] textures,
                                       TextureParam textureParam) {
        return uploadTextures(gl, textures, textureParam, null, null, textureID) != null;
    }

    /**
     * Unloads the specified texture ID.
     *
     * @param gl        GL Interface.
     * @param textureID The texture ID.
     */
    public final void unloadTexture(IGLApi gl, TextureID textureID) {
        // Query only if exists.
        if (isTexture(gl, textureID)) {
            gl.getGL().glDeleteTexture(textureID.id);
        }
    }

    private static void removeMipmapMinFilter(IGL gl, TextureParam textureParam) {

        int minFilter = textureParam.getMinFilter();

        // Any mipmap min filter becomes linear; plain nearest and linear are left as they are.
        if (minFilter != 9728 /* GL_NEAREST */
                && minFilter != 9729 /* GL_LINEAR */) {

            gl.glTexParameter(textureParam.getTarget(), 10241 /* GL_TEXTURE_MIN_FILTER */, 9729 /* GL_LINEAR */);
        }

    }


    /**
     * Gets the maximum anisotropy factor supported by the GPU.
     *
     * @param gl GL Interface.
     * @return The maximum anisotrpy factor supported by the GPU, 1 when it is not supported at all.
     */
    public static float getMaxAnisotropy(IGL gl) {

        if (gl.isSupported(GLApiExt.textureAnisotropic)) {
            GLc glc = gl.getGLc();
            // The driver maximum is cached per context under slot 1 so the driver is queried only
            // once.
            Float maxAnisotropy = (Float) glc.getObjectByType(GLc.TYPE_TEX_ANISO_MAX);

            if (maxAnisotropy == null) {
                FloatBuffer buffer = BufferPool.useFloatBuffer(16);
                gl.glGetFloat(34047 /* GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT */, buffer);
                maxAnisotropy = buffer.get(0);
                glc.setObjectByType(1, maxAnisotropy);
            }

            // The result is never below 1, even when the driver reports less.
            return MathFunc.max(1.0f, maxAnisotropy.floatValue());
        } else {
            return 1.0f;
        }
    }

    /**
     * Gets the maximum number of samples for multisample texture.
     *
     * @param gl GL Interface.
     * @return The maximum number of samples for multisample texture.
     */
    public static int getMaxSamples(IGL gl) {
        if (gl.isSupported(GLApiExt.targetMultisample)) {
            GLc glc = gl.getGLc();
            // The sample count is cached per context under slot 2 the same way, and the result is
            // never below 1.
            Integer maxSamples = (Integer) glc.getObjectByType(GLc.TYPE_TEX_SAMPLES_MAX);

            if (maxSamples == null) {
                maxSamples = gl.glGetInteger(36183 /* GL_MAX_SAMPLES */);
                glc.setObjectByType(2, maxSamples);
            }

            return MathFunc.max(1, maxSamples.intValue());
        } else {
            return 1;
        }
    }
}

/*
 * Reads and writes DDS textures laid out as a 4-byte magic, a 124-byte header held in DdsHeader,
 * then the raw texel data. readTexture parses the header and builds a texture class chosen by the
 * fourCC. It trims or reorders uncompressed and float data, then flips vertically unless the
 * texture is a cube map or ETC1. writeTexture picks a target format from the writer parameters and
 * the image, compresses it through compress or copies or clones it, then writes a header built
 * from the result. compress loads every 4x4 block of every face and level into one shared
 * BlockEncoder, which appends the encoded blocks to a single output array.
 */
package com.ixledex.texture;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureATI1;
import com.ixledex.texture.format.TextureATI2;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureDXT5;
import com.ixledex.texture.format.TextureEtc1;
import com.ixledex.texture.format.TextureFloat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * DDS I/O (Microsoft DirectDraw Surface).
 *
 * Supports DXT1, DXT3, DXT5, ATI1, ATI2, ETC1, float and uncompressed textures.
 * Textures are flipped vertically on read and write, except cube maps and ETC1 textures.
 */
public class Dds implements ITextureIO
{
    /**
     * Dds file extension.
     */
    public static final String DDS_EXT = "dds";

    /**
     * Dds pixel format.
     */
    static final class DdsPixelFormat
    {
        int size;
        int flags;
        /**
         * Zero for uncompressed data. Otherwise it holds the code that DdsFormat.get maps to a
         * format on read, and that set copies from the chosen format on write.
         */
        int fourCC;
        /**
         * Bits per pixel for uncompressed data. For compressed formats it carries a DdsSwizzling
         * code instead, which readTexture hands to the DXT5 and ATI2 textures and which set writes
         * from the image's swizzling.
         */
        int rgbBitCount;
        int redMask;
        int greenMask;
        int blueMask;
        int alphaMask;

        /**
         * Maps a one-byte mask to the byte position it selects in a little-endian pixel, so 0xff00
         * gives 1. Every other mask, including 0xff and zero, yields 0, which the channel reorder
         * in readTexture treats as byte 0.
         */
        protected static final int getChannelIndex(final int bitmask)
        {
            switch (bitmask)
            {
                case -16777216:      // 0xff000000
                    return 3;
                case 16711680:       // 0x00ff0000
                    return 2;
                case 65280:          // 0x0000ff00
                    return 1;
            }
            return 0;
        }
    }

    /**
     * Dds Headers.
     */
    public static final class DdsHeader
    {
        /**
         * Written as 124 by set; read stores the value without checking it.
         */
        private int size;
        int flags;
        int height;
        int width;
        /**
         * Holds the linear size of level 0 for compressed data, or the bytes per row for
         * uncompressed data, as chosen in set.
         */
        private int pitchOrLinearSize;
        private int depth;
        int mipmapCount;
        /**
         * Eleven ints carried only so that read and write consume and emit the full header; set
         * zeroes them.
         */
        private int[] reserved = new int[11];
        final DdsPixelFormat pixelFormat;
        private int caps;
        int caps2;
        /**
         * Three trailing ints after caps2, likewise only carried through and zeroed by set.
         */
        private int[] reserved2;
        /**
         * read never assigns these two; readTexture passes them to setChannelMode as they stand.
         */
        public TextureID.RgbMode rgb;
        public TextureID.AlphaMode alpha;

        protected DdsHeader()
        {
            pixelFormat = new DdsPixelFormat();
            reserved2 = new int[3];
        }

        /**
         * Reads the 31 ints that follow the magic, in file order: seven header fields, 11
         * reserved, the eight pixel-format fields, caps, caps2 and 3 reserved, 124 bytes in all.
         * The caller must already have consumed the magic, as Dds.read does.
         */
        public final void read(final IByteInputStream in) throws IOException
        {
            size = in.readInt();
            flags = in.readInt();
            height = in.readInt();
            width = in.readInt();
            pitchOrLinearSize = in.readInt();
            depth = in.readInt();
            mipmapCount = in.readInt();
            in.readInts(reserved, 0, 11);
            DdsPixelFormat pf = pixelFormat;
            pf.size = in.readInt();
            // A pixel-format size other than 32 means the stream isn't at a DDS header, so reading
            // stops before any later field is used.
            if (pf.size != 32)
            {
                throw new IOException("Wrong structure size.");
            }
            pf.flags = in.readInt();
            pf.fourCC = in.readInt();
            pf.rgbBitCount = in.readInt();
            pf.redMask = in.readInt();
            pf.greenMask = in.readInt();
            pf.blueMask = in.readInt();
            pf.alphaMask = in.readInt();
            caps = in.readInt();
            caps2 = in.readInt();
            in.readInts(reserved2, 0, 3);
        }

        /**
         * Fills every field from a finished texture so that write can emit it. The texture's
         * format, its face count (6 means cube map) and its level count drive the flag choices.
         * Float formats are not NoCompression, so they take the compressed branch throughout:
         * FOURCC flag, their fourCC code, linear size and zero masks.
         */
        protected final void set(final ITexture image)
        {
            final boolean compressed = TextureUtils.getFormat(image) != DdsFormat.NoCompression;
            final boolean isCubeMap = image.getNumTextures() == 6;
            final boolean hasMipMaps = image.getNumLevels() > 1;

            size = 124;

            // The mipmap-count flag is set only for more than one level. readTexture reads
            // mipmapCount back only when this flag is present and otherwise assumes 1.
            flags = Dds.DDSD_FLAG_WIDTH | Dds.DDSD_FLAG_HEIGHT | Dds.DDSD_FLAG_PIXELFORMAT | Dds.DDSD_FLAG_CAPS
                    | (hasMipMaps ? Dds.DDSD_FLAG_MIPMAPCOUNT : 0)
                    | (compressed ? Dds.DDSD_FLAG_LINEARSIZE : Dds.DDSD_FLAG_PITCH);
            height = image.getHeight();
            width = image.getWidth();
            // For a 256x128 texture with 4 bytes per pixel, level 0 is 131072 bytes, so the pitch
            // becomes 131072 / 128 = 1024 bytes per row.
            pitchOrLinearSize = compressed
                    ? image.getSizeInBytes(0)
                    : image.getSizeInBytes(0) / image.getHeight();
            depth = 0;
            mipmapCount = image.getNumLevels();
            Arrays.fill(reserved, 0);

            final DdsPixelFormat pf = pixelFormat;
            final DdsFormat format = TextureUtils.getFormat(image);
            final boolean hasAlpha = image.hasAlpha();
            pf.size = 32;
            pf.flags = compressed ? Dds.DDPF_FOURCC : Dds.DDPF_RGB;
            if (hasAlpha)
            {
                pf.flags |= Dds.DDPF_ALPHAPIXELS;
            }
            pf.fourCC = compressed ? format.getFourCC() : 0;
            // Compressed formats store the swizzling code here. Uncompressed ones store channels
            // times 8, so 4 channels give 32 bits.
            pf.rgbBitCount = compressed
                    ? TextureUtils.getSwizzling(image).getRgbBitCount()
                    : image.getNumChannels() << 3;
            // Uncompressed masks describe red in byte 0, green in byte 1, blue in byte 2 and alpha
            // in byte 3.
            pf.redMask = compressed ? 0 : 0x000000ff;
            pf.greenMask = compressed ? 0 : 0x0000ff00;
            pf.blueMask = compressed ? 0 : 0x00ff0000;
            pf.alphaMask = compressed ? 0 : (hasAlpha ? 0xff000000 : 0);

            // COMPLEX marks any surface with more than one image, so it is set for mipmapped
            // textures and for cube maps alike.
            caps = Dds.DDSCAPS_TEXTURE
                    | (hasMipMaps ? Dds.DDSCAPS_MIPMAP : 0)
                    | (hasMipMaps || isCubeMap ? Dds.DDSCAPS_COMPLEX : 0);
            // A cube map is written with all six face bits; readTexture treats any one of these
            // bits as a full six-face cube.
            caps2 = isCubeMap ? Dds.DDSCAPS2_CUBEMAP | Dds.DDSCAPS2_CUBEMAP_POSITIVEX | Dds.DDSCAPS2_CUBEMAP_NEGATIVEX
                    | Dds.DDSCAPS2_CUBEMAP_POSITIVEY | Dds.DDSCAPS2_CUBEMAP_NEGATIVEY
                    | Dds.DDSCAPS2_CUBEMAP_POSITIVEZ | Dds.DDSCAPS2_CUBEMAP_NEGATIVEZ : 0;
            Arrays.fill(reserved2, 0);
        }

        /**
         * Emits the fields in exactly the order read consumes them, so a header written here reads
         * back into the same values.
         */
        public final void write(final IByteOutputStream out) throws IOException
        {
            out.writeInt(size);
            out.writeInt(flags);
            out.writeInt(height);
            out.writeInt(width);
            out.writeInt(pitchOrLinearSize);
            out.writeInt(depth);
            out.writeInt(mipmapCount);
            out.writeInts(reserved, 0, 11);
            DdsPixelFormat pf = pixelFormat;
            out.writeInt(pf.size);
            out.writeInt(pf.flags);
            out.writeInt(pf.fourCC);
            out.writeInt(pf.rgbBitCount);
            out.writeInt(pf.redMask);
            out.writeInt(pf.greenMask);
            out.writeInt(pf.blueMask);
            out.writeInt(pf.alphaMask);
            out.writeInt(caps);
            out.writeInt(caps2);
            out.writeInts(reserved2, 0, 3);
        }
    }

    private static final int DDS_FILE_MAGIC = 0x20534444;                       // "DDS "
    private static final int DDPF_ALPHAPIXELS = 0x00000001;
    private static final int DDPF_FOURCC = 0x00000004;
    private static final int DDPF_RGB = 0x00000040;

    private static final int DDSD_FLAG_CAPS = 0x00000001;
    private static final int DDSD_FLAG_HEIGHT = 0x00000002;
    private static final int DDSD_FLAG_WIDTH = 0x00000004;
    private static final int DDSD_FLAG_PITCH = 0x00000008;                      // uncompressed textures
    private static final int DDSD_FLAG_PIXELFORMAT = 0x00001000;
    private static final int DDSD_FLAG_MIPMAPCOUNT = 0x00020000;
    private static final int DDSD_FLAG_LINEARSIZE = 0x00080000;                 // compressed textures

    private static final int DDSCAPS_COMPLEX = 0x00000008;                      // when cubemap or mipmap
    private static final int DDSCAPS_MIPMAP = 0x00400000;                       // when mipmap
    private static final int DDSCAPS_TEXTURE = 0x00001000;

    private static final int DDSCAPS2_CUBEMAP = 0x00000200;
    private static final int DDSCAPS2_CUBEMAP_POSITIVEX = 0x00000400;
    private static final int DDSCAPS2_CUBEMAP_NEGATIVEX = 0x00000800;
    private static final int DDSCAPS2_CUBEMAP_POSITIVEY = 0x00001000;
    private static final int DDSCAPS2_CUBEMAP_NEGATIVEY = 0x00002000;
    private static final int DDSCAPS2_CUBEMAP_POSITIVEZ = 0x00004000;
    private static final int DDSCAPS2_CUBEMAP_NEGATIVEZ = 0x00008000;
    /**
     * Any bit of this set in caps2 makes readTexture treat the file as a six-face cube map.
     */
    private static final int DDSCAPS2_ALL_FACES = DDSCAPS2_CUBEMAP
            | DDSCAPS2_CUBEMAP_POSITIVEX
            | DDSCAPS2_CUBEMAP_NEGATIVEX
            | DDSCAPS2_CUBEMAP_POSITIVEY
            | DDSCAPS2_CUBEMAP_NEGATIVEY
            | DDSCAPS2_CUBEMAP_POSITIVEZ
            | DDSCAPS2_CUBEMAP_NEGATIVEZ;

    /**
     * Supported Dds formats and related fourCC.
     */
    public enum DdsFormat
    {
        NoCompression(0),
        R16F(111),
        RG16F(112),
        RGBA16F(113),
        R32F(114),
        RG32F(115),
        RGBA32F(116),
        DXT1(827611204),
        DXT3(861165636),
        DXT5(894720068),
        ATI1(826889281),
        ATI2(843666497),
        ETC1(541283397),
        Unknown(-1);

        /**
         * The value stored in the pixel format's fourCC field for this format. NoCompression uses
         * 0. Unknown uses -1 and is also what get returns when nothing matches.
         */
        private final int fourCC;

        DdsFormat(final int fourCC)
        {
            this.fourCC = fourCC;
        }

        public static DdsFormat get(final int fourCC)
        {
            // Linear scan in declaration order where the first match wins; a header fourCC of 0
            // maps to NoCompression.
            for (final DdsFormat value : values())
            {
                if (value.getFourCC() == fourCC)
                {
                    return value;
                }
            }
            return Unknown;
        }

        public final int getFourCC()
        {
            return fourCC;
        }
    }

    /**
     * Swizzling schemes, identified by the rgbBitCount field of the pixel format.
     */
    public enum DdsSwizzling
    {
        NoSwizzling(0),
        xRBG(1195528824),
        xGxR(1383614328),
        xGBR(1380075384),
        RxBG(1195538514),
        RGxB(1115178834),
        RBxG(1199063634),
        A2D5(893661761),
        A2XY(1498952257);

        /**
         * The code kept in the pixel format's rgbBitCount field when a compressed texture is
         * swizzled; NoSwizzling uses 0.
         */
        private final int rgbBitCount;

        DdsSwizzling(final int rgbBitCount)
        {
            this.rgbBitCount = rgbBitCount;
        }

        public static DdsSwizzling get(final int rgbBitCount)
        {
            // Any unmatched code, including an ordinary bit count such as 32, comes back as
            // NoSwizzling.
            for (final DdsSwizzling value : values())
            {
                if (value.getRgbBitCount() == rgbBitCount)
                {
                    return value;
                }
            }
            return NoSwizzling;
        }

        public final int getRgbBitCount()
        {
            return rgbBitCount;
        }
    }

    /**
     * DDS file extensions allowed.
     *
     * @param PNG unused.
     * @return extensions: dds
     */
    @Override
    public String[] getExtensions(final boolean PNG)
    {
        // Always the single dds extension; the flag does not affect the result.
        return new String[] { DDS_EXT };
    }

    /**
     * Checking allowance on reading by stream extension.
     *
     * @param stream streaming
     * @return true if .dds allowed
     */
    @Override
    public boolean isReadSupported(final Stream stream)
    {
        // Support is decided from the stream's extension alone, case-insensitively, without
        // looking at the content. The magic is checked only when read runs.
        return DDS_EXT.equalsIgnoreCase(stream.getExtension());
    }

    /**
     * Checking allowance on writing by stream extension.
     *
     * @param stream handling
     * @return true if reading
     */
    @Override
    public boolean isWriteSupported(final Stream stream)
    {
        // Writing is accepted for exactly the same extensions as reading.
        return isReadSupported(stream);
    }

    /**
     * Flip policy: default is to flip.
     *
     * @return flip policy
     */
    protected boolean isAllowFlip()
    {
        // Subclasses can override this to turn off vertical flipping. readTexture and writeTexture
        // both consult it, so an override changes reading and writing together.
        return true;
    }

    /**
     * Read format
     *
     * @param stream streamed
     * @param header to set
     * @return read data
     * @throws IOException to handle
     */
    protected byte[] read(final Stream stream, final DdsHeader header) throws IOException
    {
        // Returns the whole payload after the header as one array and fills the header object as a
        // side effect. Ints are read in the platform's native byte order.
        byte[] data;
        try (
                final InputStream is = stream.open();
                final IByteInputStream in = IByteInputStream.of(is, ByteOrder.nativeOrder());
        )
        {
            // The magic is checked before the header is parsed, so a non-DDS stream fails with
            // this message rather than with the pixel-format size error.
            if (in.readInt() != DDS_FILE_MAGIC)
            {
                throw new IOException("Not a DDS file");
            }
            header.read(in);
            // Everything after the 128 bytes of magic and header, for all faces and levels
            // together, lands in one array.
            data = in.readFully();
        }
        finally
        {
            // The stream object is closed here as well as the opened input, even when the magic or
            // header check throws.
            stream.close();
        }
        return data;
    }

    @Override
    public ITexture readTexture(final Stream stream) throws IOException
    {
        // Reads the header and payload, validates the dimensions, builds a texture for the fourCC,
        // then flips it and sets its channel modes. When float or uncompressed data is too short
        // it returns null rather than throwing; an unknown fourCC throws.
        final DdsHeader header = new DdsHeader();
        byte[] data = read(stream, header);

        // Without the mipmap-count flag the header count is ignored and one level is assumed, so a
        // file whose flag is clear but whose count is 9 loads with 1 level.
        int mipmapCount = (header.flags & DDSD_FLAG_MIPMAPCOUNT) != 0 ? header.mipmapCount : 1;
        final int width = header.width;
        final int height = header.height;
        if (width <= 0 || height <= 0 || mipmapCount < 0)
        {
            throw new IOException("Invalid DDS dimensions.");
        }
        final DdsFormat format = DdsFormat.get(header.pixelFormat.fourCC);
        // Any face bit counts, so a partial cube is still loaded as six faces.
        final boolean isCubeMap = (header.caps2 & DDSCAPS2_ALL_FACES) != 0;
        // Cube maps and ETC1 skip the flip here, matching the same test in writeTexture, so a
        // texture written and then read back keeps its orientation.
        final boolean flip = isAllowFlip()  // CUBE_MAP not handled for flipping
                && !isCubeMap
                && format != DdsFormat.ETC1;
        final int numTextures = isCubeMap ? 6 : 1;
        // Used only by the float and uncompressed textures; the block-compressed classes receive
        // no alpha flag.
        final boolean hasAlpha = (header.pixelFormat.flags & DDPF_ALPHAPIXELS) != 0;

        ITexture decoded = null;
        switch (format)
        {
            case DXT1:
                decoded = new TextureDXT1(width, height, numTextures, mipmapCount, data);
                break;
            case DXT3:
                decoded = new TextureDXT3(width, height, numTextures, mipmapCount, data);
                break;
            case DXT5:
                // DXT5 and ATI2 get the swizzling code from rgbBitCount; the other compressed
                // formats ignore that field.
                decoded = new TextureDXT5(width, height, numTextures, mipmapCount, data, DdsSwizzling.get(header.pixelFormat.rgbBitCount));
                break;
            case ATI1:
                decoded = new TextureATI1(width, height, numTextures, mipmapCount, data);
                break;
            case ATI2:
                decoded = new TextureATI2(width, height, numTextures, mipmapCount, data, DdsSwizzling.get(header.pixelFormat.rgbBitCount));
                break;
            case ETC1:
                decoded = new TextureEtc1(width, height, numTextures, mipmapCount, data);
                break;
            case R16F:
            case RG16F:
            case RGBA16F:
            case R32F:
            case RG32F:
            case RGBA32F:
                // Each float format fixes both the component size and the channel count; RG16F,
                // for example, gives 16 bits and 2 channels, so 4 bytes per pixel.
                int pixelBitSize = 0;
                int numChannels = 0;

                switch (format)
                {
                    case R16F:
                        pixelBitSize = 16;
                        numChannels = 1;
                        break;
                    case RG16F:
                        pixelBitSize = 16;
                        numChannels = 2;
                        break;
                    case RGBA16F:
                        pixelBitSize = 16;
                        numChannels = 4;
                        break;
                    case R32F:
                        pixelBitSize = 32;
                        numChannels = 1;
                        break;
                    case RG32F:
                        pixelBitSize = 32;
                        numChannels = 2;
                        break;
                    case RGBA32F:
                        pixelBitSize = 32;
                        numChannels = 4;
                        break;
                }

                final int bytesPerComponent = pixelBitSize / Byte.SIZE;
                // Too little data for the declared chain leaves decoded null, so the method
                // returns null instead of throwing.
                if (!hasMipmapData(data.length, numTextures, mipmapCount, width, height, numChannels * bytesPerComponent))
                {
                    break;
                }

                // The number of bytes TextureFloat expects for all faces and levels; data shorter
                // than this also leaves decoded null.
                final int size = TextureFloat.size(pixelBitSize,  numChannels, width, height, numTextures, mipmapCount);

                if (size > data.length)
                {
                    break;
                }
                else
                {
                    // Extra bytes after the expected size make the loader drop every level but the
                    // base. A 4x4 R32F cube with 3 levels has 84 bytes per face chain and 64 bytes
                    // per base level, so face i is copied from 84*i to 64*i.
                    if (size != data.length)
                    {
                        // keep only the base level of each face
                        final byte[] buf = new byte[size];
                        final int faceSize = width * height * numChannels * bytesPerComponent;
                        // The source position steps by one face's whole mip chain, taken from
                        // getMipmapDataSize, because faces are stored one after another, each with
                        // its levels.
                        for (int srcPos = 0, i = 0; i < numTextures; srcPos += getMipmapDataSize(mipmapCount, width, height, numChannels * bytesPerComponent), ++i)
                        {
                            System.arraycopy(data, srcPos, buf, faceSize * i, faceSize);
                        }
                        // From here on the texture holds a single level, whatever the header count
                        // said.
                        mipmapCount = 1;
                        data = buf;
                    }
                }
                decoded = new TextureFloat(pixelBitSize, numChannels, width, height, hasAlpha, numTextures, mipmapCount, data);
                break;
            // No compression
            case NoCompression:
                // Bytes per pixel come from rgbBitCount, so 32 bits give 4 and 24 give 3.
                final int bytesPerPixel = header.pixelFormat.rgbBitCount / Byte.SIZE;
                if (!hasMipmapData(data.length, numTextures, mipmapCount, width, height, bytesPerPixel))
                {
                    break;
                }
                // Expected bytes for all faces and levels at this pixel size. Short and long data
                // are then handled by the same rules as in the float path.
                final int sizeNoCompression = TextureByte.size(bytesPerPixel, width, height, 1, numTextures, mipmapCount);
                // not enough data or unknown bytes per pixel
                if (sizeNoCompression > data.length)
                {
                    break;
                }
                else
                {
                    // Longer data is trimmed the same way as in the float path: only the base
                    // level of each face is kept, with faces taken one full chain apart.
                    if (sizeNoCompression != data.length)
                    {
                        // keep only the base level of each face
                        final byte[] buf = new byte[sizeNoCompression];
                        final int faceSize = width * height * bytesPerPixel;
                        for (int srcPos = 0, i = 0; i < numTextures; srcPos += getMipmapDataSize(mipmapCount, width, height, bytesPerPixel), ++i)
                        {
                            System.arraycopy(data, srcPos, buf, faceSize * i, faceSize);
                        }
                        mipmapCount = 1;
                        data = buf;
                    }
                }
                // The texture is built before the channel reorder below, which then edits data in
                // place at offsets taken from this texture.
                decoded = new TextureByte(bytesPerPixel, width, height, 1, hasAlpha, numTextures, mipmapCount, data);

                {
                    // reorder channels to r, g, b when the masks differ
                    boolean needSwap = (header.pixelFormat.flags & DDPF_RGB) != 0 && bytesPerPixel >= 3;
                    // A reorder is needed only for RGB-flagged pixels of 3 or more bytes whose
                    // masks differ from the red 0xFF, green 0xFF00, blue 0xFF0000 layout that set
                    // writes. For 4-byte pixels flagged with alpha, the alpha mask is tested as
                    // well.
                    needSwap = needSwap && (header.pixelFormat.redMask != 0xFF || header.pixelFormat.greenMask != 0xFF00
                                            || header.pixelFormat.blueMask != 0x00FF0000
                                            || (bytesPerPixel >= 4 && ((header.pixelFormat.flags & DDPF_ALPHAPIXELS) != 0) // alpha pixels exist
                                                                   && header.pixelFormat.alphaMask != 0x00FF0000
                                               )
                              );
                    // Each mask must map to a byte inside the pixel, so a 3-byte pixel with a mask
                    // that maps to byte 3 is left as it is.
                    needSwap = needSwap && DdsPixelFormat.getChannelIndex(header.pixelFormat.redMask) < bytesPerPixel
                               && DdsPixelFormat.getChannelIndex(header.pixelFormat.greenMask) < bytesPerPixel
                               && DdsPixelFormat.getChannelIndex(header.pixelFormat.blueMask) < bytesPerPixel;
                    if (needSwap)
                    {
                        // For a BGRA file, red 0x00ff0000 gives r0 = 2, green 0xff00 gives g0 = 1
                        // and blue 0xff gives b0 = 0. Bytes (B, G, R, A) therefore become (R, G,
                        // B, A), and the alpha byte is never moved.
                        final int r0 = DdsPixelFormat.getChannelIndex(header.pixelFormat.redMask);
                        final int g0 = DdsPixelFormat.getChannelIndex(header.pixelFormat.greenMask);
                        final int b0 = DdsPixelFormat.getChannelIndex(header.pixelFormat.blueMask);
                        for (int i = 0; i < numTextures; ++i)
                        {
                            int w = width;
                            int h = height;
                            for (int level = 0; level < mipmapCount; level++)
                            {
                                // The start of each face and level comes from the texture, while
                                // the dimensions are halved per level below.
                                int index = decoded.getOffsetInBytes(i, level);
                                final int size0 = w * h;
                                for (int j = 0; j < size0; ++j)
                                {
                                    final int index0 = index + j * bytesPerPixel;
                                    // All three source bytes are read before any write, so
                                    // overlapping positions such as r0 = 2 and b0 = 0 swap
                                    // correctly in place.
                                    final byte tmp_r = data[index0 + r0];
                                    final byte tmp_g = data[index0 + g0];
                                    final byte tmp_b = data[index0 + b0];
                                    data[index0] = tmp_r;
                                    data[index0 + 1] = tmp_g;
                                    data[index0 + 2] = tmp_b;
                                }
                                // Level dimensions halve and stop at 1, the same rule the size
                                // helpers use; 5x1 goes to 2x1, then 1x1.
                                w = MathFunc.max(w / 2, 1);
                                h = MathFunc.max(h / 2, 1);
                            }
                        }
                    }
                }
                break;
            default:
                // Unknown, and any other format without a case, ends the read with this error,
                // which shows the fourCC in hex.
                throw new IOException("FourCC not supported: 0x" + Integer.toHexString(header.pixelFormat.fourCC));
        }

        // decoded is null only when float or uncompressed data was too short; null is then
        // returned without flipping.
        if (decoded != null)
        {
            if (flip)
            {
                // Flips top to bottom only, never left to right.
                decoded.flip(false, true);
            }

            decoded.setChannelMode(header.rgb, header.alpha);
        }

        return decoded;
    }

    /**
     * Hook to store the channel modes of the texture being written.
     *
     * @param handling texture written.
     * @param original source texture.
     */
    protected void storeChannelModes(final ITexture handling, final ITexture original)
    { }

    /**
     * Image write by means of stored image utils parameters.
     *
     * @param param handling for image informations.
     * @param header DdsHeader for Dds.
     * @param img    writing.
     * @param data   writing.
     * @throws IOException on i/o error.
     */
    protected void write(final TextureWriterParam param, final DdsHeader header, final ITexture img, final byte[] data) throws IOException
    {
        // Writes the magic, then the header, then the texel bytes, all through one output that is
        // closed when the block ends. Subclasses can override this to write differently.
        try (
                final OutputStream os = param.stream.openOut();
                final IByteOutputStream out = IByteOutputStream.of(os);
        )
        {
            out.writeInt(DDS_FILE_MAGIC);
            header.write(out);
            out.writeBytes(data, 0, data.length);
        }
    }

    @Override
    public final void writeTexture(final TextureWriterParam param, final ITexture img) throws IOException
    {
        // Chooses the target format, decides whether to compress, convert or keep the image,
        // applies the flip, then writes a header built from the result. Flips happen on a clone,
        // on a copy or inside compression, never by calling flip on img itself.
        final DdsFormat format = TextureUtils.getFormat(img);
        DdsFormat fmt = param.ddsFormat;
        DdsSwizzling swiz = param.ddsSwizzling;
        boolean compress;
        boolean copy;
        // With no requested format, float sources keep their float format uncompressed, and
        // everything else goes through the default-compression choice.
        if (fmt == null)
        {
            switch (format)
            {
                case R16F:
                case RG16F:
                case RGBA16F:
                case R32F:
                case RG32F:
                case RGBA32F:
                    fmt = format;
                    swiz = DdsSwizzling.NoSwizzling;
                    compress = false;
                    copy = false;
                    break;
                default:
                    // The desktop defaults are ATI1 for one-channel images without alpha, DXT1 for
                    // other images without alpha, and DXT5 for images with alpha. With the GLES
                    // option, images without alpha get ETC1 and images with alpha stay
                    // uncompressed.
                    if (param.useDefaultCompression)
                    {
                        if (!param.openGLEsCompression)
                        {
                            if (!img.hasAlpha())
                            {
                                if (img.getNumChannels() == 1)
                                {
                                    fmt = DdsFormat.ATI1;
                                }
                                else
                                {
                                    fmt = DdsFormat.DXT1;
                                }
                            }
                            else
                            {
                                fmt = DdsFormat.DXT5;
                            }
                        }
                        else if (!img.hasAlpha())
                        {
                            fmt = DdsFormat.ETC1;
                        }
                        else
                        {
                            fmt = DdsFormat.NoCompression;
                        }
                    }
                    else
                    {
                        fmt = DdsFormat.NoCompression;
                    }

                    // copy marks an uncompressed target whose source is in some other format, so
                    // the source is converted through TextureUtils.copy rather than written as is.
                    compress = fmt != DdsFormat.NoCompression;
                    copy = !compress && format != DdsFormat.NoCompression;
            }
        }
        else
        {
            switch (fmt)
            {
                case R16F:
                case RG16F:
                case RGBA16F:
                case R32F:
                case RG32F:
                case RGBA32F:
                    compress = false;
                    // Float targets are never block-compressed. A source in a different
                    // non-uncompressed format is converted by copy, while an uncompressed source,
                    // or one already in this float format, is written as it stands.
                    copy = format != fmt && format != DdsFormat.NoCompression;
                    break;
                default:
                    compress = fmt != DdsFormat.NoCompression;
                    copy = !compress && format != DdsFormat.NoCompression;
            }
        }

        // check direction
        final boolean flip = isAllowFlip()
                // CUBE_MAP not handled for flipping
                && img.getNumTextures() != 6
                && fmt != DdsFormat.ETC1;

        try
        {
            ITexture dds;
            // The flip decided above follows the rule used on read: no flip for six-face textures
            // or ETC1, or when isAllowFlip is false.
            if (compress)
            {
                // The flip is folded into compression through invertY, which reads the source rows
                // bottom-up instead of flipping the result.
                dds = compress(img, fmt, swiz, flip);
            }
            else if (copy)
            {
                // The converted copy is flipped afterwards when needed.
                dds = TextureUtils.copy(img);
                if (flip)
                {
                    dds.flip(false, true);
                }
            }
            else if (flip)
            {
                // Cloned so that the flip does not change the caller's texture.
                dds = img.clone();
                dds.flip(false, true);
            }
            else
            {
                // With no conversion and no flip, the caller's texture is written directly.
                dds = img;
            }

            // store channel modes
            storeChannelModes(dds, img);

            // The header is derived from the texture actually written, so its format, sizes and
            // swizzling code match the bytes from getRaw.
            final DdsHeader header = new DdsHeader();
            header.set(dds);
            write(param, header, dds, dds.getRaw());
        }
        catch (UnsupportedOperationException | IllegalArgumentException e)
        {
            // Unsupported formats and argument errors raised during conversion reach the caller as
            // IOException.
            throw ParserUtils.toIOException(e);
        }
    }

    /**
     * Bytes in one face's full chain at a fixed pixel size, halving each dimension down to 1. For
     * 8x4 with 3 levels and 4 bytes per pixel: 128 + 32 + 8 = 168.
     */
    private static final int getMipmapDataSize(final int mipmapCount, int width, int height, int bytesPerPixel)
    {
        int res = 0;
        for (int i = 0; i < mipmapCount; ++i)
        {
            res += width * height * bytesPerPixel;
            width = MathFunc.max(width / 2, 1);
            height = MathFunc.max(height / 2, 1);
        }
        return res;
    }

    /**
     * Tells whether the available bytes cover all levels of all faces at the given pixel size,
     * summing in long so that products of large dimensions don't wrap as int. A 4x4 texture with 2
     * levels, 4 bytes per pixel and 6 faces needs (64 + 16) * 6 = 480 bytes.
     */
    private static final boolean hasMipmapData(final int available, final int numTextures, final int mipmapCount, int width, int height, final int bytesPerPixel)
    {
        // A negative pixel size, which comes from a negative rgbBitCount, fails at once.
        if (bytesPerPixel < 0)
        {
            return false;
        }
        long total = 0;
        for (int i = 0; i < mipmapCount; ++i)
        {
            final long levelPixels = (long) width * height;
            // A level with more pixels than there are bytes is rejected before any multiply, which
            // also keeps the later products small.
            if (levelPixels > available)
            {
                return false;
            }
            total += levelPixels * bytesPerPixel;
            // Checked after every level, so the loop stops at the first level where the running
            // chain times the face count exceeds what is available.
            if (total * numTextures > available)
            {
                return false;
            }
            width = MathFunc.max(width / 2, 1);
            height = MathFunc.max(height / 2, 1);
        }
        return true;
    }

    /**
     * Packs the channels with red in the low byte and alpha in the high byte, the same order
     * compress reads from getColor and the block encoders unpack.
     */
    private static final int packRgbaImage(final int r, final int g, final int b, final int a)
    {
        return (r & 0xff) | ((g & 0xff) << 8) | ((b & 0xff) << 16) | ((a & 0xff) << 24);
    }

    /**
     * Compressing.
     *
     * @param input       compressing.
     * @param format      of compression.
     * @param swizzling   of swizzling.
     * @param invertY     invert y policy.
     * @return compressed texture
     */
    public static final ITextureCompressed compress(final ITexture input, final DdsFormat format, final DdsSwizzling swizzling, final boolean invertY)
    {
        // Builds a block-compressed copy of a texture in the given format. It returns null for
        // non-block formats or for a swizzling that TextureUtils rejects, and returns the input
        // itself when it already has that format and swizzling. With invertY the rows are read
        // bottom-up, which yields a vertically flipped result.
        boolean attributesOk;
        switch (format)
        {
            case DXT1:
            case DXT3:
            case DXT5:
            case ATI1:
            case ATI2:
            case ETC1:
                attributesOk = TextureUtils.isValidSwizzling(format, swizzling);
                break;
            default:
                attributesOk = false;
        }
        if (!attributesOk)
        {
            return null;
        }

        // Already in the target form: nothing is encoded, and the input is cloned only when a flip
        // is wanted, so the input is left unchanged.
        if (TextureUtils.getFormat(input) == format && TextureUtils.getSwizzling(input) == swizzling)
        {
            ITextureCompressed output = (ITextureCompressed) input;
            if (invertY)
            {
                output = (ITextureCompressed) ((ITexture) output).clone();
                output.flip(false, true);
            }
            return output;
        }

        final int num = input.getNumTextures();
        final int levels = input.getNumLevels();
        final int width = input.getWidth();
        final int height = input.getHeight();
        final BlockEncoder encoder = new BlockEncoder(format);

        // Blocks are summed over all levels first so that one output array can hold everything. A
        // 10x6 DXT1 texture with 2 levels gives 3x2 blocks * 8 bytes = 48, then 5x3 gives 2x1
        // blocks * 8 = 16, for 64 bytes per face.
        int outputSize = 0;
        int w = width;
        int h = height;
        for (int i = 0; i < levels; i++)
        {
            final int blockCountX = (w + 3) / 4;
            final int blockCountY = (h + 3) / 4;
            outputSize += blockCountX * blockCountY * encoder.getBlockSize() * num;
            w = MathFunc.max(w / 2, 1);
            h = MathFunc.max(h / 2, 1);
        }
        // encoder.pixelOffset starts at 0 and every encode call below advances it, so the blocks
        // land one after another in this array.
        encoder.output = new byte[outputSize];

        // The output order is face, then level, then block rows top to bottom, then blocks left to
        // right, matching the sizes summed above.
        for (int texture = 0; texture < num; ++texture)
        {
            w = width;
            h = height;

            for (int level = 0; level < levels; ++level)
            {
                final int blockCountX = (w + 3) / 4;
                final int blockCountY = (h + 3) / 4;

                for (int j = 0; j < blockCountY; j++)
                {
                    for (int i = 0; i < blockCountX; i++)
                    {
                        for (int py = 0; py < 4; py++)
                        {
                            for (int px = 0; px < 4; px++)
                            {
                                final int x = i * 4 + px;
                                final int y = j * 4 + py;
                                // With invertY, source row h-1-y feeds block row y, so for h = 6
                                // the first row encoded is source row 5.
                                final int destY = invertY ? h - 1 - y : y;

                                int pixel;
                                // Texels past the right or bottom edge of a partial block are
                                // encoded as 0; with invertY, a row past the bottom shows up as a
                                // negative source row.
                                if (x >= w || destY < 0 || destY >= h)
                                {
                                    pixel = 0;
                                }
                                else
                                {
                                    pixel = input.getColor(texture, level, x, destY, 0);
                                    // Swizzling moves channels before encoding so that the block
                                    // encoders find them in the slots they compress. xGxR, for
                                    // example, places red in alpha and green in green, and DXT5
                                    // then encodes red in its alpha block.
                                    if (swizzling != DdsSwizzling.NoSwizzling)
                                    {
                                        final int r = pixel & 0x000000FF;
                                        final int g = (pixel >>> 8) & 0x000000FF;
                                        final int b = (pixel >>> 16) & 0x000000FF;
                                        final int a = (pixel & 0xFF000000) >>> 24;
                                        switch (swizzling)
                                        {
                                            case A2D5:
                                            case xGxR:
                                            {
                                                pixel = packRgbaImage(0, g, 0, r);
                                                break;
                                            }
                                            case RxBG:
                                            {
                                                pixel = packRgbaImage(r, 0, b, g);
                                                break;
                                            }
                                            case RBxG:
                                            {
                                                pixel = packRgbaImage(r, b, 0, g);
                                                break;
                                            }
                                            case RGxB:
                                            {
                                                pixel = packRgbaImage(r, g, 0, b);
                                                break;
                                            }
                                            case xGBR:
                                            {
                                                pixel = packRgbaImage(0, g, b, r);
                                                break;
                                            }
                                            case xRBG:
                                            {
                                                pixel = packRgbaImage(0, r, b, g);
                                                break;
                                            }
                                            case A2XY:
                                            {
                                                // A2XY swaps red and green and keeps blue and alpha.
                                                pixel = packRgbaImage(g, r, b, a);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Pixels are stored row-major within the block: pixel (px, py)
                                // sits at py * 4 + px.
                                encoder.pixels[(py << 2) + px] = pixel;
                            }
                        }

                        // Each format writes its block at encoder.pixelOffset and advances the
                        // offset by getBlockSize: 16 bytes for DXT3, DXT5 and ATI2, and 8 for the
                        // rest.
                        switch (encoder.format)
                        {
                            case DXT1:
                                encoder.encodeColorBlock();
                                break;
                            case DXT3:
                            {
                                // 4-bit alpha per pixel, even pixel in the low nibble
                                for (int offset = 0, pz = 0; pz < 4; pz++)
                                {
                                    // Takes the top 4 bits of each alpha; even pixels go in the
                                    // low nibble and odd ones move to the high nibble. Alphas 0x8F
                                    // and 0x3A give 0x8 and 0x30, stored as the byte 0x38.
                                    final int p0 = (encoder.pixels[offset] & 0xF0000000) >>> 28;
                                    final int p1 = (encoder.pixels[offset + 1] & 0xF0000000) >>> 24;
                                    final int p2 = (encoder.pixels[offset + 2] & 0xF0000000) >>> 28;
                                    final int p3 = (encoder.pixels[offset + 3] & 0xF0000000) >>> 24;
                                    encoder.output[encoder.pixelOffset++] = (byte) (p0 | p1);
                                    encoder.output[encoder.pixelOffset++] = (byte) (p3 | p2);
                                    offset += 4;
                                }
                                encoder.encodeColorBlock();
                                break;
                            }
                            case DXT5:
                                // DXT5 writes the 8-byte alpha block from channel 3, then the
                                // 8-byte color block.
                                encoder.encodeAlphaBlock(3);
                                encoder.encodeColorBlock();
                                break;
                            case ATI1:
                                // ATI1 encodes only the red channel, as an alpha-style block.
                                encoder.encodeAlphaBlock(0);
                                break;
                            case ATI2:
                                // ATI2 writes green first, then red, each as its own 8-byte block.
                                encoder.encodeAlphaBlock(1);
                                encoder.encodeAlphaBlock(0);
                                break;
                            case ETC1:
                                // ETC1 blocks are encoded by TextureEtc1 at pixelOffset, and the
                                // offset is advanced here by the 8-byte block size.
                                TextureEtc1.encodeBlock(encoder.output, encoder.pixelOffset, encoder.pixels);
                                encoder.pixelOffset += encoder.getBlockSize();
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                }
                w = MathFunc.max(w / 2, 1);
                h = MathFunc.max(h / 2, 1);
            }
        }

        // The encoded bytes are wrapped with the source dimensions, face count and level count;
        // DXT5 and ATI2 also keep the swizzling.
        switch (format)
        {
            case DXT1:
                return new TextureDXT1(width, height, num, levels, encoder.output);
            case DXT3:
                return new TextureDXT3(width, height, num, levels, encoder.output);
            case DXT5:
                return new TextureDXT5(width, height, num, levels, encoder.output, swizzling);
            case ATI1:
                return new TextureATI1(width, height, num, levels, encoder.output);
            case ATI2:
                return new TextureATI2(width, height, num, levels, encoder.output, swizzling);
            case ETC1:
                return new TextureEtc1(width, height, num, levels, encoder.output);
            default:
                return null;
        }
    }

    /**
     * Decodes the alpha of texel (x, y) from the 8-byte DXT3 alpha block at tileOffset and returns
     * it in bits 24-31 of an int.
     */
    public static int getTileTexelA_DXT3(final byte[] buffer, final int tileOffset, final int x, final int y)
    {
        final int ix = (y << 2) + x;

        // Two texels share each byte, and odd texel indices take the high nibble, matching how
        // compress packs them.
        final int q = ix / 2;
        final boolean componentSearched = (ix % 2) != 0;

        // Build alpha value from bits
        final byte mappedAlphas = buffer[tileOffset + q];
        int a;
        if (componentSearched)
        {
            // 4 first bits
            a = mappedAlphas & 0xF0;
        }
        else
        {
            // 4 last bits
            a = ((mappedAlphas & 0x0F) << 4);
        }
        // Repeats the nibble in both halves so that 4 bits stretch over 0-255: nibble 0xA gives
        // 0xAA and 0xF gives 0xFF.
        a = a | (a >> 4);

        return a << 24;
    }

    /**
     * Decodes the alpha of texel (x, y) from a DXT5 alpha block made of two endpoint bytes, then
     * 48 bits of 3-bit indices. The first 8 texels use the first 3 index bytes and the rest use
     * the next 3.
     */
    public static int getTileTexelA_DXT5(final byte[] buffer, final int tileOffset, final int x, final int y)
    {
        final int a0 = buffer[tileOffset] & 0xff;
        final int a1 = buffer[tileOffset + 1] & 0xff;

        final int offset = tileOffset + 2;
        // Row-major texel index from 0 to 15; (2, 1) gives 6.
        int idx = (x + (y << 2)); // x + 4 * y

        int bits;
        int comp;

        if (idx < 8)
        {
            // This is in the first 3 bytes
            bits = ((buffer[offset] & 0xff)) | ((buffer[offset + 1] & 0xff) << 8);
            // The third byte is combined below as bits 16-23, making a 24-bit little-endian value
            // of eight 3-bit indices.
            comp = buffer[offset + 2];
        }
        else
        {
            // This is in the second 3 bytes
            idx -= 8;
            bits = (buffer[offset + 3] & 0xff) | ((buffer[offset + 4] & 0xff) << 8);
            comp = buffer[offset + 5];
        }

        // Build alpha value from bits
        comp = (comp & 0xff) << 16;
        bits |= comp;
        // Each texel uses 3 bits; texel 10 is index 2 of the second half, so it occupies bits 6-8
        // of that 24-bit value.
        bits >>= (idx * 3);
        bits &= 0x7;

        // p is overwritten with the palette entry, using the same eight- or six-value rules as
        // encoding.
        final AlphaEndpoint p = new AlphaEndpoint(a0);
        final AlphaEndpoint q = new AlphaEndpoint(a1);
        p.interpolate(p, q, bits);
        return p.value << 24;
    }

    /**
     * Decodes texel (x, y) of an 8-byte DXT color block at offset. The block holds two
     * little-endian 565 endpoints, then one index byte per row with 2 bits per texel. The result
     * is an opaque pixel with red in the low byte.
     */
    public static int getTileTexelRGB(final byte[] rgbDataOffset, final int offset, final int x, final int y)
    {
        // The shift sign-extends the high byte, but the cast to short keeps only the low 16 bits,
        // and Color565 masks each field.
        final short color0 = (short) ((rgbDataOffset[offset] & 0xFF) | (rgbDataOffset[offset + 1] << 8));
        final short color1 = (short) ((rgbDataOffset[offset + 2] & 0xFF) | (rgbDataOffset[offset + 3] << 8));

        // The four indices of row y sit in byte 4 + y, with texel x in bits 2x and 2x+1.
        final int b = rgbDataOffset[offset + 4 + y];
        final int q = (b >> (x << 1)) & 0x3;
        final Color565 c0 = new Color565(color0);
        final Color565 c1 = new Color565(color1);
        c0.interpolate(c0, c1, q);
        // Each field is moved to the top of its 8-bit channel: red 31 becomes 248, and green 63
        // becomes 252 in bits 8-15. Alpha is forced to 255.
        return 0xFF000000 | c0.blue << 19 | c0.green << 10 | c0.red << 3;
    }

    /**
     * Compression Block helper definitions.
     */
    static final class BlockEncoder
    {
        /**
         * Selects which encoders run and the block size; it is assigned only in the constructor.
         */
        DdsFormat format;

        /**
         * Working buffers reused for every block, so no objects are created per block.
         */
        private Color565[] colors;      // 16
        private AlphaEndpoint[] alphas; // 16

        private Color565[] palette;     // 4
        private AlphaEndpoint[] alphaPalette; // 8

        private byte[] colorIndices;        // 4
        private byte[] alphaIndices;        // 6

        /**
         * The positions within the current block of the two endpoints chosen by the last call to
         * encodeColorBlock or selectEndpoints.
         */
        private int primaryIndex, secondaryIndex;

        /**
         * Packed RGBA of the current 4x4 block with red in the low byte, filled by compress before
         * each encode call.
         */
        public final int[] pixels; // 16

        /**
         * The next write position in output; every encode call advances it by the bytes it writes.
         */
        int pixelOffset;
        public byte[] output;

        /**
         * Preallocates all working objects once. Formats without a block encoder throw
         * UnsupportedOperationException here.
         */
        public BlockEncoder(final DdsFormat format)
        {
            pixels = new int[16];
            colors = new Color565[16];
            alphas = new AlphaEndpoint[16];

            palette = new Color565[4];
            colorIndices = new byte[4];

            alphaPalette = new AlphaEndpoint[8];
            alphaIndices = new byte[6];

            this.format = format;
            switch (format)
            {
                case DXT1:
                case DXT3:
                case DXT5:
                case ATI1:
                case ATI2:
                case ETC1:
                    for (int i = 0; i < colors.length; i++)
                    {
                        colors[i] = new Color565();
                    }

                    for (int i = 0; i < alphas.length; i++)
                    {
                        alphas[i] = new AlphaEndpoint(0);
                    }

                    for (int i = 0; i < palette.length; i++)
                    {
                        palette[i] = new Color565();
                    }

                    for (int i = 0; i < alphaPalette.length; i++)
                    {
                        alphaPalette[i] = new AlphaEndpoint(0);
                    }
                    break;
                default:
                    throw new UnsupportedOperationException(format + " not yet supported, contact support.");
            }
        }

        /**
         * Fills alphaPalette from the two endpoints, then gives each of the 16 values its nearest
         * palette index. The first 8 indices are packed into 3 bytes and the last 8 into the next
         * 3.
         */
        private final void encodeAlphaIndices(final AlphaEndpoint[] pixels, final int primaryIndex, final int secondaryIndex)
        {
            this.primaryIndex = primaryIndex;
            this.secondaryIndex = secondaryIndex;

            final AlphaEndpoint p0 = pixels[primaryIndex];
            final AlphaEndpoint p1 = pixels[secondaryIndex];

            for (int i = 0; i < alphaPalette.length; i++)
            {
                // With the maximum as p0, the eight-value mode applies. Equal endpoints fall into
                // the six-value mode, whose last two entries are 0 and 255.
                alphaPalette[i].interpolate(p0, p1, i);
            }

            int f0 = 0;
            int f1 = 0;
            for (int i = 0; i < 8; i++)
            {
                final int h = i * 3; // 3 bits per index, 8 indices per 24-bit half block
                final AlphaEndpoint pixel = pixels[i + 0];
                final AlphaEndpoint pixelAlt = pixels[i + 8];

                int mn = Integer.MAX_VALUE;
                int q0 = 0;
                int q1 = 0;
                int mn2 = Integer.MAX_VALUE;

                // Ties keep the lower palette index, since only a strictly smaller distance
                // replaces the current best.
                for (int j = 0; j < 8; j++)
                {
                    final AlphaEndpoint c = alphaPalette[j];
                    final int d = pixel.squaredDistance(c);
                    final int m = pixelAlt.squaredDistance(c);
                    if (d < mn)
                    {
                        q0 = j;
                        mn = d;
                    }
                    if (m < mn2)
                    {
                        q1 = j;
                        mn2 = m;
                    }
                }

                q0 = (q0 & 0x07);
                q1 = (q1 & 0x07);

                // The 3-bit index of texel i goes to bits 3i to 3i+2; texel 2, for example, lands
                // at bits 6-8.
                f0 |= (q0 << h);
                f1 |= (q1 << h);
            }

            // Each 24-bit value is stored low byte first: f0 into bytes 0-2 and f1 into bytes 3-5.
            for (int j = 0; j < 3; j++)
            {
                final int l = j << 3; // linear, word is 8bits long
                alphaIndices[j] = (byte) ((f0 >> l));
                alphaIndices[j + 3] = (byte) ((f1 >> l));
            }
        }

        /**
         * Selects minimum and maximum from alphas. Stores minimum and maximum indices.
         *
         * @param p pixel to select.
         */
        private final void selectEndpoints(final AlphaEndpoint[] p)
        {
            // Scans for the first largest and first smallest value, then encodes with the largest
            // as primary and the smallest as secondary. If all 16 values are zero, both indices
            // stay 0.
            int min = Integer.MAX_VALUE;
            int b0 = 0;
            int max = 0;
            int b1 = 0;

            for (int i = 0, sz = p.length; i < sz; i++)
            {
                final int a = p[i].value;
                if (a > max)
                {
                    max = a;
                    b1 = i;
                }
                if (a < min)
                {
                    min = a;
                    b0 = i;
                }
            }

            if (p[b1].value < p[b0].value)
            {
                // Flip min and max
                final int tmp = b0;
                b0 = b1;
                b1 = tmp;
            }

            // The primary takes the maximum, so whenever the values differ, primary > secondary
            // gives the eight-value palette.
            encodeAlphaIndices(p, b1, b0);
        }

        /**
         * Bytes per block: 16 for formats made of two 8-byte parts, 8 otherwise.
         */
        public final int getBlockSize()
        {
            switch (format)
            {
                case DXT3:
                case DXT5:
                case ATI2:
                    return 16;
                case DXT1:
                case ATI1:
                case ETC1:
                    return 8;
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Encodes the 16 pixels as an 8-byte color block. The endpoints are the brightest pixel
         * and the pixel farthest from it, the larger 565 value goes first, and each pixel takes
         * the nearest of the four palette colors.
         */
        final void encodeColorBlock()
        {
            for (int i = 0; i < colors.length; i++)
            {
                final Color565 c = colors[i];
                final int p = pixels[i];
                // Keeps the top bits of each 8-bit channel, 5 for red and blue and 6 for green:
                // red 0xFF gives 31 and green 0x80 gives 32.
                c.red = (p & 0xff) >> 3 & 31;
                c.green = (p & 65280) >> 10 & 63;
                c.blue = (p & 0xff0000) >> 19 & 31;
            }

            int h, q0 = 0, q1 = 0;
            int mn = 0, mx = 0;

            // Brightness is the squared length in 565 units. Only a strictly larger value wins, so
            // in an all-black block q0 stays 0.
            for (int i = 0, sz = colors.length; i < sz; i++)
            {
                final Color565 p = colors[i];

                h = p.red * p.red + p.green * p.green + p.blue * p.blue;
                if (h > mn)
                {
                    mn = h;
                    q0 = i;
                }
            }

            // The second end is the color farthest from the first, not the darkest one: two colors
            // equally far from black, such as red and blue, are then both kept.
            for (int i = 0, sz = colors.length; i < sz; i++)
            {
                final Color565 p = colors[i];
                final int r = p.red - colors[q0].red, g = p.green - colors[q0].green, b = p.blue - colors[q0].blue;

                h = r * r + g * g + b * b;
                if (h > mx)
                {
                    mx = h;
                    q1 = i;
                }
            }

            // keep the larger 565 color as the first endpoint
            if (colors[q0].toRgb565() < colors[q1].toRgb565())
            {
                // Swaps q0 and q1 without a temporary. Differing 565 values then give the
                // four-color mode, while equal values yield the three-color palette.
                q0 += q1;
                q1 = q0 - q1;
                q0 -= q1;
            }

            primaryIndex = q0;
            secondaryIndex = q1;

            final Color565 p0 = colors[q0];
            final Color565 p1 = colors[q1];

            // Palette entries 0 and 1 are the endpoints themselves; entries 2 and 3 come from
            // Color565.interpolate.
            for (int i = 0; i < 4; i++)
            {
                palette[i].interpolate(p0, p1, i);
            }

            // Row i of the block yields index byte i, with pixel j of the row in bits 2j and 2j+1.
            for (int i = 0; i < 4; i++)
            {
                int q = 0;
                for (int j = 0; j < 4; j++)
                {
                    final Color565 p = colors[i * 4 + j];

                    q0 = 0;
                    mx = Integer.MAX_VALUE;

                    for (int k = 0; k < 4; k++)
                    {
                        final Color565 c = palette[k];
                        final int redError = (c.red - p.red);
                        final int greenError = (c.green - p.green);
                        final int blueError = (c.blue - p.blue);
                        final int dist = redError * redError + greenError * greenError + blueError * blueError;
                        // Ties keep the lower palette index.
                        if (dist < mx)
                        {
                            mx = dist;
                            q0 = k;
                        }
                    }
                    q |= (q0 & 3) << (j * 2);
                }
                colorIndices[i] = (byte) q;
            }

            // The endpoints are written as little-endian 16-bit values, primary first, followed by
            // the four row bytes, 8 bytes in all.
            final int s0 = colors[primaryIndex].toRgb565();
            final int s1 = colors[secondaryIndex].toRgb565();
            output[pixelOffset++] = (byte) s0;
            output[pixelOffset++] = (byte) (s0 >> 8);
            output[pixelOffset++] = (byte) s1;
            output[pixelOffset++] = (byte) (s1 >> 8);

            for (int i = 0; i < colorIndices.length; i++)
            {
                output[pixelOffset++] = colorIndices[i];
            }
        }

        /**
         * Encode a block from alphas.
         *
         * @param component red=0, green=1, blue=2, alpha=3
         */
        final void encodeAlphaBlock(final int component)
        {
            // Encodes one 8-bit channel of the 16 pixels as an 8-byte block of two endpoint bytes
            // followed by six index bytes. The channel is picked by byte shift; component 3 shifts
            // by 24 for alpha.
            final int shift = component << 3;
            for (int i = 0; i < 16; i++)
            {
                final int q = (pixels[i] >> shift) & 0xff;
                alphas[i].value = q;
            }

            selectEndpoints(alphas);

            // The primary, which is the block maximum, is written first, then the minimum.
            output[pixelOffset++] = (byte) (alphas[primaryIndex].value);
            output[pixelOffset++] = (byte) (alphas[secondaryIndex].value);

            for (int i = 0; i < alphaIndices.length; i++)
            {
                output[pixelOffset++] = alphaIndices[i];
            }
        }
    }

    /**
     * Single channel endpoint of an alpha block.
     */
    static final class AlphaEndpoint
    {
        /**
         * Channel value from 0 to 255.
         */
        int value;

        private AlphaEndpoint(final int value)
        {
            this.value = value;
        }

        private final void set(final AlphaEndpoint ep)
        {
            value = ep.value;
        }

        /**
         * Squared difference, used to find the nearest palette entry.
         */
        protected final int squaredDistance(final AlphaEndpoint y)
        {
            final int d = (y.value - value);
            return d * d;
        }

        /**
         * Sets this to the palette entry at index between p0 and p1. With p0 > p1, entries 2-7
         * blend over sevenths, so p0 = 210 and p1 = 0 give 180 at index 2. Otherwise entries 2-5
         * blend over fifths, and entries 6 and 7 are 0 and 255. Integer division rounds down.
         */
        final void interpolate(final AlphaEndpoint p0, final AlphaEndpoint p1, final int index)
        {
            switch (index)
            {
                case 0:
                    set(p0);
                    break;
                case 1:
                    set(p1);
                    break;
                case 2:
                    value = p0.value > p1.value ? (p0.value * 6 + p1.value) / 7 : (p0.value * 4 + p1.value) / 5;
                    break;
                case 3:
                    value = p0.value > p1.value ? (p0.value * 5 + p1.value * 2) / 7 : (p0.value * 3 + p1.value * 2) / 5;
                    break;
                case 4:
                    value = p0.value > p1.value ? (p0.value * 4 + p1.value * 3) / 7 : (p0.value * 2 + p1.value * 3) / 5;
                    break;
                case 5:
                    value = p0.value > p1.value ? (p0.value * 3 + p1.value * 4) / 7 : (p0.value + p1.value * 4) / 5;
                    break;
                case 6:
                    value = p0.value > p1.value ? (p0.value * 2 + p1.value * 5) / 7 : 0;
                    break;
                case 7:
                    value = p0.value > p1.value ? (p0.value + p1.value * 6) / 7 : 255;
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * Colors helper definitions.
     */
    static final class Color565
    {
        /**
         * Channel values in 565 units: red and blue from 0 to 31, green from 0 to 63.
         */
        int red;
        int green;
        int blue;

        /**
         * Unpacks a 565 value with red in bits 11-15, green in bits 5-10 and blue in bits 0-4;
         * 0xF800 gives red 31 with green and blue 0.
         */
        private Color565(final short rgb565)
        {
            final int r = (rgb565 & 0xF800) >> 11;
            final int g = (rgb565 & 2016) >> 5;
            final int b = rgb565 & 31;
            setRgb(r, g, b);
        }

        Color565()
        {
            red = 0;
            green = 0;
            blue = 0;
        }

        private void setRgb(final int red, final int green, final int blue)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        private void set(final Color565 ep)
        {
            red = ep.red;
            green = ep.green;
            blue = ep.blue;
        }

        /**
         * Repacks the fields, so (31, 63, 31) gives 0xFFFF; comparing these values picks the four-
         * or three-color mode.
         */
        protected final int toRgb565()
        {
            return (red << 11 | green << 5 | blue);
        }

        /**
         * Sets this to palette entry index of a DXT color block, with the mode chosen by comparing
         * the endpoints' 565 values.
         */
        final void interpolate(final Color565 p0, final Color565 p1, final int index)
        {
            switch (index)
            {
                case 0:
                    set(p0);
                    break;
                case 1:
                    set(p1);
                    break;
                case 2:
                {
                    final int r, g, b;
                    // A strictly greater p0 selects four colors, so p0 = (30, 60, 30) with p1
                    // black gives (20, 40, 20) here. Equal values take the three-color average.
                    if (p0.toRgb565() > p1.toRgb565())
                    {
                        // Four-color block: color_2 = (2 * color_0 + color_1) / 3
                        r = (p0.red * 2 + p1.red) / 3;
                        g = (p0.green * 2 + p1.green) / 3;
                        b = (p0.blue * 2 + p1.blue) / 3;
                    }
                    else
                    {
                        // Three-color block: color_2 = (color_0 + color_1) / 2
                        r = (p0.red + p1.red) / 2;
                        g = (p0.green + p1.green) / 2;
                        b = (p0.blue + p1.blue) / 2;
                    }
                    setRgb(r, g, b);
                    break;
                }
                case 3:
                {
                    final int r, g, b;
                    if (p0.toRgb565() > p1.toRgb565())
                    {
                        // Four-color block: color_3 = (color_0 + 2 * color_1) / 3
                        r = (p0.red + p1.red * 2) / 3;
                        g = (p0.green + p1.green * 2) / 3;
                        b = (p0.blue + p1.blue * 2) / 3;
                    }
                    else
                    {
                        // Three-color block: color_3 is transparent black
                        r = 0;
                        g = 0;
                        b = 0;
                    }
                    setRgb(r, g, b);
                    break;
                }
                default:
                    throw new IndexOutOfBoundsException();
            }
        }
    }
}

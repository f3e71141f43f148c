/*
 * Decodes a TGA image from an IByteInputStream into a header, an optional color map and a flat
 * texel byte array. read fills a TgaHeader first, then reads the color map if the header declares
 * one and swaps its bytes. It then picks a raw or run-length reader from the image type and pixel
 * depth. Each reader sizes texels through imageBytes and fills it pixel by pixel, and the RLE
 * readers share runLength to keep every packet inside the array. The size accessors go straight to
 * header, so they need read or copy to have set it first.
 */
package thirdparty;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;

import java.io.IOException;

/**
 * Holds the decoded result: read replaces colorMap on every call, and replaces texels for every
 * image type except 0.
 */
public class TgaRead {

    protected static final String ERROR_TYPE = "Unknown TGA image type: %d.";
    protected static final String ERROR_NOTSUPPORTED = "Not supported. Contact support.";
    protected static final String ERROR_SIZE = "Invalid TGA image size.";
    protected static final String ERROR_RLE = "Invalid TGA run length.";

    /**
     * Bit 7 of an RLE packet header. When set, one pixel value follows and is repeated; when
     * clear, that many literal pixels follow. The low 7 bits hold the count minus one.
     */
    protected static final int TGA_RLE_COMPRESS = 0x80;

    protected TgaHeader header;
    public byte[] colorMap;
    public byte[] texels;

    /**
     * Computes the product in long so overflow is caught before the cast. Width 100, height 50 and
     * 3 bytes per pixel give 15000. Width and height 32767 at 4 bytes per pixel give about 4.29
     * billion, which is over Integer.MAX_VALUE and throws.
     */
    private int imageBytes(int bytesPerPixel) throws IOException {
        final long size = (long) bytesPerPixel * getWidth() * getHeight();
        if (getWidth() < 0 || getHeight() < 0 || size > Integer.MAX_VALUE) {
            throw new IOException(ERROR_SIZE);
        }
        return (int) size;
    }

    /**
     * Decodes a packet count from 1 to 128 and checks it fits the pixels still free in texels.
     * With a length of 30, idx 24 and 3 bytes per pixel, two pixels remain, so packet 0x82 (count
     * 3) throws instead of writing past the end.
     */
    private int runLength(byte packet, int idx, int bytesPerPixel) throws IOException {
        final int pixelCount = (packet & 0x7F) + 1;
        if (pixelCount > (texels.length - idx) / bytesPerPixel) {
            throw new IOException(ERROR_RLE);
        }
        return pixelCount;
    }

    /**
     * One byte per pixel, copied in stream order with no conversion.
     */
    private final void readRawIndexed(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(1)];
        bis.readBytes(texels, 0, texels.length);
    }

    /**
     * Two bytes per pixel, kept in stream order and not unpacked.
     */
    private final void readRaw16(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(2)];
        for (int i = 0; i < texels.length / 2; i++) {
            texels[2 * i] = (byte) bis.readByte();
            texels[2 * i + 1] = (byte) bis.readByte();
        }
    }

    /**
     * One byte per pixel. A repeat packet reads a single byte and fills the run with it, while a
     * literal packet reads one byte per pixel.
     */
    private final void readRle8(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(1)];
        int idx = 0;
        while (idx < texels.length) {
            final byte header = (byte) bis.readByte();
            final int pixelCount = runLength(header, idx, 1);
            if ((header & TGA_RLE_COMPRESS) != 0) {
                byte palIdx = (byte) bis.readByte();
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx++] = palIdx;
                }
            } else {
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx++] = (byte) bis.readByte();
                }
            }
        }
    }

    /**
     * Expands each 16-bit value to three bytes: bits 10 to 14, 5 to 9 and 0 to 4, each shifted
     * left by 3. Bit 15 is masked off. For example, 0x7FFF gives 31 in every field and 248 in
     * every output byte.
     */
    private final void readRleRgb16(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(3)];
        int idx = 0;
        while (idx < texels.length) {
            final byte header = (byte) bis.readByte();
            final int pixelCount = runLength(header, idx, 3);
            if ((header & TGA_RLE_COMPRESS) != 0) {
                short color = bis.readShort();
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx] = (byte) (((color & 0x7C00) >> 10) << 3);
                    texels[idx + 1] = (byte) (((color & 0x03E0) >> 5) << 3);
                    texels[idx + 2] = (byte) (((color & 0x001F)) << 3);
                    idx += 3;
                }
            } else {
                for (int i = 0; i < pixelCount; i++) {
                    short color = bis.readShort();
                    texels[idx] = (byte) (((color & 0x7C00) >> 10) << 3);
                    texels[idx + 1] = (byte) (((color & 0x03E0) >> 5) << 3);
                    texels[idx + 2] = (byte) (((color & 0x001F)) << 3);
                    idx += 3;
                }
            }
        }
    }

    /**
     * Each pixel's three stream bytes are stored in reverse order. A repeat packet reads one
     * three-byte value into color and writes it reversed for every pixel in the run.
     */
    private final void readRleBgr24(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(3)];
        byte[] color = new byte[3];
        int idx = 0;

        while (idx < texels.length) {
            final byte header = (byte) bis.readByte();
            final int pixelCount = runLength(header, idx, 3);
            if ((header & TGA_RLE_COMPRESS) != 0) {
                bis.readBytes(color, 0, 3);
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx++] = color[2];
                    texels[idx++] = color[1];
                    texels[idx++] = color[0];
                }
            } else {
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx + 2] = (byte) bis.readByte();
                    texels[idx + 1] = (byte) bis.readByte();
                    texels[idx] = (byte) bis.readByte();
                    idx += 3;
                }
            }
        }
    }

    /**
     * Same as the 24-bit reader, with a fourth byte per pixel kept unmoved at offset 3.
     */
    private final void readRleBgra32(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(4)];
        byte[] color = new byte[4];
        int idx = 0;
        while (idx < texels.length) {
            final byte header = (byte) bis.readByte();
            final int pixelCount = runLength(header, idx, 4);
            if ((header & TGA_RLE_COMPRESS) != 0) {
                bis.readBytes(color, 0, 4);
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx++] = color[2];
                    texels[idx++] = color[1];
                    texels[idx++] = color[0];
                    texels[idx++] = color[3];
                }
            } else {
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx + 2] = (byte) bis.readByte();
                    texels[idx + 1] = (byte) bis.readByte();
                    texels[idx] = (byte) bis.readByte();
                    texels[idx + 3] = (byte) bis.readByte();
                    idx += 4;
                }
            }
        }
    }

    /**
     * Two bytes per pixel, copied as they are. A repeat packet reads one byte pair and repeats it.
     */
    private final void readRle16(IByteInputStream bis) throws IOException {
        texels = new byte[imageBytes(2)];
        int idx = 0;
        while (idx < texels.length) {
            final byte header = (byte) bis.readByte();
            final int pixelCount = runLength(header, idx, 2);
            if ((header & TGA_RLE_COMPRESS) != 0) {
                final byte c0 = (byte) bis.readByte();
                final byte c1 = (byte) bis.readByte();
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx++] = c0;
                    texels[idx++] = c1;
                }
            } else {
                for (int i = 0; i < pixelCount; i++) {
                    texels[idx++] = (byte) bis.readByte();
                    texels[idx++] = (byte) bis.readByte();
                }
            }
        }
    }

    /**
     * Delegates to copy without calling super.clone, so it never actually throws
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Deep copy: the header is cloned and both arrays get fresh copies, so changes to the copy's
     * texels leave this object unchanged. Null fields stay null.
     */
    public TgaRead copy() {
        TgaRead ret = new TgaRead();
        ret.header = header == null ? null : header.clone();

        if (colorMap != null) {
            ret.colorMap = new byte[colorMap.length];
            System.arraycopy(colorMap, 0, ret.colorMap, 0, colorMap.length);
        } else {
            ret.colorMap = null;
        }

        if (texels != null) {
            ret.texels = new byte[texels.length];
            System.arraycopy(texels, 0, ret.texels, 0, texels.length);
        } else {
            ret.texels = null;
        }
        return ret;
    }

    /**
     * Throws NullPointerException until read or copy has set header.
     */
    public final int getHeight() {
        return header.height;
    }

    public final int getWidth() {
        return header.width;
    }

    /**
     * The order of reads follows the stream layout: the header, including the skipped ID bytes,
     * then the color map, then the pixel data.
     */
    protected void read(IByteInputStream bis) throws IOException {
        header = new TgaHeader();
        header.read(bis);

        if (header.colorMapType != 0) {
            // n is the bytes per color map entry, so colorMapSize 24 gives 3 and 32 gives 4.
            // Entries under 3 bytes are rejected when any entries exist, because the swap below
            // touches offset 2.
            final int n = header.colorMapSize >> 3;
            if (header.colormapLength < 0 || (n < 3 && header.colormapLength > 0)) {
                throw new IOException(ERROR_NOTSUPPORTED);
            }
            colorMap = new byte[header.colormapLength * n];
            bis.readBytes(colorMap, 0, colorMap.length);

            // Swaps the first and third byte of every entry, the same reversal the 24- and 32-bit
            // pixel readers apply.
            for (int i = 0; i < header.colormapLength; i++) {
                final int tmp = n * i;
                final byte data = colorMap[tmp];
                colorMap[tmp] = colorMap[tmp + 2];
                colorMap[tmp + 2] = data;
            }
        } else {
            colorMap = null;
        }

        switch (header.imageType) {
            // Type 0 carries no pixel data, so texels is left as it was.
            case 0:
                break;
            case 1:
                readRawIndexed(bis);
                break;
            case 2: {
                switch (header.pixelDepth) {
                    // Raw 16-bit pixels get the same three-byte expansion as readRleRgb16, so the
                    // output has 3 bytes per pixel, not 2.
                    case 16: {
                        texels = new byte[imageBytes(3)];
                        for (int i = 0; i < texels.length / 3; i++) {
                            final short color = bis.readShort();
                            final int idx = 3 * i;
                            texels[idx] = (byte) (((color & 0x7C00) >> 10) << 3);
                            texels[idx + 1] = (byte) (((color & 0x03E0) >> 5) << 3);
                            texels[idx + 2] = (byte) (((color & 0x001F)) << 3);
                        }
                    }
                    break;
                    case 24: {
                        texels = new byte[imageBytes(3)];
                        for (int i = 0; i < texels.length / 3; i++) {
                            final int idx = 3 * i;
                            // The three stream bytes are stored reversed, matching readRleBgr24.
                            texels[idx + 2] = (byte) bis.readByte();
                            texels[idx + 1] = (byte) bis.readByte();
                            texels[idx] = (byte) bis.readByte();
                        }
                    }
                    break;
                    case 32: {
                        texels = new byte[imageBytes(4)];
                        for (int i = 0; i < texels.length / 4; i++) {
                            final int idx = 4 * i;
                            texels[idx + 2] = (byte) bis.readByte();
                            texels[idx + 1] = (byte) bis.readByte();
                            texels[idx] = (byte) bis.readByte();
                            texels[idx + 3] = (byte) bis.readByte();
                        }
                    }
                    break;
                    default:
                        throw new IOException(ERROR_NOTSUPPORTED);
                }
            }
            break;
            case 3: {
                // Only depth 8 is treated as one byte per pixel. Any other depth is read as two
                // bytes per pixel.
                if (header.pixelDepth == 8) {
                    readRawIndexed(bis);
                } else {
                    readRaw16(bis);
                }
            }
            break;
            case 9: {
                readRle8(bis);
            }
            break;
            case 10: {
                switch (header.pixelDepth) {
                    case 32: {
                        readRleBgra32(bis);
                    }
                    break;
                    case 24: {
                        readRleBgr24(bis);
                    }
                    break;
                    case 16: {
                        readRleRgb16(bis);
                    }
                    break;
                    default:
                        throw new IOException(ERROR_NOTSUPPORTED);

                }

            }
            break;
            // Type 11 splits on depth the same way as type 3, but through the RLE readers.
            case 11:
                if (header.pixelDepth == 8) {
                    readRle8(bis);
                } else {
                    readRle16(bis);
                }
                break;
            default:
                // This is the only error path that closes the stream. The other exceptions leave
                // closing to the caller.
                bis.close();
                throw new IOException(String.format(ERROR_TYPE, header.imageType));
        }
    }

    /**
     * Writes into the current header. A later read creates a new header and discards this value.
     */
    public final void setHeight(int height) {
        this.header.height = height;
    }

    public final void setWidth(int width) {
        this.header.width = width;
    }

    /**
     * Mirrors the fixed header field by field. read and write use the same order, so a header
     * written by write can be read back by read.
     */
    public static class TgaHeader implements Cloneable {

        /**
         * Six byte fields and six 16-bit fields make 6 + 12 = 18 bytes.
         */
        public static final int SIZEOF = 18;

        public byte idLength;
        public byte colorMapType;
        public byte imageType;
        public int colorMapFirstEntry;
        public int colormapLength;
        public byte colorMapSize;
        private int xOrigin;
        private int yOrigin;
        public int width;
        public int height;
        public byte pixelDepth;
        public byte imageDescriptor;

        @Override
        public TgaHeader clone() {
            TgaHeader ret = new TgaHeader();
            ret.idLength = this.idLength;
            ret.colorMapType = this.colorMapType;
            ret.imageType = this.imageType;
            ret.colorMapFirstEntry = this.colorMapFirstEntry;
            ret.colormapLength = this.colormapLength;
            ret.colorMapSize = this.colorMapSize;
            ret.xOrigin = this.xOrigin;
            ret.yOrigin = this.yOrigin;
            ret.width = this.width;
            ret.height = this.height;
            ret.pixelDepth = this.pixelDepth;
            ret.imageDescriptor = this.imageDescriptor;
            return ret;
        }

        /**
         * The 16-bit fields are sign-extended into int. A stored width of 0x8000 therefore comes
         * back negative, which imageBytes rejects.
         */
        protected void read(IByteInputStream bis) throws IOException {
            idLength = (byte) bis.readByte();
            colorMapType = (byte) bis.readByte();
            imageType = (byte) bis.readByte();

            colorMapFirstEntry = bis.readShort();
            colormapLength = bis.readShort();
            colorMapSize = (byte) bis.readByte();
            xOrigin = bis.readShort();
            yOrigin = bis.readShort();

            width = bis.readShort();
            height = bis.readShort();
            pixelDepth = (byte) bis.readByte();
            imageDescriptor = (byte) bis.readByte();

            // The ID field is skipped, not kept. Masking with 0xFF turns the signed byte into a
            // length from 0 to 255.
            bis.skip(idLength & 0xFF);
		}

		/**
		 * Writes the header fields in the same order read consumes them. Each int field is cut
		 * back to 16 bits.
		 */
		public void write(IByteOutputStream bos) throws IOException {
			bos.writeByte(idLength);
			bos.writeByte(colorMapType);
			bos.writeByte(imageType);
			bos.writeShort((short)colorMapFirstEntry);
			bos.writeShort((short)colormapLength);
			bos.writeByte(colorMapSize);
			bos.writeShort((short)xOrigin);
			bos.writeShort((short)yOrigin);
			bos.writeShort((short)width);
			bos.writeShort((short)height);
			bos.writeByte(pixelDepth);
			bos.writeByte(imageDescriptor);
			// Since read discards the ID bytes, zeros are written in their place to keep the
			// declared length. The loop bound is the signed idLength.
			for(int i=0;i<idLength;++i) {
				bos.writeByte((byte) 0);
			}
		}
	}
}

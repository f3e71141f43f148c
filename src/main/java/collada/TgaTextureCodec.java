/*
 * Reads and writes TGA images as textures, building on TgaRead, whose header, colorMap and texels
 * fields hold the state of one image. readTexture fills those fields through the inherited read,
 * then turns the texels into a one- to four-channel TextureByte and flips it according to two
 * descriptor bits. writeTexture builds a header and texels from a texture's first level and writes
 * the header and any color map. It then writes the pixel data, either raw or as run-length packets
 * chosen by image type and depth, with the first three bytes of each pixel reversed for 24- and
 * 32-bit data. clone and copy both return a deep copy made by duplicate, and reset clears the
 * state after every write.
 */
package collada;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

import thirdparty.TgaRead;

/**
 * Reads and writes share the inherited header, colorMap and texels fields, so one instance handles
 * one image at a time.
 */
public final class TgaTextureCodec extends TgaRead implements ITextureIO, Cloneable {
    public TgaTextureCodec() {
    }

    /**
     * Allocates new colorMap and texels arrays and copies their contents, so the copy shares
     * neither array with this instance. Null fields stay null in the copy.
     */
    private TgaTextureCodec duplicate() {
        TgaTextureCodec copy = new TgaTextureCodec();
        copy.header = (this.header == null ? null : this.header.clone());
        if (this.colorMap != null) {
            copy.colorMap = new byte[this.colorMap.length];
            System.arraycopy(this.colorMap, 0, copy.colorMap, 0, this.colorMap.length);
        } else {
            copy.colorMap = null;
        }
        if (this.texels != null) {
            copy.texels = new byte[this.texels.length];
            System.arraycopy(this.texels, 0, copy.texels, 0, this.texels.length);
        } else {
            copy.texels = null;
        }
        return copy;
    }

    /**
     * Drops all image state. writeTexture calls this in its finally block, so nothing from a write
     * stays on the instance.
     */
    private final void reset() {
        this.header = null;
        this.texels = null;
        this.colorMap = null;
    }

    /**
     * Writes exactly width*height bytes, which assumes one byte per pixel. It serves color-mapped
     * type 1 and 8-bit grayscale type 3.
     */
    private final void writeTexels(IByteOutputStream byteOutputStream) throws IOException {
        byteOutputStream.writeBytes(this.texels, 0, getWidth() * getHeight());
    }

    private final void fillPixels(byte[] pixels) {
        // For color-mapped types 1 and 9, each texel byte is a palette index into 3-byte colorMap
        // entries. For example, index 5 copies colorMap[15..17] into pixels[i*3..i*3+2]. Every
        // other type is copied byte for byte, so pixels must hold at least texels.length bytes.
        if (this.header.imageType == 1 || this.header.imageType == 9) {
            // Color-mapped image: expand each palette index into an RGB triple
            for (int i = 0; i < this.texels.length; i++) {
                // Masking with 0xFF makes the index unsigned, so texel byte 0xFF gives 765 instead
                // of a negative offset.
                int index = (this.texels[i] & 0xFF) * 3;
                pixels[i * 3 + 0] = this.colorMap[index + 0];
                pixels[i * 3 + 1] = this.colorMap[index + 1];
                pixels[i * 3 + 2] = this.colorMap[index + 2];
            }
        } else {
            System.arraycopy(this.texels, 0, pixels, 0, this.texels.length);
        }
    }

    /**
     * Measures, from the given offset, the length of a run of identical pixels (result[0])
     * and of a run of differing pixels (result[1]), limited to 128 pixels.
     */
    private static final void countRun(byte[] data, int offset, int pixelSize, int remaining, int[] result) {
        int repeatCount = 1;
        int rawCount = 1;
        // Scanning starts at the second pixel and compares it with the one before it. It stops at
        // 128 pixels, at the pixels left in the row, or at the array end, whichever comes first.
        for (int pos = offset + pixelSize, end = MathFunc.min(offset + MathFunc.min(128, remaining) * pixelSize, data.length); pos < end; pos += pixelSize) {
            boolean same = true;
            for (int k = 0; k < pixelSize; ++k) {
                if (data[pos - pixelSize + k] == data[pos + k]) continue;
                same = false;
                break;
            }
            if (same) {
                // A match after a raw run has started ends that run. For bytes A B C C, the result
                // is {1,3}: the raw run covers A B C, and the next call begins at the second C.
                if (rawCount != 1) break;
                ++repeatCount;
                continue;
            }
            // A difference after a repeat ends the repeat. For bytes A A A B, the result is {3,1}.
            if (repeatCount != 1) break;
            ++rawCount;
        }
        result[0] = repeatCount;
        result[1] = rawCount;
    }

    /**
     * Encodes one-byte texels row by row into TGA run-length packets. Each packet has a header
     * byte holding count-1, with the high bit set for a repeat packet, followed by either one
     * value or count literal bytes. Passing width-column as the remaining count keeps any packet
     * from crossing a row.
     */
    private final void writeRle8(IByteOutputStream byteOutputStream) throws IOException {
        int[] runs = new int[2];
        int offset = 0;
        for (int row = 0; row < this.header.height; ++row) {
            int column = 0;
            while (column < this.header.width) {
                countRun(this.texels, offset, 1, this.header.width - column, runs);
                // A repeat packet is chosen only when at least two identical pixels lead.
                // Otherwise the raw run length is used.
                int repeated = runs[0] > 1 ? 1 : 0;
                int count = repeated != 0 ? runs[0] : runs[1];
                if (count > 128) {
                    count = 128;
                }
                // The stored field is count-1. For example, 128 pixels become 127 (0x7F), or 0xFF
                // for a repeat packet. The high bit can only be set here if count exceeded 128.
                if ((--count & 0x80) != 0) throw new IOException("Wrong packet header.");
                byteOutputStream.writeByte(repeated != 0 ? (byte) (count | 0x80) : (byte) count);
                if (repeated != 0) {
                    byteOutputStream.writeByte(this.texels[offset]);
                } else {
                    byteOutputStream.writeBytes(this.texels, offset, count + 1);
                }
                // With one byte per pixel, the byte offset and the column advance by the same
                // amount.
                offset += count + 1;
                column += count + 1;
            }
        }
    }

    /**
     * Source texels are three bytes per pixel. Each pixel is packed into one 16-bit word holding
     * the top five bits of each of its three bytes.
     */
    private final void writeRle15(IByteOutputStream byteOutputStream) throws IOException {
        int[] runs = new int[2];
        int offset = 0;
        for (int row = 0; row < this.header.height; ++row) {
            int column = 0;
            while (column < this.header.width) {
                countRun(this.texels, offset, 3, this.header.width - column, runs);
                int repeated = runs[0] > 1 ? 1 : 0;
                int count = repeated != 0 ? runs[0] : runs[1];
                if (count > 128) {
                    count = 128;
                }
                if ((--count & 0x80) != 0) throw new IOException("Wrong packet header.");
                byteOutputStream.writeByte(repeated != 0 ? (byte) (count | 0x80) : (byte) count);
                if (repeated != 0) {
                    // The masks strip the sign extension from the byte shifts. For example, bytes
                    // 0xFF, 0x80, 0x08 give 0x7C00|0x200|0x1 = 0x7E01. The offset then skips all
                    // repeated pixels at three source bytes each.
                    int packed = this.texels[offset] >> 3 << 10 & 31744 | this.texels[offset + 1] >> 3 << 5 & 0x3E0 | this.texels[offset + 2] >> 3 & 0x1F;
                    byteOutputStream.writeShort((short) packed);
                    offset += (count + 1) * 3;
                } else {
                    for (int k = 0; k < count + 1; ++k) {
                        // Each raw pixel is packed on its own, and the three offset++ steps move
                        // exactly one source pixel forward.
                        int packed = this.texels[offset++] >> 3 << 10 & 31744 | this.texels[offset++] >> 3 << 5 & 0x3E0 | this.texels[offset++] >> 3 & 0x1F;
                        byteOutputStream.writeShort((short) packed);
                    }
                }
                column += count + 1;
            }
        }
    }

    /**
     * Two-byte texels are written unchanged. A repeat packet emits only the first pixel's two
     * bytes.
     */
    private final void writeRle16(IByteOutputStream byteOutputStream) throws IOException {
        int[] runs = new int[2];
        int offset = 0;
        for (int row = 0; row < this.header.height; ++row) {
            int column = 0;
            while (column < this.header.width) {
                countRun(this.texels, offset, 2, this.header.width - column, runs);
                int repeated = runs[0] > 1 ? 1 : 0;
                int count = repeated != 0 ? runs[0] : runs[1];
                if (count > 128) {
                    count = 128;
                }
                if ((--count & 0x80) != 0) throw new IOException("Wrong packet header.");
                byteOutputStream.writeByte(repeated != 0 ? (byte) (count | 0x80) : (byte) count);
                if (repeated != 0) {
                    byteOutputStream.writeByte(this.texels[offset]);
                    byteOutputStream.writeByte(this.texels[offset + 1]);
                    // Addition binds tighter than shift, so this is (count+1)*2, which is two
                    // bytes per pixel.
                    offset += count + 1 << 1;
                } else {
                    byteOutputStream.writeBytes(this.texels, offset, count + 1 << 1);
                    offset += count + 1 << 1;
                }
                column += count + 1;
            }
        }
    }

    /**
     * Three-byte pixels are written with their byte order reversed, that is offset+2, then +1,
     * then +0, in both repeat and raw packets.
     */
    private final void writeRle24(IByteOutputStream byteOutputStream) throws IOException {
        int[] runs = new int[2];
        int offset = 0;
        for (int row = 0; row < this.header.height; ++row) {
            int column = 0;
            while (column < this.header.width) {
                countRun(this.texels, offset, 3, this.header.width - column, runs);
                int repeated = runs[0] > 1 ? 1 : 0;
                int count = repeated != 0 ? runs[0] : runs[1];
                if (count > 128) {
                    count = 128;
                }
                if ((--count & 0x80) != 0) throw new IOException("Wrong packet header.");
                byteOutputStream.writeByte(repeated != 0 ? (byte) (count | 0x80) : (byte) count);
                if (repeated != 0) {
                    byteOutputStream.writeByte(this.texels[offset + 2]);
                    byteOutputStream.writeByte(this.texels[offset + 1]);
                    byteOutputStream.writeByte(this.texels[offset]);
                    offset += (count + 1) * 3;
                } else {
                    for (int k = 0; k < count + 1; ++k) {
                        byteOutputStream.writeByte(this.texels[offset + 2]);
                        byteOutputStream.writeByte(this.texels[offset + 1]);
                        byteOutputStream.writeByte(this.texels[offset]);
                        offset += 3;
                    }
                }
                column += count + 1;
            }
        }
    }

    /**
     * The first three bytes of each four-byte pixel are written reversed, and the fourth byte is
     * written last unchanged.
     */
    private final void writeRle32(IByteOutputStream byteOutputStream) throws IOException {
        int[] runs = new int[2];
        int offset = 0;
        for (int row = 0; row < this.header.height; ++row) {
            int column = 0;
            while (column < this.header.width) {
                countRun(this.texels, offset, 4, this.header.width - column, runs);
                int repeated = runs[0] > 1 ? 1 : 0;
                int count = repeated != 0 ? runs[0] : runs[1];
                if (count > 128) {
                    count = 128;
                }
                if ((--count & 0x80) != 0) throw new IOException("Wrong packet header.");
                byteOutputStream.writeByte(repeated != 0 ? (byte) (count | 0x80) : (byte) count);
                if (repeated != 0) {
                    byteOutputStream.writeByte(this.texels[offset + 2]);
                    byteOutputStream.writeByte(this.texels[offset + 1]);
                    byteOutputStream.writeByte(this.texels[offset]);
                    byteOutputStream.writeByte(this.texels[offset + 3]);
                    // This is (count+1)<<2, which is four bytes per pixel skipped.
                    offset += count + 1 << 2;
                } else {
                    for (int k = 0; k < count + 1; ++k) {
                        byteOutputStream.writeByte(this.texels[offset + 2]);
                        byteOutputStream.writeByte(this.texels[offset + 1]);
                        byteOutputStream.writeByte(this.texels[offset]);
                        byteOutputStream.writeByte(this.texels[offset + 3]);
                        offset += 4;
                    }
                }
                column += count + 1;
            }
        }
    }

    /**
     * Returns the same deep copy as copy(), and the duplicate it returns never throws.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.duplicate();
    }

    @Override
    public final TgaRead copy() {
        return this.duplicate();
    }

    @Override
    public final String[] getExtensions(boolean forWriting) {
        return new String[]{"tga"};
    }

    @Override
    public final boolean isReadSupported(Stream stream) {
        return "tga".equalsIgnoreCase(stream.getExtension());
    }

    @Override
    public final boolean isWriteSupported(Stream stream) {
        return this.isReadSupported(stream);
    }

    @Override
    public final ITexture readTexture(Stream stream) throws IOException {
        // The try-with-resources closes both wrapped streams, and the finally block also closes
        // the Stream itself, even if read throws.
        try (InputStream inputStream = stream.open();
             IByteInputStream byteInputStream = IByteInputStream.of(inputStream, ByteOrder.LITTLE_ENDIAN)) {
            // Parses little-endian data into the inherited header, colorMap and texels fields.
            this.read(byteInputStream);
        } finally {
            stream.close();
        }
        int width = this.getWidth();
        int height = this.getHeight();
        TextureByte textureByte = null;
        // Types 1, 2, 9 and 10 give three channels up to 24 bits and four channels above that.
        // Types 3 and 11 give one channel at 8 bits and two otherwise. Any other type leaves the
        // texture null, and null is returned.
        switch (this.header.imageType) {
            case 1:
            case 2:
            case 9:
            case 10: {
                if (this.header.pixelDepth <= 24) {
                    byte[] pixels = new byte[width * height * 3];
                    this.fillPixels(pixels);
                    textureByte = new TextureByte(3, width, height, 1, pixels);
                    break;
                }
                // This is (width*height)*4, since multiplication binds tighter than shift.
                byte[] pixels = new byte[width * height << 2];
                this.fillPixels(pixels);
                textureByte = new TextureByte(4, width, height, 1, pixels);
                break;
            }
            case 3:
            case 11: {
                if (this.header.pixelDepth == 8) {
                    byte[] pixels = new byte[width * height];
                    this.fillPixels(pixels);
                    textureByte = new TextureByte(1, width, height, 1, pixels);
                    break;
                }
                byte[] pixels = new byte[width * height << 1];
                this.fillPixels(pixels);
                textureByte = new TextureByte(2, width, height, 1, pixels);
                break;
            }
        }
        if (textureByte != null) {
            // Descriptor bits 0x10 and 0x20 become the two flip flags. For example, descriptor
            // 0x20 flips with (false, true).
            textureByte.flip((this.header.imageDescriptor & 0x10) != 0, (this.header.imageDescriptor & 0x20) != 0);
        }
        return textureByte;
    }

    @Override
    public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
        boolean compress = param.useDefaultCompression;
        // Copies the raw bytes of level 0 only. These bytes become the texels encoded below.
        byte[] pixels = new byte[texture.getSizeInBytes(0)];
        texture.getRaw(0, 0, pixels);
        this.header = new TgaRead.TgaHeader();
        this.header.idLength = 0;
        this.header.width = texture.getWidth();
        this.header.height = texture.getHeight();
        // Depth is eight bits per channel: 1 channel gives 8, 2 give 16, 3 give 24 and 4 give 32.
        this.header.pixelDepth = (byte) (texture.getNumChannels() * 8);
        // Grayscale counts (1 or 2 channels) pick type 3, or 11 when compressing. Colour counts (3
        // or 4) pick type 2, or 10 when compressing. Any other count leaves imageType unchanged by
        // this switch.
        switch (texture.getNumChannels()) {
            case 1:
            case 2: {
                this.header.imageType = (byte) (compress ? 11 : 3);
                break;
            }
            case 3:
            case 4: {
                this.header.imageType = (byte) (compress ? 10 : 2);
            }
        }
        this.texels = pixels;
        this.colorMap = null;
        try (OutputStream outputStream = param.stream.openOut();
             IByteOutputStream byteOutputStream = IByteOutputStream.of(outputStream, ByteOrder.LITTLE_ENDIAN)) {
            this.header.write(byteOutputStream);
            if (this.header.colorMapType != 0) {
                // Entry width in bytes comes from colorMapSize, for example 24 gives 3. A fourth
                // byte is written only for entries of 32 bits or more.
                int entrySize = this.header.colorMapSize >> 3;
                for (int i = 0; i < this.header.colormapLength; ++i) {
                    int index = entrySize * i;
                    byteOutputStream.writeByte(this.colorMap[index + 2]);
                    byteOutputStream.writeByte(this.colorMap[index + 1]);
                    byteOutputStream.writeByte(this.colorMap[index + 0]);
                    if (entrySize < 4) continue;
                    byteOutputStream.writeByte(this.colorMap[index + 3]);
                }
            }
            switch (this.header.imageType) {
                case 0: {
                    // No image data
                    break;
                }
                case 1: {
                    this.writeTexels(byteOutputStream);
                    break;
                }
                case 2: {
                    switch (this.header.pixelDepth) {
                        case 32: {
                            // Four-byte pixels have their first three bytes reversed, with the
                            // fourth kept last, as in writeRle32.
                            for (int i = 0; i < this.texels.length / 4; ++i) {
                                byteOutputStream.writeByte(this.texels[i * 4 + 2]);
                                byteOutputStream.writeByte(this.texels[i * 4 + 1]);
                                byteOutputStream.writeByte(this.texels[i * 4 + 0]);
                                byteOutputStream.writeByte(this.texels[i * 4 + 3]);
                            }
                            break;
                        }
                        case 24: {
                            for (int i = 0; i < this.getWidth() * this.getHeight(); ++i) {
                                byteOutputStream.writeByte(this.texels[i * 3 + 2]);
                                byteOutputStream.writeByte(this.texels[i * 3 + 1]);
                                byteOutputStream.writeByte(this.texels[i * 3 + 0]);
                            }
                            break;
                        }
                        case 16: {
                            // Packs each three-byte group into a 5-5-5 word in the same way as
                            // writeRle15.
                            for (int i = 0; i < this.texels.length / 3; ++i) {
                                int packed = this.texels[i * 3 + 0] >> 3 << 10 & 31744 | this.texels[i * 3 + 1] >> 3 << 5 & 0x3E0;
                                byteOutputStream.writeShort((short) (packed | this.texels[i * 3 + 2] >> 3 & 0x1F));
                            }
                            break;
                        }
                        default: {
                            throw new IOException("Not supported. Contact support.");
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.header.pixelDepth == 8) {
                        this.writeTexels(byteOutputStream);
                        break;
                    }
                    // Two-byte grayscale pixels are copied unchanged as width*height*2 bytes.
                    byteOutputStream.writeBytes(this.texels, 0, this.getWidth() * this.getHeight() << 1);
                    break;
                }
                case 9: {
                    this.writeRle8(byteOutputStream);
                    break;
                }
                case 10: {
                    switch (this.header.pixelDepth) {
                        case 32: {
                            this.writeRle32(byteOutputStream);
                            break;
                        }
                        case 24: {
                            this.writeRle24(byteOutputStream);
                            break;
                        }
                        case 16: {
                            // A depth of 16 uses the 5-5-5 packer, which reads three source bytes
                            // per pixel.
                            this.writeRle15(byteOutputStream);
                            break;
                        }
                        default: {
                            throw new IOException("Not supported. Contact support.");
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.header.pixelDepth == 8) {
                        this.writeRle8(byteOutputStream);
                        break;
                    }
                    this.writeRle16(byteOutputStream);
                    break;
                }
                default: {
                    // The stream is closed before the exception leaves, and the error reports the
                    // unrecognised type number.
                    byteOutputStream.close();
                    throw new IOException(String.format("Unknown TGA image type: %d.", this.header.imageType));
                }
            }
            byteOutputStream.close();
        } finally {
            // Runs after both success and failure, so header and texels never outlive the call.
            this.reset();
        }
    }

}

/*
 * Reads and writes Photoshop PSD images as 8-bit textures, chosen purely by a case-insensitive
 * "psd" extension. Reading checks the big-endian header fields, skips three length-prefixed
 * sections, decodes up to four channels into one plane per channel, either raw or as PackBits
 * rows, and then interleaves them with rows flipped into a TextureByte. Writing emits a matching
 * header with empty sections and either raw planes or PackBits rows, also flipping rows, so both
 * paths use the same row order. No instance state is kept; the two paths share only the static
 * helpers and packRle.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class PsdTextureIo implements ITextureIO {

    // @formatter:off
    static final class ImageInfo {
        /**
         * Header values after validation; channels counts every channel in the file, including
         * those past the fourth that are skipped.
         */
        final int channels;
        final int width;
        final int height;
        final int bitDepth;
        public ImageInfo(int channels, int width, int height, int bitDepth) {
            this.channels = channels;
            this.width = width;
            this.height = height;
            this.bitDepth = bitDepth;
        }
    }
    // @formatter:on

    public PsdTextureIo() {

    }

    @Override
    public final String[] getExtensions(boolean forWriting) {
        // The same single extension is offered whether or not forWriting is set.
        return new String[] {"psd"};
    }

    @Override
    public final boolean isReadSupported(Stream target) {
        // Only the name decides; the stream's bytes are not inspected, so a misnamed file fails
        // later in readTexture's header checks.
        return "psd".equalsIgnoreCase(target.getExtension());
    }

    @Override
    public final boolean isWriteSupported(Stream target) {
        return isReadSupported(target);
    }

    @Override
    public final ITexture readTexture(final Stream target) throws IOException {
        // Every header field is read big-endian, matching what writeTexture emits.
        try (InputStream in = target.open(); IByteInputStream bin = IByteInputStream.of(in, ByteOrder.BIG_ENDIAN)) {
            int magic = bin.readInt();
            // The first four bytes must equal the signature writeTexture writes; checkValid throws
            // an IOException formatted from the remaining arguments whenever its condition is
            // true.
            checkValid(magic != 0x38425053, "Invalid format: 0x%s", Integer.toHexString(magic));

            short version = bin.readShort();
            checkValid(version != 1, "Invalid version %d", version);

            int reserved = 6;
            // Six reserved bytes follow the version and are ignored; writeTexture writes them as
            // zeros.
            bin.skip(reserved);

            short channels = bin.readShort();
            checkValid(channels <= 0 || channels > 56, "Invalid number of channels: %d", channels);

            int height = bin.readInt();
            // Height and width must each lie in 1 to 30000, which keeps width*height at most
            // 900,000,000, inside int range.
            checkValid(height <= 0 || height > 30000, "Invalid height: %d", height);

            int width = bin.readInt();
            checkValid(width <= 0 || width > 30000, "Invalid width: %d", width);

            short bitDepth = bin.readShort();
            // Depths 1, 8 and 16 pass; only 16 gets its own handling below, and every other depth
            // is read as one byte per pixel.
            checkValid(bitDepth != 1 && bitDepth != 8 && bitDepth != 16, "Invalid bit per channel: %d", bitDepth);

            short colorMode = bin.readShort();
            // Color modes 0 to 9 pass except 5 and 6; the value is only checked and is not kept.
            checkValid(colorMode < 0 || colorMode > 9 || colorMode == 5 || colorMode == 6, "Invalid color mode: %d", colorMode);

            ImageInfo info = new ImageInfo(channels, width, height, bitDepth);

            // Three length-prefixed sections follow and are skipped whole, in fixed order;
            // writeTexture writes each one as a zero length.
            skipSection(bin);
            skipSection(bin);
            skipSection(bin);

            /* Only up to 4 channels go into the output texture. */
            int outChannels = info.channels;
            if (outChannels > 4) {
                outChannels = 4;
            }
            int channelSize = info.width * info.height;
            // One plane per output channel, each width*height bytes in file row order; for
            // example, a 6-channel 100x50 file gets 4 planes of 5000 bytes.
            byte[][] channelData = new byte[outChannels][channelSize];

            // compression
            short compressionMode = bin.readShort();
            // Values 2 and 3 pass this check and are then rejected in the switch with their own
            // messages.
            checkValid(compressionMode < 0 || compressionMode > 3, "Invalid compression: (%d", compressionMode);

            switch (compressionMode) {
                case 0:  // raw
                    if (info.bitDepth == 16) {
                        /* Just taking the upper 8 bits out of every 16 bit.
                         * If anyone needs 16 bit support, let us know.
                         */
                        for (int c = 0; c < info.channels; c++) {
                            // Channels past the fourth still occupy two bytes per pixel and are
                            // skipped, so the next channel starts at the right offset.
                            if (c >= channelData.length) {
                                bin.skip(channelSize * 2);
                                continue;
                            }
                            for (int p = 0; p < channelData[c].length; ++p) {
                                short wide = bin.readShort();
                                wide &= 0x0000ffff;
                                wide >>= 8;
                                // For the sample 0xABCD the stored byte is 0xAB; the sign
                                // extension from the shift is dropped by the cast.
                                channelData[c][p] = (byte)wide; // truncating here
                            }
                        }
                    } else {
                        for (int c = 0; c < info.channels; c++) {
                            if (c < channelData.length) {
                                // Raw planes are stored one after another, each width*height
                                // bytes, so a single read fills each buffer.
                                bin.readBytes(channelData[c], 0, channelData[c].length);
                            } else {
                                bin.skip(channelSize);
                            }
                        }
                    }
                    break;
                case 1:  // rle
                    if (info.bitDepth == 16) {
                        throw new IOException("16 bit RLE not yet supported, contact support.");
                    }
                    // The byte-count table covers every channel, skipped ones included, and comes
                    // entirely before any row data, with one 16-bit count per row.
                    int[][] rleLengths = new int[info.channels][info.height];
                    for (int c = 0; c < rleLengths.length; c++) {
                        for (int h = 0; h < rleLengths[c].length; h++) {
                            // Masking reads counts above 32767 as positive instead of negative.
                            rleLengths[c][h] = bin.readShort() & 0xffff;
                        }
                    }
                    for (int c = 0; c < info.channels; c++) {
                        if (c >= channelData.length) {
                            for (int h = 0; h < info.height; h++) {
                                // A skipped channel is passed over by skipping each of its rows'
                                // stored byte counts.
                                bin.skip(rleLengths[c][h]);
                            }
                            continue;
                        }
                        int pos = 0;
                        byte[] rle;
                        for (int h = 0; h < info.height; h++) {
                            int len = rleLengths[c][h];
                            rle = new byte[len];
                            bin.readBytes(rle, 0, rle.length);
                            unpackRle(rle, channelData[c], pos);
                            // pos moves by exactly one width per row, whatever unpackRle produced;
                            // row 3 of a 100-wide image always starts at 300.
                            pos += info.width;
                        }
                    }
                    break;
                case 2:
                    throw new IOException("ZIP without prediction unsupported");
                case 3:
                    throw new IOException("ZIP with prediction unsupported");
            }

            // @formatter:off
            byte[] outChannelsArray = interleaveChannels(
                    channelData,
                    info.width,
                    info.height,
                    outChannels);
            // @formatter:on
            if (outChannels <= 0 || outChannels > 4) {
                throw new RuntimeException();
            }
            return new TextureByte(outChannels, info.width, info.height, 1, outChannelsArray);
        } finally {
            // Runs even when a header check throws, after try-with-resources has closed in and
            // bin.
            target.close();
        }
    }

    @Override
    public final void writeTexture(final TextureWriterParam params, final ITexture texture) throws IOException {
        // useDefaultCompression selects PackBits rows; otherwise the planes are written raw.
        final boolean rle = params.useDefaultCompression;
        try (OutputStream out = params.stream.openOut(); IByteOutputStream bout = IByteOutputStream.of(out, ByteOrder.BIG_ENDIAN)) {
            // w holds the texture height and h its width, matching the header order of height then
            // width that readTexture reads.
            int w = texture.getHeight();
            int h = texture.getWidth();
            int c = texture.getNumChannels();
            /* Header */
            bout.writeInt(0x38425053);
            bout.writeShort((short)1); // version
            byte[] reserved = new byte[6];
            bout.writeBytes(reserved, 0, 6);
            bout.writeShort((short)c);
            bout.writeInt(w);
            bout.writeInt(h);
            // Depth is always 8, since every sample is taken from getChannel as one byte.
            bout.writeShort((short)8); // bit depth;
            // color mode
            if (c == 1) {
                bout.writeShort((short)1); // grayscale
            } else {
                bout.writeShort((short)3); // RGB
            }
            /* Color Mode Data: Length + Data (not really) */
            bout.writeInt(0);
            /* Image Resources: Length + Data (not really) */
            bout.writeInt(0);
            /* Layer and Mask Information (not really) */
            bout.writeInt(0);
            // 1 marks PackBits and 0 raw, the same values readTexture's switch handles.
            bout.writeShort((short)(rle ? 1 : 0)); // compression
            // image data
            w = texture.getHeight();
            c = texture.getNumChannels();
            if (rle) {
                w = texture.getHeight();
                h = texture.getWidth();
                c = texture.getNumChannels();
                // data is reused for every row; packRle copies it into a fresh array, so later
                // rows do not disturb earlier results.
                byte[] data = new byte[h];
                byte[][][] rles = new byte[c][w][];
                for (int ch = 0; ch < c; ch++) {
                    for (int wi = 0; wi < w; wi++) {
                        for (int hi = 0; hi < h; hi++) {
                            data[hi] = texture.getChannel(0, 0, ch, hi, wi, 0);
                        }
                        // Texture row wi becomes file row w-1-wi; with 4 rows, texture row 0
                        // becomes file row 3, mirroring the flip in interleaveChannels.
                        int i = w - 1 - wi;
                        rles[ch][i] = packRle(data);
                    }
                }
                // All row counts for all channels go out before any row data, in the order
                // readTexture reads its table.
                for (int ch = 0; ch < rles.length; ch++) {
                    for (int r = 0; r < rles[ch].length; r++) {
                        // readTexture masks this short back to an unsigned count.
                        bout.writeShort((short)rles[ch][r].length);
                    }
                }
                for (int ch = 0; ch < c; ch++) {
                    for (int r = 0; r < w; r++) {
                        bout.writeBytes(rles[ch][r], 0, rles[ch][r].length);
                    }
                }
            } else { // treat like raw
                w = texture.getHeight();
                h = texture.getWidth();
                c = texture.getNumChannels();
                byte[][] channels = new byte[c][h * w];
                int index = 0;
                for (int wi = 0; wi < w; wi++) {
                    for (int hi = 0; hi < h; hi++) {
                        // With w=3 rows and h=5 columns, texture row 0, column 2 goes to
                        // (3-1-0)*5+2 = 12.
                        index = (w - 1 - wi) * h + hi;
                        for (int ch = 0; ch < c; ch++) {
                            channels[ch][index] = texture.getChannel(0, 0, ch, hi, wi, 0);
                        }
                    }
                }
                // Raw output is planar: each channel's whole plane is written before the next one
                // starts.
                for (int ch = 0; ch < texture.getNumChannels(); ch++) {
                    bout.writeBytes(channels[ch], 0, channels[ch].length);
                }
            }
        }
    }


    /* Utils */
    /** Checks validity of Photoshop doc data.
     * @param invalid is the file invalid/data invalid
     * @param msg     error message format string
     * @param varargs args
     * @throws IOException Containing the formatted error message
     */
    private static final void checkValid(boolean invalid, String msg, Object... varargs) throws IOException {
        if (invalid) { throw new IOException(String.format(msg, varargs)); }
    }

    /** Skips a length prefixed section */
    private static final void skipSection(IByteInputStream stream) throws IOException {
        int length = stream.readInt();
        // A zero or negative length skips nothing, so an empty section consumes only its four
        // length bytes.
        if (length > 0) {
            stream.skip(length);
        }
    }

    /* @formatter:off */
    private static final byte[] interleaveChannels(
            final byte[][] channels,
            final int w,
            final int h,
            final int c) {
        // The output is pixel-major: all c bytes of one pixel sit together, so for c=3 pixel 0
        // fills ret[0..2].
        byte[] ret = new byte[w * h * c];
        int i = 0;
        int y_inv = 0;
        /* Rows are flipped vertically while interleaving. */
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // With h=2, output row 0 takes file row 1 and output row 1 takes file row 0.
                y_inv = h - 1 - y;
                int index = y_inv * w + x;
                for (int cc = 0; cc < c; cc++) {
                    ret[i++] = channels[cc][index];
                }
            }
        }
        return ret;
    }
    /* @formatter:on */

    /** Returns the number of bytes written to outBuf, starting at outOffs. */
    private final static int unpackRle(
            final byte[] inBuf,
            final byte[] outBuf,
            final int outOffs) {
        int inLen = inBuf.length;
        int outLen = outBuf.length;
        int outIndex = outOffs;
        int inIndex = 0;
        // Stops at whichever ends first, the input or the room left in the whole plane; that room
        // is not limited to the current row.
        while (inIndex < inLen && outIndex < outLen) {
            /* Header byte of the next packet. */
            byte n = inBuf[inIndex++];
            // A header of -128 is a no-op packet and consumes no data byte.
            if (n == -128) { // 0x80 (ignore)
            } else if (n < 0) {
                /* repeat byte */
                if (inIndex >= inLen) {
                    break;
                }
                // A header n from -127 to -1 repeats the next byte 1-n times; -3 gives four
                // copies, cut short if the plane has less room.
                int len = Math.min(1 - n, outLen - outIndex);
                byte b = inBuf[inIndex++];
                for (int i = 0; i < len; i++) {
                    outBuf[outIndex++] = b;
                }
            } else {
                /* copy next n + 1 bytes */
                int len = Math.min(1 + n, Math.min(inLen - inIndex, outLen - outIndex));
                for (int i = 0; i < len; i++) {
                    outBuf[outIndex++] = inBuf[inIndex++];
                }
            }
        } // while
        return outIndex - outOffs;
    }

    /** RLE (PackBits) compresses one row.
     * @param data The byte data to compress
     * @return RLE compressed data
     */
    private final byte[] packRle(final byte[] data) {
        int i = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length);
        boolean repeatMode = false;
        while (i < data.length) {
            // A repeat run is chosen only when at least two equal bytes start here; otherwise the
            // literal run ends before the first byte that equals its predecessor.
            int len = findRun(data, i, true);
            repeatMode = len > 1;
            if (!repeatMode) {
                len = findRun(data, i, false);
            }
            // Capping at 128 keeps literal headers in 0..127 and repeat headers in -1..-127.
            len = MathFunc.min(len, 128);
            int id = len - 1;
            // Five equal bytes give the header -4, which unpackRle turns back into 1-(-4) = 5; for
            // data {1,2,3,3} this loop emits 2,1,2,3 and then 0,3 for the lone trailing 3.
            bout.write((byte)(id * (repeatMode ? -1 : 1)));
            // a repeated run stores its byte once, a literal run stores all its bytes
            if (repeatMode) {
                bout.write(data[i]);
            } else {
                bout.write(data, i, len);
            }
            i += len;
        }
        return bout.toByteArray();
    }

    /** Find the length of a data run in an array
     * @param data the bytes to scan
     * @param i starting at data[i], works in increasing direction
     * @param repeatMode are we in repeat mode, matching duplicates?
     * @return number of contiguous elements that are the same (repeat mode) or differ from their predecessor
     */
    private static final int findRun(byte[] data, int i, boolean repeatMode) {
        // j starts one past i, so the result is at least 1 and data[i] always counts toward the
        // run.
        int j = i + 1;
        while (j < data.length) {
            boolean sameAsLast = false;
            // Runs once with k=0, comparing only data[j-1] with data[j].
            for (int k = 0; k <= 0; k++) {
                if (data[j - 1 - k] == data[j - k]) {
                    sameAsLast = true;
                } else {
                    sameAsLast = false;
                    break;
                }
            }
            if (repeatMode ? sameAsLast : !sameAsLast) {
                j++;
            } else {
                break;
            }
        } // while
        // For data {5,5,5,7} from i=0 in repeat mode, j stops at 3 and 3 is returned.
        return j - i;
    }
}

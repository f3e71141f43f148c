/*
 * Decodes a PNG stream row by row into a single-level TextureByte, reversing the row order and
 * widening samples of other bit depths to 0..255. The codec only reads, so getExtensions gives
 * nothing for writing, isWriteSupported is always false and writeTexture always throws. A stream
 * is taken as PNG by its extension alone, without looking at its bytes.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;
import java.io.InputStream;

import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;

/**
 * Reads PNG images (the editor's sprites name them) with the PNG decoder of ar.com.hjg:pngj, into
 * one byte per channel; palette images become RGB, or RGBA with a transparency chunk.
 */
public class Png implements ITextureIO {

    @Override
    public final String[] getExtensions(boolean forWriting) {
        return forWriting ? new String[0] : new String[]{"png"};
    }

    @Override
    public final boolean isReadSupported(Stream stream) {
        return "png".equalsIgnoreCase(stream.getExtension());
    }

    @Override
    public final boolean isWriteSupported(Stream stream) {
        return false;
    }

    @Override
    public final ITexture readTexture(Stream stream) throws IOException {
        try (InputStream is = stream.open()) {
            PngReader png = new PngReader(is);
            try {
                ImageInfo info = png.imgInfo;
                boolean palette = info.indexed;
                // Palette images get three channels, or four when a transparency chunk exists,
                // matching what palette2rgb fills in; other images keep the file's channel count.
                int channels = palette ? (png.getMetadata().getTRNS() != null ? 4 : 3) : info.channels;
                // This is the largest sample for the bit depth and is used to scale to 0..255: a
                // 4-bit sample of 15 gives 255, and one of 7 gives 7 * 255 / 15 = 119.
                int max = (1 << info.bitDepth) - 1;
                int rowSize = info.cols * channels;
                byte[] pixels = new byte[rowSize * info.rows];
                int[] rgb = null;
                for (int row = 0; row < info.rows; row++) {
                    IImageLine line = png.readRow();
                    int[] samples = ((ImageLineInt) line).getScanline();
                    if (palette) {
                        samples = rgb = ImageLineHelper.palette2rgb((ImageLineInt) line, png.getMetadata().getPLTE(),
                                png.getMetadata().getTRNS(), rgb);
                    }
                    // The engine keeps rows bottom first, PNG stores them top first.
                    int offset = (info.rows - 1 - row) * rowSize;
                    for (int i = 0; i < rowSize; i++) {
                        // Palette samples already hold 8-bit RGB(A) from palette2rgb, so only
                        // direct samples of other depths are scaled.
                        pixels[offset + i] = (byte) (palette || max == 255 ? samples[i] : samples[i] * 255 / max);
                    }
                }
                return new TextureByte(channels, info.cols, info.rows, 1, pixels);
            } finally {
                // Ends the reader even when reading a row throws.
                png.end();
            }
        } finally {
            stream.close();
        }
    }

    @Override
    public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
        throw new IOException("PNG is read only: " + param.stream.getPath());
    }
}

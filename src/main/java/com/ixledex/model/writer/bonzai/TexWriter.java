/*
 * Writes textures to files with the TEX extension. Each file is a small plain prefix followed by
 * the texel data passed through the JMF stream wrapper, which applies the optional LZMA
 * compression and encryption key from the writer parameters. Reading is not supported: the read
 * check always answers false and read throws. The channel modes stored on the texture and those
 * written into the prefix both use the global alpha-test threshold.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureWriterParam;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class TexWriter extends Dds {
	
	public static final String TEX_EXT = "TEX"; //$NON-NLS-1$
	
	public TexWriter() 
	{ 
		super(); 
	}
	
	@Override
	public boolean isAllowFlip() 
	{ 
		return false; 
	}
	
	@Override
	public boolean isReadSupported(final Stream file) 
	{
		return false;
	}
	
	@Override
	public boolean isWriteSupported(final Stream file) 
	{
		// Matching ignores case, so both "tex" and "TEX" extensions select this writer.
		return file.getExtension().toUpperCase().equals(TEX_EXT);
	}
	@Override
	public byte[] read(final Stream file, final DdsHeader outHeader) throws IOException 
	{
		throw new IOException();
	}

	@Override
	public void storeChannelModes(final ITexture texture, final ITexture data) 
	{
		int alphaThreshold = IxleDex.get().getTextureAlphaTestTreshold();
		texture.setChannelMode(data.getRgbMode(alphaThreshold), data.getAlphaMode(alphaThreshold));
	}
	
	@Override
	public void write(final TextureWriterParam param, final DdsHeader header, final ITexture texture,
		final byte[] dataValue) throws IOException 
	{
		try(OutputStream os = param.stream.openOut();
			OutputStream osJmf = JmfWriter.toOS(os, TEX_EXT, param.useLzmaCompression, param.encryptionKey, 24);
			IByteOutputStream bos = IByteOutputStream.of(new FilterOutputStream(os), ByteOrder.nativeOrder(), 126)) 
		{
			//layout:
			//channelModes, ddsHeader, data
			{
				int alphaThreshold = IxleDex.get().getTextureAlphaTestTreshold();
				// Each mode is stored as its enum ordinal in one byte, so reordering those enum
				// constants changes the meaning of existing files.
				bos.writeByte((byte) texture.getRgbMode(alphaThreshold).ordinal());
				bos.writeByte((byte) texture.getAlphaMode(alphaThreshold).ordinal());
				header.write(bos);
				// Flushing here makes the channel modes and header reach os before any data is
				// written through osJmf.
				bos.flush();
			}
			try(IByteOutputStream bosJmf = IByteOutputStream.of(osJmf)) 
			{
				bosJmf.writeBytes(dataValue, 0, dataValue.length);
			}
		}
	}
}

package com.ixledex.model.writer.ds3;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import collada.BinaryFileWriter;
import collada.Exporter3ds;

/**
 * Writes a model as a chunked binary file, patching each chunk's size after its contents are
 * written.
 */
public class Ds3Writer implements IModelWriter {

	public Ds3Writer() {}

	@Override
	public void write(final Model model, final ModelWriterSettings settings) throws IOException 
	{
		settings.preProcessBeforeTexture(model);

		// Texture export starts before the geometry and is only awaited at the end, so both can
		// run at the same time.
		TextureWriter textureWriter = TextureWriter.create(settings, model, true, 12);

		settings.preProcessAfterTexture(model);

		Exporter3ds exporter = new Exporter3ds();
		
		Stream stream = settings.stream;
		File file = new File(stream.getPath());
		settings.fireStreamAccess(stream);
		// Creates any missing parent directories so the RandomAccessFile can be opened in "rw"
		// mode.
		file.getParentFile().mkdirs();
		try 
		{
			exporter.writer = new BinaryFileWriter(new RandomAccessFile(file, "rw")); //$NON-NLS-1$
			
			// MAIN chunk for header and editor chunk.
			BinaryFileWriter.Chunk main = new BinaryFileWriter.Chunk(19789);
			exporter.writer.writeChunkHeader(main);
			
			// VERSION chunk as subchunk of main.
			BinaryFileWriter.Chunk version = new BinaryFileWriter.Chunk(2);
			exporter.writer.writeChunkHeader(version);
			exporter.writer.writeInt(version, 3);
			// A chunk's size counts its 6-byte header, so with the one-int payload it is 10 bytes.
			assert version.size == 10;
			exporter.writer.rewindChunk(version);
			// Each subchunk's size has to be added to main after it is rewound, or main's stored
			// length would be too small.
			BinaryFileWriter.addChunkSize(main, version);
			
			// EDITOR chunk as subchunk of main.
			BinaryFileWriter.Chunk editor = new BinaryFileWriter.Chunk(15677);
			exporter.writer.writeChunkHeader(editor);
			
			// OBJECTS blocks is subchunk of editor
			Array indices = exporter.writeObjects(model, editor);
			
			exporter.writer.rewindChunk(editor);
			BinaryFileWriter.addChunkSize(main, editor);
			
			// KEYFRAMES chunk as subchunk of main if we have keyframe information.
			// or if any object is a nested mesh.
			if (Exporter3ds.hasNestedMeshes(indices) || exporter.hasKeyFrames(model))
			{
				BinaryFileWriter.Chunk keyframes = new BinaryFileWriter.Chunk(45056);
				exporter.writer.writeChunkHeader(keyframes);
				exporter.writeKeyframes(model, indices, keyframes);
				exporter.writer.rewindChunk(keyframes);
				BinaryFileWriter.addChunkSize(main, keyframes);
			}
			
			exporter.writer.rewindChunk(main);
		}
		finally 
		{
			// Closes the file even when writing fails, and clears the reference so the exporter
			// keeps no closed handle.
			if (exporter.writer != null) 
			{
				exporter.writer.file.close();
				exporter.writer = null;
			}
		}

		textureWriter.waitAsync();
	}
}

package collada;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes little-endian chunked binary data to a random access file.
 */
public final class BinaryFileWriter {

	public static final class Chunk {

		public int size = 0;
		long offset = 0;
		int id;

		public Chunk(int id) {
			// The id is truncated to 16 bits and sign-extended. writeShort emits only its low two
			// bytes.
			this.id = (short) id;
		}
	}

	public RandomAccessFile file = null;

	public BinaryFileWriter(RandomAccessFile toWrite) {
		file = toWrite;
	}

	private void writeByte(int b) throws IOException {
		file.write(b & 0xFF);
	}

	private void writeChunkByte(Chunk chunk, byte b) throws IOException {
		writeByte(b);
		chunk.size++;
	}

	public static void addChunkSize(Chunk toAddTo, Chunk toAdd) {
		toAddTo.size += toAdd.size;
	}

	/**
	 * The size field is written as a placeholder. offset records where it sits so rewindChunk can
	 * patch it. The id's 2 bytes and the 4-byte size field are both counted in size, as a chunk's
	 * length includes its 6-byte header.
	 */
	public final void writeChunkHeader(Chunk toWrite) throws IOException {
		toWrite.size = 0;
		writeShort(toWrite, toWrite.id);
		// Must be taken after the id and before the size is written, so it points at the size
		// field.
		toWrite.offset = file.getFilePointer();
		writeInt(toWrite, toWrite.size);
	}

	public final void writeFloat(Chunk toWrite, float value) throws IOException {
		writeInt(toWrite, Float.floatToIntBits(value));
	}

	public final void writeShort(Chunk toWrite, int value) throws IOException {
		writeByte((value >> 0) & 0xFF);
		writeByte((value >> 8) & 0xFF);
		toWrite.size += 2;
	}

	/**
	 * Encoded with the platform default charset and ended with a zero byte, which is counted in
	 * the chunk size.
	 */
	public final void writeString(Chunk toWrite, String value) throws IOException {
		byte[] data = value.getBytes();
		for (int i = 0; i < data.length; i++) {
			writeChunkByte(toWrite, data[i]);
		}
		writeChunkByte(toWrite, (byte) 0);
	}

	public final void rewindChunk(Chunk toRewind) throws IOException {
		long offset = file.getFilePointer();
		file.seek(toRewind.offset);
		try {
			// A null chunk makes writeInt throw after its four bytes are written, so the size
			// field is patched without counting the bytes again.
			writeInt(null, toRewind.size);
		} catch (NullPointerException ex) {}
		// Restores the write position so later data continues at the end of the file.
		file.seek(offset);
	}

	public final void writeInt(Chunk toWrite, int value) throws IOException {
		writeByte((value >> 0) & 0xFF);
		writeByte((value >> 8) & 0xFF);
		writeByte((value >> 16) & 0xFF);
		writeByte(value >>> 24);
		toWrite.size += 4;
	}
}

/*
 * Reads typed values from a byte stream while counting, in a caller-held Chunk, how many bytes of
 * that chunk have been consumed. readChunk reads a 2-byte id and a 4-byte size into a fresh Chunk.
 * Every later read takes that Chunk, checks through checkSpace that the read fits within the
 * declared size, then advances its offset. All body reads must go through this class for the
 * offset to stay in step with the stream.
 */
package collada;

import com.ixledex.io.IByteInputStream;

import java.io.Closeable;
import java.io.IOException;

public final class ChunkReader implements Closeable {
    
    private final IByteInputStream stream;

    
    public ChunkReader(IByteInputStream stream) {
        this.stream = stream;
    }
    
    
    private static final void checkSpace(final Chunk chunk, final int size) throws java.io.IOException {
        
        // A size of 0 or less disables the bound, which lets readChunk read its own header before
        // the size is known. Example: with size 10 and offset 8, a 4-byte read gives 12 > 10 and
        // throws, while a 2-byte read gives 10 and passes.
        if (chunk.size > 0 && chunk.offset + size > chunk.size) 
            throw new java.io.IOException("Chunk space exceed");
    }
    
    
    public final float readFloat(final Chunk chunk) throws java.io.IOException {
        checkSpace(chunk, 4);
        chunk.offset += 4;
        
        return this.stream.readFloat();
    }
    
    
    public final int readByte(final Chunk chunk) throws java.io.IOException {
        
        checkSpace(chunk, 1);
        chunk.offset += 1;
        
        return this.stream.readByte();
    }
    
    
    public final String readString(final Chunk chunk) throws java.io.IOException {
        
        // Reads a NUL-terminated string of at most 256 bytes. The terminator is counted against
        // the chunk but not returned, and if no NUL appears in 256 bytes, all 256 are decoded with
        // the default charset.
        byte[] buffer = new byte[256];
        for (int i = 0; i < buffer.length; i++) {
            
            buffer[i] = (byte)readByte(chunk);
            if (buffer[i] == '\0')
                return new String(buffer, 0, i);
        }
        
        return new String(buffer);
    }
    
    
    public final Chunk readChunk() {
        
        /*
        size:
            - указывает сколько еще байтов загрузчик должен ожидать 
            (говорит о том, что size - это сколько еще оставшихся байтов 
            придется читать (т.е.размер блока + размер его тега)).
        */
        
        final Chunk chunk = new Chunk();
        // Both header reads therefore pass checkSpace unbounded, and offset ends at 6, so the
        // declared size is measured from the start of the header.
        chunk.offset = 0;
        try {chunk.id = readUShort(chunk);} catch (java.io.IOException ex) {}
        try {chunk.size = readInt(chunk);} catch (java.io.IOException ex) {}
        return chunk;
    }
    
    
    public final void skipBytes(final Chunk chunk, final int count) throws java.io.IOException {
        
        for (int i = 0; i < count; i++)
            readByte(chunk);
    }
    
    
    public final void readFloats(final Chunk chunk, final float[] values) throws java.io.IOException {
        
        checkSpace(chunk, values.length * 4);
        chunk.offset += values.length * 4;
        this.stream.readFloats(values, 0, values.length);
    }
    
    
    public final void readUShorts(final Chunk chunk, final int[] values) throws java.io.IOException {
        
        checkSpace(chunk, values.length * 2);
        chunk.offset += values.length * 2;
        final short[] shorts = new short[values.length];
        this.stream.readShorts(shorts, 0, shorts.length);
        
        for (int i = 0; i < values.length; i++) {
            // Masking gives the unsigned value, e.g. a short of -1 becomes 65535.
            values[i] = shorts[i] & 0xFFFF;
        }
    }
    
    
    public final void readInts(final Chunk chunk, final long[] values) throws java.io.IOException {
        
        checkSpace(chunk, values.length * 4);
        chunk.offset += values.length * 4;
        
        for (int i = 0; i < values.length; i++) {
            values[i] = (long)this.stream.readInt();
        }
    }
    
    
    public final int readUShort(final Chunk chunk) throws java.io.IOException {
        checkSpace(chunk, 2);
        chunk.offset += 2;
        return this.stream.readShort() & 0xFFFF;
    }
    
    
    public final int readInt(final Chunk chunk) throws java.io.IOException {
        checkSpace(chunk, 4);
        chunk.offset += 4;
        return this.stream.readInt();
    }

    
    @Override
    public final void close() throws IOException {
        this.stream.close();
    }
    
    
    //####################################################################
    // CLASS Chunk
    public final static class Chunk {
        
        public int id;
        int size = 0;
        int offset = 0;
        
        
        Chunk() {
            // To prevent instantiation outside this package
        }
    }
}

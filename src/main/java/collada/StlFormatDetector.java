/*
 * Holds per-solid STL reading state, including a face store, a vertex builder, a solid name and
 * three scratch vectors. It also offers two static helpers: one reads a little-endian float
 * vertex, and one tests whether a stream has exactly the size of a binary STL.
 */
package collada;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;

import java.io.IOException;
import java.nio.ByteOrder;

public final class StlFormatDetector {
    public int solidCount;
    public final GeometryIndexed.FaceStorage faceStorage = new GeometryIndexed.FaceStorage();
    public VertexDataBuilder vertexData;
    public String solidName;
    public final Vec3 v0 = new Vec3();
    public final Vec3 v1 = new Vec3();
    public final Vec3 v2 = new Vec3();

    /**
     * Reads three floats in the stream's byte order into result. It returns true when MathFunc
     * rejects the vector, so true signals an invalid vertex.
     */
    public static boolean readVertex(IByteInputStream context, Vec3 result) throws IOException {
        result.set(context.readFloat(), context.readFloat(), context.readFloat());
        return !MathFunc.isVectorValid(result);
    }

    public static boolean isBinaryStl(Stream stream) throws IOException {
        try {
            try (var fileContext = stream.open()) {
                try (var context = IByteInputStream.of(fileContext, ByteOrder.LITTLE_ENDIAN)) {
                    // 80-byte header, 4-byte triangle count, then 50 bytes per triangle
                    context.readString(80);
                    // For a count of 2 triangles the expected size is 84 + 100 = 184 bytes.
                    var sizeHeader = 80 + 4 + context.readInt() * 50;
                    return stream.getInputStreamSize() == sizeHeader;
                }
            }
        } finally {
            // Runs even when reading throws, so the stream is closed on every path.
            stream.close();
        }
    }
}

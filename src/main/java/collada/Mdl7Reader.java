/*
 * Parses an MDL7 model from a byte stream in one forward pass. The constructor reads the header
 * and then builds every frame and mesh, and each nested record's constructor reads its own bytes
 * from the shared stream as it is created. The inner classes read through the outer stream and
 * check their record sizes against the outer header, so construction order must follow file order
 * exactly. Every count from the file goes through checkCount before an array is sized. Textures
 * are decoded into TextureByte images with rows flipped vertically, and texture coordinates get a
 * matching v flip.
 */
package collada;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;

/*
    Reader for MDL7 models.

    The file starts with a header holding the frame and mesh counts and the
    byte sizes of the records that follow. Then come the frames, then the
    meshes. Each mesh holds its textures (each optionally followed by a
    material), texture coordinates, faces, vertices and groups of skinned
    vertices and bones.
*/
public final class Mdl7Reader
{
    final Header header;
    public final Frame[] frames;
    public final Mdl7Mesh[] meshes;
    /**
     * Shared by every inner record class; each read advances it, so records must be constructed in
     * the order they appear in the file.
     */
    final IByteInputStream stream;
    public int cursor;
    
    public Mdl7Reader( final IByteInputStream stream ) throws IOException
    {
        this.cursor = 0;
        // Assigned before the header is built, because Header's constructor reads through this
        // field.
        this.stream = stream;
        this.header = new Header();
        // Checked before any count is used, so a foreign stream fails after only the header bytes
        // have been consumed.
        if( !this.header.magic.equals( "MDL7" ) )
            throw new IOException( "Not a MDL7" );
        
        // Frames follow the header directly; each Frame reads one record after checking
        // header.frameSize.
        this.frames = new Frame[checkCount( this.header.frameCount, 1 )];
        for( int frame = 0; frame<this.frames.length; frame++ )
            this.frames[frame] = new Frame();
        
        // Meshes are read only after all frames, since they follow the frames in the stream.
        this.meshes = new Mdl7Mesh[checkCount( this.header.meshCount, 1 )];
        for( int m=0; m<this.meshes.length; m++ )
            this.meshes[m] = new Mdl7Mesh();
    }
    
    /**
     * Rejects negative counts and counts whose total element count would exceed an int. For
     * example, count 800000000 with elementSize 3 gives 2400000000, which is above
     * Integer.MAX_VALUE and throws. Returns the count unchanged so it can size an array inline.
     */
    private static int checkCount( final int count, final int elementSize ) throws IOException
    {
        if( count < 0 || (long)count * elementSize > Integer.MAX_VALUE )
            throw new IOException( "Invalid count " + count );
        return count;
    }
    
    /**
     * Reads a 4-character magic, one skipped int, the frame and mesh counts, three more skipped
     * ints, then ten 16-bit record sizes that the inner classes validate before reading their
     * records.
     */
    final class Header
    {
        public final String      magic;
       
        public final int          frameCount;
        public final int          meshCount;
        // record sizes in bytes
        public final int          frameSize;
        public final int          textureSize;
        public final int          materialColorSize;
        public final int          materialSize;
        public final int          texCoordSize;
        public final int          faceSize;
        public final int          vertexSize;
        public final int          skinnedVertexSize;
        public final int          boneSize;
        public final int          groupSize;
        
        public Header() throws IOException
        {
            this.magic = stream.readString( 4 );
           
            stream.readInt();
            this.frameCount = stream.readInt();
            this.meshCount  = stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
           
            // readShort yields a signed short that is sign-extended to int, so a stored size with
            // the high bit set becomes negative and fails every size check below.
            this.frameSize         = stream.readShort();
            this.textureSize       = stream.readShort();
            this.materialColorSize = stream.readShort();
            this.materialSize      = stream.readShort();
            this.texCoordSize      = stream.readShort();
            this.faceSize          = stream.readShort();
            this.vertexSize        = stream.readShort();
            this.skinnedVertexSize = stream.readShort();
            this.boneSize          = stream.readShort();
            this.groupSize         = stream.readShort();
        }
    }

    public final class Frame
    {
        public final int      parent;
        public final float posX,posY,posZ;
        public final String      name;

        public Frame() throws IOException
        {
            // The 36 bytes are a 2-byte parent, 2 skipped bytes, three 4-byte floats and a 20-byte
            // name; any other frame size throws before anything is read.
            if( header.frameSize != 4*9 ) throw new IOException( header.frameSize + " != " + (4*9) + " #109" );
            this.parent = stream.readShort();
            stream.readShort();
            posX = stream.readFloat();
            posY = stream.readFloat();
            posZ = stream.readFloat();
            // trim strips leading and trailing characters up to and including the space, which
            // covers NUL padding if readString keeps it.
            name = stream.readString(20).trim();
        }
    }

    public final class Mdl7Mesh
    {
        public final String              name;

        private       int          texCoordCount;
        private       int          faceCount;
        private       int          vertexCount;
        private       int          groupCount;
        
        public  final Mdl7Texture[]        materials;
        public  final TexCoords         texCoords;
        public  final Faces            faces;
        public  final Vertices          vertices;
        public  final Group[]           groups;
        public  final int            materialCount;
    
        /**
         * The mesh record is four skipped bytes, a skipped int, a 16-byte name and five counts.
         * Its sub-records are then read in stream order: textures, texture coordinates, faces,
         * vertices, groups.
         */
        public Mdl7Mesh() throws IOException
        {
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readInt();
            this.name        = stream.readString(16).trim();
            // Kept as a field because Faces reads it to choose a default material index when faces
            // carry none.
            this.materialCount = stream.readInt();
            this.texCoordCount = stream.readInt();
            this.faceCount     = stream.readInt();
            this.vertexCount   = stream.readInt();
            this.groupCount   = stream.readInt();
            
            // Each texture may be followed by its material, so the textures and materials
            // interleave in the stream.
            this.materials = new Mdl7Texture[checkCount( this.materialCount, 1 )];
            for( int m=0; m<this.materials.length; m++ )
                this.materials[m] = new Mdl7Texture();

            this.texCoords = new TexCoords( this.texCoordCount );
            // The mesh is passed in so Faces can reach materialCount, which is already assigned at
            // this point.
            this.faces     = new Faces( this, this.faceCount );
            this.vertices  = new Vertices( this.vertexCount );
            this.groups     = new Group[checkCount( this.groupCount, 1 )];
            for( int g=0; g<this.groups.length; g++ )
                this.groups[g] = new Group();
        }
    }

    public final class Mdl7Texture
    {
        private int          flags;
        private int          width;
        private int          height;

        public final String      name;

        public final TextureByte        image;
        public final Mdl7Material          material;
        
        public String       path;
        
        public Mdl7Texture() throws IOException
        {
            // 28 bytes: a flag byte, three skipped bytes, 4-byte width, 4-byte height and a
            // 16-byte name.
            if( header.textureSize != 1*7*4 ) throw new IOException( header.textureSize + " != " + 1*7*4 + " #382" );
            this.flags  = stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.width  = stream.readInt();
            this.height = stream.readInt();
            this.name   = stream.readString(16).trim();
            // Negative sizes are rejected here so the pixel and mipmap arithmetic below works only
            // with non-negative dimensions.
            if( this.width < 0 || this.height < 0 )
                throw new IOException( "Invalid size " + this.width + "x" + this.height );
            
            // Bit 0x08 adds mipmap levels after the image, and bit 0x10 adds a material record
            // after all image data.
            boolean mipmap   = (this.flags & 0x08) != 0;
            boolean material = (this.flags & 0x10) != 0;
            // bytes per pixel of the stored image
            int colorSize;
            // The low three bits select the stored layout. A colorSize of 0 (cases 1, 6 and 7)
            // makes byteCount 0, so no pixel block is read for those cases.
            switch( this.flags & 0x07 )
            {
                case 0:
                    colorSize = 1;
                    break;
                case 1:
                    colorSize = 0;
                    break;
                case 5:
                    colorSize = 4;
                    break;
                case 2:
                case 3:
                    colorSize = 2;
                    break;
                case 4:
                    colorSize = 3;
                    break;
                case 6:
                    colorSize = 0;
                    // Consumes width bytes and then requires height to be 1.
                    byte[] alphaBytes = new byte[this.width];
                    stream.readBytes( alphaBytes, 0, alphaBytes.length );
                    if( this.height != 1 )
                        throw new IOException();
                    break;
                case 7:
                    colorSize = 0;
                    // The width field gives the byte length of a path string here, and height must
                    // be 1.
                    this.path = stream.readString( this.width ).trim();
                    if( this.height != 1 )
                        throw new IOException( "unsupported #240" );
                    break;
                default:
                    throw new IOException( "Invalid format #246" );
            }
            
            int mipmapPixelCount = 0;
            if( mipmap )
            {
                // three smaller mipmap levels follow the image
                int mipapW = this.width;
                int mipapH = this.height;
                // Sums the pixel counts of levels 1 to 3, halving each dimension with a floor of
                // 1. For 64x32, iteration 0 moves to 32x16, and the next iterations add 512, 128
                // and 32, giving 672 pixels.
                for( int mipmapLevel=0; mipmapLevel<4; mipmapLevel++)
                {
                    if( mipmapLevel > 0 )
                        mipmapPixelCount += mipapW * mipapH; 

                    mipapW = MathFunc.max( mipapW/2, 1 );
                    mipapH = MathFunc.max( mipapH/2, 1 );
                }
            }
            
            // Four bytes is the largest colorSize, so this bound guarantees that
            // width*height*colorSize fits in an int.
            if( colorSize > 0 && (long)this.width * this.height * 4 > Integer.MAX_VALUE )
                throw new IOException( "Invalid size " + this.width + "x" + this.height );
            
            final int byteCount = (this.width*this.height)*colorSize;
            
            final int mipmapByteCount = mipmapPixelCount*colorSize;
            
            byte[] data = new byte[byteCount];
            stream.readBytes( data, 0, data.length );
            // Mipmap bytes are read only to move the stream past them; only the top level becomes
            // the image.
            if( mipmapByteCount > 0 )
            {
                byte[] mipmapData = new byte[mipmapByteCount];
                stream.readBytes( mipmapData, 0, mipmapData.length );
            }

            // Only cases 2, 3, 4 and 5 produce an image; every other layout leaves image null.
            switch( this.flags & 0x07 )
            {
                case 0:
                    Log.println( "MDL7 texture ignored, contact support" );
                    this.image = null;
                    break;
                case 2:
                    // 16-bit RGB 5:6:5, rows flipped vertically
                    byte[] rgbaColorData = new byte[this.width*this.height*3];
                    int o = 0;
                    for( int y=0; y<this.height; ++y )
                        for( int x=0; x<this.width; ++x )
                        {
                            // Each pixel is two bytes, low byte first.
                            int pixel = data[o++] & 0xff;
                            pixel |= (data[o++] & 0xff) << 8;
                            pixel &= 0xffff;
                        
                            // Source row y is written to row height-1-y, which flips the image
                            // vertically.
                            int i = ((this.height-1-y) * this.width + x) * 3;
                        
                            // The 5:6:5 fields are moved into the high bits of each byte. For
                            // 0xFFFF this gives R 0xF8, G 0xFC and B 0xF8.
                            rgbaColorData[i+0] = (byte)((pixel & 0xf800) >> 8);
                            rgbaColorData[i+1] = (byte)((pixel & 0x07e0) >> 3);
                            rgbaColorData[i+2] = (byte)((pixel & 0x001f) << 3);
                        }
        
                    this.image = new TextureByte( 3, this.width, this.height, 1, rgbaColorData );
                    break;
                case 3:
                    // 16-bit ARGB 4:4:4:4, rows flipped vertically
                    rgbaColorData = new byte[this.width*this.height * 4];
                    o = 0;
                    for( int y=0; y<this.height; ++y )
                        for( int x=0; x<this.width; ++x )
                        {
                            int c = data[o++] & 0xff;
                            c |= (data[o++] & 0xff) << 8;
                            c &= 0xffff;
                            
                            int i = ((this.height-1-y) * this.width + x) * 4;
                            
                            // Each 4-bit field is moved to the high nibble of its byte. For 0xF0A5
                            // this gives R 0x00, G 0xA0, B 0x50 and A 0xF0.
                            rgbaColorData[i+0] = (byte)((c & 0x0f00) >> 4);
                            rgbaColorData[i+1] = (byte)(c & 0x00f0);
                            rgbaColorData[i+2] = (byte)((c & 0x000f) << 4);
                            rgbaColorData[i+3] = (byte)((c & 0xf000) >> 8);
                        }
                    this.image = new TextureByte( 4, this.width, this.height, 1, rgbaColorData );
                    break;
                case 5:
                    // 4-byte pixels: rows flipped vertically, first and third byte swapped
                    {
                        // Works in place on the read buffer, so no second pixel array is
                        // allocated.
                        rgbaColorData = data;
                        // Row y is swapped with row height-1-y, so only the first height/2 rows
                        // drive the loop.
                        for( int y=0; y<this.height/2; y++ )
                        {
                            for( int x=0; x<this.width; x++ )
                            {
                                final int color1i = (y*this.width+x) << 2;
                                final int color2i = ((this.height-1-y)*this.width+x) << 2;
                                final byte first0 = rgbaColorData[color1i];
                                final byte first1 = rgbaColorData[color1i+1];
                                final byte first2 = rgbaColorData[color1i+2];
                                final byte first3 = rgbaColorData[color1i+3];
                                final byte second0 = rgbaColorData[color2i];
                                final byte second1 = rgbaColorData[color2i+1];
                                final byte second2 = rgbaColorData[color2i+2];
                                final byte second3 = rgbaColorData[color2i+3];
                                rgbaColorData[color1i]   = second2;
                                rgbaColorData[color1i+1] = second1;
                                rgbaColorData[color1i+2] = second0;
                                rgbaColorData[color1i+3] = second3;
                                rgbaColorData[color2i]   = first2;
                                rgbaColorData[color2i+1] = first1;
                                rgbaColorData[color2i+2] = first0;
                                rgbaColorData[color2i+3] = first3;
                            }
                        }
                        this.image = new TextureByte( 4, this.width, this.height, 1, rgbaColorData );
                        break;
                    }
                case 4:
                    // 3-byte pixels: rows flipped vertically, first and third byte swapped
                    {
                        rgbaColorData = data;
                        for( int y=0; y<this.height/2; y++ )
                        {
                            for( int x=0; x<this.width; x++ )
                            {
                                final int color1i = (y*this.width+x) * 3;
                                final int color2i = ((this.height-1-y)*this.width+x) * 3;
                                final byte first0 = rgbaColorData[color1i];
                                final byte first1 = rgbaColorData[color1i+1];
                                final byte first2 = rgbaColorData[color1i+2];
                                final byte second0 = rgbaColorData[color2i];
                                final byte second1 = rgbaColorData[color2i+1];
                                // Reading color2i+2 directly is safe because that byte has not yet
                                // been overwritten in this iteration.
                                rgbaColorData[color1i]   = rgbaColorData[color2i+2];
                                rgbaColorData[color1i+1] = second1;
                                rgbaColorData[color1i+2] = second0;
                                rgbaColorData[color2i]   = first2;
                                rgbaColorData[color2i+1] = first1;
                                rgbaColorData[color2i+2] = first0;
                            }
                        }
                        this.image = new TextureByte( 3, this.width, this.height, 1, rgbaColorData );
                        break;
                    }
                case 6:
                    Log.println( "MDL7 texture ignored, contact support" );
                    this.image = null;
                    break;
                default : this.image = null;
                    break;
            }
            
            // The material record comes after the pixel and mipmap bytes, so it must be read last.
            this.material = material ? new Mdl7Material() : null;
        }
    }
    
    public final class Mdl7Material
    {
        public final Color4     ambient;
        public final Color4     diffuse;
        public final Color4     specular;
        public final Color4     emissive;
        public final float   shininess;

        Mdl7Material() throws IOException
        {
            // 68 bytes are four 16-byte RGBA colours plus a float; both sizes must match or the
            // read is refused.
            if( header.materialSize != 17*4 ) throw new IOException( header.materialSize + " != " + (17*4) + " #430" );
            if( header.materialColorSize != 16 )  throw new IOException( header.materialColorSize + " != 16" );
            this.ambient  = new Color4( stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat() );
            this.diffuse  = new Color4( stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat() );
            this.specular = new Color4( stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat() );
            this.emissive = new Color4( stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat(),
                                      stream.readFloat() );
            // Read last, after the four colours, to match the record order.
            this.shininess = stream.readFloat();
        }
    }
    
    public final class TexCoords
    {
        public final float[] values;
        
        TexCoords( final int uvCount ) throws IOException
        {
            // Each record is two 4-byte floats, u then v.
            if( header.texCoordSize != 2*4 ) throw new IOException( header.texCoordSize + " != " + (2*4) + " #455" );
            // Validates uvCount*2 so the float array size below cannot overflow or go negative.
            checkCount( uvCount, 2 );
            
            this.values = new float[uvCount<<1];
            for( int uv=0; uv<uvCount; uv++ )
            {
                values[uv*2+0] = stream.readFloat(); // u
                // v becomes 1-v; for example 0.25 is stored as 0.75, the same vertical flip the
                // texture decoders apply to pixel rows.
                values[uv*2+1] = 1.0f - stream.readFloat(); // v flip
            }
        }
    }
    
    public final class Faces
    {
        public final GeometryIndexed.FaceDescription indices;
        
        Faces( final Mdl7Mesh mesh, final int faceCount ) throws IOException
        {
            // 12-byte faces carry no material index, larger ones carry it followed by padding
            final boolean lacksMaterial;
            // 12 bytes are six shorts with no material. A 16-byte or 26-byte face adds an int
            // material index, and the 26-byte form also has 10 bytes skipped after it.
            if( header.faceSize == 12 ) lacksMaterial = true;
            else
            if( header.faceSize == 16 || header.faceSize == 26 ) lacksMaterial = false;
            else throw new IOException( header.faceSize + " #511" );

            // checkCount with 3 guards the three indices per face that the description holds.
            this.indices = new GeometryIndexed.FaceDescription(checkCount( faceCount, 3 ));
            for( int f=0; f<faceCount; f++ )
            {
                final short vertexIndex0 = stream.readShort();
                final short vertexIndex1 = stream.readShort();
                final short vertexIndex2 = stream.readShort();
                final short texCoordIndex0 = stream.readShort();
                final short texCoordIndex1 = stream.readShort();
                final short texCoordIndex2 = stream.readShort();
                
                final int   materialIndex;
                if( lacksMaterial )
                    materialIndex = mesh.materialCount > 0 ? 0 : -1;
                else
                {
                    materialIndex = stream.readInt();
                    // Skips 0 bytes for 16-byte faces and 10 bytes for 26-byte faces.
                    stream.skip( header.faceSize - 16 );
                }
                // Indices are passed as 0, 2, 1, which reverses the winding order; the texture
                // coordinate indices get the same reordering so they stay paired with their
                // vertices.
                this.indices.setFace(f, vertexIndex0, vertexIndex2, vertexIndex1, 0L, materialIndex);
                this.indices.setFaceTexCoords(f, texCoordIndex0, texCoordIndex2, texCoordIndex1);
            }
        }
    }
    
    public final class Vertices
    {
        public        final float[] positions; 
        public        final int[]   boneIds;

        Vertices( final int vertexCount ) throws IOException
        {
            // 16 bytes are three floats, a short bone id and a short pad; 26 bytes replace the pad
            // with three floats.
            if( header.vertexSize != 16 && header.vertexSize != 26 )
                throw new IOException( header.vertexSize + " #552" );
            // Validates vertexCount*3 before the position array is sized.
            checkCount( vertexCount, 3 );
            
            this.positions = new float[vertexCount*3];
            this.boneIds = new int[vertexCount];
            final boolean shortPadding = header.vertexSize == 16;
            
            for( int v=0; v<this.boneIds.length; v++ )
            {
                this.positions[v*3+0] = stream.readFloat();
                this.positions[v*3+1] = stream.readFloat();
                this.positions[v*3+2] = stream.readFloat();
                
                // The bone id is sign-extended from a short.
                this.boneIds[v] = stream.readShort();

                if( shortPadding )
                {
                    stream.readShort();
                }
                else
                {
                    // In the 26-byte layout the three trailing floats are read only to advance
                    // past them.
                    stream.readFloat();
                    stream.readFloat();
                    stream.readFloat();
                }
            }
        }
    }
    
    public final class Group
    {
        public  final String name;
        public  final int    vertexCount;
        public  final int    boneCount;
        public  final Bones      bones;
        
        Group() throws IOException
        {
            // 24 bytes are a 16-byte name plus the vertex and bone counts.
            if( header.groupSize != 4 + 2*4 + 3*4 ) throw new IOException( header.groupSize + " != " + (4 + 2*4 + 3*4) + " #581" );

            this.name       = stream.readString(4*4).trim();
            this.vertexCount  = stream.readInt();
            this.boneCount    = stream.readInt();
            // The skinned vertex records come before the bone records in the stream, so they must
            // be read first to keep the stream aligned.
            new SkinnedVertices( this.vertexCount );
            this.bones      = new Bones( this.boneCount );
        }
    }
    
    final class SkinnedVertices
    {
        private float[]    positions;
        private int[]      boneIndices;
        
        SkinnedVertices( final int vertexCount ) throws IOException
        {
            // Accepts the same two layouts as Vertices: 16 bytes with a short pad, or 26 bytes
            // with three trailing floats.
            if( header.skinnedVertexSize == 16 ) {}
            else
            if( header.skinnedVertexSize == 26 ) {}
            else throw new IOException( header.skinnedVertexSize + " #626" );
            // Validates vertexCount*3 before the arrays are allocated.
            checkCount( vertexCount, 3 );

            this.positions = new float[3*vertexCount];
            this.boneIndices  = new int[vertexCount];
            final boolean shortPadding;
            shortPadding = header.skinnedVertexSize == 16;
            
            for( int vertex=0; vertex<this.boneIndices.length; vertex++ )
            {
                this.positions[vertex*3+0] = stream.readFloat();
                this.positions[vertex*3+1] = stream.readFloat();
                this.positions[vertex*3+2] = stream.readFloat();
                this.boneIndices[vertex] = stream.readShort();
                
                if( shortPadding )
                {
                    stream.readShort();
                }
                else
                {
                    stream.readFloat();
                    stream.readFloat();
                    stream.readFloat();
                }
            }
        }
    }
    
    public final class Bones
    {
        public final Mat4x4[]  matrices;
        public final int[]     boneIds;
        
        Bones( int nBones )  throws IOException
        {
            // 68 bytes are sixteen 4-byte floats, a short bone id and a short pad.
            if( header.boneSize != 4*16 + 2+2 ) throw new IOException( header.boneSize + " != " + (4*16 + 2+2) + " #652" );
            // Running checkCount first means a negative count throws IOException before boneIds is
            // sized.
            this.matrices = new Mat4x4[checkCount( nBones, 1 )];
            this.boneIds = new int[nBones];

            for( int bone=0; bone<nBones; bone++ )
            {
                this.matrices[bone] = new Mat4x4();
                // The matrix floats are read straight into the new matrix's backing array, in
                // stream order.
                stream.readFloats( this.matrices[bone].m, 0, this.matrices[bone].m.length );
                this.boneIds[bone] = stream.readShort();
                // The trailing short pads the record to 68 bytes.
                stream.readShort();
            }
        }
    }

}

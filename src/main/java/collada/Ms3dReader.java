/*
 * Parses a MilkShape 3D binary model from an IByteInputStream entirely inside the constructor,
 * filling public arrays of vertices, triangles, groups, materials and joints plus an animation
 * header. Each inner class reads its own record from the shared input field in its constructor, so
 * the order in which records are built must match the byte order of the file. Joint keyframe times
 * are scaled by the animation header's time scale, which is why that header is read before the
 * joints. Optional trailing sections are then skipped, or read to add extra bone influences to the
 * already-built vertices.
 */
package collada;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.Color4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.KeyFramer;

import java.io.IOException;
import java.util.Arrays;

/*
 * MS3D binary model reader.
 */
public final class Ms3dReader
{
  /**
   * Cursor shared by every inner-class constructor; it is set first and cleared to null once
   * parsing ends, so those constructors cannot read afterwards.
   */
  IByteInputStream input;

  public final Vertex     vertices[];
  public final Triangle   triangles[];
  public final Group      groups[];
  public final Ms3dMaterial   materials[];
  public final AnimationHeader animation;
  public final Ms3dJoint      joints[];

  public Ms3dReader(IByteInputStream stream) throws IOException
  {
    input = stream;
    FileHeader fileHeader = new FileHeader();
    // The 10-byte id and the version int are read by FileHeader before any other section, so a
    // mismatch on either aborts before any geometry is parsed.
    if ( !( new String(fileHeader.id).equals("MS3D000000") ) ||
         fileHeader.version != 4 )
        throw new IOException("Wrong MS3D format");

    // Sections are read in file order: vertices, triangles, groups, materials, animation header,
    // joints, then the optional trailing data.
    vertices = readVertices();
    triangles = readTriangles();
    groups = readGroups();
    materials = readMaterials();
    // Must come before readJoints, because each joint multiplies its key times by
    // animation.timeScale.
    animation = new AnimationHeader();
    joints = readJoints();
    skipSections();
    readVertexBones();

    input = null;
  }

  /**
   * Consumes the optional block that follows the joints; nothing is kept. It returns at once when
   * no bytes remain or when the first sub-version is not 1, with that int already consumed.
   */
  private void skipSections() throws IOException {
    if (input.available() <= 0)
      return;
    
    int nb;
    
    int subVersion = input.readInt();

    if (subVersion != 1)
      return;

    // three lists of (index, length, data) entries
    nb = input.readInt();
    for (int i=0; i < nb; i++) {
        int index = input.readInt();
        int len = input.readInt();
        if (len > 0)
          input.skip(len);                    
    }

    nb = input.readInt();
    for (int i=0; i < nb; i++) {
        int index = input.readInt();
        int len = input.readInt();
        if (len > 0)
          input.skip(len);                    
    }

    nb = input.readInt();
    for (int i=0; i < nb; i++) {
        int index = input.readInt();
        int len = input.readInt();
        if (len > 0)
          input.skip(len);                    
    }

    // A second sub-version of 1 introduces one more length-prefixed block, which is skipped as
    // well.
    subVersion = input.readInt();
    if (subVersion == 1) {
      // single trailing block
      int len = input.readInt();            
      if (len > 0)
        input.skip(len);                    
    }
  }

  private Triangle[] readTriangles() throws IOException
  {
    // The count is an unsigned 16-bit value, so a raw short of -1 gives 65535 records rather than
    // a negative array size.
    int       n = input.readShort() & 0xffff;
    Triangle  r[] = new Triangle[n];

    for( int i = 0; i < r.length; i++ )
        r[i] = new Triangle();
    return r;
  }

  private Group[] readGroups() throws IOException
  {
    int     n = input.readShort() & 0xffff;
    Group   r[] = new Group[n];

    for( int i = 0; i < r.length; i++ )
        r[i] = new Group();
    return r;
  }

  private Ms3dJoint[] readJoints() throws IOException
  {
    int     n = input.readShort() & 0xffff;
    Ms3dJoint   r[] = new Ms3dJoint[n];

    for( int i = 0; i < r.length; i++ )
        r[i] = new Ms3dJoint();
    return r;
  }

  private Ms3dMaterial[] readMaterials() throws IOException
  {
    int       n = input.readShort() & 0xffff;
    Ms3dMaterial  r[] = new Ms3dMaterial[n];

    for( int i = 0; i < r.length; i++ )
        r[i] = new Ms3dMaterial();
    return r;
  }

  private Vertex[] readVertices() throws IOException
  {
    int     n = input.readShort() & 0xffff;
    Vertex  r[] = new Vertex[n];

    for( int i = 0; i < r.length; i++ )
      r[i] = new Vertex();
    return r;
  }

  /**
   * Adds up to three more bone influences per vertex when sub-version 1 or 2 follows; slot 0 keeps
   * the bone id read by the Vertex constructor.
   */
  private void readVertexBones() throws IOException {
    if (input.available() <= 0)
      return;
    
    int nbVertices = vertices.length;    
    int subVersion = input.readInt();
    
    if (subVersion == 1 || subVersion == 2) {
      
      for (int i = 0; i < nbVertices; i++) {
        Vertex vertex = vertices[i];
        
        vertex.boneIds[1] = readBoneId();
        vertex.boneIds[2] = readBoneId();
        vertex.boneIds[3] = readBoneId();
        
        vertex.boneWeights[0] = input.readByte();
        vertex.boneWeights[1] = input.readByte();
        vertex.boneWeights[2] = input.readByte();
        // Stored weights are percentages, so the fourth is whatever is left of 100; for stored
        // weights 50, 30 and 0 the fourth becomes 20.
        vertex.boneWeights[3] = 100 - (vertex.boneWeights[0]+vertex.boneWeights[1]+vertex.boneWeights[2]);
        // A remainder of 100 means all three stored weights were 0, so the full weight goes to
        // slot 0 and the rest become 0.
        if (vertex.boneWeights[3] == 100) { // optimize remaining 0 weights
          vertex.boneWeights[0] = 100;
          vertex.boneWeights[1] = 0;
          vertex.boneWeights[2] = 0;
          vertex.boneWeights[3] = 0;
        }

        // Sub-version 2 carries one extra int per vertex, which is read only to stay aligned.
        if (subVersion == 2)
          input.readInt();
      }
    }
    //set bone indices of 255 to -1
    for (int i=0; i<nbVertices; i++) {
      // Runs whatever the sub-version, so any raw 255 still left in a bone slot ends up as -1.
      int boneIds[] = vertices[i].boneIds;
      for (int j=0; j<4; j++)
        if (boneIds[j] == 255) boneIds[j] = -1;
    }
  }

  /**
   * Reads one byte as a bone index, turning 255 into -1 for no bone and passing every other value
   * through.
   */
  final int readBoneId() throws IOException {
    int boneId = input.readByte();
    return boneId == 255 ? -1 : boneId;
  }

  public final class Triangle
  {
    public final int    smoothingGroup;
    public final int    vertexIndices[] = new int[3];
    private Vec3 normals[]  = new Vec3[3];
    public final Vec2   uvs[] = new Vec2[3];

    public Triangle() throws IOException
    {
      // The leading 16-bit field of each triangle record is discarded.
      input.readShort();      
      for( int i = 0; i < 3; i++ )vertexIndices[i] = input.readShort() & 0xffff;
      for( int i = 0; i < 3; i++ )normals[i] = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());

      float u[] = new float[3];
      float v[] = new float[3];
      for( int i = 0; i < 3; i++ )u[i] = input.readFloat();
      // flip v coords
      for( int i = 0; i < 3; i++ )v[i] = 1.f - input.readFloat();
      // For example, a stored v of 0.25 becomes 0.75, while u is kept as read.
      for( int i = 0; i < 3; i++ )this.uvs[i] = new Vec2(u[i],v[i]);

      // The byte after the smoothing group is read and dropped to keep the record length.
      this.smoothingGroup = input.readByte();
      input.readByte();
    }
  }

  public final class Group
  {
    public final int          materialIndex;
    public final String       name;
    public final int          indices[];
    public final int indexCount;

    public Group() throws IOException
    {
      byte nstr[] = new byte[32];
      
      // flags
      input.readByte();


      input.readBytes(nstr, 0, nstr.length);      
      // Unsigned count of triangle indices that follow as unsigned shorts, then one byte for the
      // material index.
      this.indexCount = input.readShort() & 0xffff;
      
      this.indices = new int[indexCount];

      for( int i = 0; i < indices.length; i++ )
        indices[i] = input.readShort() & 0xffff;
      this.materialIndex = input.readByte();

      // The name is the bytes before the first zero, or all 32 when no zero occurs; a buffer
      // starting with zero gives a null name.
      int len = nstr.length;
      for (int i = 0; i < nstr.length; i++)
        if (nstr[i] == 0) {
          len = i;
          break;  
        }
      this.name = (len==0 && nstr.length>0)?null:new String(nstr, 0, len);
    }
  }

  public final class Vertex
  {
    public final Vec3 position;
    public final int  boneIds[] = new int[4];
    public final int  boneWeights[] = new int[4];

    public Vertex() throws IOException
    {
      // Slots 1 to 3 start unused (-1, weight 0) until readVertexBones fills them, if the file has
      // that section.
      Arrays.fill(boneIds, -1);
      Arrays.fill(boneWeights, 0);
      input.readByte();
      this.position = new Vec3(input.readFloat(),
          input.readFloat(), input.readFloat());

      // A vertex starts with one bone at full weight 100; the byte after the position and the byte
      // after the bone id are discarded.
      boneIds[0] = readBoneId();
      boneWeights[0] = 100;
      input.readByte();
    }
  }

  public final class Ms3dMaterial
  {
    public final String name;
    public final Color4 ambient;
    public final Color4 diffuse;
    public final Color4 specular;
    public final Color4 emissive;
    public final float  shininess;
    public final float  transparency;
    public final String texturePath;
    public final String alphaPath;
  
    public Ms3dMaterial() throws IOException
    {
      byte nstr[] = new byte[32];
      byte tstr[] = new byte[128];
      byte astr[] = new byte[128];

      input.readBytes(nstr, 0, nstr.length);
      this.ambient = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
      this.diffuse = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
      this.specular = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
      this.emissive = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
      this.shininess = input.readFloat();
      this.transparency = input.readFloat();
      // The byte after transparency is discarded; the texture and alpha paths follow as 128-byte
      // zero-terminated fields.
      input.readByte();
      input.readBytes(tstr, 0, tstr.length);
      input.readBytes(astr, 0, astr.length);
      // All three strings are cut at their first zero byte, and an empty one becomes null, e.g. a
      // texture field of all zeros gives a null texturePath.
      int len = nstr.length;
      for (int i = 0; i < nstr.length; i++)
        if (nstr[i] == 0) {
          len = i;
          break;  
        }
      this.name = (len==0 && nstr.length>0)?null:new String(nstr, 0, len);
      len = tstr.length;
      for (int i = 0; i < tstr.length; i++)
        if (tstr[i] == 0) {
           len = i;
           break;  
         }
      this.texturePath = (len==0 && tstr.length>0)?null:new String(tstr, 0, len);      
      len = astr.length;
      for (int i = 0; i < astr.length; i++)
        if (astr[i] == 0) {
          len = i;
          break;  
        }
      this.alphaPath = (len==0 && astr.length>0)?null:new String(astr, 0, len);      
    }
  }
  public final class AnimationHeader
  {
    public float timeScale;
    public AnimationHeader() throws IOException {
      // Only the time scale is kept; the frame count and current frame are read to advance the
      // stream.
      timeScale = input.readFloat();
      int totalFrames = (int)input.readFloat();
      int currentFrame = input.readInt();      
    }
  }
  public final class Ms3dJoint
  {
    public final String       name;
    public final String       parentName;
    public final Transform    transform;
    private int rotationCount, positionCount;
    /**
     * Qualified reference to the enclosing reader so readKey can reach its input.
     */
    private Ms3dReader owner = Ms3dReader.this;
    public KeyFrame<Transform> keyFrame;
    public int parentIndex;
    
    public Ms3dJoint() throws IOException
    {
      byte nstr[] = new byte[32], pstr[] = new byte[32];
      
      KeyFramer keyFramer = new KeyFramer();
      
      // flags
      input.readByte();


      input.readBytes(nstr, 0, nstr.length);  
      input.readBytes(pstr, 0, pstr.length);  
      
      Vec3 ang = new Vec3( input.readFloat(), input.readFloat(), input.readFloat());
      Vec3 pos = new Vec3( input.readFloat(), input.readFloat(), input.readFloat());

      //rotation samples
      this.rotationCount = (int)input.readShort();
      //translation samples
      this.positionCount = (int)input.readShort();

      // Each rotation key's Euler angles are turned into a quaternion with setAnglesZYX; a key at
      // time 10 with timeScale 0.04 is stored at 0.4.
      for( int c = 0; c < rotationCount; c++ ) {
        KeyData<Vec3> keyData = readKey();
        Quat quat = new Quat().setAnglesZYX(keyData.value.x, keyData.value.y, keyData.value.z);
        keyFramer.rotMap.put(keyData.time * animation.timeScale, quat);
      }

      for( int c = 0; c < positionCount; c++ ) {
        KeyData<Vec3> keyData = readKey();
        keyFramer.posMap.put(keyData.time * animation.timeScale, keyData.value);
      }
      
      // The rest pose keeps rotation and position only when they differ from the identity
      // quaternion and the zero vector.
      this.transform = new Transform();
      Quat rotQ = new Quat().setAnglesZYX(ang.x, ang.y, ang.z);
      if (!rotQ.isIdentity()) this.transform.setRotation(rotQ);
      if (!pos.isZeroVector()) this.transform.setPosition(pos);
     
      int len = nstr.length;
      for (int i = 0; i < nstr.length; i++)
        if (nstr[i] == 0) {
          len = i;
          break;  
        }
      this.name = (len==0 && nstr.length>0)?null:new String(nstr, 0, len);
      len = pstr.length;
      for (int i = 0; i < pstr.length; i++)
        if (pstr[i] == 0) {
          len = i;
          break;  
        }
      this.parentName = (len==0 && pstr.length>0)?null:new String(pstr, 0, len);
      
      // A joint with no keys ends up with a null keyFrame, whether buildKeyFrame returned null or
      // an empty result.
      keyFrame = keyFramer.buildKeyFrame();
      if (keyFrame != null && keyFrame.isEmpty())
        keyFrame = null;
    }

    /**
     * A key is a float time followed by three floats, read in that order.
     */
    private KeyData<Vec3> readKey() throws IOException {
      float time = owner.input.readFloat();
      Vec3 value = new Vec3(owner.input.readFloat(), owner.input.readFloat(), owner.input.readFloat());
      return new KeyData<>(time, value);
    }
  }
  final class FileHeader
  {
    final byte    id[] = new byte[10];
    final int     version;

    public FileHeader() throws IOException
    {
      input.readBytes(id, 0, id.length);
      this.version = input.readInt();
    }
  }
}

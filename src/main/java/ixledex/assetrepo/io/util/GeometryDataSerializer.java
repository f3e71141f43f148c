/*
 * Writes a GeometryData as a face-count attribute plus two fields: faces as a flat int array and
 * vertex positions as a flat float array. Reading depends on call order. alloc must run first,
 * because it builds empty vertex data and a Faces sized from the count attribute. setField then
 * fills that Faces and replaces the position array.
 */
package ixledex.assetrepo.io.util;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

public final class GeometryDataSerializer implements ISerializer<GeometryData> {
  @Override
  public Class<GeometryData> getSerializeClass() {
    return GeometryData.class;
  }
  @Override
  public GeometryData alloc(Map<String, String> attributes, Serializer.IFieldAccess fields, String name) {
    // The count read here is the one getAttributes wrote, and it fixes how many faces setField
    // will later copy in.
    int numFaces = ParserUtils.parseInt(attributes.get(Serializer.Attrib.value.name()));
    VertexData vertices = new VertexData();
    Faces faces = new Faces(numFaces);
    return new GeometryData(new FaceData(faces, vertices), -1);
  }
  @Override
  public Map<String, String> getAttributes(GeometryData geometryData) {
    Faces faces = geometryData.getFaceData().faces;
    int numFaces = faces.getNumFaces();
    HashMap<String, String> map = new HashMap<String, String>();
    map.put(Serializer.Attrib.value.name(), TagUtil.writeInt(numFaces));
    return map;
  }
  @Override
  public int getNumFields() {
    return 2;
  }
  @Override
  public String getFieldName(int i) {
    switch(i) {
      case 0: return "faces";
      case 1: return "vertices";
    }
    // Only indices 0 and 1 exist, matching getNumFields; any other index throws.
    throw new IllegalStateException();
  }
  @Override
  public Class<?> getFieldType(int i) {
    switch(i) {
      case 0: return int[].class;
      case 1: return float[].class;
    }
    // Index 0 is the face index array and index 1 is the position array, in the same order as
    // getFieldName.
    throw new IllegalStateException();
  }
  @Override
  public Object getField(GeometryData geometryData, String field) {
    switch(field) {
      case "faces": {
        Faces faces = geometryData.getFaceData().faces;
        int numFaces = faces.getNumFaces();
        // Each face's three indices land at data[i*3] to data[i*3+2]. For example, two faces
        // (0,1,2) and (2,1,3) give {0,1,2,2,1,3}.
        int i = 0;
        int[] i3 = new int[3];
        int[] data = new int[numFaces * 3];
        while(i < numFaces) {
          faces.get(i, i3);
          System.arraycopy(i3, 0, data, i * 3, 3);
          i++;
        }
        return data;
      }
      case "vertices":
        return geometryData.getVertices().positions.raw();
    }
    // An unrecognised field name yields null rather than an exception.
    return null;
  }
  @Override
  public String getSerializeType() {
    return "GeometryData";
  }
  @Override
  public boolean isDefaultValue(String field, Object obj) {
    return false;
  }
  @Override
  public final boolean isFieldActive(String field) {
    return true;
  }
  @Override
  public boolean setField(GeometryData geometryData, String field, Object obj) {
    switch(field) {
      case "faces": {
        int[] data = (int[])obj;
        Faces faces = geometryData.getFaceData().faces;
        int[] i3 = new int[3];
        // The loop count comes from the Faces built in alloc, not from data.length, so the array
        // must hold at least three ints per allocated face.
        int numFaces = faces.getNumFaces();
        int i = 0;
        while(i < numFaces) {
          System.arraycopy(data, i * 3, i3, 0, 3);
          faces.set(i, i3);
          i++;
        }
        return true;
      }
      case "vertices":
        float[] floats = (float[])obj;
        // The existing position array is replaced by a new Vec3Array built from the floats, not
        // filled in place.
        Vec3Array v = new Vec3Array(floats);
        geometryData.getVertices().positions = v;
        return true;
    }
    // Unknown field names report false so the caller can tell that nothing was set.
    return false;
  }
  @Override
  public final void setFieldActive(String field, boolean active) {
    if(!active) throw new UnsupportedOperationException();
  }
}

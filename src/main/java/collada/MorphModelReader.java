/*
 * Builds an animated Model from a keyframed morph format. build reads the public fields header,
 * texCoords, faces, materialNames and frames, which the nested classes parse from a stream, so all
 * of them must be set first. Frames are grouped into named animations at five frames per time
 * unit. Frame 0 becomes indexed geometry with one diffuse material, and later frames are attached
 * to it as morph targets at matching times.
 */
package collada;

import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.io.IOException;

public final class MorphModelReader {
    public MorphHeader header;
    public TexCoordData texCoords;
    public MorphFaceData faces;
    public String[] materialNames;
    public MorphFrame[] frames;
	
	public final void build(Model model, ModelReaderSettings settings) {
    	model.setCullBackFace(true, true);

    	// Animation
    	if (settings.animated) {
        	String previous = null;
        	Animation animation = null;
        	for (int i = 0; i < header.frameCount; i += 1) {
        		// Five frames per time unit, so frame 7 sits at 1.4.
        		float time = ((float)i) / 5f;
        		String name = frames[i].name;
        		// strip the trailing frame number from the frame name
        		for (int j = name.length() - 2; j < name.length(); j += 1) {
        			if (Character.isDigit(name.charAt(j))) {
        				name = name.substring(0, j);
        				break;
        			}
        		}
        		// Consecutive frames with the same stripped name extend the current animation. A
        		// different name starts a new one, even if that name appeared earlier.
        		if (previous != null && name.equals(previous)) {
        			animation.end = time; 
        		} else {
        			animation = new Animation();
        			animation.name = name;
            		animation.start = time;
        			animation.end = time;
            		animation.loop = time;
            		// 0.2 is one frame step at five frames per unit.
            		animation.loopDuration = 0.2f;
            		model.addAnimation(animation);
        		}
        		previous = name;
        	}
        	// The first animation found becomes the active one.
        	if (model.getNumAnimations() > 0) {
        		Animation active = model.getAnimation(0);
        		model.getAnimationContext().setAnimation(active);
        	}
    	}
    	
		LightingMode lighting = settings.lighting;
		if (lighting == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0f) lighting = LightingMode.SmoothAngle;
			else lighting = LightingMode.PerVertex;
		}
    	
    	Mesh mesh = new Mesh();
    	mesh.name = "morph";
    	model.getMeshes().add(mesh);
    	// Static models ask buildGeometry for fixed topology; animated ones do not.
    	boolean fixedTopology = !settings.animated;
    	int numFrames = settings.animated && header.frameCount > 1 ? header.frameCount : 1;
        GeometryIndexed geometryIndexed = null;
    	for (int i = 0; i < numFrames; i += 1) {
            VertexData vertices = new VertexData();
            vertices.positions = frames[i].positions;
    		if (i > 0) {
                // Results are matched to frame 0 by list index, so each run must give the same
                // geometry count and order.
                Array<GeometryData> geometries = geometryIndexed.buildGeometry(vertices, settings.animated, fixedTopology);
    			Array<GeometryData> list = mesh.getGeometries();
    			for (int j = 0; j < list.size(); j += 1) {
    				VertexData staticVertices = list.get(j).getVertices();
    				VertexData animatedVertices = geometries.get(j).getVertices();
    				animatedVertices.texCoords = staticVertices.texCoords;
    				// i / 5f keeps the morph times aligned with the animation times built above.
    				staticVertices.morph.addFrame(i / 5f, animatedVertices);
    			}
    		} else {
                int materialKey = -1;
                // Only the first material name is used. The material is always appended, without
                // looking for an equal one.
                if (header.materialCount > 0) {
                	Map map = new Map(Map.MapType.Diffuse);
                	map.setTexture(model.assets, settings.textureName(materialNames[0]));
                	MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(materialNames[0], true, true));
                	// Strips the text from the last dot on, so "skin.v2.png" becomes "skin.v2".
                	if (material.getName().contains("."))
                		material.setName(material.getName().substring(0, material.getName().lastIndexOf(".")));
                	material.getSurfaceDefault().getMapList().put(map);
                	materialKey = model.getNumMaterials();
                	model.addMaterial(material);
                }
                vertices.texCoords = texCoords.uvs;
                geometryIndexed = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
                // Positions and texcoords have separate index arrays here.
                geometryIndexed.setFaces(faces.vertexIndices, faces.uvIndices, null, null, materialKey);
                Array<GeometryData> list = mesh.getGeometries();
                list.addAll(geometryIndexed.buildGeometry(vertices, settings.animated, fixedTopology));
    			// The same frame-0 swap as for static models gives each geometry MorphData that
    			// the later frames add to.
    			if (settings.animated && numFrames > 1) {
    				Array<GeometryData> geoList = mesh.getGeometries();
    				for (int j = 0; j < geoList.size(); j += 1) {
    					GeometryData geo = geoList.get(j);
	    				VertexData staticVertices = geo.getVertices();
	    				VertexData animatedVertices = new VertexData();
	    				animatedVertices.texCoords = staticVertices.texCoords;
	        			animatedVertices.morph = new MorphData();
	        			animatedVertices.morph.addFrame(0f, staticVertices);
	        			geoList.set(j, geo.with(animatedVertices));
    				}
    			}
    		}
    	}
	}
	
	/**
	 * Header of 17 ints read in file order; the unnamed reads skip fields. The offsets are not
	 * used by this class.
	 */
	public static final class MorphHeader {
		public int frameVertexCount;
		public int frameCount;
		public int vertexCount;
		public int faceCount;
		public int materialCount;
		public int materialNamesOffset;
		public int texCoordsOffset;
		public int facesOffset;
		public int framesOffset;
		int textureWidth;
		int textureHeight;
		int texCoordCount;
		public MorphHeader (IByteInputStream stream) throws IOException {
			stream.readInt();
			vertexCount = stream.readInt();
			textureWidth = stream.readInt();
			textureHeight = stream.readInt();
			stream.readInt();
			materialCount = stream.readInt();
			frameVertexCount = stream.readInt();
			texCoordCount = stream.readInt();
			faceCount = stream.readInt();
			stream.readInt();
			frameCount = stream.readInt();
			materialNamesOffset = stream.readInt();
			texCoordsOffset = stream.readInt();
			facesOffset = stream.readInt();
			framesOffset = stream.readInt();
			stream.readInt();
			stream.readInt();
		}
	}

	/**
	 * Each face is six shorts: three position indices, then three texcoord indices. Both triples
	 * are stored in the order 0, 2, 1, which reverses the winding the same way for both, so each
	 * corner keeps its texcoord.
	 */
	public static final class MorphFaceData {
		final int[] vertexIndices;
		final int[] uvIndices;
		public MorphFaceData (IByteInputStream stream, int count) throws IOException {
			vertexIndices = new int[count * 3];
			uvIndices = new int[count * 3];
			int i = 0;
			for (int face = 0; face < count; face += 1) {
				short vertexIndex0 = stream.readShort();
				short vertexIndex1 = stream.readShort();
				short vertexIndex2 = stream.readShort();
				short uvIndex0 = stream.readShort();
				short uvIndex1 = stream.readShort();
				short uvIndex2 = stream.readShort();
				vertexIndices[i + 0] = vertexIndex0;
				vertexIndices[i + 1] = vertexIndex2;
				vertexIndices[i + 2] = vertexIndex1;
				uvIndices[i + 0] = uvIndex0;
				uvIndices[i + 1] = uvIndex2;
				uvIndices[i + 2] = uvIndex1;
				i += 3;
			}
		}
	}
	
	/**
	 * Texcoords are stored as short texel positions and divided by the texture size. With a width
	 * of 256, a stored 64 gives u 0.25; with a height of 256, a stored 64 gives v 0.75 after the
	 * flip.
	 */
	public static final class TexCoordData {
		final Vec2Array uvs;
		public TexCoordData (IByteInputStream stream, MorphHeader header) throws IOException {
			int count = header.texCoordCount;
			Vec2 uv = new Vec2();
			uvs = new Vec2Array(count);
			for (int i = 0; i < count; i += 1) {
				float u = ((float)stream.readShort()) / ((float)header.textureWidth);
				float v = ((float)stream.readShort()) / ((float)header.textureHeight);
				uv.set(u, 1f - v);
				uvs.set(i, uv);
			}
		}
	}

	/**
	 * A frame record holds scale and translate vectors, a 16-byte name, then count vertices of
	 * four bytes each.
	 */
	public static final class MorphFrame {
		String name;
		Vec3Array positions;
		public MorphFrame (IByteInputStream stream, int count) throws IOException {
			float scale[] = new float[3];
			float translate[] = new float[3];
			scale[0] = stream.readFloat();
			scale[1] = stream.readFloat();
			scale[2] = stream.readFloat();
			translate[0] = stream.readFloat();
			translate[1] = stream.readFloat();
			translate[2] = stream.readFloat();
			name = stream.readStringNullTerminatedFixedLength(16);
			Vec3 position = new Vec3();
			positions = new Vec3Array(count);
			for (int i = 0; i < count; i += 1) {
				// Each coordinate is byte × scale + translate, so 10 with scale 0.5 and translate
				// -2 gives 3. The fourth byte is skipped.
				int x = stream.readByte();
				int y = stream.readByte();
				int z = stream.readByte();
				stream.readByte();
				float fx = x * scale[0] + translate[0];
				float fy = y * scale[1] + translate[1];
				float fz = z * scale[2] + translate[2];
				// swap the y and z axes
				position.set(fx, fz, -fy);
				// The stored y is negated as it becomes z, so a decoded (1, 2, 3) is stored as (1,
				// 3, -2).
				positions.set(i, position);
			}
		}
	}
}

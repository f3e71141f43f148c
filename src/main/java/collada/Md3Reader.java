/*
 * Reads an MD3 file into a Model. load parses the header, skips the per-frame bounds, reads a tag
 * matrix for each frame and tag into tagMap, then walks the surfaces and turns each one into a
 * Mesh through buildMesh. When settings.animated holds, each surface's per-frame positions are
 * stored as morph frames. The static helpers read fixed-size records from a little-endian seekable
 * stream, and requireData probes each record range before it is read. attachModel, applySkin and
 * applyMaterialList work on tags and meshes that load has already produced, so they run after it;
 * readAnimationConfig fills animations for an upper and a lower model from a text config.
 */
package collada;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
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
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class Md3Reader {
	/**
	 * buildMesh, attachModel and the material helpers take their animation, lighting and
	 * texture-naming choices from this.
	 */
	public final ModelReaderSettings settings;
	public Md3Reader (ModelReaderSettings settings) {
		this.settings = settings;
	}
	/**
	 * Leading block of the file, read in file order. The unnamed reads after surfaceCount only
	 * advance the stream past fields this reader does not keep.
	 */
	static final class Md3Header {
		final String magic;
		final int version;
		final int frameCount;
		final int tagCount;
		final int surfaceCount;
		Md3Header (IByteInputStream stream) throws IOException {
			// load rejects the file unless this is "IDP3" and version is 15.
			this.magic = stream.readStringNullTerminatedFixedLength(4);
			this.version = stream.readInt();
			stream.readStringNullTerminatedFixedLength(64);
			stream.readInt();
			this.frameCount = stream.readInt();
			this.tagCount = stream.readInt();
			this.surfaceCount = stream.readInt();
			stream.readInt();
			stream.readInt();
			stream.readInt();
			stream.readInt();
			stream.readInt();
	    }
	}

	/**
	 * One tag per frame. attachModel compares its name and copies its transform into the attached
	 * model.
	 */
	public static final class Md3Tag {
		final String name;
		final Transform transform;
		public Md3Tag (IByteInputStream stream) throws IOException {
			name = stream.readStringNullTerminatedFixedLength(64);
			// Starting from identity keeps the elements the record does not set. The record is a
			// 64-byte name plus 12 floats, which is the 112 bytes per tag that load checks.
			Mat4x4 m = Mat4x4.identity();
			// translation
			m.m[12] = stream.readFloat();
			m.m[13] = stream.readFloat();
			m.m[14] = stream.readFloat();
			// rotation axes
			for (int i = 0; i < 3; i += 1) {
				m.m[i * 4] = stream.readFloat();
				m.m[i * 4 + 1] = stream.readFloat();
				m.m[i * 4 + 2] = stream.readFloat();
			}
			transform = new Transform();
			transform.setMatrix(m);
		}
	}

	/**
	 * Surface header. Its offsets are relative to the start of the surface, and load adds them to
	 * surfaceOffset before seeking. load fills the array fields after construction, and buildMesh
	 * reads them.
	 */
	static final class Md3Surface {
		final String name;
		final int frameCount;
		final int shaderCount;
		final int vertexCount;
		final int triangleCount;
		final int triangleOffset;
		final int shaderOffset;
		final int texOffset;
		final int vertexOffset;
		/**
		 * load adds this to surfaceOffset to reach the next surface header.
		 */
		final int frameSize;
		int[] triangles;
		String[] shaderNames;
		Vec2Array texCoords;
		Vec3Array[] vertexFrames;
		Md3Surface(IByteInputStream stream) throws IOException {
			stream.readStringNullTerminatedFixedLength(4);
			name = stream.readStringNullTerminatedFixedLength(64);
			stream.readInt();
			frameCount = stream.readInt();
	    	shaderCount = stream.readInt();
	    	vertexCount = stream.readInt();
	    	triangleCount = stream.readInt();
	    	triangleOffset = stream.readInt();
	    	shaderOffset = stream.readInt();
	    	texOffset = stream.readInt();
	    	vertexOffset = stream.readInt();
	    	frameSize = stream.readInt();
	    }
	}

	/**
	 * Checks that count records of elementSize bytes starting at offset are reachable by seeking
	 * to the range's final byte and reading it. It then restores the position, so the caller's
	 * reads continue where they were. Negative counts are rejected, and a zero length returns
	 * without touching the stream.
	 */
	private static void requireData(IByteInputStream.Seekable stream, long offset, long count, long elementSize) throws IOException {
		if (count < 0) throw new IOException("Invalid MD3 element count: " + count);
		long length = count * elementSize;
		if (length == 0) return;
		long position = stream.tell();
		stream.seek(offset + length - 1);
		stream.readByte();
		stream.seek(position);
	}

	/**
	 * Each entry is two floats, the 8 bytes load checks per texcoord. v is flipped, so a stored
	 * 0.25 becomes 0.75.
	 */
	private static final Vec2Array readTexCoords(IByteInputStream stream, int count) throws IOException {
		Vec2 uv = new Vec2();
		Vec2Array texCoords = new Vec2Array(count);
		for (int i = 0; i < count; i += 1) {
			// Java evaluates arguments left to right, so u is read before v.
			uv.set(stream.readFloat(), 1f - stream.readFloat());
			texCoords.set(i, uv);
		}
		return texCoords;
	}

	/**
	 * Each vertex record is three shorts and two bytes, 8 bytes in all. Positions are the shorts
	 * divided by 64, so a stored 128 becomes 2.0. The two trailing bytes are read only to reach
	 * the next record.
	 */
	private static final Vec3Array readVertices(IByteInputStream stream, int count) throws IOException {
		Vec3Array positions = new Vec3Array(count);
    	Vec3 p = new Vec3();
		for (int i = 0; i < count; i += 1) {
			p.set(stream.readShort(), stream.readShort(), stream.readShort());
			p.divide(p, 64f);
			positions.set(i, p);
			stream.readByte();
			stream.readByte();
		}
		return positions;
	}

	/**
	 * Reads count triangles of three ints each and stores them as a, c, b. Swapping the last two
	 * indices reverses the winding of every triangle. For count 2 the result has 6 entries.
	 */
	private static final int[] readFaces(IByteInputStream stream, int count) throws IOException {
		int[] faces = new int[count * 3];
    	int ic = 0;
		for (int i = 0; i < count; i += 1) {
			int ia = stream.readInt();
			int ib = stream.readInt();
			int ic0 = stream.readInt();
			faces[ic++] = ia;
			faces[ic++] = ic0;
			faces[ic++] = ib;
		}
		return faces;
	}
    
	/**
	 * Builds a diffuse material from textureName and gives its index to every geometry of mesh. If
	 * the model already holds an equal material, that index is reused and the new material
	 * releases its asset references. Otherwise it is appended, and its index is the material count
	 * before adding.
	 */
	private void applyMaterial(Model model, Mesh mesh, String textureName) {
    	Map map = new Map(Map.MapType.Diffuse);
    	map.setTexture(model.assets, settings.textureName(textureName));
    	MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureName, true, true));
    	material.getSurfaceDefault().getMapList().put(map);
    	int materialKey = model.indexOfMaterial(material);
    	if (materialKey < 0) {
        	materialKey = model.getNumMaterials();
    		model.addMaterial(material);
    	} else material.unreferenceAssets();
    	for (GeometryData data : mesh.getGeometries()) 
    		data.setMaterialKey(materialKey);
	}
	
	/**
	 * Builds one Mesh for a surface. Frame 0 produces the static geometry through a
	 * GeometryIndexed, which is kept and re-run for each later frame with that frame's positions.
	 * Later results are matched to frame 0 by list index, so every run must yield the same number
	 * of geometries in the same order.
	 */
	private void buildMesh(Model model, Md3Header header, Md3Surface surface) {
		boolean animated = settings.animated;
		LightingMode lighting = settings.lighting;
		// Default resolves to SmoothAngle when a positive smoothing angle is set, and to PerVertex
		// otherwise.
		if (lighting == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0f) lighting = LightingMode.SmoothAngle;
			else lighting = LightingMode.PerVertex;
		}
    	Mesh mesh = new Mesh();
    	mesh.name = surface.name;
    	model.getMeshes().add(mesh);
    	// Static models and single-frame files use only frame 0. load has already checked that
    	// surface.vertexFrames has at least this many entries.
    	int numFrames = animated && header.frameCount > 1 ? header.frameCount : 1;
        GeometryIndexed geometryIndexed = null;
    	for (int i = 0; i < numFrames; i += 1) {
            VertexData vertices = new VertexData();
            vertices.positions = surface.vertexFrames[i];
    		if (i > 0) {
                Array<GeometryData> geometries = geometryIndexed.buildGeometry(vertices, false, false);
    			Array<GeometryData> list = mesh.getGeometries();
    			for (int j = 0; j < list.size(); j += 1) {
    				VertexData staticVertices = list.get(j).getVertices();
    				VertexData animatedVertices = geometries.get(j).getVertices();
    				// Later frames reuse the frame-0 texcoords, so all morph targets share one UV
    				// set.
    				animatedVertices.texCoords = staticVertices.texCoords;
    				// list holds the geometries replaced at frame 0, whose vertices carry
    				// MorphData; that is why morph is not null here. The frame time is the frame
    				// index itself.
    				staticVertices.morph.addFrame(i, animatedVertices);
    			}
    		} else {
                // Stays -1 when there is no shader or the first shader name has no "/", leaving
                // the geometry without a material.
                int materialKey = -1;
                // Only the first shader name is considered.
                if (surface.shaderNames.length > 0) {
                	String textureName = surface.shaderNames[0];
                	if (textureName.contains("/")) {
                    	Map map = new Map(Map.MapType.Diffuse);
                    	map.setTexture(model.assets, settings.textureName(textureName));
                    	MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureName, true, true));
                    	material.getSurfaceDefault().getMapList().put(map);
                    	materialKey = model.indexOfMaterial(material);
                    	if (materialKey < 0) {
                        	materialKey = model.getNumMaterials();
                    		model.addMaterial(material);
                    	} else material.unreferenceAssets();
                	}
                }
                vertices.texCoords = surface.texCoords;
                geometryIndexed = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
                // The triangle array serves as both position and texcoord indices, because each
                // vertex has one texcoord at the same index.
                geometryIndexed.setFaces(surface.triangles, surface.triangles, null, null, materialKey);
                Array<GeometryData> list = mesh.getGeometries();
                list.addAll(geometryIndexed.buildGeometry(vertices, false, false));
    			// Each geometry's vertex data is swapped for a fresh VertexData whose MorphData
    			// holds the static vertices at time 0. The later frames then read back these
    			// replaced geometries to add their morph frames.
    			if (animated && numFrames > 1) {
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
  	 * Parses an animation config. Each line whose first non-blank character is a digit gives the
  	 * first frame, length, loop count and fps, then a discarded token, then the name. Lines
  	 * containing BOTH go to both models, TORSO lines to upper and LEGS lines to lower; other
  	 * numeric lines are stored but added nowhere. A BOTH animation is one object shared by the two
  	 * models.
  	 */
  	public static void readAnimationConfig(BufferedReader reader, Model upper, Model lower) throws IOException {
  		// Filled in line order, so the ordinal lookups below find the right entries only when the
  		// config lists animations in Md3Animation's constant order.
  		Animation[] animations = new Animation[Md3Animation.values().length];
  		int index = 0;
  		int legOffset = 0;
	  	for (String line = reader.readLine();
	  		line != null;
	  		line = reader.readLine()) {
	  		line = line.trim();
	  		if (line.length() != 0 && Character.isDigit(line.charAt(0))) {
	  			StringTokenizer str = new StringTokenizer(line);
	  			int first = Integer.parseInt(str.nextToken());
	  			int length = Integer.parseInt(str.nextToken());
	  			int loop = Integer.parseInt(str.nextToken());
	  			int fps = Integer.parseInt(str.nextToken());
	  			String name = str.nextToken();
	  			name = str.nextToken();
        		Animation anim = new Animation();
        		anim.name = name;
        		anim.start = first;
        		// The end frame is inclusive: first 10 and length 5 give end 14.
        		anim.end = first + (length - 1);
        		anim.speed = fps;
        		animations[index++] = anim;
	  			if (line.indexOf("BOTH") >= 0) {
	  				upper.addAnimation(anim);
	  				lower.addAnimation(anim);
	  			} else if (line.indexOf("TORSO") >= 0) {
	  				upper.addAnimation(anim);
	  			} else if (line.indexOf("LEGS") >= 0) {
	  				// On the first LEGS line the offset becomes the start of LEGS_WALKCR minus the
	  				// start of TORSO_GESTURE. It is then subtracted from every LEGS animation's
	  				// start and end.
	  				if (legOffset == 0)
	  					legOffset = ((int)animations[Md3Animation.LEGS_WALKCR.ordinal()].start)
	  						- ((int)animations[Md3Animation.TORSO_GESTURE.ordinal()].start);
	  				anim.start -= legOffset;
	  				anim.end -= legOffset;
	  				lower.addAnimation(anim);
	  			}
        		// A loop of 0 sets loop to end. A loop at least the animation's length sets it to
        		// start. Otherwise the last loop frames repeat, so start 10, end 14 and loop 3
        		// give 12.
        		anim.loop =
        			loop == 0 ?
        				anim.end :
        			loop >= length ?
        				anim.start :
        				anim.end - loop + 1;
        		// This is 0 whenever loop equals end, which also covers a loop count of 1, since
        		// end - 1 + 1 = end.
        		anim.loopDuration = anim.loop == anim.end ? 0f : 1f;
	  		}
	  	}
    }

	public final void load(Model model, Stream modelStream, HashMap<Model, Md3Tag[][]> tagMap) throws IOException {
		try (IByteInputStream.Seekable stream = IByteInputStream.ofSeekable(modelStream, ByteOrder.LITTLE_ENDIAN)) {
        	settings.fireStreamAccess(modelStream);
    		Md3Header header = new Md3Header(stream);
    		if (!header.magic.equals("IDP3") || header.version != 15) 
    			throw new IOException("Invalid MD3 format: " + header.magic + ", " + header.version);
    		if (header.frameCount < 0 || header.tagCount < 0 || header.surfaceCount < 0)
    			throw new IOException("Invalid MD3 header counts");
    		// per-frame bounds, origin, radius and name are skipped
    		for (int i = 0; i < header.frameCount; i += 1) {
    			new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    			new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    			new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    			stream.readFloat();
    			stream.readStringNullTerminatedFixedLength(16);
    		}
    		// Tags follow the frames directly. At 112 bytes each, they are checked as one block of
    		// frameCount × tagCount before an array of that size is allocated.
    		requireData(stream, stream.tell(), ((long)header.frameCount) * header.tagCount, 112);
    		Md3Tag[][] tagFrames = new Md3Tag[header.frameCount][header.tagCount];
    		for (int i = 0; i < header.frameCount; i += 1) {
    			for (int j = 0; j < header.tagCount; j += 1) {
    				tagFrames[i][j] = new Md3Tag(stream);
    			}
    		}
    		// Stored before the surfaces are read, so a later failure still leaves the tags in
    		// tagMap.
    		if (tagMap != null) tagMap.put(model, tagFrames);
			// Marks the start of the current surface. Each iteration seeks back to it because
			// reading the surface body moves the stream.
			long surfaceOffset = stream.tell();
    		for (int i = 0; i < header.surfaceCount; i += 1) {
    			stream.seek(surfaceOffset);
    			Md3Surface surface = new Md3Surface(stream);
    			if (surface.frameCount < 0 || surface.vertexCount < 0)
    				throw new IOException("Invalid MD3 surface counts");
    			// Uses the same rule as buildMesh's frame count, so its vertexFrames indexing
    			// stays in range.
    			int requiredFrames = settings.animated && header.frameCount > 1 ? header.frameCount : 1;
    			if (surface.frameCount < requiredFrames)
    				throw new IOException("Invalid MD3 surface frame count: " + surface.frameCount);
    			// Record sizes checked here: a triangle is three ints, a shader is a 64-byte name
    			// plus an int, a texcoord is two floats, and a vertex is 8 bytes per frame.
    			requireData(stream, surfaceOffset + surface.triangleOffset, surface.triangleCount, 12);
    			requireData(stream, surfaceOffset + surface.shaderOffset, surface.shaderCount, 68);
    			requireData(stream, surfaceOffset + surface.texOffset, surface.vertexCount, 8);
    			requireData(stream, surfaceOffset + surface.vertexOffset, ((long)surface.frameCount) * surface.vertexCount, 8);
    			
    			stream.seek(surfaceOffset + surface.triangleOffset);
    			surface.triangles = readFaces(stream, surface.triangleCount);
    			stream.seek(surfaceOffset + surface.shaderOffset);
    			surface.shaderNames = new String[surface.shaderCount];
    			for (int j = 0; j < surface.shaderCount; j += 1) {
    				surface.shaderNames[j] = stream.readStringNullTerminatedFixedLength(64);
    				// The int after each shader name is skipped.
    				stream.readInt();
    			}
    			stream.seek(surfaceOffset + surface.texOffset);
    			surface.texCoords = readTexCoords(stream, surface.vertexCount);
    			stream.seek(surfaceOffset + surface.vertexOffset);
    			// Every frame is read, even when buildMesh uses only the first.
    			surface.vertexFrames = new Vec3Array[surface.frameCount];
    			for (int j = 0; j < surface.frameCount; j += 1) {
    				surface.vertexFrames[j] = readVertices(stream, surface.vertexCount);
    			}
    			
    			buildMesh(model, header, surface);
    			// Steps to the next surface by the current surface's own size field.
    			surfaceOffset += surface.frameSize;
    		}
		} finally {
			// Closes modelStream itself as well as the wrapper that try-with-resources closes.
			modelStream.close();
		}
	}
	/**
	 * Makes attach a child of model and gives it one transform per frame, copied from the tag
	 * named tagName. The tag is looked up among the frame-0 tags; only the first match is used,
	 * and nothing happens when none matches. An existing transform KeyFrame on attach is written
	 * into; otherwise one sized to the frame count is created. When not animated, only frame 0 is
	 * copied.
	 */
	public final void attachModel(Model model, Model attach, String tagName, HashMap<Model, Md3Tag[][]> tagMap) {
		Md3Tag[][] tagFrames = tagMap.get(model);
		search: for (int i_tag = 0; i_tag < tagFrames[0].length; i_tag += 1) {
			if (tagFrames[0][i_tag].name.equals(tagName)) {
				model.addChild(attach);
	        	int numFrames = settings.animated ? tagFrames.length : 1;
	        	if (attach.getTransforms() == null) attach.setTransforms(new KeyFrame<Transform>(numFrames));
	        	for (int index_frame = 0; index_frame < numFrames; index_frame += 1) {
	    			Transform transform = new Transform();
	    			transform.set(tagFrames[index_frame][i_tag].transform);
	        		attach.getTransforms().insert(index_frame, transform);
	        	}
	        	attach.onAnimationChanged();
				break search;
			}
		}
	}
    
	/**
	 * Each non-blank line names a texture for the next mesh in model order, starting with mesh 0.
	 * Any Throwable ends processing quietly, keeping the assignments already made, and the stream
	 * is still closed.
	 */
	public final void applyMaterialList(Model model, String materialListName) {
    	Stream materialStream = new Stream(materialListName);
    	try {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(materialStream.open()));
        	settings.fireStreamAccess(materialStream);
        	int index = 0;
        	for (String line = reader.readLine();
        		line != null;
        		line = reader.readLine()) {
        		line = line.trim();
        		if (line.length() != 0) {
        			Mesh mesh = model.getMeshes().get(index++);
        			this.applyMaterial(model, mesh, line);
        		}
        	}
    	} catch (Throwable e) {
    		// a missing or unreadable material list is ignored
    	} finally {
    		materialStream.close();
    	}
	}
	/**
	 * Skin lines have the form key,texturePath. The key is compared with each mesh name, both as
	 * is and with meshNameCorrection removed. The first matching mesh gets a material named after
	 * the text that follows the last "/" or the comma, whichever comes later. For
	 * "body,skins/body.tga" the key is body and the texture is body.tga. Lines without a comma or
	 * starting with one are ignored.
	 */
	public final void applySkin(Model model, String skinName, String meshNameCorrection) throws IOException {
    	Stream skinStream = new Stream(skinName);
    	try {
        	BufferedReader skinReader = new BufferedReader(new InputStreamReader(skinStream.open()));
        	settings.fireStreamAccess(skinStream);
        	for (String line = skinReader.readLine();
        		line != null;
        		line = skinReader.readLine()) {
                line = line.trim();
                int comma = line.indexOf(",");
                if (comma > 0) {
                    String key = line.substring(0, comma).trim();
            		m: for (Mesh mesh : model.getMeshes()) {
                        if (mesh.name.equals(key) || (mesh.name.replace(meshNameCorrection, "").equals(key))) {
                            String textureName = line;
                            try {
                                textureName = line.substring(Math.max(line.lastIndexOf("/"), comma) + 1).trim();
                            } catch (IndexOutOfBoundsException e) {
                            }
                            this.applyMaterial(model, mesh, textureName);
                            break m;
                        }
                    }
                }
        	}
    	} finally {
    		skinStream.close();
    	}
	}
}

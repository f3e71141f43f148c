/*
 * Holds the data a COLLADA document parser fills in as it reads: streaming parsers that turn
 * whitespace-separated text into int, float and string arrays, enums that map tag, attribute,
 * semantic and axis names to constants, and plain records for nodes, effects, primitives,
 * controllers, animations and geometry. An array parser is used by calling begin, then parseText
 * one or more times as text arrives in pieces, then endLine, and finally getArray, which goes
 * through finish to check the expected count was filled. Primitives size their index storage from
 * count, vcount and the number of distinct (offset, set) input pairs before their index text is
 * parsed.
 */
package collada;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2i;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public final class ColladaSchema {
	
	// RUNTIME DATA

	final static class IntArrayParser extends ArrayParser {
		/**
		 * Allocates exactly capacity ints up front; finish rejects the result if fewer tokens than
		 * that were added.
		 */
		IntArrayParser(int capacity) {
			super(capacity, new int[capacity]);
		}
		
		final int[] getArray() {
			return (int[])finish();
		}
		
		@Override
		final void addToken(String token) {
			((int[])array)[index++] = ParserUtils.parseInt(token);
		}
	}
	
	/**
	 * Builds one int row per begin/endLine pair, for rowCount rows; each row grows by chunkSize as
	 * tokens arrive and is trimmed to its exact length when the line ends.
	 */
	final static class IntJaggedArrayParser extends ArrayParser {
		private int row = 0;
		private int chunkSize;
		
		/**
		 * averageRowSize becomes the growth step, and the first row starts at three times it.
		 */
		IntJaggedArrayParser(int rowCount, int averageRowSize) {
			super(rowCount, new int[rowCount][]);
			this.chunkSize = averageRowSize;
		}
		
		/**
		 * Complete only when every row has been closed by endLine; the base per-token capacity
		 * check does not apply to rows.
		 */
		@Override
		protected final Object finish() {
			int[][] array = (int[][])this.array;
			if (row != array.length) throw new RuntimeException("Uncomplete array");
			return array;
		}

		
		@Override
		final void begin() {
			super.begin();
			
			int[][] array = (int[][])this.array;
			int size = 0;
			
			// Example: with chunkSize 2 the first row starts at 6 ints; if it ended with 4, the
			// next row starts at 4.
			if (row == 0) size = chunkSize * 3;
			else {
				size = array[row - 1].length; // Use previous line as estimate of required size
			}
			array[row] = new int[size];
			// capacity and index are reset so addToken and endLine work against the current row
			// only.
			capacity = size;
			index = 0;
		}
		
		final int[][] getArray() {
			return (int[][])finish();
		}
		
		@Override
		final void endLine() {
			// The base endLine feeds a newline, which flushes any held-back token into this row
			// before it is trimmed.
			super.endLine();
			
			int[][] array = (int[][])this.array;
			// Example: a row allocated at 6 that received 4 tokens is copied into a new int[4].
			if (index != capacity) {
				int[] trimmedArray = new int[index];
				System.arraycopy(array[row], 0, trimmedArray, 0, index);
				array[row] = trimmedArray;
				capacity = index;
			}
			
			if (index != capacity) throw new RuntimeException("Uncomplete array");
			row++;
		}
		
		@Override
		final void addToken(String token) {
			try {
			int[][] array = (int[][])this.array;
			// A full row grows by one chunk: capacity 6 with chunkSize 2 becomes 8, keeping the
			// first index values.
			if (index >= capacity) {
				int newCapacity = capacity + chunkSize;
				int[] resizedArray = new int[newCapacity];
				System.arraycopy(array[row], 0, resizedArray, 0, index);
				array[row] = resizedArray;
				capacity = newCapacity; 
			}
			array[row][index++] = ParserUtils.parseInt(token);
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Same fixed-size scheme as the int parser, holding floats.
	 */
	final static class FloatArrayParser extends ArrayParser {
		FloatArrayParser(int capacity) {
			super(capacity, new float[capacity]);
		}
		
		final float[] getArray() {
			return (float[])finish();
		}
		
		@Override
		final void addToken(String token) {
			((float[])array)[index++] = ParserUtils.parseFloat(token);
		}
	}
	
	final static class StringArrayParser extends ArrayParser {
		StringArrayParser(int capacity) {
			super(capacity, new String[capacity]);
		}
		
		final String[] getArray() {
			return (String[])finish();
		}
		
		/**
		 * Each token is copied into its own String before it is stored.
		 */
		@Override
		final void addToken(String token) {
			((String[])array)[index++] = new String(token);
		}
	}

	// ARRAY TYPES

	/**
	 * Base class for int, float and string array parsers
	 */
	static abstract class ArrayParser {
		/**
		 * Next slot to write, in the flat array or in the current row; after all tokens it equals
		 * the number written.
		 */
		protected int index = 0;
		/**
		 * Number of tokens expected; finish compares it with index.
		 */
		int capacity;
		/**
		 * Typed by the subclass (int[], float[], String[] or int[][]) and cast back in addToken
		 * and getArray.
		 */
		protected final Object array;
		/**
		 * Last token of a chunk that did not end in whitespace, held until the next chunk or
		 * endLine decides whether it continues.
		 */
		private String pendingToken;
		
		protected Object finish() {
			// Fails only when fewer tokens than capacity were written.
			if (capacity > index) throw new RuntimeException("Uncomplete array");
			return array;
		}
		
		ArrayParser(int capacity, Object existingArray) {
			this.capacity = capacity;
			array = existingArray;
		}
		
		abstract void addToken(String token);
		
		void begin() { }
		
		/**
		 * Example: chunks "1 2 3" then "4 5 " add 1, 2, 34, 5, because "3" is held and joined to
		 * the front of the second chunk.
		 */
		final void parseText(String text) {
			if (pendingToken != null) {
				text = pendingToken + text;
				pendingToken = null;
			}
			StringTokenizer tokens = new StringTokenizer(text);
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				// A last token not followed by whitespace may continue in the next chunk of text
				if (tokens.hasMoreElements() || " \t\n\r\f".contains(Character.toString(text.charAt(text.length() - 1)))) {
					addToken(token);
				} else {
					pendingToken = token;
					break;
				}
			}
		}
		
		/**
		 * Makes a held token final; with nothing pending the newline adds nothing.
		 */
		void endLine() {
			parseText("\n");
		}
	}

	
	// COLLADA ENUMS
	
	static enum Axis {
		ALL, X, Y, Z, ANGLE, UNKNOW;
		
		/**
		 * No axis name gives ALL; a name that matches no constant, with matching case-sensitive,
		 * gives UNKNOW.
		 */
		static Axis parseAxis(String name) {
			if (name == null) return ALL;
			try {
				return Axis.valueOf(name);
			} catch (Throwable t) {
				return UNKNOW;
			}
		}
	}

	static enum InputSemantic {
		POSITION, VERTEX, TEXCOORD, NORMAL, COLOR, JOINT, WEIGHT, INV_BIND_MATRIX, INPUT, OUTPUT, INTERPOLATION, MORPH_TARGET, MORPH_WEIGHT, UNKNOWN;
		
		/**
		 * Names with no matching constant, and null, map to UNKNOWN, since the exceptions from
		 * valueOf are caught.
		 */
		static InputSemantic parseSemantic(String name) {
			try {
				return InputSemantic.valueOf(name);
			} catch (Throwable t) {
				return UNKNOWN;
			}
		}
	}
	
	/**
	 * Constants are spelled like the tag names so valueOf maps a tag directly to its constant.
	 */
	static enum Element {
		COLLADA, asset, contributor, authoring_tool, library_images, image, library_animations, animation, sampler, channel,
		library_materials, material, instance_effect, library_effects, effect, profile_COMMON, newparam, surface, sampler2D, technique, phong, blinn, lambert,
		emission, ambient, diffuse, specular, shininess, transparent, transparency, extra, bump,
		library_geometries, geometry, mesh, technique_common, accessor, param, vertices,
		polylist, input, vcount, p,
		v, triangles, polygons,
		library_controllers, controller, morph, targets, skin, IDREF_array, Name_array, bind_shape_matrix, joints, vertex_weights,
		library_nodes, library_visual_scenes,  visual_scene, node, translate, rotate, scale, matrix, instance_node, instance_geometry, bind_material, instance_material, bind_vertex_input, instance_controller,
		texture, source, init_from, Float, color, float_array;

		/**
		 * Unknown tag names return null, so callers must handle null for tags they do not model.
		 */
		static Element parseElement(String name) {
			try {
				return Element.valueOf(name);
			} catch (Throwable t) {
				if (name.equals("float")) return Float; // "float" is a reserved keyword in java, so the constant is named Float
				return null;
			}
		}
	}
	
	/**
	 * Spelled like the attribute names they stand for.
	 */
	static enum Attribute {
		id, name, type, url, material, count, stride, sid, semantic, source, offset, set, input_semantic, input_set, texture, texcoord, symbol, target, version, opaque
	}
	
	// DATA RECORDS
	
	static final class FloatSourceData {
		
		final int count;
		final float[] values;
		final String sourceId;
		
		/**
		 * sourceId is the node's pendingSid at the time addFloatSource ran.
		 */
		FloatSourceData(int count, float[] values, String sourceId) {
			this.count = count;
			this.values = values;
			this.sourceId = sourceId;
		}
	}
	
	public static final class ColladaNode {
		
		String id;
		String sid;
		String name;
		String type; // "JOINT" for joint nodes
		/**
		 * Id given to the next float source added through addFloatSource.
		 */
		String pendingSid = null;
		
		final Array<Technique> techniques = new Array();
		final Array<FloatSourceData> floatSources = new Array();
		
		final Array<ColladaNode> children = new Array(); // child nodes or joints
		
		TextureRef texture;
		Technique technique;
		
		ColladaNode() {}
		
		/**
		 * Prefers sid over name; null when neither is set.
		 */
		final String getDisplayName() {
			if (sid != null) return sid;
			return name;
		}
		
		final boolean isJoint() {
			return type != null && type.equals("JOINT");
		}
		
		/**
		 * For IDREF_array the name is tried first and the id second; for every other element the
		 * id comes first and the name second.
		 */
		final String resolveName(Element sourceElement) {
			String result = getPrimaryName(sourceElement);
			if (result == null) result = getFallbackName(sourceElement);
			return result;
		}
		
		/**
		 * Returns the first source whose sourceId matches, or null; name must not be null, since
		 * equals is called on it.
		 */
		final FloatSourceData findFloatSource(String name) {
			for (FloatSourceData source : floatSources) {
				if (name.equals(source.sourceId)) return source;
			}
			return null;
		}
		
		/**
		 * Assumes at least one technique exists; check hasTechniques first.
		 */
		final Technique lastTechnique() {
			return techniques.get(techniques.size() - 1);
		}
		
		final void addFloatSource(int count, float[] values) {
			floatSources.add(new FloatSourceData(count, values, pendingSid));
		}
		
		final boolean hasTexture() {
			return texture != null;
		}
		
		final boolean hasTechniques() {
			return !techniques.isEmpty();
		}
		
		final String getFallbackName(Element sourceElement) {
			switch (sourceElement) {
			case IDREF_array:
				if (name != null) return name;
				return id;
			default:
				if (id != null) return id;
				return name;
			}
		}
		
		final String getPrimaryName(Element sourceElement) {
			switch (sourceElement) {
			case IDREF_array:
				return name;
			default:
				return id;
			}
		}
	}
	
	static final class ImagePath {
		String path;
		String id;
		
		/**
		 * Example: "textures/wood.png" gives "textures"; a path without '/' gives null.
		 */
		final String getDirectory() {
			String result = null;
			int directorySplit = path.lastIndexOf("/");
			if (directorySplit >= 0) {
				result = path.substring(0, directorySplit);
			}
			return result;
		}
		
		/**
		 * Example: "textures/wood.png" gives "wood"; a path without '/' gives null even when it
		 * has an extension.
		 */
		final String getFileName() {
			String fileName = null;
			int directorySplit = path.lastIndexOf("/");
			int fileSplit = path.lastIndexOf(".");
			if (directorySplit >= 0) {
				if (fileSplit >= 0) {
					fileName = path.substring(directorySplit + 1, fileSplit);
				} else {
					fileName = path.substring(directorySplit + 1);
				}
			}
			return fileName;
		}
		
		/**
		 * Text after the last '.', e.g. "png"; null when there is no dot.
		 */
		final String getExtension() {
			String extension = null;
			int fileSplit = path.lastIndexOf(".");
			if (fileSplit >= 0) {
				extension = path.substring(fileSplit + 1);
			}
			return extension;
		}
	}
	
	static final class InputPair {
		final Input first;
		final Input second;
				
		InputPair(Input input1, Input input2) {
			first = input1;
			second = input2;
		}
	}
	
	static final class Accessor {
		String type;
		String source;

		final Array<Param> params = new Array();
	}
	
	static final class Param {
		int index;
		String name;
	}
	
	static final class AnimationSampler {
		String id;
		IndexedInput input;
		IndexedInput output;
	}

	static final class IndexedInput {
		InputSemantic semantic = InputSemantic.UNKNOWN;
		int offset;
		String sourceId;
		int set;
	}
	
	static final class Input {
		SourceReader reader;
		VertexWeights vertexWeights;
		String sourceId;

		/**
		 * True only when both a reader and weights are set and neither the vertex count nor the
		 * joints per vertex is zero.
		 */
		final boolean hasData() {
			return reader != null && vertexWeights != null && (vertexWeights.vertexCount != 0 && vertexWeights.jointsPerVertex != 0);
		}
	}
	
	static final class JointWeight {
		
	}
	
	static abstract class Primitive {
		int count;
		final Array<IndexedInput> inputs = new Array();
		String material;

		IntArrayParser vcount;
		ArrayParser data;

		/**
		 * Counts distinct (offset, set) pairs as Vec2i values in a set, which gives the number of
		 * indices per vertex in the index data. Example: VERTEX (0,0), NORMAL (0,0), TEXCOORD
		 * (1,0) gives 2.
		 */
		final int getUniqueVertexCount() {
			HashSet<Vec2i> offsetSetPair = new HashSet();
			for (IndexedInput input : inputs) offsetSetPair.add(new Vec2i(input.offset, input.set));
			return offsetSetPair.size();
		}

		abstract void allocateData();

		boolean hasData() {
			// True once storage was allocated with a non-zero capacity.
			return data != null && data.capacity > 0;
		}
	}

	static final class PolygonsPrimitive extends Primitive {
		@Override
		final void allocateData() {
			// Allocation happens once; later calls keep the existing parser.
			if (data != null) return;
			// One row per polygon, with the index stride used as the row growth chunk.
			if (count > 0) data = new IntJaggedArrayParser(count, getUniqueVertexCount());
		}
	}

	static final class PolylistPrimitive extends Primitive {
		@Override
		final void allocateData() {
			if (data != null) return;
			// vcount must already be fully parsed, because getArray fails on an incomplete array.
			// Example: vcount 3 4 with stride 2 gives 14 ints.
			if (vcount != null) {
				int[] vcountArray = vcount.getArray();
				int index = 0;
				for (int i = 0; i < vcountArray.length; i++) {
					index += vcountArray[i];
				}
				data = new IntArrayParser(index * getUniqueVertexCount());
			}
		}

		@Override
		final boolean hasData() {
			return vcount != null && super.hasData();
		}
	}

	static final class PolylinePrimitive extends Primitive {
		@Override
		final void allocateData() {
			if (data != null) return;
			// Sized like a polylist: the sum of vcount times the index stride.
			if (vcount != null) {
				int[] vcountArray = vcount.getArray();
				int index = 0;
				for (int i = 0; i < vcountArray.length; i++) {
					index += vcountArray[i];
				}
				data = new IntArrayParser(index * getUniqueVertexCount());
			}
		}

		@Override
		final boolean hasData() {
			return vcount != null && super.hasData();
		}
	}

	static final class TrianglesPrimitive extends Primitive {
		@Override
		final void allocateData() {
			if (data != null) return;
			// Example: 2 triangles with stride 3 give 2 * 3 * 3 = 18 ints; a zero result leaves
			// data null.
			int capacity = count * 3 * getUniqueVertexCount();
			if (capacity > 0) data = new IntArrayParser(capacity);
		}
	}

	static final class ColladaEffect {
		String id;
		String name;
		String type;
		String profile;
		String sid;
		
		final Array<EffectParam> params = new Array();
		final MaterialStandard material = new MaterialStandard();

		Integer shininess = null;
		Color4 color = null;
		Float transparency = null;
		
		/**
		 * Missing factors count as 1. Example: transparency 0.5 and color alpha 0.8 give 0.4.
		 */
		final float getAlpha() {
			float result = 1;
			
			if (transparency != null) result *= transparency;
			
			if (color != null) {
				result *= color.a;
			}
			
			return result;
		}
		
		/**
		 * Transparency times the mean of red, green and blue. Example: no transparency and color
		 * (0.3, 0.6, 0.9) give 0.6.
		 */
		final float getLuminance() {
			float result = 1;
			
			if (transparency != null) result *= transparency;
			
			if (color != null) {
				result *= (color.r + color.g + color.b) / 3;
			}
			
			return result;
		}
	}
	
	static final class EffectParam {
		String type;
		String value;
		String name;
	}

	static final class VertexInputs {
		String id;
		final Array<Input> inputs = new Array();
		final Array<IndexedInput> indexedInputs = new Array();
	}
	
	static final class JointAnimation {
		final JointMotion motion;
		private String jointNames[];
		final int jointCount;
		final KeyFrame<Transform>[] keyFrames;
		final Transform restTransforms[];

		final Element element;
		
		/**
		 * The rest transform and keyframe arrays have one slot per joint name and stay null until
		 * filled.
		 */
		JointAnimation(JointMotion motion, String[] joints, Element element) {
			this.element = element;
			this.motion = motion;
			jointNames = joints;
			jointCount = jointNames.length;
			restTransforms = new Transform[jointCount];
			keyFrames = new KeyFrame[jointCount];
		}

		/**
		 * Linear search by exact name; -1 when the joint is absent.
		 */
		final int indexOfJoint(String jointName) {
			for (int i = 0; i < jointNames.length; i++) {
				if (jointNames[i].equals(jointName)) return i;
			}
			return -1;
		}
	}

	static final class ColladaMesh {
		String id;
		final Array<Input> inputs = new Array();
		final Array<IndexedInput> indexedInputs = new Array();
		PolylistPrimitive primitive;
		FloatArrayParser floatValues;
	}
	
	static final class VertexWeights {
		int vertexCount;
		int jointsPerVertex;
		final Array<JointWeight> weights = new Array();
	}
	
	static final class Controller {
		
		boolean isMorph;
		String id;
		String name;
		SourceInputs jointInputs;
		final Array<Input> inputs = new Array();
		final Array<Primitive> primitives = new Array();
		HashMap<Integer, String> jointNames = new HashMap();
		
		Mesh mesh = null;
	}
	
	static final class SourceInputs {
		String id;
		final Array<IndexedInput> inputs = new Array();
	}

	final static class SourceReader {
		SourceReader(Element dataSourceType) {
			this.dataSourceType = dataSourceType;
		}
		
		int count = 0;

		final Element dataSourceType;
		StringArrayParser names;
		FloatArrayParser floats;
	}
	
	static final class Technique {
		String profile;
		
		/**
		 * Assumes at least one accessor has been added.
		 */
		final Accessor lastAccessor() {
			return accessors.get(accessors.size() - 1);
		}
		
		final Array<Accessor> accessors = new Array();
	}
	
	final static class LibraryEntry {
		
		String id;
		String name;
	}
	
	final static class ColladaLibrary {
		final Array<Input> inputs = new Array();
		final Array<AnimationSampler> samplers = new Array();
		final Array<ImagePath> images = new Array();
	}
	
	// INTERMEDIATE PARSE DATA
	
	final static class TextureRef {
		String samplerName;
	}
	
	static final class ColladaMaterial {
		
		String id;
		String name;
		String url;
		
		MaterialStandard standard;
	}
	
	static final class Geometry {
		
		String id;
		VertexInputs vertexInputs;
		ColladaMesh mesh;
		
		/**
		 * True only when a mesh exists and it has a primitive.
		 */
		final boolean hasPrimitives() {
			return mesh != null && mesh.primitive != null;
		}
		
		final boolean hasVertexInputs() {
			return vertexInputs != null;
		}
	}
}

/*
 * Receives tag-start, text and tag-end callbacks for a COLLADA document. It records each library
 * into id-keyed maps while a set of parse-state fields track the element that is currently open.
 * Text goes to the active array parser or to a text buffer. At parseEnd, materials are built and
 * animation channels are bound to node transforms, because both rely on ids that may be defined
 * later in the document. collectMeshes then builds meshes from the scene nodes and, through
 * buildSkin, fills the skin joint list that applySkeleton reads, so applySkeleton gives a skeleton
 * only after collectMeshes. The static helpers adjust vertex data and materials afterward.
 */
package collada;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.format.ITagParser;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.util.Array;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import collada.ColladaSchema.Attribute;
import collada.ColladaSchema.Element;
import collada.ColladaSchema.FloatArrayParser;
import collada.ColladaSchema.IndexedInput;
import collada.ColladaSchema.InputSemantic;
import collada.ColladaSchema.IntArrayParser;
import collada.ColladaSchema.IntJaggedArrayParser;
import collada.ColladaSchema.PolygonsPrimitive;
import collada.ColladaSchema.PolylistPrimitive;
import collada.ColladaSchema.Primitive;
import collada.ColladaSchema.StringArrayParser;
import collada.ColladaSchema.TrianglesPrimitive;

/**
 * Tag parser of COLLADA documents (.dae): reads the images, effects, materials, geometries, skin
 * controllers, animations and visual scene of a document, and builds from them the meshes,
 * materials and skeleton of a model.
 * <p>
 * Supported: triangles, polylist and polygons primitives with positions, normals, texture
 * coordinates and colors; phong, blinn and lambert effects with colors, shininess, transparency
 * and diffuse and bump textures; node transforms (matrix, translate, rotate, scale) and their
 * animations; skin controllers. Morph controllers give their base geometry.
 */
public final class ColladaTagParser implements ITagParser {

	/** The nodes of the visual scene, roots first. */
	public final Array<SceneNode> sceneNodes = new Array<>();
	/** The materials of the document, in the order of its material library; set at the end. */
	public Array<MaterialStandard> materials;

	private final ModelReaderSettings settings;
	private final AssetManager assets;
	/**
	 * Used only by getTransparency, where it swaps the opacity and transparency readings.
	 */
	private final boolean invertTransparency;

	// libraries, by id
	private final HashMap<String, String> images = new HashMap<>();
	/**
	 * Effects are stored at their start tag, so later child tags fill the same object through the
	 * effect field.
	 */
	private final HashMap<String, Effect> effects = new HashMap<>();
	private final Array<MaterialEntry> materialEntries = new Array<>();
	/**
	 * Material id to its index in materials, filled by buildMaterials at parseEnd; buildGeometries
	 * looks faces' materials up here, so meshes must be built after parseEnd.
	 */
	private final HashMap<String, Integer> materialIndexes = new HashMap<>();
	/**
	 * Geometry, controller and animation sources share this one map, so their ids share one id
	 * space.
	 */
	private final HashMap<String, Source> sources = new HashMap<>();
	private final HashMap<String, Geometry> geometries = new HashMap<>();
	private final HashMap<String, Controller> controllers = new HashMap<>();
	private final HashMap<String, SceneNode> nodesById = new HashMap<>();
	private final HashMap<String, Sampler> samplers = new HashMap<>();
	/**
	 * Pairs of sampler id and target path, kept unresolved until bindAnimations because the target
	 * node may appear later in the document.
	 */
	private final Array<String[]> channels = new Array<>();

	// skin joints, the index is the id the skinned vertices use
	private final Array<SceneNode> skinJoints = new Array<>();
	/**
	 * Parallel to skinJoints; an entry stays null when no controller has given an inverse bind
	 * matrix for that joint.
	 */
	private final Array<Mat4x4> skinJointInvBinds = new Array<>();

	// parse state
	private StringBuilder text;
	/**
	 * While it is set, it takes all text in parseTagContains ahead of the text buffer; it is
	 * cleared when the array element ends.
	 */
	private ColladaSchema.ArrayParser arrayParser;
	private String imageId;
	private Effect effect;
	private String paramSid;
	/**
	 * The effect property tag that is open, which decides where a following color, float or
	 * texture goes.
	 */
	private Element colorSlot;
	private MaterialEntry materialEntry;
	private Source source;
	private Geometry geometry;
	private Primitive primitive;
	private Controller controller;
	private Sampler sampler;
	/**
	 * The open node elements; the top is the node that transforms, instances and child nodes
	 * attach to.
	 */
	private final Array<SceneNode> nodeStack = new Array<>();
	private Instance instance;
	/**
	 * Above zero inside library_nodes, where top-level nodes are registered by id but not put into
	 * sceneNodes, so they are reached only through instance_node.
	 */
	private int libraryNodesDepth;

	public ColladaTagParser(ModelReaderSettings settings, AssetManager assets, boolean invertTransparency) {
		this.settings = settings;
		this.assets = assets;
		this.invertTransparency = invertTransparency;
	}

	// DATA

	/** A node of the visual scene. */
	public static final class SceneNode {
		/**
		 * Values straight from the node's id, sid, name and type attributes; any of them may be
		 * null.
		 */
		String id, sid, name, type;
		SceneNode parent;
		final Array<SceneNode> children = new Array<>();
		final Array<TransformElement> transforms = new Array<>();
		final Array<Instance> instances = new Array<>();
		final Array<String> instanceNodes = new Array<>();
		final Array<AnimatedValue> animations = new Array<>();

		/**
		 * Only a type attribute of exactly "JOINT" counts, so nodes without a type are treated as
		 * plain scene nodes.
		 */
		final boolean isJoint() {
			return "JOINT".equals(type);
		}

		final String getDisplayName() {
			// Prefers the name, then the sid, then the id; returns null when all three are
			// missing.
			return name != null ? name : (sid != null ? sid : id);
		}
	}

	/**
	 * One transform child of a node, in document order; values stays null until its end tag
	 * supplies text.
	 */
	private static final class TransformElement {
		final Element type;
		final String sid;
		float[] values;

		TransformElement(Element type, String sid) {
			this.type = type;
			this.sid = sid;
		}
	}

	/** An animation channel bound to one transform element of a node. */
	private static final class AnimatedValue {
		TransformElement element;
		/** -1 for the whole element, else the index of the animated value. */
		int member = -1;
		float[] times;
		float[] values;
		/**
		 * Floats per key in values, taken from the output source's accessor; for example, 16 for a
		 * whole matrix and 1 for a single angle.
		 */
		int stride;
	}

	private static final class Instance {
		String url;
		boolean controller;
		/**
		 * Material symbol used inside the geometry, mapped to the material id bound by
		 * instance_material.
		 */
		final HashMap<String, String> materials = new HashMap<>();
	}

	private static final class Source {
		String id;
		float[] floats;
		String[] names;
		Element namesType;
		/**
		 * Defaults to 1 when the source has no accessor.
		 */
		int stride = 1;
		FloatArrayParser floatParser;
		StringArrayParser nameParser;

		/**
		 * Called when the source element ends: it turns each accumulated parser into its final
		 * array, so floats and names are null until then.
		 */
		final void finish() {
			if (floatParser != null) {
				floats = floatParser.getArray();
				floatParser = null;
			}
			if (nameParser != null) {
				names = nameParser.getArray();
				nameParser = null;
			}
		}
	}

	private static final class Geometry {
		String id;
		/**
		 * The inputs of the geometry's vertices element, by semantic; primitives reach the
		 * positions through these.
		 */
		final HashMap<InputSemantic, String> vertexInputs = new HashMap<>();
		final Array<Primitive> primitives = new Array<>();
	}

	private static final class Controller {
		String id;
		String geometryId;
		/**
		 * True for a morph controller, which gives only its base geometry and no skin.
		 */
		boolean morph;
		Mat4x4 bindShape;
		String jointSourceId;
		String invBindSourceId;
		/**
		 * Read with the polylist machinery: vcount holds the influence count of each vertex, and
		 * the data holds the joint and weight index pairs.
		 */
		PolylistPrimitive weights;
	}

	private static final class Sampler {
		String inputId, outputId;
	}

	private static final class Effect {
		Color4 diffuse, ambient, specular, emission, transparent;
		/**
		 * Boxed so that null can mean the effect gave no value.
		 */
		Float shininess, transparency;
		String opaque;
		String diffuseTexture, bumpTexture;
		/**
		 * Newparam sid to image id, from a surface's init_from.
		 */
		final HashMap<String, String> surfaceImages = new HashMap<>();
		/**
		 * Newparam sid to surface sid, from a sampler2D's source.
		 */
		final HashMap<String, String> samplerSurfaces = new HashMap<>();
	}

	private static final class MaterialEntry {
		String id, name, effectId;
	}

	// PARSER

	@Override
	public final Class[] getAttributeClasses() {
		return new Class[] { Attribute.class };
	}

	@Override
	public final Enum getTag(String tagName) {
		return Element.parseElement(tagName);
	}

	@Override
	public final void parseEnd() {
		buildMaterials();
		bindAnimations();
	}

	@Override
	public final void parseTag(Enum tagEnum, TagAttributes attributes) {
		final Element tag = (Element) tagEnum;
		// Several tags mean different things depending on the element that holds them, such as
		// source, input and init_from.
		final Element parent = parentOf(attributes);
		switch (tag) {
		case image:
			imageId = get(attributes, Attribute.id);
			break;
		case matrix:
		case translate:
		case rotate:
		case scale:
			text = new StringBuilder();
			// The element is added at its start tag to keep document order, and its numbers are
			// attached at the end tag; only direct children of a node count.
			if (!nodeStack.isEmpty() && parent == Element.node) {
				nodeStack.peek().transforms.add(new TransformElement(tag, get(attributes, Attribute.sid)));
			}
			break;
		case init_from:
		case color:
		case Float:
		case bind_shape_matrix:
			text = new StringBuilder();
			break;
		case effect:
			effect = new Effect();
			effects.put(get(attributes, Attribute.id), effect);
			break;
		case newparam:
			paramSid = get(attributes, Attribute.sid);
			break;
		case source:
			// Inside sampler2D, source is a text element naming a surface, not a data source, so
			// only the text buffer is opened.
			if (parent == Element.sampler2D) {
				text = new StringBuilder();
			} else {
				source = new Source();
				source.id = get(attributes, Attribute.id);
				sources.put(source.id, source);
			}
			break;
		case emission:
		case ambient:
		case diffuse:
		case specular:
		case shininess:
		case transparency:
		case bump:
			colorSlot = tag;
			break;
		case transparent:
			colorSlot = tag;
			if (effect != null) {
				effect.opaque = get(attributes, Attribute.opaque);
			}
			break;
		case texture:
			if (effect != null) {
				// The texture attribute names a sampler newparam or an image directly; addTexture
				// resolves both.
				final String sampler = get(attributes, Attribute.texture);
				if (colorSlot == Element.diffuse) {
					effect.diffuseTexture = sampler;
				} else if (colorSlot == Element.bump) {
					effect.bumpTexture = sampler;
				}
			}
			break;
		case material:
			materialEntry = new MaterialEntry();
			materialEntry.id = get(attributes, Attribute.id);
			materialEntry.name = get(attributes, Attribute.name);
			materialEntries.add(materialEntry);
			break;
		case instance_effect:
			if (materialEntry != null) {
				materialEntry.effectId = stripHash(get(attributes, Attribute.url));
			}
			break;
		case geometry:
			geometry = new Geometry();
			geometry.id = get(attributes, Attribute.id);
			geometries.put(geometry.id, geometry);
			break;
		case float_array:
			if (source != null) {
				// The count attribute is used as the expected size; it becomes 0 when missing or
				// not a number.
				source.floatParser = new FloatArrayParser(getInt(attributes, Attribute.count, 0));
				arrayParser = source.floatParser;
			}
			break;
		case Name_array:
		case IDREF_array:
			if (source != null) {
				source.nameParser = new StringArrayParser(getInt(attributes, Attribute.count, 0));
				source.namesType = tag;
				arrayParser = source.nameParser;
			}
			break;
		case accessor:
			if (source != null) {
				source.stride = getInt(attributes, Attribute.stride, 1);
			}
			break;
		case triangles:
		case polylist:
		case polygons:
			if (geometry != null) {
				// Polylist and polygons read differently shaped data later, so the subclass chosen
				// here decides how buildGeometries walks the indices.
				primitive = tag == Element.triangles ? new TrianglesPrimitive()
						: tag == Element.polylist ? new PolylistPrimitive() : new PolygonsPrimitive();
				primitive.count = getInt(attributes, Attribute.count, 0);
				primitive.material = get(attributes, Attribute.material);
				geometry.primitives.add(primitive);
			}
			break;
		case input:
			parseInput(parent, attributes);
			break;
		case vcount:
			if (primitive != null) {
				// Sized by the primitive's count, one entry per polygon.
				primitive.vcount = new IntArrayParser(primitive.count);
				arrayParser = primitive.vcount;
			}
			break;
		case p:
		case v:
			if (primitive != null) {
				// Runs at each p or v start, so with polygons, which have one p element per
				// polygon, every p begins a new row of the jagged array.
				primitive.allocateData();
				arrayParser = primitive.data;
				if (arrayParser != null) {
					arrayParser.begin();
				}
			}
			break;
		case controller:
			controller = new Controller();
			controller.id = get(attributes, Attribute.id);
			controllers.put(controller.id, controller);
			break;
		case skin:
		case morph:
			if (controller != null) {
				controller.geometryId = stripHash(get(attributes, Attribute.source));
				controller.morph = tag == Element.morph;
			}
			break;
		case vertex_weights:
			if (controller != null) {
				controller.weights = new PolylistPrimitive();
				controller.weights.count = getInt(attributes, Attribute.count, 0);
				// Pointing primitive at the weights lets the input, vcount and v handlers fill
				// them exactly as they would a polylist.
				primitive = controller.weights;
			}
			break;
		case sampler:
			sampler = new Sampler();
			samplers.put(get(attributes, Attribute.id), sampler);
			break;
		case channel:
			// The source id is stripped of "#", while the target is kept as a path such as
			// node/sid.ANGLE.
			channels.add(new String[] { stripHash(get(attributes, Attribute.source)), get(attributes, Attribute.target) });
			break;
		case library_nodes:
			libraryNodesDepth++;
			break;
		case node: {
			final SceneNode node = new SceneNode();
			node.id = get(attributes, Attribute.id);
			node.sid = get(attributes, Attribute.sid);
			node.name = get(attributes, Attribute.name);
			node.type = get(attributes, Attribute.type);
			// A node without an id can be neither instanced nor targeted by an animation.
			if (node.id != null) {
				nodesById.put(node.id, node);
			}
			if (!nodeStack.isEmpty()) {
				node.parent = nodeStack.peek();
				node.parent.children.add(node);
			} else if (libraryNodesDepth == 0) {
				sceneNodes.add(node);
			}
			nodeStack.push(node);
			break;
		}
		case instance_geometry:
		case instance_controller:
			if (!nodeStack.isEmpty()) {
				instance = new Instance();
				instance.url = stripHash(get(attributes, Attribute.url));
				instance.controller = tag == Element.instance_controller;
				nodeStack.peek().instances.add(instance);
			}
			break;
		case instance_material:
			if (instance != null) {
				// The symbol is stored as written, and the target without its leading "#".
				instance.materials.put(get(attributes, Attribute.symbol), stripHash(get(attributes, Attribute.target)));
			}
			break;
		case instance_node:
			if (!nodeStack.isEmpty()) {
				nodeStack.peek().instanceNodes.add(stripHash(get(attributes, Attribute.url)));
			}
			break;
		default:
			break;
		}
	}

	private void parseInput(Element parent, TagAttributes attributes) {
		final InputSemantic semantic = InputSemantic.parseSemantic(get(attributes, Attribute.semantic));
		// Sources are named with a leading "#", which is removed so the ids match the keys of the
		// sources map.
		final String sourceId = stripHash(get(attributes, Attribute.source));
		if (parent == null) {
			return;
		}
		switch (parent) {
		case vertices:
			if (geometry != null) {
				geometry.vertexInputs.put(semantic, sourceId);
			}
			break;
		case triangles:
		case polylist:
		case polygons:
		case vertex_weights:
			if (primitive != null) {
				final IndexedInput input = new IndexedInput();
				input.semantic = semantic;
				input.sourceId = sourceId;
				// A missing offset or set becomes 0.
				input.offset = getInt(attributes, Attribute.offset, 0);
				input.set = getInt(attributes, Attribute.set, 0);
				primitive.inputs.add(input);
			}
			break;
		case joints:
			if (controller != null) {
				if (semantic == InputSemantic.JOINT) {
					controller.jointSourceId = sourceId;
				} else if (semantic == InputSemantic.INV_BIND_MATRIX) {
					controller.invBindSourceId = sourceId;
				}
			}
			break;
		case sampler:
			if (sampler != null) {
				if (semantic == InputSemantic.INPUT) {
					sampler.inputId = sourceId;
				} else if (semantic == InputSemantic.OUTPUT) {
					sampler.outputId = sourceId;
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void parseTagContains(Enum tag, TagContains contains) {
		// Kept untrimmed because text may arrive in several chunks, and the whitespace at a
		// chunk's edge is what separates two numbers.
		final String chunk = contains.decodeStringNoTrim();
		if (chunk == null) {
			return;
		}
		if (arrayParser != null) {
			arrayParser.parseText(chunk);
		} else if (text != null) {
			text.append(chunk);
		}
	}

	@Override
	public final void parseTagEnd(Enum tagEnum, TagAttributes attributes) {
		final Element tag = (Element) tagEnum;
		final Element parent = parentOf(attributes);
		// The whole buffered text, trimmed once; null when no text element was open.
		final String value = text != null ? text.toString().trim() : null;
		switch (tag) {
		case init_from:
			// The same tag fills the image map in an image and the effect's surface map in a
			// surface.
			if (parent == Element.image && imageId != null && value != null) {
				images.put(imageId, value);
			} else if (parent == Element.surface && effect != null && paramSid != null && value != null) {
				effect.surfaceImages.put(paramSid, value);
			}
			break;
		case source:
			if (parent == Element.sampler2D) {
				if (effect != null && paramSid != null && value != null) {
					effect.samplerSurfaces.put(paramSid, value);
				}
			} else if (source != null) {
				source.finish();
				source = null;
			}
			break;
		case color:
			if (effect != null && value != null) {
				final float[] c = parseFloats(value);
				// Missing components default to 0 for red, green and blue and to 1 for alpha; for
				// example, "1 0.5 0" gives (1, 0.5, 0, 1).
				final Color4 color = new Color4(c.length > 0 ? c[0] : 0f, c.length > 1 ? c[1] : 0f, c.length > 2 ? c[2] : 0f,
						c.length > 3 ? c[3] : 1f);
				if (colorSlot == Element.diffuse) effect.diffuse = color;
				else if (colorSlot == Element.ambient) effect.ambient = color;
				else if (colorSlot == Element.specular) effect.specular = color;
				else if (colorSlot == Element.emission) effect.emission = color;
				else if (colorSlot == Element.transparent) effect.transparent = color;
			}
			break;
		case Float:
			if (effect != null && value != null) {
				final float[] f = parseFloats(value);
				if (f.length > 0) {
					if (colorSlot == Element.shininess) effect.shininess = f[0];
					else if (colorSlot == Element.transparency) effect.transparency = f[0];
				}
			}
			break;
		case emission:
		case ambient:
		case diffuse:
		case specular:
		case shininess:
		case transparency:
		case transparent:
		case bump:
			colorSlot = null;
			break;
		case newparam:
			paramSid = null;
			break;
		case effect:
			effect = null;
			break;
		case image:
			imageId = null;
			break;
		case material:
			materialEntry = null;
			break;
		case geometry:
			geometry = null;
			break;
		case triangles:
		case polylist:
		case polygons:
		case vertex_weights:
			primitive = null;
			break;
		case float_array:
		case Name_array:
		case IDREF_array:
		case vcount:
		case p:
		case v:
			// the last number may still wait for the whitespace after it
			if (arrayParser != null) {
				// Flushes a trailing number that no whitespace has ended yet.
				arrayParser.endLine();
			}
			arrayParser = null;
			break;
		case bind_shape_matrix:
			if (controller != null && value != null) {
				// The 16 values are read row-major into a matrix.
				controller.bindShape = toMatrix(parseFloats(value), 0);
			}
			break;
		case controller:
			controller = null;
			break;
		case sampler:
			sampler = null;
			break;
		case library_nodes:
			libraryNodesDepth--;
			break;
		case node:
			nodeStack.pop();
			break;
		case instance_geometry:
		case instance_controller:
			instance = null;
			break;
		case matrix:
		case translate:
		case rotate:
		case scale:
			if (!nodeStack.isEmpty() && parent == Element.node && value != null) {
				final Array<TransformElement> transforms = nodeStack.peek().transforms;
				// The transform closing now is the last one added, since it was added at its start
				// tag and transform elements do not nest.
				transforms.get(transforms.size() - 1).values = parseFloats(value);
			}
			break;
		default:
			break;
		}
		// The buffer is dropped only when a tag that opens it ends, so text is never kept across
		// elements.
		if (text != null && (tag == Element.init_from || tag == Element.matrix || tag == Element.translate
				|| tag == Element.rotate || tag == Element.scale || tag == Element.color || tag == Element.Float
				|| tag == Element.bind_shape_matrix || tag == Element.source)) {
			text = null;
		}
	}

	// MATERIALS

	private void buildMaterials() {
		// Rebuilt on every call; the order matches materialEntries, so a material's index equals
		// its position in the material library.
		materials = new Array<>();
		for (MaterialEntry entry : materialEntries) {
			// Falls back to the id when the material has no name.
			final MaterialStandard material = new MaterialStandard(entry.name != null ? entry.name : entry.id);
			final SurfaceStandard surface = material.getSurfaceDefault();
			final Effect effect = entry.effectId == null ? null : effects.get(entry.effectId);
			if (effect != null) {
				if (effect.diffuse != null) surface.diffuse.set(effect.diffuse);
				if (effect.ambient != null) surface.ambient.set(effect.ambient);
				if (effect.specular != null) surface.specular.set(effect.specular);
				if (effect.emission != null) surface.emission.set(effect.emission);
				if (effect.shininess != null) surface.setShininess(effect.shininess);
				// Set even when the effect has no transparency data, in which case getTransparency
				// returns 0.
				surface.setTransparency(getTransparency(effect));
				addTexture(material, effect, effect.diffuseTexture, Map.MapType.Diffuse);
				addTexture(material, effect, effect.bumpTexture, Map.MapType.Normal);
			}
			// Registered even for a material without an effect, so faces bound to it still find an
			// index.
			materialIndexes.put(entry.id, materials.size());
			materials.add(material);
		}
	}

	/**
	 * Returns the transparency of the effect (0 opaque, 1 transparent) from its transparent color
	 * and transparency factor: with the A_ONE mode the alpha is the color's alpha, with RGB_ZERO
	 * it is one minus the color's luminance. The inverted files use the opposite sense.
	 */
	private float getTransparency(Effect effect) {
		// For example, with A_ONE, an alpha of 0.8 and a factor of 0.5, the opacity is 0.4 and the
		// result is 0.6, or 0.4 when inverted.
		if (effect.transparent == null && effect.transparency == null) {
			return 0f;
		}
		final float factor = effect.transparency != null ? effect.transparency : 1f;
		float opacity;
		// With RGB_ZERO and a transparent color of (0.5, 0.5, 0.5) and a factor of 1, the opacity
		// is 1 - 0.5 = 0.5.
		if ("RGB_ZERO".equals(effect.opaque)) {
			final Color4 c = effect.transparent;
			opacity = c == null ? factor : 1f - factor * (c.r + c.g + c.b) / 3f;
		} else {
			opacity = effect.transparent == null ? factor : factor * effect.transparent.a;
		}
		final float transparency = invertTransparency ? opacity : 1f - opacity;
		// Keeps the result in [0, 1], since factors above 1 can push the opacity outside that
		// range.
		return MathFunc.clamp(transparency, 0f, 1f);
	}

	private void addTexture(MaterialStandard material, Effect effect, String samplerSid, Map.MapType type) {
		if (samplerSid == null) {
			return;
		}
		// sampler -> surface -> image, or directly an image id
		String imageId = samplerSid;
		final String surfaceSid = effect.samplerSurfaces.get(samplerSid);
		if (surfaceSid != null) {
			final String surfaceImage = effect.surfaceImages.get(surfaceSid);
			// When the sampler names no surface, or the surface names no image, the sampler sid
			// itself is tried as the image id.
			if (surfaceImage != null) imageId = surfaceImage;
		}
		String path = images.get(imageId);
		// A texture whose image is not in the image library is skipped without an error.
		if (path == null) {
			return;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
			// "file:///C:/..." leaves "/C:/..."
			if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':') path = path.substring(1);
		}
		try {
			// A literal "+" is escaped first so that URLDecoder keeps it instead of turning it
			// into a space, while sequences such as "%20" still decode to a space.
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// keep the path as written
		}
		final Map map = new Map(type);
		map.setTexture(assets, settings.textureName(path));
		material.getSurfaceDefault().getMapList().put(map);
	}

	// MESHES

	/**
	 * Builds a mesh for each node that is not a joint, with the geometries of its geometry and
	 * controller instances and its transforms, and adds it to the parent mesh or, without one, to
	 * the list.
	 *
	 * @param animationLength receives the end time of the node animations, if later.
	 * @param hasSkinning set to true if a skinned mesh is built.
	 * @param mesh2poseMatrix receives the bind shape matrix of each skinned mesh.
	 */
	public final void collectMeshes(Array<Mesh> meshes, Mesh parent, Array<SceneNode> nodes, float[] animationLength,
			boolean[] hasSkinning, HashMap<Mesh, Mat4x4> mesh2poseMatrix) {
		// Recursion through children and instance_node nodes builds the mesh tree depth-first, so
		// a parent mesh is attached before its children are built.
		for (SceneNode node : nodes) {
			if (node.isJoint()) {
				// joints become the skeleton; what hangs below them is placed under the parent
				collectMeshes(meshes, parent, node.children, animationLength, hasSkinning, mesh2poseMatrix);
				continue;
			}
			final Mesh mesh = new Mesh();
			mesh.name = node.getDisplayName();
			// Set only by a controller that yields a skin; a morph alone leaves the node's
			// transform in place.
			boolean skinned = false;
			for (Instance instance : node.instances) {
				if (instance.controller) {
					final Controller controller = controllers.get(instance.url);
					if (controller == null) continue;
					// a skin may take a morph controller as its source; its base geometry is used then
					final Controller morphSource = controllers.get(controller.geometryId);
					final Geometry geometry = geometries.get(morphSource != null && morphSource.morph ? morphSource.geometryId : controller.geometryId);
					if (geometry == null) continue;
					SkinData skin = null;
					if (!controller.morph) {
						skin = buildSkin(controller, geometry);
					}
					mesh.getGeometries().addAll(buildGeometries(geometry, instance.materials, skin));
					if (skin != null) {
						skinned = true;
						hasSkinning[0] = true;
						// Identity bind shapes are not recorded, so the map holds only meshes that
						// need their vertices moved.
						if (controller.bindShape != null && !controller.bindShape.isIdentity()) {
							mesh2poseMatrix.put(mesh, controller.bindShape);
						}
					}
				} else {
					final Geometry geometry = geometries.get(instance.url);
					if (geometry != null) {
						mesh.getGeometries().addAll(buildGeometries(geometry, instance.materials, null));
					}
				}
			}
			// skinned vertices are placed by the joints, so the node's own transform is left out
			if (!skinned) {
				final KeyFrame<Transform> keys = buildKeys(node);
				if (keys != null) {
					mesh.setTransforms(keys);
					// The length only ever grows, so after the walk it holds the latest key time
					// of all non-skinned nodes.
					animationLength[0] = MathFunc.max(animationLength[0], keys.getEndTime());
				}
			}
			if (parent != null) {
				parent.addChild(mesh);
			} else {
				meshes.add(mesh);
			}
			collectMeshes(meshes, mesh, node.children, animationLength, hasSkinning, mesh2poseMatrix);
			// Instanced nodes are built anew under this mesh, so a library node instanced twice
			// gives two separate mesh subtrees.
			final Array<SceneNode> instanced = new Array<>();
			for (String url : node.instanceNodes) {
				final SceneNode instancedNode = nodesById.get(url);
				if (instancedNode != null) instanced.add(instancedNode);
			}
			collectMeshes(meshes, mesh, instanced, animationLength, hasSkinning, mesh2poseMatrix);
		}
	}

	private Array<GeometryData> buildGeometries(Geometry geometry, HashMap<String, String> binding, SkinData skin) {
		final Source positions = sources.get(geometry.vertexInputs.get(InputSemantic.POSITION));
		// A geometry with no positions gives no geometry data instead of failing.
		if (positions == null || positions.floats == null) {
			return new Array<>(0);
		}
		final VertexData vertices = new VertexData();
		vertices.positions = toVec3Array(positions);
		vertices.skin = skin;

		// one source per attribute: the first primitive's, or the one of the vertices
		final String normalId = findSource(geometry, InputSemantic.NORMAL);
		final String texCoordId = findSource(geometry, InputSemantic.TEXCOORD);
		final String colorId = findSource(geometry, InputSemantic.COLOR);
		// Normals are read only when the reader option allows it; otherwise, with Default
		// lighting, they are computed later.
		final Source normals = settings.options.isReaderDaeNormals() && normalId != null ? sources.get(normalId) : null;
		final Source texCoords = texCoordId != null ? sources.get(texCoordId) : null;
		final Source colors = colorId != null ? sources.get(colorId) : null;
		if (normals != null && normals.floats != null) vertices.normals = toVec3Array(normals);
		if (texCoords != null && texCoords.floats != null) vertices.texCoords = toVec2Array(texCoords);
		if (colors != null && colors.floats != null) vertices.colors = toColors(colors);

		final GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
		final VertexIndexed.Array polygon = new VertexIndexed.MultipleIndexArray();
		for (Primitive primitive : geometry.primitives) {
			if (!primitive.hasData()) continue;
			// The instance's binding maps the primitive's symbol to a material id; an unbound
			// symbol is used as the id itself.
			final String materialId = primitive.material == null ? null : binding.getOrDefault(primitive.material, primitive.material);
			final Integer materialIndex = materialId == null ? null : materialIndexes.get(materialId);
			// Primitives without a known material are stored under -1.
			final FacesIndexed faces = storage.getStorage(materialIndex == null ? -1 : materialIndex.intValue());

			int stride = 1;
			int vertexOffset = -1, normalOffset = -1, texCoordOffset = -1, colorOffset = -1;
			int texCoordSet = Integer.MAX_VALUE;
			for (IndexedInput input : primitive.inputs) {
				// The stride is the largest input offset plus one; for example, inputs at offsets
				// 0, 1 and 2 give 3 indices per vertex.
				stride = Math.max(stride, input.offset + 1);
				switch (input.semantic) {
				case VERTEX:
					vertexOffset = input.offset;
					break;
				case NORMAL:
					// Only the input that uses the source chosen by findSource gives an index;
					// others with the same semantic are ignored.
					if (input.sourceId.equals(normalId)) normalOffset = input.offset;
					break;
				case TEXCOORD:
					// Among texture coordinate inputs on the chosen source, the lowest set wins,
					// as in findSource.
					if (input.sourceId.equals(texCoordId) && input.set < texCoordSet) {
						texCoordOffset = input.offset;
						texCoordSet = input.set;
					}
					break;
				case COLOR:
					if (input.sourceId.equals(colorId)) colorOffset = input.offset;
					break;
				default:
					break;
				}
			}
			// A primitive without a VERTEX input has no positions to index and is skipped.
			if (vertexOffset < 0) continue;
			// attributes given with the vertices share the position index
			final boolean normalAtVertex = normalOffset < 0 && normalId != null && normalId.equals(geometry.vertexInputs.get(InputSemantic.NORMAL));
			// When an attribute has no index of its own but lives in the vertices element, the
			// position index is used for it too.
			final boolean texCoordAtVertex = texCoordOffset < 0 && texCoordId != null && texCoordId.equals(geometry.vertexInputs.get(InputSemantic.TEXCOORD));
			final boolean colorAtVertex = colorOffset < 0 && colorId != null && colorId.equals(geometry.vertexInputs.get(InputSemantic.COLOR));

			if (primitive instanceof PolygonsPrimitive) {
				for (int[] row : ((IntJaggedArrayParser) primitive.data).getArray()) {
					// Each row is one polygon; its length divided by the stride gives the vertex
					// count.
					addPolygon(faces, polygon, vertices, row, 0, row.length / stride, stride, vertexOffset, normalOffset,
							texCoordOffset, colorOffset, normalAtVertex, texCoordAtVertex, colorAtVertex, skin != null);
				}
			} else {
				final int[] indices = ((IntArrayParser) primitive.data).getArray();
				if (primitive instanceof PolylistPrimitive) {
					int start = 0;
					for (int count : primitive.vcount.getArray()) {
						addPolygon(faces, polygon, vertices, indices, start, count, stride, vertexOffset, normalOffset,
								texCoordOffset, colorOffset, normalAtVertex, texCoordAtVertex, colorAtVertex, skin != null);
						// The next polygon starts after this one's count times stride indices.
						start += count * stride;
					}
				} else {
					// A trailing incomplete triangle is ignored; for example, 10 indices with a
					// stride of 3 give one triangle.
					for (int start = 0; start + 3 * stride <= indices.length; start += 3 * stride) {
						addPolygon(faces, polygon, vertices, indices, start, 3, stride, vertexOffset, normalOffset,
								texCoordOffset, colorOffset, normalAtVertex, texCoordAtVertex, colorAtVertex, skin != null);
					}
				}
			}
		}

		LightingMode lighting = settings.lighting;
		if (lighting == LightingMode.Default) {
			// Without read normals and with a positive smoothing angle, normals are smoothed by
			// angle; otherwise per-vertex lighting is used.
			lighting = vertices.normals == null && settings.lightingSmoothAngle > 0f ? LightingMode.SmoothAngle : LightingMode.PerVertex;
		}
		return storage.convertGeometry(lighting, settings.lightingSmoothAngle, vertices, false);
	}

	private static void addPolygon(FacesIndexed faces, VertexIndexed.Array polygon, VertexData vertices, int[] indices,
			int start, int count, int stride, int vertexOffset, int normalOffset, int texCoordOffset, int colorOffset,
			boolean normalAtVertex, boolean texCoordAtVertex, boolean colorAtVertex, boolean skinned) {
		// Fewer than three vertices cannot form a face, so lines and points are dropped.
		if (count < 3) {
			return;
		}
		// One buffer is reused for all polygons, so it is cleared before each one.
		polygon.clear();
		for (int i = 0; i < count; i++) {
			final int base = start + i * stride;
			final int position = indices[base + vertexOffset];
			final int normal = vertices.normals == null ? -1
					: normalOffset >= 0 ? indices[base + normalOffset] : (normalAtVertex ? position : -1);
			final int texCoord = vertices.texCoords == null ? -1
					: texCoordOffset >= 0 ? indices[base + texCoordOffset] : (texCoordAtVertex ? position : -1);
			final int color = vertices.colors == null ? -1
					: colorOffset >= 0 ? indices[base + colorOffset] : (colorAtVertex ? position : -1);
			// The skin index equals the position index, since buildSkin fills one skin vertex per
			// position.
			polygon.addVertex(position, texCoord, -1, normal, color, skinned ? position : -1);
		}
		faces.storePolygon(1L, polygon, vertices.positions);
	}

	private static String findSource(Geometry geometry, InputSemantic semantic) {
		// Takes the first primitive that has the semantic, choosing its lowest set, and falls back
		// to the vertices inputs only when no primitive has one.
		for (Primitive primitive : geometry.primitives) {
			String found = null;
			int set = Integer.MAX_VALUE;
			for (IndexedInput input : primitive.inputs) {
				if (input.semantic == semantic && input.set < set) {
					found = input.sourceId;
					set = input.set;
				}
			}
			if (found != null) return found;
		}
		return geometry.vertexInputs.get(semantic);
	}

	// SKINNING

	/**
	 * Builds the skin of the controller's geometry: at most four joints per position, the
	 * heaviest, with weights that add up to one. The joints are numbered in the order they are
	 * first met in all controllers.
	 */
	private SkinData buildSkin(Controller controller, Geometry geometry) {
		final Source positions = sources.get(geometry.vertexInputs.get(InputSemantic.POSITION));
		final Source jointSource = sources.get(controller.jointSourceId);
		final PolylistPrimitive weights = controller.weights;
		if (positions == null || positions.floats == null || jointSource == null || jointSource.names == null
				|| weights == null || !weights.hasData()) {
			return null;
		}
		// May be null; the joints are still numbered and their bind pose then comes from the rest
		// transforms in computeBindPose.
		final Source invBinds = sources.get(controller.invBindSourceId);

		// controller joint -> skin joint id
		final String[] jointNames = jointSource.names;
		final int[] jointIds = new int[jointNames.length];
		for (int j = 0; j < jointNames.length; j++) {
			final SceneNode joint = findJoint(jointNames[j], jointSource.namesType);
			// Joint j needs (j + 1) * 16 floats; for example, joint 2 needs at least 48.
			final Mat4x4 invBind = invBinds != null && invBinds.floats != null && invBinds.floats.length >= (j + 1) * 16
					? toMatrix(invBinds.floats, j * 16) : null;
			// A joint name that matches no node is marked -1, and its influences are skipped.
			jointIds[j] = joint == null ? -1 : skinJointId(joint, invBind);
		}

		Source weightSource = null;
		int jointOffset = -1, weightOffset = -1, stride = 1;
		for (IndexedInput input : weights.inputs) {
			// The stride is the largest input offset plus one, as for primitives.
			stride = Math.max(stride, input.offset + 1);
			if (input.semantic == InputSemantic.JOINT) {
				jointOffset = input.offset;
			} else if (input.semantic == InputSemantic.WEIGHT) {
				weightOffset = input.offset;
				weightSource = sources.get(input.sourceId);
			}
		}
		if (jointOffset < 0 || weightOffset < 0 || weightSource == null || weightSource.floats == null) {
			return null;
		}

		// Positions that have no vcount entry keep whatever SkinData gives them by default.
		final int numVertices = positions.floats.length / positions.stride;
		final SkinData skin = new SkinData(numVertices);
		final int[] counts = weights.vcount.getArray();
		final int[] v = ((IntArrayParser) weights.data).getArray();
		final int[] ids = new int[4];
		final float[] values = new float[4];
		int index = 0;
		for (int vertex = 0; vertex < counts.length && vertex < numVertices; vertex++) {
			int n = 0;
			// The index advances by the stride for every influence, skipped ones included, so the
			// later pairs stay aligned.
			for (int k = 0; k < counts[vertex]; k++, index += stride) {
				final int joint = v[index + jointOffset];
				final float weight = weightSource.floats[v[index + weightOffset]];
				// -1 is the bind shape, not a joint
				if (joint < 0 || joint >= jointIds.length || jointIds[joint] < 0 || weight <= 0f) continue;
				// keep the four heaviest, in descending order
				int slot = n < 4 ? n++ : 4;
				// For example, with [0.5, 0.3, 0.2, 0.1] full and a new weight of 0.4, the loop
				// shifts 0.2 and 0.3 down and gives [0.5, 0.4, 0.3, 0.2]; a weight of 0.05 is
				// dropped.
				while (slot > 0 && values[slot - 1] < weight) {
					if (slot < 4) {
						values[slot] = values[slot - 1];
						ids[slot] = ids[slot - 1];
					}
					slot--;
				}
				if (slot < 4) {
					values[slot] = weight;
					ids[slot] = jointIds[joint];
				}
			}
			float sum = 0f;
			for (int i = 0; i < n; i++) sum += values[i];
			final SkinVertex skinVertex = new SkinVertex(4);
			for (int i = 0; i < n; i++) {
				skinVertex.ids[i] = ids[i];
				// For example, weights of 0.6 and 0.3 sum to 0.9 and become 0.667 and 0.333; a
				// vertex with no kept influence gets no ids.
				skinVertex.weights[i] = values[i] / sum;
			}
			skin.skinVertices.set(vertex, skinVertex);
		}
		return skin;
	}

	private int skinJointId(SceneNode joint, Mat4x4 invBind) {
		// The same node gets the same id in every controller, so skinned vertices from different
		// meshes index one joint list.
		int id = skinJoints.indexOf(joint);
		if (id < 0) {
			id = skinJoints.size();
			skinJoints.add(joint);
			skinJointInvBinds.add(invBind);
		} else if (skinJointInvBinds.get(id) == null) {
			// The first inverse bind matrix given for a joint is kept; later controllers only fill
			// a missing one.
			skinJointInvBinds.set(id, invBind);
		}
		return id;
	}

	/**
	 * Finds the node of a joint name: Name_array names are sids, IDREF_array names are ids; the
	 * other and the node names are tried next.
	 */
	private SceneNode findJoint(String name, Element namesType) {
		// Looks up by id first only for IDREF names, and then searches every node.
		if (namesType == Element.IDREF_array) {
			final SceneNode node = nodesById.get(name);
			if (node != null) return node;
		}
		SceneNode byName = null;
		for (SceneNode node : nodesById.values()) {
			// A sid match returns at once, while a name match is kept only as a fallback. HashMap
			// iteration order is unspecified, so with duplicate sids any of them may win.
			if (name.equals(node.sid)) return node;
			if (byName == null && name.equals(node.name)) byName = node;
		}
		return byName != null ? byName : nodesById.get(name);
	}

	/**
	 * Builds the skeleton of the skinned meshes: the skin joints and the joints above them, with
	 * their bind pose and, if the joints are animated, an animation. Returns the joint index of
	 * the skeleton for each joint id that the skinned vertices use.
	 */
	public final HashMap<Integer, Integer> applySkeleton(Model model) {
		final Array<SceneNode> joints = new Array<>(skinJoints.size());
		// Skin joints come first, so indices below skinJoints.size() equal the skin joint ids;
		// ancestor joints are appended after them.
		joints.addAll(skinJoints);
		for (int i = 0; i < skinJoints.size(); i++) {
			// The walk up stops at the first ancestor that is not a joint, which becomes the scene
			// placement of that root joint.
			for (SceneNode p = skinJoints.get(i).parent; p != null && p.isJoint(); p = p.parent) {
				if (!joints.contains(p)) joints.add(p);
			}
		}
		final int numJoints = joints.size();
		final HashMap<SceneNode, Integer> jointIndexes = new HashMap<>();
		for (int i = 0; i < numJoints; i++) jointIndexes.put(joints.get(i), i);

		// absolute bind pose: the inverse of the inverse bind matrix, or the rest pose below the
		// parent's bind pose
		final Mat4x4[] bindAbs = new Mat4x4[numJoints];
		// computeBindPose fills parents on demand, so the order of this loop does not matter.
		for (int i = 0; i < numJoints; i++) {
			computeBindPose(i, joints, jointIndexes, bindAbs);
		}

		final Joint[] bindJoints = new Joint[numJoints];
		final int[] parents = new int[numJoints];
		for (int i = 0; i < numJoints; i++) {
			final SceneNode node = joints.get(i);
			final Integer parent = node.parent == null ? null : jointIndexes.get(node.parent);
			parents[i] = parent == null ? -1 : parent;
			final Joint joint = new Joint(node.getDisplayName());
			joint.setParent(parents[i]);
			final Mat4x4 relative;
			if (parents[i] >= 0) {
				// The local bind transform is the inverse of the parent's absolute bind times the
				// joint's absolute bind.
				relative = Mat4x4.multiply(new Mat4x4(), new Mat4x4().inverse(bindAbs[parents[i]]), bindAbs[i]);
			} else {
				relative = bindAbs[i];
			}
			joint.keys.insert(0f, new Transform().setMatrix(relative));
			bindJoints[i] = joint;
		}
		final JointMotion bindPose = new JointMotion("bind-pose", bindJoints);
		model.skeleton = new Skeleton(bindPose);
		model.addAnimationBindPose();

		// animation of the joints
		final TreeSet<Float> times = new TreeSet<>();
		for (int i = 0; i < numJoints; i++) {
			for (SceneNode node = joints.get(i); node != null; node = node.parent) {
				// Key times include those of non-joint ancestors, since root joints bake in their
				// world matrix below.
				collectTimes(node, times);
			}
		}
		if (!times.isEmpty()) {
			final JointMotion motion = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());
			for (int i = 0; i < numJoints; i++) {
				final SceneNode node = joints.get(i);
				final KeyFrame<Transform> keys = new KeyFrame<>(times.size());
				for (Float time : times) {
					Mat4x4 matrix = localMatrix(node, time);
					// A root joint under a non-joint node gets that node's animated world matrix
					// in front of it, so placement above the skeleton moves with it.
					if (parents[i] < 0 && node.parent != null) {
						matrix = Mat4x4.multiply(new Mat4x4(), worldMatrix(node.parent, time), matrix);
					}
					keys.insert(time, new Transform().setMatrix(matrix));
				}
				motion.joints[i].keys = keys;
			}
			final Animation animation = new Animation();
			animation.name = settings.getDefaultSkinAnimName();
			animation.start = times.first();
			animation.end = times.last();
			model.addAnimation(animation, motion);
		}

		final HashMap<Integer, Integer> sorted = model.skeleton.sort();
		model.skeleton.makeBindPoseMatrices();
		final HashMap<Integer, Integer> mapping = new HashMap<>();
		for (int i = 0; i < skinJoints.size(); i++) {
			// When sort returns a map, skin joint id i maps to its new index; when it returns
			// null, ids are kept.
			mapping.put(i, sorted == null ? i : sorted.get(i));
		}
		return mapping;
	}

	private void computeBindPose(int i, Array<SceneNode> joints, HashMap<SceneNode, Integer> jointIndexes, Mat4x4[] bindAbs) {
		// Acts as memoisation, so each joint is computed once even when reached through its
		// children first.
		if (bindAbs[i] != null) return;
		final SceneNode node = joints.get(i);
		// Only skin joints can have an inverse bind matrix; appended ancestors always fall through
		// to the rest pose.
		final Mat4x4 invBind = i < skinJointInvBinds.size() ? skinJointInvBinds.get(i) : null;
		if (invBind != null) {
			bindAbs[i] = new Mat4x4().inverse(invBind);
			return;
		}
		final Integer parent = node.parent == null ? null : jointIndexes.get(node.parent);
		final Mat4x4 parentAbs;
		if (parent != null) {
			computeBindPose(parent, joints, jointIndexes, bindAbs);
			parentAbs = bindAbs[parent];
		} else {
			// A joint under a non-joint node uses that node's rest world matrix, and a joint with
			// no parent uses identity.
			parentAbs = node.parent == null ? Mat4x4.identity() : worldMatrix(node.parent, -1f);
		}
		// The negative time makes localMatrix use rest values and ignore animations.
		bindAbs[i] = Mat4x4.multiply(new Mat4x4(), parentAbs, localMatrix(node, -1f));
	}

	// TRANSFORMS AND ANIMATION

	/**
	 * Returns the transform keys of the node: one key for a static transform, none for the
	 * identity, and one per key time for an animated one.
	 */
	private KeyFrame<Transform> buildKeys(SceneNode node) {
		final TreeSet<Float> times = new TreeSet<>();
		collectTimes(node, times);
		if (times.isEmpty()) {
			final Mat4x4 matrix = localMatrix(node, -1f);
			// An identity rest transform gives no keys, so the mesh keeps its default transform.
			if (matrix.isIdentity()) return null;
			final KeyFrame<Transform> keys = new KeyFrame<>(1);
			keys.insert(0f, new Transform().setMatrix(matrix));
			return keys;
		}
		final KeyFrame<Transform> keys = new KeyFrame<>(times.size());
		for (Float time : times) {
			// Every animated node is keyed at the union of its channels' times, each sampled and
			// composed into one matrix.
			keys.insert(time, new Transform().setMatrix(localMatrix(node, time)));
		}
		return keys;
	}

	private void collectTimes(SceneNode node, TreeSet<Float> times) {
		for (AnimatedValue animation : node.animations) {
			// A TreeSet keeps the times sorted and drops duplicates across channels.
			for (float time : animation.times) times.add(time);
		}
	}

	/**
	 * Binds each animation channel to the transform element of the node it targets:
	 * "node/sid" for the whole element, "node/sid.ANGLE", ".X", ".Y", ".Z" or "node/sid(r)(c)" for
	 * one value.
	 */
	private void bindAnimations() {
		for (String[] channel : channels) {
			final Sampler sampler = samplers.get(channel[0]);
			final String target = channel[1];
			if (sampler == null || target == null) continue;
			final Source input = sources.get(sampler.inputId);
			final Source output = sources.get(sampler.outputId);
			if (input == null || output == null || input.floats == null || output.floats == null) continue;
			final int slash = target.indexOf('/');
			if (slash < 0) continue;
			final SceneNode node = nodesById.get(target.substring(0, slash));
			if (node == null) continue;
			String sid = target.substring(slash + 1);
			int member = -1;
			final int dot = sid.indexOf('.');
			final int bracket = sid.indexOf('(');
			if (dot >= 0) {
				final String name = sid.substring(dot + 1);
				sid = sid.substring(0, dot);
				// For example, "Bone1/rotateZ.ANGLE" gives the sid rotateZ and member 3; unknown
				// suffixes give -2, and the channel is dropped.
				member = "X".equals(name) ? 0 : "Y".equals(name) ? 1 : "Z".equals(name) ? 2 : "ANGLE".equals(name) ? 3 : -2;
			} else if (bracket >= 0) {
				final StringTokenizer indices = new StringTokenizer(sid.substring(bracket), "()");
				sid = sid.substring(0, bracket);
				final int row = indices.hasMoreTokens() ? Integer.parseInt(indices.nextToken()) : 0;
				// "(1)(3)" gives 1 * 4 + 3 = 7, an index into the 16 row-major values; a single
				// "(2)" gives 2.
				member = indices.hasMoreTokens() ? row * 4 + Integer.parseInt(indices.nextToken()) : row;
			}
			if (member == -2) continue;
			TransformElement element = null;
			for (TransformElement e : node.transforms) {
				if (sid.equals(e.sid)) {
					element = e;
					break;
				}
			}
			if (element == null) continue;
			final AnimatedValue animation = new AnimatedValue();
			animation.element = element;
			animation.member = member;
			// The arrays are shared with the sources, not copied.
			animation.times = input.floats;
			animation.values = output.floats;
			animation.stride = output.stride;
			node.animations.add(animation);
		}
	}

	/**
	 * Returns the node's transform at the time, or its rest transform for a negative time.
	 */
	private Mat4x4 localMatrix(SceneNode node, float time) {
		final Mat4x4 result = Mat4x4.identity();
		final Vec3 vector = new Vec3();
		final Quat rotation = new Quat();
		for (TransformElement element : node.transforms) {
			if (element.values == null) continue;
			// Cloned so that sampled values never overwrite the rest values that later rest-pose
			// calls read.
			final float[] values = element.values.clone();
			if (time >= 0f) {
				for (AnimatedValue animation : node.animations) {
					if (animation.element != element) continue;
					final float[] sampled = sample(animation, time);
					if (animation.member < 0) {
						// A whole-element channel replaces as many leading values as both arrays
						// have.
						System.arraycopy(sampled, 0, values, 0, Math.min(sampled.length, values.length));
					} else if (animation.member < values.length && sampled.length > 0) {
						values[animation.member] = sampled[0];
					}
				}
			}
			switch (element.type) {
			case matrix:
				if (values.length >= 16) {
					// Each matrix element multiplies the result so far on the right, so elements
					// compose in document order.
					Mat4x4.multiply(result, result.clone(), toMatrix(values, 0));
				}
				break;
			case translate:
				if (values.length >= 3) result.translateLocal(vector.set(values[0], values[1], values[2]));
				break;
			case rotate:
				if (values.length >= 4) {
					rotation.setAxisAngle(vector.set(values[0], values[1], values[2]), MathFunc.toRadians(values[3]));
					result.rotate(rotation);
				}
				break;
			case scale:
				if (values.length >= 3) result.scale3x3(vector.set(values[0], values[1], values[2]));
				break;
			default:
				break;
			}
		}
		return result;
	}

	private Mat4x4 worldMatrix(SceneNode node, float time) {
		final Mat4x4 local = localMatrix(node, time);
		// Recurses up through every ancestor, joints and non-joints alike, sampled at the same
		// time.
		return node.parent == null ? local : Mat4x4.multiply(new Mat4x4(), worldMatrix(node.parent, time), local);
	}

	/**
	 * Returns the animated values at the time, linearly interpolated between the keys and held
	 * before the first and after the last.
	 */
	private static float[] sample(AnimatedValue animation, float time) {
		final float[] times = animation.times;
		final int stride = animation.stride;
		final float[] result = new float[stride];
		// The key count is limited by whichever of times and values runs out first.
		final int last = Math.min(times.length, animation.values.length / stride) - 1;
		if (last < 0) return new float[0];
		int next = 0;
		while (next <= last && times[next] < time) next++;
		// For example, with times [0, 1, 2] and values [10, 20, 40], the time 1.5 gives 30, 3
		// gives 40 and 0 gives 10.
		if (next == 0 || next > last) {
			System.arraycopy(animation.values, Math.min(next, last) * stride, result, 0, stride);
			return result;
		}
		final int previous = next - 1;
		final float span = times[next] - times[previous];
		// Two keys at the same time give a span of 0, and the earlier key's value is used.
		final float t = span > 0f ? (time - times[previous]) / span : 0f;
		for (int i = 0; i < stride; i++) {
			final float a = animation.values[previous * stride + i];
			final float b = animation.values[next * stride + i];
			result[i] = a + (b - a) * t;
		}
		return result;
	}

	// VERTEX DATA HELPERS

	/**
	 * Gathers into shared the vertex data used more than once by the geometries of the mesh and
	 * its children, those already in seen included.
	 */
	public static void collectSharedVertices(Mesh mesh, HashSet<VertexData> shared, HashSet<VertexData> seen) {
		for (GeometryData geometry : mesh.getGeometries()) {
			final VertexData vertices = geometry.getVertices();
			// A failed add means another geometry already uses this vertex data.
			if (!seen.add(vertices)) {
				shared.add(vertices);
			}
		}
		for (Mesh child : mesh.getChilds()) {
			collectSharedVertices(child, shared, seen);
		}
	}

	/**
	 * Transforms the vertices of the mesh's geometries by the matrix; vertex data that is shared
	 * is copied first, so that the other users keep theirs.
	 */
	public static void applyTransform(Mesh mesh, Mat4x4 matrix, HashSet<VertexData> shared) {
		final Array<GeometryData> geometries = mesh.getGeometries();
		for (int i = 0; i < geometries.size(); i++) {
			GeometryData geometry = geometries.get(i);
			VertexData vertices = geometry.getVertices();
			if (shared.contains(vertices)) {
				// Shared vertex data is cloned and the geometry rebuilt around the copy, so that
				// the other meshes keep the untransformed data.
				vertices = vertices.clone();
				geometry = geometry.with(vertices);
				geometries.set(i, geometry);
			}
			vertices.multiply(matrix);
			geometry.onVerticesChanged(true);
		}
	}

	/**
	 * Turns the transparency of the model's materials around if all of them came out fully
	 * transparent, which is how files written with the opposite transparency sense look.
	 */
	public static void fixTransparency(Model model) {
		final int count = model.getNumMaterials();
		if (count == 0) return;
		for (int i = 0; i < count; i++) {
			// Returns as soon as any material is less than fully transparent, leaving all of them
			// unchanged.
			if (model.getMaterial(i).getSurfaceDefault().getTransparency() < 1f) return;
		}
		for (int i = 0; i < count; i++) {
			final SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
			surface.setTransparency(1f - surface.getTransparency());
		}
	}

	// PARSING HELPERS

	/**
	 * Returns the element that holds the tag, or null for the document's root.
	 */
	private static Element parentOf(TagAttributes attributes) {
		try {
			// Any runtime exception from the lookup is treated as having no parent.
			return (Element) attributes.getTagAt(1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String get(TagAttributes attributes, Attribute attribute) {
		return attributes.getAttribValueAsString(attribute);
	}

	private static int getInt(TagAttributes attributes, Attribute attribute, int defaultValue) {
		final String value = get(attributes, attribute);
		if (value == null) return defaultValue;
		try {
			// Surrounding spaces are ignored, and text that is not a number gives the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String stripHash(String url) {
		return url != null && url.startsWith("#") ? url.substring(1) : url;
	}

	private static float[] parseFloats(String text) {
		final StringTokenizer tokens = new StringTokenizer(text);
		final float[] values = new float[tokens.countTokens()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Float.parseFloat(tokens.nextToken());
		}
		return values;
	}

	/**
	 * Reads 16 row-major values, as COLLADA writes them, into a matrix.
	 */
	private static Mat4x4 toMatrix(float[] values, int offset) {
		final float[] m = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				// Values are transposed into column-major order; for example, values[3], row 0 and
				// column 3, lands in m[12].
				m[column * 4 + row] = values[offset + row * 4 + column];
			}
		}
		return new Mat4x4(m);
	}

	private static Vec3Array toVec3Array(Source source) {
		final int count = source.floats.length / source.stride;
		final Vec3Array array = new Vec3Array(count);
		final Vec3 v = new Vec3();
		for (int i = 0; i < count; i++) {
			final int base = i * source.stride;
			// Strides below 3 fill missing components with 0; the count rounds down, so 10 floats
			// at a stride of 3 give 3 vectors.
			v.set(source.floats[base], source.stride > 1 ? source.floats[base + 1] : 0f, source.stride > 2 ? source.floats[base + 2] : 0f);
			array.set(i, v);
		}
		return array;
	}

	private static Vec2Array toVec2Array(Source source) {
		final int count = source.floats.length / source.stride;
		final float[] uvs = new float[count * 2];
		for (int i = 0; i < count; i++) {
			// A stride of 1 gives a V of 0; components beyond the second are ignored.
			uvs[i * 2] = source.floats[i * source.stride];
			uvs[i * 2 + 1] = source.stride > 1 ? source.floats[i * source.stride + 1] : 0f;
		}
		return new Vec2Array(uvs);
	}

	private static VecByteArray toColors(Source source) {
		final int count = source.floats.length / source.stride;
		final VecByteArray colors = new VecByteArray(4, count);
		final byte[] rgba = new byte[4];
		for (int i = 0; i < count; i++) {
			final int base = i * source.stride;
			for (int c = 0; c < 4; c++) {
				// Components missing at strides below 4 become (byte) -1, which is 255 when
				// unsigned, so RGB data gets full alpha.
				rgba[c] = c < source.stride ? Color4.floatToByte(source.floats[base + c]) : (byte) -1;
			}
			colors.set(i, rgba);
		}
		return colors;
	}
}

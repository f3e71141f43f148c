/*
 * Converts an animation graph to and from a tag stream (XML or JSON) and back. Writing walks the
 * keyframe, skeleton and morph roots depth-first. Each node gets a numeric id the first time it is
 * seen, and later visits write only that id. Reading is event-driven: parseTag creates a node or
 * reuses one by id, attaches it to the graph or to the node on top of the serializer context, and
 * pushes it. parseTagEnd pops the context again. Reading therefore depends on the tags arriving in
 * document order with proper nesting.
 */
package com.ixledex.serialize;

import static com.ixledex.io.ParserUtils.parseBool;
import static com.ixledex.io.ParserUtils.parseFloat;
import static com.ixledex.io.ParserUtils.parseInt;
import static com.ixledex.io.format.TagUtil.writeBool;
import static com.ixledex.io.format.TagUtil.writeFloat;
import static com.ixledex.io.format.TagUtil.writeInt;
import static com.ixledex.util.Reflection.invoke;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.serialize.api.Serializer.Context;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class AnimGraphRW implements ITagParser<AnimGraphRW.AnimGraphTag, Enum<?>> {
	/**
	 * The constant names are the tag names themselves, so each one must match the element name
	 * exactly, including case.
	 */
	public enum AnimGraphTag {
		params, paramBool, paramInt, paramFloat,
		keyframe, skeleton, morph,
		field, input,
		track, animation;
		
		public static AnimGraphTag fromString(String tag) {
			try {
				return valueOf(tag);
			} catch (Throwable t) {
				// valueOf throws for an unknown name or for null. Both cases end up here, so
				// unknown tags map to null.
				return null;
			}
		}
	}
	/** The animation graph that is read. */
	public AnimGraph animGraph = new AnimGraph();
	/** Remembers the referenced nodes via their id to avoid loading a graph twice. */
	private final HashMap<Integer, GraphNode> nodesById = new HashMap<>();
	/** The serializer used for the additional fields and extends as bean tags */
	private final Serializer serializer = new Serializer();
	/** The container for all object/instance */
	private final Context serializerContext;
	
	public AnimGraphRW() {
		// The context is tied to this serializer. Node tags and field tags both go through it, so
		// the two must stay a matching pair.
		serializerContext = serializer.createContext();
	}
	
	/** Writes @node recursively to @writer */
	private final void writeNode(ITagWriter writer, GraphNode node, HashMap<GraphNode, Integer> writtenNodes, boolean writeDefaultValues) throws IOException {
		// is already written?
		Integer id = writtenNodes.get(node);
		// The node is put into the map before its inputs are written. A second visit, or a cycle
		// back to an ancestor, therefore stops here with a bare id instead of recursing again.
		if (id != null) {
			// only write an ID reference
			writer.writeTagAttribute(Attrib.id, writeInt(id));
			return;
		}
		
		// give the name (or reference id)
		String name = node.getName();
		if (name != null) writer.writeTagAttribute(Attrib.name, name);
		
		// give the id of the node
		id = writtenNodes.size();
		writtenNodes.put(node, id);
		writer.writeTagAttribute(Attrib.id, writeInt(id));
		
		// and write the properties of this node
		serializer.write(serializerContext, writer, node);
		
		// recursively write all input nodes
		for (int i=0, in=node.getNumInputs(); i<in; i++) {
			GraphNode inp = node.getInput(i);
			
			// Unset inputs are skipped. The index attribute keeps each input's position, so gaps
			// survive a round trip.
			if (inp != null) {
				writer.writeTag(AnimGraphTag.input);
				writer.writeTagAttribute(Attrib.index, writeInt(i));
				writeNode(writer, inp, writtenNodes, writeDefaultValues);
				writer.endTag();
			}
		}
	}
	
	/** Writes the animation graph to @writer */
	public final static void writeAnimGraph(ITagWriter writer, AnimGraph graph, boolean writeDefaultValues) throws IOException {
		// A single map is shared across all three roots, so a node reachable from both keyframe
		// and skeleton is written once and referenced after that.
		HashMap<GraphNode, Integer> writtenNodes = new HashMap<>();
		new AnimGraphRW().write(writer, graph, writtenNodes, writeDefaultValues);
	}
	
	/******************************* PARSE XML ********************************/
	
	/**
	 * @return the {@link #animGraph}
	 */
	public final AnimGraph get() {
		return animGraph;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		Class<?>[] attributes = new Class<?>[] { Attrib.class };
		// The unchecked cast is needed because a generic array cannot be created directly.
		// Attribute names are resolved only against Serializer.Attrib.
		return (Class<T>[])attributes;
	}
	
	/**
	 * @param name the tag name
	 * 
	 * @return the {@link AnimGraphTag} of the tag
	 */
	@Override
	public AnimGraphTag getTag(String name) {
		return AnimGraphTag.fromString(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseEnd() {
		// nothing to do
	}
	
	/**
	 * Parses an animation graph from the tags.
	 */
	@Override
	public void parseTag(AnimGraphTag tag, TagAttributes<AnimGraphTag, Enum<?>> attributes) {
		// The params tag has no case here: it only wraps its children, pushes nothing, and so
		// parseTagEnd does not pop for it.
		switch (tag) {
		// handle global parameters of the animation graph
		case paramBool:
		{
			String name = attributes.getAttribValueAsString(Attrib.name);
			boolean value = parseBool(attributes.getAttribValueAsString(Attrib.value));
			animGraph.getParams().setBool(name, value);
		} break;
		case paramInt:
		{
			String name = attributes.getAttribValueAsString(Attrib.name);
			int value = parseInt(attributes.getAttribValueAsString(Attrib.value));
			animGraph.getParams().setInt(name, value);
		} break;
		case paramFloat:
		{
			String name = attributes.getAttribValueAsString(Attrib.name);
			float value = parseFloat(attributes.getAttribValueAsString(Attrib.value));
			animGraph.getParams().setFloat(name, value);
		} break;
		
		// handle the animation graph nodes
		case keyframe:
		case skeleton:
		case morph:
		case input:
		{
			// the GraphNode id (or reference)
			String idStr = attributes.getAttribValueAsString(Attrib.id);
			// A missing id becomes -1. That key is never stored, so such a tag always creates a
			// new node that no later tag can reference. A non-numeric id throws
			// NumberFormatException.
			int id = idStr != null ? Integer.parseInt(idStr) : -1;
			GraphNode node = nodesById.get(id);
			boolean newNode;
			
			// create the node if it wasn't already created
			if (node == null) {
				newNode = true;
				
				// read the type
				String type = attributes.getAttribValueAsString(Attrib.type);
				// compatibility
				if (type != null) type = Serializer.classNameForCompatibility(type);
				
				// create the node
				try {
					// The serializer builds the node from its type and attributes. Any checked
					// exception is wrapped in RuntimeException, because parseTag declares no
					// exceptions.
					node = (GraphNode)serializer.parseField(serializerContext, null, null, type, null, attributes);
				} catch (Throwable t) {
					if (t instanceof RuntimeException)
						throw (RuntimeException)t;
					else
						throw new RuntimeException(t);
				}
				// set the name of the node
				String name = attributes.getAttribValueAsString(Attrib.name);
				if (name != null) node.setName(name);
				
				// store the node for later reference
				if (id != -1) nodesById.put(id, node);
			} else {
				// node was already created, if a name is given, ignore it, the reference defines the name
				newNode = false;
			}
			
			// store the node in the structure
			switch (tag) {
			case keyframe:
				animGraph.setKeyFrameNode((AnimNode)node);
				break;
			case skeleton:
				animGraph.setSkeletonGraph(node);
				break;
			case morph:
				animGraph.setMorphGraph(node);
				break;
			case input:
			{
				int index = Integer.parseInt(attributes.getAttribValueAsString(Attrib.index));
				// The enclosing node tag pushed its node earlier, so an input tag must be nested
				// inside a node tag.
				GraphNode parent = (GraphNode)serializerContext.peekObject();
				if (parent.getNumInputs() <= index) {
					// increase the number of inputs
					try {
						// getDeclaredMethod searches only the parent's own class, not its
						// superclasses. If the method is missing or a call fails, the error is
						// swallowed and setInput receives the index unchanged.
						Method addInputMethod = parent.getClass().getDeclaredMethod("addInput");
						
						// Grows the inputs one at a time. With 1 input and index 3, addInput runs
						// three times, leaving 4 inputs.
						while (parent.getNumInputs() <= index) {
							invoke(parent, addInputMethod);
						}
					} catch (Throwable t) {
						// ignore
					}
				}
				parent.setInput(index, node);
			} break;
			default:
				break;
			}
			
			// push the current node
			serializerContext.pushObject(node);
			// only push a null field, if the node is referenced
			if (!newNode)
				serializerContext.pushField(null);
		} break;
		case field:
			serializer.parseField(serializerContext, attributes);
			break;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseTagContains(AnimGraphTag tag, TagContains<AnimGraphTag, Enum<?>> contains) {
		// nothing to do
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseTagEnd(AnimGraphTag tag, TagAttributes<AnimGraphTag, Enum<?>> attributes) {
		switch (tag) {
		case keyframe:
		case skeleton:
		case morph:
		case input:
		case field:
			// There is exactly one pop for each node, input or field tag, which mirrors the pushes
			// done in parseTag.
			serializerContext.pop();
			break;
		}
	}
	
	/******************************* STORE XML ********************************/
	
	public final void write(ITagWriter writer, AnimGraph animGraph, HashMap<GraphNode, Integer> writtenNodes, boolean writeDefaultValues) throws IOException {
		// write the params
		Params params = animGraph.getParams();
		int numParams = params.getNumParams();
		// The wrapper tag is written only when parameters exist, so an empty parameter set leaves
		// no params tag at all.
		if (numParams > 0) {
			writer.writeTag(AnimGraphTag.params);
			
			for (String key : params.keySet()) {
				if (params.isBool(key)) {
					boolean value = params.getBool(key);
					writer.writeTag(AnimGraphTag.paramBool);
					writer.writeTagAttribute(Attrib.name, key);
					writer.writeTagAttribute(Attrib.value, writeBool(value));
					writer.endTag();
				}
				// The type checks are separate ifs, not else-ifs. Each check that returns true
				// writes its own tag for the same key.
				if (params.isInt(key)) {
					int value = params.getInt(key);
					writer.writeTag(AnimGraphTag.paramInt);
					writer.writeTagAttribute(Attrib.name, key);
					writer.writeTagAttribute(Attrib.value, writeInt(value));
					writer.endTag();
				}
				if (params.isFloat(key)) {
					float value = params.getFloat(key);
					writer.writeTag(AnimGraphTag.paramFloat);
					writer.writeTagAttribute(Attrib.name, key);
					writer.writeTagAttribute(Attrib.value, writeFloat(value));
					writer.endTag();
				}
			}
			
			writer.endTag();
		}
		
		// write all the animation graph nodes
		AnimNode keyFrameNode = animGraph.getKeyFrameNode();
		// The roots are written in a fixed order: keyframe, skeleton, morph. Because ids are
		// assigned on first write, a reference never appears before the node it points to.
		if (keyFrameNode != null) {
			writer.writeTag(AnimGraphTag.keyframe);
			writeNode(writer, keyFrameNode, writtenNodes, writeDefaultValues);
			writer.endTag();
		}
		
		GraphNode skeletonGraph = animGraph.getSkeletonGraph();
		if (skeletonGraph != null) {
			writer.writeTag(AnimGraphTag.skeleton);
			writeNode(writer, skeletonGraph, writtenNodes, writeDefaultValues);
			writer.endTag();
		}
		
		GraphNode morphGraph = animGraph.getMorphGraph();
		if (morphGraph != null) {
			writer.writeTag(AnimGraphTag.morph);
			writeNode(writer, morphGraph, writtenNodes, writeDefaultValues);
			writer.endTag();
		}
	}
}

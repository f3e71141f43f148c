/*
 * Converts a material graph to and from a tag stream (XML or JSON) and back. Writing emits the
 * eye-space and screen-space flags as empty tags, then walks the position-modifier and colour
 * roots depth-first. Each node is given an id on first visit and written as a bare reference after
 * that. Reading mirrors this: node tags create or reuse nodes by id, connect them to the graph or
 * to the parent on top of the serializer context, and push them until the matching end tag pops
 * them.
 */
package com.ixledex.serialize;

import static com.ixledex.io.format.TagUtil.writeInt;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.serialize.api.Serializer.Context;

import java.io.IOException;
import java.util.HashMap;

public class MaterialGraphRW implements ITagParser<MaterialGraphRW.MaterialGraphTag, Enum<?>> {
	/** The {@link MaterialGraph} that is read. */
	public MaterialGraph materialGraph = new MaterialGraph();
	/** The serializer used for the additional fields and extends as bean tags */
	private final Serializer serializer;
	/** The container for all object/instance */
	private final Context serializerContext;
	/** Remembers the referenced nodes via their id to avoid loading a graph twice. */
	private final HashMap<Integer, GraphNode> nodesById = new HashMap<>();
	
	public MaterialGraphRW() {
		HashMap<String, String> fieldNameMap = new HashMap<>();
		// Registers a field-name mapping from worldSpace to eyeSpace with this reader's
		// serializer.
		fieldNameMap.put("worldSpace", "eyeSpace");
		
		serializer = new Serializer();
		serializer.setFieldNameMap(fieldNameMap);
		serializerContext = serializer.createContext();
	}
	
	/** Writes @node recursively to @writer */
	private final <T extends GraphNode> void writeNode(ITagWriter writer, T node, HashMap<T, Integer> writtenNodes, boolean writeDefaultValues) throws IOException {
		// is already written?
		Integer id = writtenNodes.get(node);
		// Nodes are marked as written before their inputs are visited. Shared nodes and cycles
		// therefore produce id references instead of endless recursion.
		if (id != null) {
			// only write an ID reference
			writer.writeTagAttribute(Attrib.id, writeInt(id));
			return;
		}
		
		// give the id of the node
		id = writtenNodes.size();
		writtenNodes.put(node, id);
		writer.writeTagAttribute(Attrib.id, writeInt(id));
		
		// and write the properties of this node
		ISerializer ex = BeanExtractor.serializerOf(node.getClass());
		// ignore the number of inputs
		ex.setFieldActive("numInputs", false);
		
		// give the name, unless it equals the name of the node's math function
		String name = node.getName();
		if (name != null) {
			boolean writeName = true;
			for (int i=0, fn=ex.getNumFields(); i<fn; i++) {
				String fieldName = ex.getFieldName(i);
				if (fieldName.equals("function")) {
					Object value = ex.getField(node, fieldName);
					// The exact class comparison means subclasses of MathFunction are not matched,
					// so their names are always written. For a node named "sin" whose function's
					// name() is "sin", no name attribute is written.
					if (value != null && value.getClass() == MathFunction.class) {
						MathFunction func = (MathFunction)value;
						if (name.equals(func.name())) {
							writeName = false;
							break;
						}
					}
				}
			}
			
			if (writeName) writer.writeTagAttribute(Attrib.name, name);
		}
		
		serializer.serialize(serializerContext, writer, ex, node);
		
		// recursively write all input nodes
		for (int i=0, in=node.getNumInputs(); i<in; i++) {
			// Each input slot is followed to the node connected to it. Slots with no connection
			// are skipped, and the index attribute keeps the slot positions.
			GraphNode inp = node.getInput(i).getConnection();
			
			if (inp != null) {
				writer.writeTag(MaterialGraphTag.input);
				writer.writeTagAttribute(Attrib.index, writeInt(i));
				writeNode(writer, (T)inp, writtenNodes, writeDefaultValues);
				writer.endTag();
			}
		}
	}
	
	/** Writes the material graph to @writer */
	public final static void writeMaterialGraph(ITagWriter writer, MaterialGraph graph, boolean writeDefaultValues) throws IOException {
		// One map covers both roots, so a node feeding both the position modifier and the colour
		// is written once.
		HashMap<GraphNode, Integer> writtenNodes = new HashMap<>();
		new MaterialGraphRW().write(writer, graph, writtenNodes, writeDefaultValues);
	}
	
	/******************************* PARSE XML ********************************/
	
	/**
	 * @return the {@link #materialGraph}
	 */
	public final MaterialGraph get() {
		return materialGraph;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		Class<?>[] attributes = new Class<?>[] { Attrib.class };
		return (Class<T>[])attributes;
	}
	
	/**
	 * @param name the tag name
	 * 
	 * @return the {@link MaterialGraphTag} from @name
	 */
	@Override
	public MaterialGraphTag getTag(String name) {
		return MaterialGraphTag.fromString(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseEnd() {
		// Nothing to do
	}
	
	/**
	 * Parses a material graph from the tags.
	 */
	@Override
	public void parseTag(MaterialGraphTag tag, TagAttributes<MaterialGraphTag, Enum<?>> attributes) {
		switch (tag) {
		// handle global parameters of the material graph
		case screenSpace:
			// Flags are only ever switched on here. If the tag is absent, the graph keeps whatever
			// value it was created with.
			materialGraph.setScreenSpace(true);
			break;
			
		case positionModifierInEyeSpace:
		// Both tag names set the same eye-space flag, so older files using the other name read the
		// same way.
		case positionModifierInWorldSpace:
			materialGraph.setPositionModifierInEyeSpace(true);
			break;
		
		// handle the material graph nodes
		case color:
		case positionModifier:
		case input:
		{
			// the GraphNode id (or reference)
			String idStr = attributes.getAttribValueAsString(Attrib.id);
			// Without an id the key is -1, which is never stored. Such a node is always new and
			// cannot be referenced later.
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
					// Checked exceptions from node creation are wrapped in RuntimeException,
					// because parseTag declares none.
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
			case positionModifier:
				materialGraph.setPositionModifier(node);
				break;
			case color:
				materialGraph.setFragColor(node);
				break;
			case input:
			{
				int index = Integer.parseInt(attributes.getAttribValueAsString(Attrib.index));
				// The parent is whichever node tag encloses this input. connect is given the index
				// directly; no inputs are added first.
				GraphNode parent = (GraphNode)serializerContext.peekObject();
				parent.connect(index, node);
			} break;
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
	public void parseTagContains(MaterialGraphTag tag, TagContains<MaterialGraphTag, Enum<?>> contains) {
		// nothing to do
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseTagEnd(MaterialGraphTag tag, TagAttributes<MaterialGraphTag, Enum<?>> attributes) {
		switch (tag) {
		case positionModifier:
		case color:
		case input:
		case field:
			// There is one pop per node, input or field tag. The flag tags pushed nothing, so they
			// are not popped.
			serializerContext.pop();
			break;
		}
	}
	
	/******************************* STORE XML ********************************/
	
	/** Writes @materialGraph to @writer. */
	public final void write(ITagWriter writer, MaterialGraph materialGraph, HashMap<GraphNode, Integer> writtenNodes, boolean writeDefaultValues) throws IOException {
		GraphNode positionModifier = materialGraph.getPositionModifier();
		
		// write the flags and all the material graph nodes
		if (materialGraph.isPositionModifierInEyeSpace()) {
			writer.writeTag(MaterialGraphTag.positionModifierInEyeSpace);
			writer.endTag();
		}
		if (materialGraph.isScreenSpace()) {
			writer.writeTag(MaterialGraphTag.screenSpace);
			writer.endTag();
		}
		// The flags come first, then positionModifier, then color. Ids are assigned in that order,
		// so the modifier's subgraph gets the lower ids.
		if (positionModifier != null) {
			writer.writeTag(MaterialGraphTag.positionModifier);
			writeNode(writer, positionModifier, writtenNodes, writeDefaultValues);
			writer.endTag();
		}
		GraphNode fragColor = materialGraph.getFragColor();
		if (fragColor != null) {
			writer.writeTag(MaterialGraphTag.color);
			writeNode(writer, fragColor, writtenNodes, writeDefaultValues);
			writer.endTag();
		}
	}
	
	/**
	 * Tag enumeration to parse a {@link MaterialGraph}.
	 *
	 */
	public enum MaterialGraphTag {
		/** marks the graph as screen space */
		screenSpace,
		
		/** marks the position modifier as being in eye space */
		positionModifierInEyeSpace,
		
		/** alias for {@link MaterialGraphTag#positionModifierInEyeSpace} */
		@Deprecated positionModifierInWorldSpace,
		
		/** The position modifier node */
		positionModifier,
		
		/** The fragment color node */
		color,
		
		/** A field element */
		field,
		
		/** an input of a node */
		input;
		
		public static MaterialGraphTag fromString(String tag) {
			try {
				return valueOf(tag);
			} catch (Throwable t) {
				// Catching Throwable turns both an unknown name and a null name into a null
				// result.
				return null;
			}
		}
	}
}

package com.ixledex.model.reader.osgjs;

import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.util.Array;

import java.util.HashMap;

/**
 * Intermediate structures built while reading an OSG.js model: scene graph
 * nodes, geometry buffers and material data.
 *
 */
public class OsgjsStruct
{
/*----------------------------------------------------------------------------------*/

	private OsgjsStruct() {}
	
/*----------------------------------------------------------------------------------*/
	/**
	 * Tag names of the OSG.js format.
	 *
	 */
	public enum OsgType
	{
		osg_Node, 
		Children, 
		osg_MatrixTransform, 
		osg_Geometry, 
		PrimitiveSetList, 
		DrawElementsUByte,
		DrawElementsUShort,
		DrawElementsUInt,
		Indices, 
		Array,
		
		Int8Array,
		Int16Array,
		Int32Array,
		Uint8Array,
		Uint16Array,
		Uint32Array,
		Float32Array,
		
		VertexAttributeList, 
		TexCoord0,
		TexCoord1,
		Vertex,
		
		StateSet, 
		osg_StateSet, 
		AttributeList, 
		osg_Material, 
		TextureAttributeList, 
		osg_Texture,
		UserDataContainer, 
		Values;
		
		/** Maps a tag name (dots replaced by underscores) to its constant, or null if unknown. */
		public static OsgType fromName( String name )
		{
			try
			{
				// JSON tag names use dots, as in "osg.Geometry", which cannot appear in Java
				// identifiers, so dots become underscores before the lookup.
				return OsgType.valueOf( name.replace(".",  "_") );
			}
			catch( Throwable ex )
			{
				return null;
			}
		}
	}
	
	/** 
	 * Enum of simple value keys of the OSG.js format.
	 *
	 */
	public enum Key
	{
		UniqueID, 
		Name,
		Value,
		Ambient, 
		Diffuse,
		Emission,
		Shininess,
		Specular,
		
		Matrix, 
		Mode, 
		File,
		
		Size,
		Offset,
		Encoding,
		Elements,
		ItemSize,
		Type,
	}
	
/*----------------------------------------------------------------------------------*/
	/** Enum of {@link Array} Components types. */
	static public final class ComponentType
	{
		/**
		 * These codes start at 1, so a field left at zero holds no valid type.
		 */
		public static final int 
		byteType = 1, 
		shortType = 2, 
		intType = 3, 
		unsignedIntType = 4, 
		floatType = 5, 
		doubleType = 6, 
		booleanType = 7;
		
		private static final int[] VALUES = {byteType, shortType, intType, unsignedIntType, floatType, doubleType, booleanType};
		/**
		 * A copy is returned, so callers cannot change the shared table.
		 */
		public static int[] values() {return VALUES.clone();}

		protected ComponentType() {}
	}

	/** Enum of kinds of Values (matrix, vector, scalar). */
	static public final class ValueKind
	{
		public static final int scalarKind = 1, vectorKind = 2, matrixKind = 3, colorKind = 4;
		private static final int[] VALUES = {scalarKind, vectorKind, matrixKind, colorKind};
		public static int[] values() {return VALUES.clone();}

		protected ValueKind() {}
	}

/*----------------------------------------------------------------------------------*/

	/** Preliminary (non-asset) material definition collected by the parser. */
	static public final class MaterialData
	{
		public String name;
		public Float shininess;
		public Color4 ambient;
		public Color4 diffuse;
		public Color4 emission;
		public Color4 specular;
	}

	/** Description of an array's data. 
	 *
	 */
	static public final class Slot
	{
		public String label;
		public int index;
		/**
		 * Count and offset are boxed, so null means the attribute was not given in the document.
		 */
		public Integer count;
		public Integer offset;
		public String encoding;

		Slot() {}
	}
	
	/** Wrapped chunk of data. */
	static public final class Element
	{
		public int id;
		public Object value;
		public Integer itemSize;
		public Slot slot = new Slot();
	}


	/** Defines a draw call. */
	static public final class PrimitiveSet
	{
		public Element element;
		public String mode;
		public int[] indices;
	}

/*----------------------------------------------------------------------------------*/

	/** Node of the parsed scene graph. */
	static public class StructNode
	{
		public String name;
		public HashMap<String, String> attributes = new HashMap<>();
		/** Unique identifier of the node. */
		public Integer index;

		/** List of this node's children. */
		public Array<StructNode> children = new Array<>();
		
		public ModelRoot root;
	}

	/** Geometry node holding primitive sets and vertex data. */
	static public final class GeometryNode extends StructNode
	{
		public Array<PrimitiveSet> primitiveSets = new Array<>();
		public Array<Element> elements = new Array<>();

		/**
		 * Both getters parse the raw attribute text, so a key that is not present reaches the
		 * parser as null.
		 */
		public double getDouble(String key)
		{
			return ParserUtils.parseDouble(attributes.get(key));
		}

		public int getInt(String key)
		{
			return ParserUtils.parseInt(attributes.get(key));
		}
		
		/** Retrieves the slot of the last element, or of the last primitive set's element if there is none. */
		public Slot getLastData() 
		{
			Element data;
			if( !elements.isEmpty() )
				data = elements.get(elements.size() -  1);
			else
				data = primitiveSets.get(primitiveSets.size() - 1).element;

			return data.slot;
		}
	}

	static public final class NamedRef
	{
		public String name;
	}

	/** Root node of a parsed model. */
	static public final class ModelRoot extends StructNode
	{
		public MaterialStandard material;
		public Array<MaterialData> materials = new Array<MaterialData>();
		public Array<NamedRef> namedRefs = new Array<NamedRef>();
	}
	
	/** Node holding a single value. */
	static public final class ValueNode extends StructNode
	{
		public Object value;
	}
}

/*
 * Converts values to and from a tag-based text form. Writing walks a value and emits a type
 * attribute, a value attribute and, for lists, maps, non-enum arrays and objects, nested "field"
 * tags, using an ISerializer for objects that are not built-in kinds. Reading is driven one field
 * tag at a time: parseField resolves the target class, converts the value text, assigns the result
 * into the enclosing object and pushes the new object and its field access onto the Context's two
 * stacks. Context.pop removes one entry from each stack, so pushes and pops must be paired for the
 * top of the stacks to stay the enclosing object. Serializers are looked up in the Context before
 * the Serializer's own registry.
 */
package com.ixledex.serialize.api;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color3;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.util.Iterables;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class Serializer
{
	/**
	 * Optional renaming of incoming field names applied by parseField; a name missing from the
	 * map, or a null map, keeps the name as read.
	 */
	private HashMap<String, String> fieldNameMap;

	/** whether or not serializer.BeanExtractor should be used when no serializer was registered for a class */
	private boolean allowDefaultSerializer = true;

	/**
	 * Stores a KeyFrame as two parallel float arrays, "times" and "values". On read, "times"
	 * creates the frames and "values" then fills them, so the field order matters.
	 */
	static final class KeyFrameSerializer implements ISerializer<KeyFrame>
	{
		@Override
		public final boolean isFieldActive(String fieldName)
		{
			return true;
		}

		@Override
		public final void setFieldActive(String fieldName, boolean active)
		{
			// All fields are always active, so only switching a field off is rejected; switching
			// one on is a no-op.
			if (!active)
			{
				throw new UnsupportedOperationException();
			}
		}

		@Override
		public final Map<String, String> getAttributes(KeyFrame element)
		{
			// No extra attributes; serialize skips a null map.
			return null;
		}

		@Override
		public final KeyFrame alloc(Map<String, String> attributes, IFieldAccess parentObject, String name) throws Exception
		{
			KeyFrame time = new KeyFrame();

			return time;
		}

		@Override
		public final boolean setField(KeyFrame time, String fieldName, Object value) throws Exception
		{
			switch (fieldName)
			{
			case "times":
				float[] timeValues = (float[])value;

				for (int i=0; i<timeValues.length; i++)
				{
					// Each frame gets a placeholder Percent here; the real values arrive through
					// the "values" field.
					time.insertOrdered(timeValues[i], new Percent(), i);
				}
				return true;

			case "values":
				float[] values = (float[])value;
				// Values are applied only when their count equals the number of frames already
				// inserted. For example, times [0, 0.5, 1] followed by values [0.2, 0.4, 1] sets
				// all three, while values arriving first (size 0) are dropped even though true is
				// still returned.
				if (time.size()==values.length)
				{
					for (int i=0; i<values.length; i++)
					{
						time.setValueAt(i, new Percent(values[i]));
					}
				}
				return true;

			default:
				return false;
			}
		}

		@Override
		public final Object getField(KeyFrame time, String fieldName)
		{
			switch (fieldName)
			{
			case "times":
				int numValues = time.size();
				float[] timeValues = new float[numValues];
				for (int i=0; i<timeValues.length; i++)
				{
					timeValues[i] = time.getTimeAt(i);
				}
				return timeValues;

			case "values":
				numValues = time.size();
				float[] percentValues = new float[numValues];
				for (int i=0; i<percentValues.length; i++)
				{
					// The cast requires every stored frame value to be a Percent.
					percentValues[i] = ((Percent)time.getValueAt(i)).get();
				}
				return percentValues;

			default:
				return null;
			}
		}

		@Override
		public final int getNumFields()
		{
			return 2;
		}

		@Override
		public final String getFieldName(int index)
		{
			switch (index)
			{
			case 0: return "times";
			case 1: return "values";
			default:
				// Only indexes 0 and 1 exist, matching getNumFields.
				throw new IllegalStateException();
			}
		}

		@Override
		public final Class<?> getFieldType(int index)
		{
			switch (index)
			{
			case 0: return float[].class;
			case 1: return float[].class;
			default:
				throw new IllegalStateException();
			}
		}

		@Override
		public final boolean isDefaultValue(String fieldName, Object fieldValue)
		{
			switch (fieldName)
			{
			case "times":
			case "values":
				float[] timeValues = (float[])fieldValue;
				// Both fields are float arrays, so a null or empty array counts as default and
				// serialize leaves the field out.
				return timeValues==null || timeValues.length==0;

			default:
				return false;
			}
		}

		@Override
		public final Class<KeyFrame> getSerializeClass()
		{
			return KeyFrame.class;
		}

		@Override
		public final String getSerializeType()
		{
			// The type is the fully qualified class name, which resolveClass can load back by
			// name.
			return getSerializeClass().getName();
		}
	}

	/**
	 * Rewrites the old package prefix so older data still resolves. For example,
	 * "oldvendor.math.Vec3" becomes "com.ixledex.math.Vec3"; null and other names pass through
	 * unchanged.
	 */
	public static final String classNameForCompatibility(String name)
	{
		if (name!=null && name.startsWith("oldvendor."))
		{
			name = "com.ixledex." + name.substring("oldvendor.".length());
		}
		return name;
	}

	/**
	 * Registry keyed by the serializer's exact class; registering a second serializer for the same
	 * class replaces the first.
	 */
	private final HashMap<Class<?>, ISerializer<?>> serializables = new HashMap<>();
	public Serializer()
	{
		registerSerializable(new KeyFrameSerializer());
	}

	public final Context createContext()
	{
		return new Context();
	}

	public void setFieldNameMap(HashMap<String, String> fieldNameMap)
	{
		this.fieldNameMap = fieldNameMap;
	}

	public void setAllowDefaultSerializer(boolean allowDefaultSerializer)
	{
		this.allowDefaultSerializer = allowDefaultSerializer;
	}

	public boolean isAllowDefaultSerializer()
	{
		return allowDefaultSerializer;
	}

	/**
	 * Tries an exact class match first, then the first registered serializer whose class is a
	 * supertype of clazz. Because HashMap order is unspecified, the pick among several matching
	 * supertypes is not fixed.
	 */
	private static ISerializer<?> findSerializer(HashMap<Class<?>, ISerializer<?>> set, Class<?> clazz)
	{
		ISerializer<?> serializer = set.get(clazz);
		if (serializer==null)
		{
			for (ISerializer<?> s : set.values())
			{
				if (s.getSerializeClass().isAssignableFrom(clazz))
				{
					serializer = s;
					break;
				}
			}
		}
		return serializer;
	}

	public final ISerializer<?> getSerializable(Context context, Class<?> clazz)
	{
		// Context registrations take precedence over the Serializer-wide ones.
		ISerializer<?> serializer = findSerializer(context.serializables, clazz);
		if (serializer==null)
		{
			serializer = findSerializer(serializables, clazz);
		}
		return serializer;
	}

	/**
	 * Per-operation state for parsing: parallel stacks of parsed objects and their field accesses,
	 * plus serializers and class mappers that apply only to this context.
	 */
	public static class Context
	{
		private final com.ixledex.util.Array<Object> objects = new com.ixledex.util.Array<>();
		private final com.ixledex.util.Array<IFieldAccess> fieldAccesses = new com.ixledex.util.Array<>();
		private final HashMap<Class<?>, ISerializer<?>> serializables = new HashMap<>();
		/**
		 * Mappers live in a HashSet, so resolveClass consults them in no fixed order and the first
		 * non-null result wins.
		 */
		private final HashSet<Function<String, Class<?>>> classMappers = new HashSet<>();

		private Context()
		{
		}

		public Object peekObject()
		{
			return objects.peek();
		}

		public void pushField(IFieldAccess valueAccess)
		{
			fieldAccesses.push(valueAccess);
		}

		public void pushObject(Object object)
		{
			objects.push(object);
		}

		public void pop()
		{
			// Both stacks must have the same depth, since each parsed field pushes exactly one
			// entry on each.
			if (objects.size()!=fieldAccesses.size())
			{
				throw new IllegalStateException();
			}
			objects.pop();
			fieldAccesses.pop();
		}

		public void registerSerializable(ISerializer<?> serializable)
		{
			serializables.put(serializable.getSerializeClass(), serializable);
		}

		public void registerClassMapper(Function<String, Class<?>> mapper)
		{
			classMappers.add(mapper);
		}
	}

	/**
	 * Resolves a type name in three steps: context class mappers on the raw name, then loading by
	 * name after the prefix rewrite, and, only if loading throws, a match on getSerializeType
	 * among context and global serializers. Returns null when nothing matches.
	 */
	private final Class<?> resolveClass(Context context, String type)
	{
		Class<?> resultClass = null;
		for (Function<String, Class<?>> mapper : context.classMappers)
		{
			resultClass = mapper.apply(type);
			if (resultClass!=null)
			{
				break;
			}
		}
		if (resultClass==null)
		{
			try
			{
				resultClass = ParserUtils.forName(classNameForCompatibility(type));
			}
			catch (Exception ex)
			{
				for (ISerializer<?> serializable : Iterables.concat(context.serializables.values(), serializables.values()))
				{
					if (serializable.getSerializeType().equals(type))
					{
						resultClass = serializable.getSerializeClass();
						break;
					}
				}
			}
		}
		return resultClass;
	}

	/**
	 * Adapts a container to named field access. Mode 0 is an array, 1 a List and 2 a Map (indexed
	 * by the name parsed as an int, or keyed by the name); mode 3 delegates to an ISerializer. For
	 * mode 2, extra holds the enum key class or null, and for mode 3 it holds the serializer.
	 */
	static final class ValueAccess implements IFieldAccess
	{
		private final Object target;
		private final Object extra;
		private final int mode;

		public ValueAccess(Object target, Object extra, int mode)
		{
			this.target = target;
			this.extra = extra;
			this.mode = mode;
		}

		@Override
		public final Object getField(String name)
		{
			if (name==null)
			{
				throw new IllegalArgumentException();
			}
			switch (mode)
			{
			// The field name is the element index written as decimal text.
			case 0: return Array.get(target, ParserUtils.parseInt(name));
			case 1: return ((List<?>)target).get(ParserUtils.parseInt(name));
			case 2:
				Class<?> keyEnumClass = (Class<?>)extra;
				// A null extra means String keys. Otherwise the name is converted to the enum
				// constant, and Enum.valueOf throws when no such constant exists.
				Object key = name;
				if (keyEnumClass!=null)
				{
					@SuppressWarnings({"unchecked", "rawtypes"})
					Class keyEnumClass_ = keyEnumClass;
					key = Enum.valueOf(keyEnumClass_, name);
				}
				return ((Map<?, ?>)target).get(key);
			case 3:
				@SuppressWarnings("unchecked")
				ISerializer<Object> serializer = (ISerializer<Object>)extra;
				return serializer.getField(target, name);
			default:
				// Unknown modes read as null.
				return null;
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public final void setField(String name, Object value)
		{
			switch (mode)
			{
			case 0: Array.set(target, ParserUtils.parseInt(name), value); return;
			case 1:
				List<Object> list = (List<Object>)target;
				int index = ParserUtils.parseInt(name);
				while (list.size()<=index) list.add(null);
				list.set(index, value);
				return;
			case 2:
				Class<?> keyEnumClass = ((Class<?>)this.extra);
				Object key = name;
				if (keyEnumClass!=null)
				{
					@SuppressWarnings("rawtypes")
					Class keyEnumClass_ = keyEnumClass;
					key = Enum.valueOf(keyEnumClass_, name);
				}
				((Map<Object, Object>)target).put(key, value);
				break;
			case 3:
				ISerializer<Object> serializer = (ISerializer<Object>)extra;
				try
				{
					serializer.setField(target, name, value);
				}
				catch (Exception ex)
				{
					// Serializer failures are logged, except when the cause is
					// UnsupportedOperationException, and are never rethrown, so one bad field does
					// not stop the parse.
					if (!(ex.getCause() instanceof UnsupportedOperationException))
					{
						Log.printStack(ex);
					}
				}
				break;
			}
		}
	}

	public interface IFieldAccess
	{
		public Object getField(String name);

		public void setField(String name, Object value);
	}

	/**
	 * Names written in the type attribute for built-in value kinds; parseValue checks these before
	 * treating a type as a class name.
	 */
	public enum ValueType
	{
		Boolean, Booleans,
		Int, Ints,
		Float, Floats,
		Vec2, Vec3i, Vec3, Vec3Array, Vec4,
		Color3,
		String,
		;
	}

	/**
	 * Turns one field's text into an object. It derives the target class from the type name, the
	 * parent array or the parent serializer's field type, and converts data accordingly.
	 * Containers and objects get a ValueAccess so that their child tags can be assigned. The
	 * result is stored into the parent, and the access, possibly null, is pushed.
	 */
	private final Object parseValue(Context context, Object parent, String field, Class<?> clazz, String type, String data, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable
	{
		Object theObject = data;

		IFieldAccess parentValueAccess = null;
		if (!context.fieldAccesses.isEmpty())
		{
			parentValueAccess = context.fieldAccesses.peek();
		}

		IFieldAccess valueAccess = null;
		ValueType theValueType = null;
		// The literal text "null" yields a null object; it is still assigned to the parent, and a
		// null access is still pushed.
		if (!"null".equals(data))
		{
			if (type!=null)
			{
				// Restores JVM array names from the shortened form that write emits. For example,
				// "[com.ixledex.math.Vec3" becomes "[Lcom.ixledex.math.Vec3;".
				if (type.startsWith("["))
				{
					if (!type.startsWith("[L"))
					{
						type = "[L" + type.substring(1);
					}
					if (!type.endsWith(";"))
					{
						type += ";";
					}
				}
				ValueType valueType = null;
				try
				{
					// valueOf throws for names that are not ValueType constants; that exception is
					// ignored so the name is then treated as a class name.
					valueType = ValueType.valueOf(type);
				}
				catch (Exception ex) { }
				if (valueType==null)
				{
					clazz = resolveClass(context, type);
					// The bare name "Map" maps to the Map interface when no class resolves.
					if (clazz==null && type.equals("Map"))
					{
						clazz = Map.class;
					}
				}
				else
				{
					theValueType = valueType;
				}
			}

			// Without a type, the class is inferred from the parent: an array's component type, or
			// otherwise the declared type of the named field as reported by the parent access's
			// serializer.
			if (clazz==null)
			{
				if (parent!=null)
				{
					Class<?> parentClazz = parent.getClass();
					if (parentClazz.isArray())
					{
						clazz = parentClazz.getComponentType();
					}
					else if (allowDefaultSerializer && parentValueAccess!=null)
					{
						@SuppressWarnings("unchecked")
						ISerializer<Object> serializable = (ISerializer<Object>)((Serializer.ValueAccess)parentValueAccess).extra;
						int fieldIndex = -1;
						for (int i=0; i<serializable.getNumFields(); i++)
						{
							if (field.equals(serializable.getFieldName(i)))
							{
								fieldIndex = i;
								break;
							}
						}

						clazz = serializable.getFieldType(fieldIndex);
					}
				}
			}

			if (theValueType!=null)
			{
				switch (theValueType)
				{
				case Boolean: theObject = ParserUtils.parseBool(data); break;
				case Booleans: theObject = TagUtil.parseBools(data); break;

				case Int: theObject = ParserUtils.parseInt(data); break;
				case Ints: theObject = TagUtil.parseInts(data); break;
				case Float: theObject = ParserUtils.parseFloat(data); break;
				case Floats: theObject = TagUtil.parseFloats(data); break;

				case String: break;
				case Vec2: theObject = TagUtil.parseVec2(data); break;
				case Vec3: theObject = TagUtil.parseVec3(data); break;
				case Vec3Array:
					float[] valuesArray = TagUtil.parseFloats(data);
					theObject = new Vec3Array(valuesArray);
					break;
				case Vec3i: theObject = TagUtil.parseVec3i(data); break;
				case Vec4: theObject = TagUtil.parseVec4(data); break;

				case Color3: theObject = TagUtil.parseColor3(data); break;

				default:
					data = null;
					theObject = null;
					break;
				}
			}
			else if (clazz!=null)
			{
				// Strings keep the raw data text.
				if (clazz==String.class)
				{
				}
				else if (clazz==boolean.class || clazz==Boolean.class)
				{
					theObject = ParserUtils.parseBool(data);
				}
				else if (clazz==boolean[].class)
				{
					theObject = TagUtil.parseBools(data);
				}

				else if (clazz==int.class || clazz==Integer.class)
				{
					theObject = ParserUtils.parseInt(data);
				}
				else if (clazz==int[].class)
				{
					theObject = TagUtil.parseInts(data);
				}
				else if (clazz==float.class || clazz==Float.class)
				{
					theObject = ParserUtils.parseFloat(data);
				}
				else if (clazz==float[].class)
				{
					theObject = TagUtil.parseFloats(data);
				}

				else if (clazz==Vec2.class)
				{
					theObject = TagUtil.parseVec2(data);
				}
				else if (clazz==Vec3.class)
				{
					theObject = TagUtil.parseVec3(data);
				}
				else if (clazz==Vec3i.class)
				{
					theObject = TagUtil.parseVec3i(data);
				}
				else if (clazz==Vec3Array.class)
				{
					float[] valuesArray = TagUtil.parseFloats(data);
					theObject = new Vec3Array(valuesArray);
				}
				else if (clazz==Vec4.class)
				{
					theObject = TagUtil.parseVec4(data);
				}

				else
				{
					// A List or Map already held by the parent field is reused and filled in
					// place. Clearing parentValueAccess then skips reassigning it to the parent;
					// otherwise a new instance is created.
					boolean listObj = List.class.isAssignableFrom(clazz);
					boolean mapObj = Map.class.isAssignableFrom(clazz);

					if (listObj || mapObj)
					{
						if (parentValueAccess!=null)
						{
							theObject = parentValueAccess.getField(field);
							if (theObject!=null)
							{
								parentValueAccess = null;
							}
						}
						else
						{
							theObject = null;
						}
						if (theObject==null)
						{
							// Creating the instance needs an accessible no-argument constructor.
							theObject = clazz.newInstance();
						}

						Class<?> keyClass = null;
						if (mapObj && data!=null)
						{
							// For maps, the value attribute carries the enum key class name
							// written by write. If it is absent or does not resolve, the keys stay
							// Strings.
							keyClass = resolveClass(context, data);
						}
						int accessMode = mapObj ? 2 : 1;
						valueAccess = new ValueAccess(theObject, keyClass, accessMode);
					}

					else if (clazz.isEnum())
					{
						@SuppressWarnings({"unchecked", "rawtypes"})
						Class enumClass = clazz;
						theObject = Enum.valueOf(enumClass, data);
					}

					else if (clazz.isArray())
					{
						Class<?> componentType = clazz.getComponentType();
						if (Enum[].class.isAssignableFrom(clazz))
						{
							@SuppressWarnings({"unchecked", "rawtypes"})
							Class componentCompType = componentType;
							theObject = TagUtil.parseEnums(componentCompType, data);
						}
						else
						{
							// For non-enum arrays, the value is the length, so "3" creates a
							// three-element array; elements are filled later by child field tags
							// through the mode 0 access.
							theObject = Array.newInstance(componentType, ParserUtils.parseInt(data));
							valueAccess = new ValueAccess(theObject, componentType, 0);
						}
					}

					else
					{
						ISerializer<?> serializable = getSerializable(context, clazz);
						if (serializable!=null)
						{
							// Attributes are converted to strings, with value set to the data and
							// name and type removed, so that alloc sees only the
							// serializer-specific attributes.
							HashMap<String, Object> attributesObject = new HashMap<>();
							attributes.getAttributes(attributesObject);

							HashMap<String, String> attributesString = new HashMap<>();
							for (Map.Entry<String, Object> e : attributesObject.entrySet())
							{
								String value = e.getValue()==null ? null : e.getValue().toString();
								attributesString.put(e.getKey(), value);
							}

							String valueKey = Attrib.value.name();
							if (data!=null)
							{
								attributesString.put(valueKey, data);
							}
							else
							{
								attributesString.remove(valueKey);
							}

							attributesString.remove(Attrib.name.name());
							attributesString.remove(Attrib.type.name());

							theObject = serializable.alloc(attributesString, parentValueAccess, field);
						}
						else
						{
							if (allowDefaultSerializer)
							{
								// Falls back to BeanExtractor's serializer and a no-argument
								// instance; with the fallback disabled, unregistered classes fail.
								serializable = BeanExtractor.serializerOf(clazz);
								theObject = clazz.newInstance();
							}
							else
							{
								throw new UnsupportedOperationException("Class not registered: " + clazz);
							}
						}

						valueAccess = new ValueAccess(theObject, serializable, 3);
					}
				}
			}
			else
			{
				// There is neither a usable type nor an inferable class, so the value cannot be
				// interpreted.
				throw new IllegalStateException();
			}
		}
		else
		{
			data = null;
			theObject = null;
		}

		// The new object is attached to its parent before its own children arrive, so nested
		// containers are reachable as soon as they are created.
		if (parentValueAccess!=null)
		{
			parentValueAccess.setField(field, theObject);
		}

		// A push happens on every successful path, even for null, keeping the field stack in step
		// with the objects pushed by the caller.
		context.fieldAccesses.push(valueAccess);

		return theObject;
	}

	/**
	 * Parses a value with an explicitly given class and no parent object or field name.
	 */
	public final Object parseField(Context context, Class<?> clazz, String type, String data, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable
	{
		return parseValue(context, null, null, clazz, type, data, attributes);
	}

	public final Object parseField(Context context, Object parent, String field, String type, String data, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable
	{
		// The mapped name is used when present; otherwise the original name is kept.
		String fieldMapped = field;
		if (fieldNameMap==null || (fieldMapped = fieldNameMap.get(field))==null)
		{
			fieldMapped = field;
		}
		return parseValue(context, parent, fieldMapped, null, type, data, attributes);
	}

	/**
	 * Parses one field tag. The parent is the top of the objects stack; the name attribute is
	 * required, and at least one of value or type must be present.
	 */
	public final void parseField(Context context, ITagParser.TagAttributes<?, Enum<?>> attributes)
	{
		Object parent = context.objects.peek();

		String field = attributes.getAttribValueAsString(Attrib.name);
		if (field==null)
		{
			throw new RuntimeException("name attribute missing");
		}
		String data = attributes.getAttribValueAsString(Attrib.value);
		String type = attributes.getAttribValueAsString(Attrib.type);
		if (type!=null)
		{
			type = classNameForCompatibility(type);
		}
		if (data==null && type==null)
		{
			throw new RuntimeException("value or type attribute missing");
		}

		Object theObject = null;
		try
		{
			theObject = parseField(context, parent, field, type, data, attributes);
		}
		catch (Throwable ex)
		{
			Log.printStack(ex);
			// parseValue throws before it pushes its field access, so a null access is pushed here
			// to keep both stacks at equal depth; a null object is pushed below.
			context.pushField(null);
		}

		context.objects.push(theObject);
	}

	public final void registerSerializable(ISerializer<?> serializable)
	{
		serializables.put(serializable.getSerializeClass(), serializable);
	}

	public final <E extends Object> void serialize(Context context, ITagWriter writer, ISerializer<E> serializable, E element) throws IOException
	{
		serialize(context, writer, serializable, element, true);
	}

	public final <E extends Object> void serialize(Context context, ITagWriter writer, ISerializer<E> serializable, E element, boolean writeType) throws IOException
	{
		// The type attribute lets the reader resolve the serializer by its getSerializeType name
		// or class name.
		if (writeType)
		{
			writer.writeTagAttribute(Attrib.type, serializable.getSerializeType());
		}

		Map<String, String> attributes = serializable.getAttributes(element);
		if (attributes!=null)
		{
			for (Map.Entry<String, String> e : attributes.entrySet())
			{
				writer.writeTagAttribute(e.getKey(), e.getValue());
			}
		}

		// Each field becomes a nested "field" tag carrying its name. Null and default values are
		// omitted, so on read those fields keep whatever alloc or the constructor set.
		for (int i=0; i<serializable.getNumFields(); i++)
		{
			String fieldName = serializable.getFieldName(i);
			Object fieldValue = serializable.getField(element, fieldName);
			if (fieldValue!=null)
			{
				if (!serializable.isDefaultValue(fieldName, fieldValue))
				{
					writer.writeTag("field");
					writer.writeTagAttribute(Attrib.name, fieldName);
					write(context, writer, fieldValue);
					writer.endTag();
				}
			}
		}
	}

	/**
	 * Write attribute 'value' and the type of the value.
	 */
	public final void write(Context context, ITagWriter writer, Object value) throws IOException
	{
		write(context, writer, value, true);
	}

	/**
	 * Write attribute 'value' for outputvalue. Used for default types see parseValue
	 */
	public final void write(Context context, ITagWriter writer, Object value, boolean writeType) throws IOException
	{
		write(context, writer, Attrib.value, value, writeType);
	}

	/**
	 * Write attribute @see attribute for outputvalue. Used for default types see parseValue
	 */
	public final void write(Context context, ITagWriter writer, Enum<?> attribute, Object value, boolean writeType) throws IOException
	{
		// A type may only be written alongside the value attribute.
		if (writeType && attribute!=Attrib.value)
		{
			throw new IllegalArgumentException();
		}

		if (value==null)
		{
			// Null is written as the literal "null", which parseValue turns back into null.
			writer.writeTagAttribute(attribute, "null");
			return;
		}

		Class<?> clazz = value.getClass();

		if (value instanceof String)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.String.name());
			String valueString = (String)value;
			writer.writeTagAttribute(attribute, valueString);
		}

		else if (value instanceof Boolean)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Boolean.name());
			boolean valueBoolean = (Boolean)value;
			writer.writeTagAttribute(attribute, TagUtil.writeBool(valueBoolean));
		}
		else if (value instanceof boolean[])
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Booleans.name());
			boolean[] valueBooleans = (boolean[])value;
			writer.writeTagAttribute(attribute, TagUtil.writeBools(valueBooleans));
		}

		else if (value instanceof Integer)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Int.name());
			int valueInt = (Integer)value;
			writer.writeTagAttribute(attribute, TagUtil.writeInt(valueInt));
		}
		else if (value instanceof int[])
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Ints.name());
			int[] valueInts = (int[])value;
			writer.writeTagAttribute(attribute, TagUtil.writeInts(valueInts));
		}
		else if (value instanceof Float)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Float.name());
			float valueFloat = (Float)value;
			writer.writeTagAttribute(attribute, TagUtil.writeFloat(valueFloat));
		}
		else if (value instanceof float[])
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Floats.name());
			float[] valueFloats = (float[])value;
			writer.writeTagAttribute(attribute, TagUtil.writeFloats(valueFloats));
		}

		else if (value instanceof Vec2)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Vec2.name());
			Vec2 valueVec2 = (Vec2)value;
			writer.writeTagAttribute(attribute, TagUtil.writeVec2(valueVec2));
		}
		else if (value instanceof Vec3i)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Vec3i.name());
			Vec3i valueVec3i = (Vec3i)value;
			writer.writeTagAttribute(attribute, TagUtil.writeVec3i(valueVec3i));
		}
		else if (value instanceof Vec3)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Vec3.name());
			Vec3 valueVec3 = (Vec3)value;
			writer.writeTagAttribute(attribute, TagUtil.writeVec3(valueVec3));
		}
		else if (value instanceof Vec3Array)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Vec3Array.name());
			Vec3Array valueVec3Array = (Vec3Array)value;
			// Written as its raw flat floats, which parseValue reads back through parseFloats into
			// a new Vec3Array.
			writer.writeTagAttribute(attribute, TagUtil.writeFloats(valueVec3Array.raw()));
		}
		else if (value instanceof Vec4)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Vec4.name());
			Vec4 valueVec4 = (Vec4)value;
			writer.writeTagAttribute(attribute, TagUtil.writeVec4(valueVec4));
		}

		else if (value instanceof Color3)
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, ValueType.Color3.name());
			Color3 valueColor3 = (Color3)value;
			writer.writeTagAttribute(attribute, TagUtil.writeColor3(valueColor3));
		}

		else if (value instanceof List)
		{
			// Lists write their size as the value and each non-null element as a child field tag
			// named by its index; the type is the runtime class name, such as java.util.ArrayList,
			// which the reader loads by name.
			if (attribute!=Attrib.value) throw new IllegalArgumentException();

			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)value;
			int size = list.size();

			if (writeType) writer.writeTagAttribute(Attrib.type, clazz.getName());
			writer.writeTagAttribute(attribute, TagUtil.writeInt(size));

			for (int i=0; i<size; i++)
			{
				Object valueValue = list.get(i);

				if (valueValue!=null)
				{
					writer.writeTag("field");
					writer.writeTagAttribute(Attrib.name, TagUtil.writeInt(i));

					write(context, writer, valueValue);

					writer.endTag();
				}
			}
		}
		else if (value instanceof Map)
		{
			if (attribute!=Attrib.value) throw new IllegalArgumentException();

			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)value;

			if (writeType) writer.writeTagAttribute(Attrib.type, clazz.getName());
			// An empty map writes no value attribute and no children.
			if (!map.isEmpty())
			{
				int strings = 0;
				int enums = 0;
				boolean unsupportedKey = false;
				Class<?> enumClass = null;
				// Keys must be all Strings or all of one enum class. For example, keys "a" and an
				// enum constant give strings=1 and enums=1, the loop breaks, and the check below
				// throws.
				for (Object key : map.keySet())
				{
					if (key instanceof String)
					{
						strings++;
						if (enums!=0) break;
					}
					else
					{
						Class<?> keyClass = key.getClass();
						if (keyClass.isEnum() && (enumClass==null || enumClass==keyClass))
						{
							enums++;
							enumClass = keyClass;
							if (strings!=0) break;
						}
						else
						{
							unsupportedKey = true;
							break;
						}
					}
				}

				if (unsupportedKey || strings!=0 && enums!=0)
				{
					throw new UnsupportedOperationException("Serializer only supports Map with key type String or Enum");
				}

				// Sorting gives stable output order: natural order for Strings, ordinal order for
				// enum keys.
				TreeMap<Object, Object> sortedMap = new TreeMap<>(map);
				// The enum key class goes in the value attribute, where parseValue resolves it to
				// convert field names back into constants.
				if (enumClass!=null) writer.writeTagAttribute(attribute, enumClass.getName());
				for (Map.Entry<Object, Object> e : sortedMap.entrySet())
				{
					Object key = e.getKey();
					Object valueValue = e.getValue();

					writer.writeTag("field");
					writer.writeTagAttribute(Attrib.name, key.toString());

					write(context, writer, valueValue);

					writer.endTag();
				}
			}
		}

		else if (clazz.isEnum())
		{
			if (writeType) writer.writeTagAttribute(Attrib.type, clazz.getName());
			writer.writeTagAttribute(attribute, ((Enum<?>)value).name());
		}

		else if (clazz.isArray())
		{
			// Shortens the JVM array name, the inverse of the normalization in parseValue. For
			// example, "[Lcom.ixledex.math.Vec3;" becomes "[com.ixledex.math.Vec3".
			String className = clazz.getName();
			if (className.startsWith("[L"))
			{
				className = "[" + className.substring(2);
			}
			if (className.endsWith(";"))
			{
				className = className.substring(0, className.length()-1);
			}

			if (Enum[].class.isAssignableFrom(clazz))
			{
				if (writeType) writer.writeTagAttribute(Attrib.type, className);
				// Enum arrays are written inline in one attribute rather than as child tags.
				writer.writeTagAttribute(attribute, TagUtil.writeEnums((Enum[])value));
			}
			else
			{
				if (attribute!=Attrib.value) throw new IllegalArgumentException();
				// Other arrays write their length as the value and each non-null element as a
				// child field tag; skipped nulls stay null in the array created on read.
				int size = Array.getLength(value);
				if (writeType) writer.writeTagAttribute(Attrib.type, className);
				writer.writeTagAttribute(attribute, TagUtil.writeInt(size));

				for (int i=0; i<size; i++)
				{
					Object valueValue = Array.get(value, i);
					if (valueValue!=null)
					{
						writer.writeTag("field");
						writer.writeTagAttribute(Attrib.name, TagUtil.writeInt(i));

						write(context, writer, valueValue);

						writer.endTag();
					}
				}
			}
		}

		else
		{
			// Anything else goes through a registered serializer, then BeanExtractor if allowed;
			// without either, writing fails.
			if (attribute!=Attrib.value) throw new IllegalArgumentException();

			@SuppressWarnings("unchecked")
			ISerializer<Object> serializable = (ISerializer<Object>)getSerializable(context, clazz);
			if (serializable==null && allowDefaultSerializer)
			{
				serializable = (ISerializer<Object>)BeanExtractor.serializerOf(clazz);
			}
			if (serializable==null)
			{
				throw new UnsupportedOperationException("Class not registered: " + clazz);
			}

			serialize(context, writer, serializable, value, writeType);
		}
	}

	/**
	 * Tag attribute names; write and parseField use each constant's name as the attribute key.
	 */
	public enum Attrib
	{
		type,
		name,
		value,
		index,
		id,
		@Deprecated time
	}
}

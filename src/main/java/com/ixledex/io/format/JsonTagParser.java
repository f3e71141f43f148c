package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;

/**
 * Parses a json using a specified tag parser.
 *
 * Note that JSON does not have separate tags and attributes.
 *
 * Instead this parser uses entries whose values are JSON objects, or arrays containing
 * JSON objects, as elements and all other entries as attributes of the enclosing element.
 */
public class JsonTagParser implements ContentHandler
{
	/**
	* Represents a json object.
	* 
	*/
	static final class JsonObject
	{
		Array<ValueEntry> entries = new Array<ValueEntry>();
	}

	/**
	* Represents a json key-value pair.
	* 
	*/
	static final class ValueEntry
	{
		Object value;
		String key;

		/**
		 * Returns true for an empty array; a JsonObject anywhere before the first nested array
		 * makes it false.
		 */
		private static boolean hasNoObjects(Array<?> array)
		{
			for (Object obj : array)
			{
				if (obj instanceof JsonObject)
				{
					return false;
				}
				else if (obj instanceof Array)
				{
					// The first nested array decides for the rest of this array
					return hasNoObjects((Array<?>)obj);
				}
			}
			return true;
		}

		/** Is the value a primitive value or an array which does not contain an object? */
		public final boolean isPrimitive()
		{
			if (value instanceof JsonObject)
			{
				return false;
			}
			else if (value instanceof Array)
			{
				return hasNoObjects((Array<?>)value);
			}
			else
			{
				return true;
			}
		}
	}

	/**
	* Defines the hierarchy of parsed tag elements.
	* 
	*/
	static final class TagNode implements ITagParser.TagHierarchy<Object>
	{
		/**
		 * Shared live stack of open nodes; getTagAt reads it while this node is still pushed.
		 */
		private final Array<TagNode> parents;
		private Object tag;
		private int depth;
		final ITagParser.TagAttributes attributes;

		TagNode(Array<TagNode> parents, Object tag, int depth)
		{
			this.parents = parents;
			this.tag = tag;
			this.depth = depth;
			attributes = new ITagParser.TagAttributes(this);
		}

		@Override
		public final Object getTagAt(int depth)
		{
			// Converts the distance from this node into an absolute stack index, e.g. depth 3
			// asking for 1 reads index 2, the parent.
			depth = (this.depth - depth);
			// The node must be on the stack at its own depth for this index to be right, which
			// parseEntry ensures during parseTag and parseTagEnd.
			return parents.get(depth).tag;
		}
	}

	private final Array<ITagParser<?, ?>> parsers = new Array<ITagParser<?, ?>>();
	private final Array<TagNode> nodes = new Array<TagNode>();

	// Stack of the json values currently being built.
	private final Array<Object> valueStack = new Array<Object>();

	private JsonTagParser(ITagParser<?, ?> rootParser)
	{
		parsers.add(rootParser);
	}

	/** Extracts direct descendants of type JsonObject of the passed entry. */
	private Array<JsonObject> toObjects(ValueEntry entry)
	{
		if (entry.value instanceof JsonObject)
		{
			return Array.of((JsonObject)entry.value);
		}
		else if (entry.value instanceof Array)
		{
			Array<JsonObject> list = new Array<JsonObject>();
			flattenObjects(list, (Array<?>)entry.value);
			return list;
		}
		else
		{
			return new Array<JsonObject>();
		}
	}

	private final void parseEntry(ValueEntry e, int depth)
	{
		// The parent's sub-tag parser is tried first; the current parser is only a fallback when
		// it does not recognise the key.
		Enum<?> tag = null;
		boolean pushed = false;
		ITagParser parser = null;
		if (nodes.isEmpty() == false)
		{
			parser = nodes.peek().attributes.getSubTagParser();
			if (parser != null)
			{
				tag = parser.getTag(e.key);
				if (tag != null)
				{
					parsers.push(parser);
					pushed = true;
				}
			}
		}
		if (tag == null)
		{
			parser = parsers.peek();
			tag = parser.getTag(e.key);
			if (tag == null)
			{
				// Unknown keys are skipped along with their whole subtree.
				return;
			}
		}
		// An array of objects produces one tag per object, all sharing the same key and depth.
		for (JsonObject obj : toObjects(e))
		{
			TagNode node = new TagNode(nodes, tag, depth);
			// Attributes are copied before parseTag so the parser sees them when the tag starts.
			copyAttributes(obj, parser, node);
			// Pushed before parseTag so getTagAt(0) resolves to this node.
			nodes.push(node);
			parser.parseTag(tag, node.attributes);
			parseObject(obj, depth + 1);
			parser.parseTagEnd(tag, node.attributes);
			nodes.pop();
		}
		if (pushed)
		{
			// Popped only if this call pushed it, so the parser stack stays balanced at the end of
			// each entry.
			parsers.pop();
		}
	}

	private final void parseObject(JsonObject obj, int depth)
	{
		for (ValueEntry e : obj.entries)
		{
			// Primitive entries were already handled as attributes by copyAttributes and are not
			// tags.
			if (e.isPrimitive() == false)
			{
				parseEntry(e, depth);
			}
		}
	}

	// Adds all direct descendant of type JsonObject to the passed list.
	private void flattenObjects(Array<JsonObject> list, Array<?> array)
	{
		for (Object obj : array)
		{
			if (obj instanceof JsonObject)
			{
				list.add((JsonObject)obj);
			}
			else if (obj instanceof Array)
			{
				flattenObjects(list, (Array<?>)obj);
			}
		}
	}

	// Adds the value to the array or entry on top of the stack. Throws
	// if the entry already has a value.
	private void pushValue(Object obj)
	{
		Object o = valueStack.peek();
		if (o instanceof Array)
		{
			((Array<Object>)o).add(obj);
		}
		else if (o instanceof ValueEntry)
		{
			ValueEntry e = (ValueEntry)o;
			if (e.value != null)
			{
				// A second value for one key means the events do not match a well formed entry.
				throw new IllegalStateException();
			}
			e.value = obj;
		}
	}

	// This is used to copy attributes from the tag in the json
	// file to the internal hierarchy. Will only work if obj is actually
	// a JsonObject and the value is a primitive.
	private static final void copyAttributes(Object obj, ITagParser<?, ?> parser, TagNode node)
	{
		if (obj instanceof JsonObject)
		{
			JsonObject o = (JsonObject)obj;
			for (ValueEntry attr : o.entries)
			{
				if (attr.isPrimitive() == true)
				{
					// Keys the parser does not accept as attributes come back null and are
					// dropped.
					String attributeKey = XmlTagParser.resolveAttribute(parser, attr.key);
					if (attributeKey != null)
					{
						node.attributes.map.put(attributeKey, attr.value);
					}
				}
			}
		}
	}

	/**
	 * Parses the json read from the stream and reports its elements
	 * and attributes to the specified tag parser.
	 *
	 * @throws IOException when reading or parsing fails.
	 */
	public static void parse(ITagParser<?, ?> rootParser, InputStream stream) throws IOException
	{
		try
		{
			JsonTagParser jsonParser = new JsonTagParser(rootParser);
			JSONParser parser = new JSONParser();
			parser.parse(new InputStreamReader(stream), jsonParser);
		}
		catch (Throwable t)
		{
			// Every failure, including unchecked ones from tag parsers, reaches the caller as an
			// IOException.
			throw ParserUtils.toIOException(t);
		}
	}

	@Override
	public final boolean endArray()
	{
		valueStack.pop();
		return true;
	}

	@Override
	public final void endJSON()
	{
		if (valueStack.isEmpty() == false)
		{
			throw new IllegalStateException();
		}
	}

	@Override
	public final boolean endObject()
	{
		// Tags are only reported once the whole root object has been built, so nothing is parsed
		// while streaming.
		JsonObject obj = (JsonObject)valueStack.pop();
		if (valueStack.isEmpty() == true)
		{
			parseObject(obj, 0);
			// Check that only the root parser is left on the parser stack.
			if (parsers.size() != 1)
			{
				// Any leftover sub-parser means a push without a matching pop in parseEntry.
				throw new IllegalStateException();
			}
			parsers.peek().parseEnd();
		}

		return true;
	}

	@Override
	public final boolean endObjectEntry()
	{
		valueStack.pop();
		return true;
	}

	@Override
	public final boolean primitive(Object obj)
	{
		pushValue(obj);
		return true;
	}

	@Override
	public final boolean startArray()
	{
		Array<Object> list = new Array<Object>();
		pushValue(list);
		valueStack.push(list);
		return true;
	}

	@Override
	public final void startJSON()
	{
		valueStack.clear();
	}

	@Override
	public final boolean startObject()
	{
		JsonObject obj = new JsonObject();
		if (valueStack.isEmpty() == false)
		{
			// The root object has nothing beneath it on the stack to attach to, so only nested
			// objects are pushed as values.
			pushValue(obj);
		}
		valueStack.push(obj);
		return true;
	}

	@Override
	public final boolean startObjectEntry(String key)
	{
		ValueEntry entry = new ValueEntry();
		entry.key = key;
		((JsonObject)valueStack.peek()).entries.add(entry);
		// Kept on the stack until endObjectEntry so that the value events fill this entry.
		valueStack.push(entry);
		return true;
	}
}

package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Interface for parsing tags and attributes.
 * 
 */
public interface ITagParser<Tag extends Enum<?>, Attrib extends Enum<?>>
{
	/** Invoked at end of the parsing.
	 * @see #parseTagEnd(Enum, TagAttributes) */
	void parseEnd();
	/** Invoked when an element node is found in the document.
	 * @param attributes the attributes of this element; can be used to find the tag parent element and its parent, or to add sub-parsers for child elements. */
	void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributes);
	/** Invoked with the text content of an element.
	 * @param cnt this object can be used to access the element's text */
	void parseTagContains(Tag tag, TagContains<Tag, Attrib> cnt);
	/** Invoked at the end of a tag.
	 * Useful when tags's children have been processed.
	 * @see #parseEnd() */
	void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes);
	/** Identifies an element with an enumeration instance. */
	Tag getTag(String tagName);
	/** Gets the classes implementing the enumerations for tags and attributes. */
	<T extends Enum<T>> Class<T>[] getAttributeClasses();

	/**
	* Defines tag element hierarchy.
	* 
	*/
	public interface TagHierarchy<Tag>
	{
		/** Gets the tag element at the given distance up the hierarchy.
		 * @param depth The zero-based distance. Zero is the tag itself, one its parent and so on. */
		Tag getTagAt(int depth);
	}

	/**
	* Defines tag attributes and holds a reference to the sub-tag parser (in case the current tag parser should not deal with sub-elements)
	* 
	*/
	public final class TagAttributes<Tag extends Enum<?>, Attrib extends Enum<?>>
	{
		/**
		 * Resolved through getTagAt, where depth zero is the tag itself and each step up is one
		 * parent.
		 */
		private final TagHierarchy<Tag> hierarchy;
		/**
		 * Stays null unless a parser sets it in parseTag; when set, children whose names it
		 * recognises go to it instead of the current parser.
		 */
		protected ITagParser<?, ?> subTagParser;
		/**
		 * Keyed by the attribute's name string, so lookups from an enum go through name(); values
		 * keep the type they were parsed with.
		 */
		protected final HashMap<String, Object> map;

		TagAttributes(TagHierarchy<Tag> parents)
		{
			hierarchy = parents;
			map = new HashMap<String, Object>();
		}

		/** Gets the value of the attribute defined by the specified enumeration instance.
		 * Use this method to obtain the attribute value when it contains any type except 'String'.
		 * For 'String' type values use {@link #getAttribValueAsString(Enum)} instead. */
		public final Object getAttribValue(Attrib attribute)
		{
			// Returns null both for an absent attribute and for one stored with a null value.
			return map.get(attribute.name());
		}

		/** Gets the value of the attribute defined by the specified enumeration instance as String. */
		public final String getAttribValueAsString(Attrib attribute)
		{
			Object ret = getAttribValue(attribute);
			return (ret == null) ? null : ret.toString();
		}

		/** Appends all attributes (attribute label, attribute value) to the specified map. */
		public final void getAttributes(Map<String, Object> stringMap)
		{
			// Entries already in the target map are overwritten when a key is repeated.
			stringMap.putAll(map);
		}

		/**
		 * Gets the sub-tag parser associated with the current tag element.
		 *
		 * The subchild parser will be promoted to parsing the children of the current tag instead of this tag parser.
		 */
		public final ITagParser<?, ?> getSubTagParser()
		{
			return subTagParser;
		}

		/** Gets the tag element at the given distance in this tag's hierarchy.
		 * @param depth The distance. Zero is the tag itself, one its parent and so on. */
		public final Tag getTagAt(int depth)
		{
			// The range of valid depths is set by the hierarchy implementation; a depth past the
			// root is not checked here.
			return hierarchy.getTagAt(depth);
		}

		/**
		 * Associates a sub-tag parser for children of the current tag.
		 *
		 * The subchild parser will be promoted to parsing the children of the current tag instead of this tag parser.
		 */
		public final void setSubTagParser(ITagParser<?, ?> parser)
		{
			subTagParser = parser;
		}
	}

	/**
	* Holds a tag's inner text and provides methods to convert it to other data types.
	* 
	*/
	public final class TagContains<Tag extends Enum<?>, Attrib extends Enum<?>>
	{
		protected final TagAttributes<Tag, Attrib> attributes;
		/**
		 * Shared buffer window: only the chars from start to start + length belong to this tag.
		 */
		protected final char[] ch;
		protected final int start, length;

		TagContains(TagAttributes<Tag, Attrib> attributes, char[] ch, int start, int length)
		{
			this.attributes = attributes;
			this.ch = ch;
			this.start = start;
			this.length = length;
		}

		private final String readText(boolean trim)
		{
			// The text is copied out of the buffer here, so the returned string stays valid if the
			// buffer is reused later.
			String ret = new String(ch, start, length);
			if (trim)
				ret = ret.trim();
			// Empty text maps to null, so callers see "no content" the same way whether the tag is
			// blank or whitespace only.
			return (ret.length() == 0) ? null : ret;
		}

		/**
		 * Converts the tag's text to a <code>float</code> value.
		 *
		 * Use this method when parsing float values only.
		 *
		 * @returns The decoded value or <code>null</code> if convertion failed.
		 */
		public final Float decodeFloat()
		{
			// Works on the trimmed text, so surrounding whitespace never reaches the float parser.
			String str = decodeString();
			if (str != null)
			{
				try
				{
					// Any failure, including runtime errors from the parser, yields null instead
					// of propagating.
					return ParserUtils.parseFloat(str);
				}
				catch (Throwable t)
				{
				}
			}

			return null;
		}

		/**
		 * Splits the tag's text using the whitespace as separator and tries to convert the tokens to <code>float</code> values.
		 *
		 * @param floatCount Expected element count.
		 * @returns The decoded values or <code>null</code> if parsing failed.
		 */
		@Deprecated
		public final float[] decodeFloatArray(int floatCount)
		{
			String str = decodeString();
			if (str != null)
			{
				// Tokens are split on default whitespace; extra tokens past floatCount are
				// ignored.
				StringTokenizer t = new StringTokenizer(str);
				float[] ret = new float[floatCount];
				for (int ni = 0; ni < floatCount; ++ni)
				{
					try
					{
						// Too few tokens makes nextToken throw, which returns null for the whole
						// array, e.g. "1 2" with floatCount 3.
						ret[ni] = ParserUtils.parseFloat(t.nextToken());
					}
					catch (Exception e)
					{
						return null;
					}
				}
				return ret;
			}
			return null;
		}

		/** Fetches tag's text. The result is trimmed. */
		public final String decodeString()
		{
			return readText(true);
		}

		public final String decodeStringNoTrim()
		{
			return readText(false);
		}

		public final TagAttributes<Tag, Attrib> getAttributes()
		{
			return attributes;
		}
	}
}

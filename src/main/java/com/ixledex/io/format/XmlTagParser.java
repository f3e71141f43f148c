/*
 * A SAX handler that turns XML elements into calls on ITagParser objects, resolving element and
 * attribute names to enum constants. It keeps two stacks. The parser stack starts with the
 * caller's parser and grows when an enclosing tag supplies a sub-tag parser that recognizes a
 * child. The tag stack holds one entry per open element, with null for unrecognized elements,
 * whose whole subtree is then ignored. Text is buffered for the innermost tag in a shared char
 * buffer and delivered through parseTagContains before a child starts or the tag ends. The order
 * of calls is parseTag, then text, then parseTagEnd, with parseEnd at the end of the document.
 */
package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler feeding XML tags to an {@link ITagParser}.
 * 
 * @see ITagParser
 */
public final class XmlTagParser extends DefaultHandler
{
	/** Parser stack */
	private final Array<ITagParser<?, ?>> parsers;
	/** Tag stack */
	protected final Array<OpenTag> tags;
	/** Buffer for character data */
	private final char[] charBuffer;
	
	/**
	 * Creates a new parser with the specified parser.
	 */
	private XmlTagParser(ITagParser<?, ?> firstParser)
	{
		// The first parser stays at the bottom of the stack for the whole parse; endDocument
		// requires it to be the only one left.
		parsers = new Array<ITagParser<?, ?>>();
		parsers.add(firstParser);
		tags = new Array<OpenTag>();
		// One 1024-char buffer is shared by all open tags. It holds text only for the innermost
		// tag, which works because text is flushed before a child starts.
		charBuffer = new char[1024];
	}
	
	/**
	 * Tries each attribute enum class in order and returns the name of the first constant named
	 * exactly attributeName. A class without that constant throws, and the next class is tried.
	 * Null means startElement drops the attribute.
	 */
	static String resolveAttribute(ITagParser<?, ?> parser, String attributeName)
	{
		for (Class<?> attributeType : parser.getAttributeClasses())
		{
			try
			{
				Enum<?> attribute = Enum.valueOf((Class<Enum>) attributeType, attributeName);
				return attribute.name();
			}
			catch (Throwable t)
			{
			}
		}
		
		return null;
	}
	
	private final void flushText(OpenTag tag)
	{
		// Hands the buffered characters to the parser on top of the stack; afterwards -1 marks the
		// buffer empty so the same text is not delivered twice.
		if (tag.textLength > 0)
		{
			((ITagParser) parsers.peek()).parseTagContains(tag.tag, new ITagParser.TagContains(tag.attributes, charBuffer, 0, tag.textLength));
		}
		tag.textLength = -1;
	}

	public static void parse(ITagParser<?, ?> tagParser, InputStream stream) throws IOException
	{
		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Each feature is set in its own try, so a SAX implementation that rejects one feature
			// still gets the others and parsing goes on.
			try 
			{
				spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} 
			catch (Throwable t) 
			{
			}
			try 
			{
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} 
			catch (Throwable t) 
			{
			}
			try 
			{
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} 
			catch (Throwable t) 
			{
			}
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse(new InputSource(stream), new XmlTagParser(tagParser));
		} 
		catch (SAXException ex) 
		{
			// SAX and configuration errors reach the caller as IOException through
			// ParserUtils.toIOException.
			throw ParserUtils.toIOException(ex);
		} 
		catch (ParserConfigurationException ex) 
		{
			throw ParserUtils.toIOException(ex);
		}
	}

	@Override
	public final void characters(char[] chars, int start, int length) throws SAXException
	{
		OpenTag tag = tags.peek();
		// A null top marks an unrecognized element, whose text is discarded.
		if (tag != null)
		{
			if (tag.textLength < 0)
			{
				tag.textLength = 0;
			}
			
			// For example, with 1000 chars buffered and 100 arriving, 1100 > 1024, so the 1000 are
			// flushed and the 100 are copied from offset 0. A chunk longer than 1024 is passed
			// straight through after the flush, so one tag's text can arrive in several
			// parseTagContains calls.
			if (tag.textLength + length > charBuffer.length)
			{
				// Text is larger than char buffer (stored for performance reasons)
				flushText(tag);
				// flushText leaves -1, so the length is reset to 0 for the size check and the copy
				// offset.
				tag.textLength = 0;
				
				// Is text still larger than buffer?
				if (tag.textLength + length > charBuffer.length)
				{
					// Feed directly
					((ITagParser) parsers.peek()).parseTagContains(tag.tag, new ITagParser.TagContains(tag.attributes, chars, start, length));
					return;
				}
			}
			
			System.arraycopy(chars, start, charBuffer, tag.textLength, length);
			tag.textLength += length;
		}
	}
	
	@Override
	public final void endDocument() throws SAXException
	{
		// Every sub-parser pushed in startElement must have been popped by its end tag; otherwise
		// the handler throws instead of calling parseEnd.
		if (parsers.size() != 1)
		{
			throw new IllegalStateException();
		}
		parsers.peek().parseEnd();
	}

	@Override
	public final void endElement(String uri, String localName, String name) throws SAXException
	{
		OpenTag tag = tags.peek();
		if (tag != null)
		{
			// Remaining text is delivered before parseTagEnd. The owned sub-parser is popped only
			// afterwards, so it receives its own tag's end.
			flushText(tag);
			((ITagParser) parsers.peek()).parseTagEnd(tag.tag, tag.attributes);
			if (tag.pushesParser)
			{
				parsers.pop();
			}
		}
		// The pop also happens for null entries, which keeps the tag stack in step with the SAX
		// nesting.
		tags.pop();
	}

	@Override
	public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException 
	{
		boolean pushesParser = false;
		ITagParser parser = null;
		Enum<?> tagType = null;
		// Proceeds only at the root or under a recognized element; under a null entry, tagType
		// stays null and the subtree is skipped.
		if (tags.isEmpty() || tags.peek() != null)
		{
			// Resolve tag, preferring the qualified name
			String tagName = localName;
			if (name != null && name.length() > 0)
			{
				tagName = name;
			}
			
			/*
			 * Reuse sub tag parser
			 */
			if (!tags.isEmpty())
			{
				// Flushing the parent's text first keeps it from mixing with this child's text in
				// the shared buffer.
				flushText(tags.peek());
				// A sub-tag parser supplied by the enclosing tag takes priority, but it is pushed
				// only if it recognizes this name.
				parser = tags.peek().attributes.getSubTagParser();
				if (parser != null)
				{
					tagType = parser.getTag(tagName);
					if (tagType != null)
					{
						pushesParser = true;
						parsers.push(parser);
					}
				}
			}
			
			if (tagType == null)
			{
				parser = parsers.peek();
				tagType = parser.getTag(tagName);
			}
		}
		
		/*
		 * On tag resolved
		 */
		if (tagType != null)
		{
			// depth equals the index this tag gets on the tag stack, since it is pushed right
			// after.
			final OpenTag openTag = new OpenTag(tagType, tags.size(), pushesParser);
			for (int i = 0; i < attributes.getLength(); i++)
			{
				String attributeName = attributes.getLocalName(i);
				// The local name is empty when the SAX parser is not namespace-aware, so the
				// qualified name is used instead.
				if (attributeName.length() == 0)
				{
					attributeName = attributes.getQName(i);
				}
				String attribute = resolveAttribute(parser, attributeName);
				if (attribute != null)
				{
					String value = attributes.getValue(i);
					openTag.attributes.map.put(attribute, value);
				}
			}

			// The tag is pushed before parseTag so that hierarchy lookups through the attributes
			// can already see it.
			tags.push(openTag);
			
			parser.parseTag(tagType, openTag.attributes);
		}
		else
		{
			tags.push(null);
		}
	}
	
	/**
	 * An element being parsed: its enum tag, its stack index, whether it owns a pushed parser, its
	 * resolved attributes and its buffered text length.
	 */
	final class OpenTag implements ITagParser.TagHierarchy
	{
		private XmlTagParser outer = XmlTagParser.this;
		
		/** Serves as a identifier */
		final Enum<?> tag;
		/** The depth of the tag */
		private int depth;
		/** Do we own the parser? */
		final boolean pushesParser;
		/** Attributes of the tag */
		final ITagParser.TagAttributes attributes;
		/** Length of the buffered tag text, or below 0 if none is buffered */
		protected int textLength;
		
		OpenTag(Enum<?> tag, int depth, boolean pushesParser)
		{
			this.tag = tag;
			this.depth = depth;
			this.pushesParser = pushesParser;
			this.attributes = new ITagParser.TagAttributes(this);
			this.textLength = -1;
		}

		@Override
		public final Object getTagAt(int offset)
		{
			// Offset 0 returns this tag and 1 its parent; for example, depth 2 with offset 1 reads
			// index 1. Ancestors are never null entries, because children of null entries are not
			// resolved.
			return outer.tags.get(depth - offset).tag;
		}
	}
}

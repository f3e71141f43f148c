package com.ixledex.io.format;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes tags and their attributes in JSON format.
 *
 */
public final class JsonWriter implements ITagWriter
{
	
	private boolean optimizeValue, tagOnNewLine, attributeOnNewLine, autoIndent;
	private boolean closed;
	
	private BufferedWriter writer;
	private final Array<ITagWriter.Tag> tagStack;
	private int rootCount;
	/**
	 * Escapes backslashes and quotes. A <code>null</code> string is written as <code>null</code>.
	 */
	private static String escape(String str)
	{
		if (str == null)
			return "null";
		
		// Backslashes are doubled first, so the backslashes added for quotes are not doubled
		// again.
		str = str.replace("\\", "\\\\");
		str = str.replace("\"", "\\\"");
		StringBuilder sb = new StringBuilder(str.length());
		for (int ni = 0; ni < str.length(); ++ni)
		{
			char c = str.charAt(ni);
			if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Constructs an instance for writing at the specified <code>stream</code>.
	 * <p>
	 * Tags are written on new lines and indented. */
	public JsonWriter(OutputStream stream) throws IOException
	{
		this(stream, false);
	}

	/** Constructs an instance for writing at the specified <code>stream</code>.
	 *
	 * If <code>isOptimized</code> is set to <code>true</code> the json will be sizeOptimized for file-size,
	 * but readability will be significantly reduced.
	 *
	 * @param isOptimized No tabulation, no new line at the end of tags. */
	public JsonWriter(OutputStream stream, boolean isOptimized) throws IOException
	{
        // Uses the platform default charset.
        this.writer = new BufferedWriter(new OutputStreamWriter(stream));
        this.tagStack = new Array<ITagWriter.Tag>();
        this.closed = false;
        // Optimized output turns off new lines and indentation and turns on unquoted values
        // together.
        this.tagOnNewLine = (! isOptimized);
        this.attributeOnNewLine = false;
        this.autoIndent = (! isOptimized);
        this.optimizeValue = isOptimized;
        // Root brace opened immediately; close writes the matching one.
        this.writer.write("{");
	}

	private final void openTag(final ITagWriter.Tag tag) throws IOException
	{
		// The brace is written lazily, so a tag whose only output is content is written as a bare
		// value.
		if (tag.opened == false)
		{
			tag.opened = true;
			this.writer.write("{");
		}
	}
	
	/** Writes a string, quoted unless it is a value that can go without quotes. */
	private final void writeString(String str, boolean isKey) throws IOException
	{
		boolean isInQuotes = true;
		
		if ((! isKey) && this.optimizeValue)
		{
			// Keys are always quoted; only values may lose their quotes, and only in optimized
			// mode.
			if (JsonWriter.canOmitQuotes(str))
				isInQuotes = false;
		}
		
		if (isInQuotes)
			this.writer.write("\"");
		
		this.writer.write(escape(str));
		
		if (isInQuotes)
			this.writer.write("\"");
	}
	
	private final void writeSeparator(boolean isAttribute, boolean isTagEnd) throws IOException
	{
		boolean isNewLineNeeded = false;
		
		if (this.tagStack.isEmpty() == false)
		{
			final ITagWriter.Tag tag = this.tagStack.peek();
			
			// Counts what has already been written in the current tag, to decide whether a comma
			// is needed.
			final int totalCount = tag.getTotalCount();
			
			if (totalCount > 0)
			{
				// A new line is needed before a tag when tagOnNewLine is set,
				// or before an attribute when attributeOnNewLine is set
				if (((isAttribute == false) && this.tagOnNewLine) ||
					(isAttribute && this.attributeOnNewLine))
				{
					isNewLineNeeded = true;
				}
				
				if (isTagEnd == false)
				{
					this.writer.write(",");
				}
				else
				{
					// No new line before the end of a tag without children, unless its attributes are on new lines
					if ((tag.childCount == 0) &&
						((this.attributeOnNewLine == false) || ((totalCount == 1) && (tag.attributeCount == 1))))
					{
						isNewLineNeeded = false;
					}
				}
			}
			else if ((isAttribute == false) && this.tagOnNewLine)
			{
				// The start of sub-tag is encountered w/o any attribute/sub-tag
				isNewLineNeeded = true;
			}
		}
		else if (this.rootCount > 0)
		{
			this.writer.write(",");
		}
		
		if (isNewLineNeeded)
		{
			this.writer.newLine();
		}

		if (isTagEnd)
		{
			// Popped before indenting so a closing brace lines up with its own tag's key.
			this.tagStack.pop();
		}

		// Print the tabulation once per tag that is still open.
		if (isNewLineNeeded && this.autoIndent)
		{
			// One tab per tag still open; the root brace adds none.
			for (int ni = 0, count = this.tagStack.size(); ni < count; ++ni)
				this.writer.write("	");
		}
	}

	/** @return <code>true</code> if the passed <code>str</code> does not contain
	 * any reserved character (i.e. '{', '}', ':', ',', '\') */
	private static boolean canOmitQuotes(String str)
	{
		// Quotes and whitespace are not in this list, so in optimized mode a value may be written
		// bare while still containing them.
		if (str == null)
			return true;
		String[] ret = new String[]{"{", "}", ":", ",", "\\"};
		for (int ni = 0; ni < 5; ++ni)
		{
			if (str.contains(ret[ni]))
				return false;
		}
		return true;
	}
	
	@Override
	public final void close() throws IOException
	{
		try
		{
			// Ensure that all the tags have been closed
			if (this.tagStack.isEmpty() == false)
			{
				// Popping names one unclosed tag in the message; the finally block still closes
				// the stream.
				throw new IOException("Tag not closed (" + this.tagStack.pop() + ")");
			}
			
			// The closed flag keeps a repeated close from writing a second root brace.
			if (this.closed == false)
			{
				this.closed = true;
				this.writer.write("}");
			}
		}
		finally
		{
			this.writer.close();
		}
	}
	
	@Override
	public final void endTag() throws IOException
	{
		final ITagWriter.Tag tag = this.tagStack.peek();
		// An empty tag is written as an empty object
		if ((tag.opened == false) && (tag.getTotalCount() == 0))
		{
			openTag(tag);
		}
		if (tag.opened)
		{
			this.writeSeparator(false, true);
			this.writer.write("}");
			return;
		}
		
		// A tag that was not opened holds only its content
		if ((tag.getTotalCount() != 1) || (tag.attributeCount != 1))
			throw new IOException();
		
		// A bare content value takes no comma; a following sibling writes its own.
		this.writeSeparator(false, true);
	}

	/** Enables/disables new line for attributes. By default value is false */
	public final void setAttributeOnNewLine(boolean enabled)
			{ this.attributeOnNewLine = enabled; }

	/** Tells if new tabs will automatically indent the line it is appended into.
	 * 
	 * Set to false if you want a compacted format in which there is less sideways indentation. */
	public final void setAutoIndent(boolean isAutoIndent)
			{ this.autoIndent = isAutoIndent; }

	/** Sets if value should use the json optimized format.
	 * 
	 * This remove the quotes in front and after an attribute value
	 * if it does not contains reserved characters */
	public final void setOptimizeValue(boolean optimizeValue)
			{ this.optimizeValue = optimizeValue; }

	/** Enables/disables new line for tags, enabled by default unless the writer is optimized.
	 * <p>
	 * @param tagOnNewLine true enables new line false otherwise */
	public final void setTagOnNewLine(boolean tagOnNewLine)
			{ this.tagOnNewLine = tagOnNewLine; }

	/** Begin a new tag that will be a child of the current tag */
	@Override
	public final void writeTag(Object tag) throws IOException
	{
		boolean hasParent = (this.tagStack.isEmpty() == false);
		if (hasParent)
			openTag(this.tagStack.peek());
		
		String str = tag.toString();
				
		this.writeSeparator(false, false);
		
		this.writeString(str, true);
		
		this.writer.write(":");
		
		// The count goes up after the key is written so this key takes no comma of its own; the
		// next sibling will.
		if (hasParent)
			this.tagStack.peek().childCount += 1;
		else
			this.rootCount += 1;
		
		// add puts it on top, so peek and pop see it as the current tag.
		this.tagStack.add(new ITagWriter.Tag(str));
	}
	
	/** Write an attribute for the current tag */
	@Override
	public final void writeTagAttribute(Object key, String value) throws IOException
	{
		// Needs an open tag; with an empty stack peek cannot supply one.
		openTag(this.tagStack.peek());
		String keyStr = key.toString();
		
		this.writeSeparator(true, false);
		
		this.writeString(keyStr, true);
		this.writer.write(":");
		this.writeString(value, false);
		
		if (this.tagStack.isEmpty() == false)
			this.tagStack.peek().attributeCount += 1;
	}
	
	/** Writes the content of the current tag, which must have no attributes or children. */
	@Override
	public final void writeTagContent(String text) throws IOException
	{
		final ITagWriter.Tag tag = this.tagStack.peek();
		
		if (tag.getTotalCount() > 0)
			throw new IOException("Json does not support contents when attributes are specified");
		
		this.writeString(text, false);
		// Counted as an attribute so that endTag recognises a content-only tag by exactly one
		// attribute.
		tag.attributeCount += 1;
	}
}

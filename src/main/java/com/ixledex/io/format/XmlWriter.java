package com.ixledex.io.format;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Class for writing XML data out.
 * 
 * @see ITagWriter
 */
public final class XmlWriter implements ITagWriter
{
	/** Underlying buffer */
	private BufferedWriter writer;
	/** Tag stack */
	private final Array<Tag> openTags;
	/** Are we writing a empty tag? */
	private boolean emptyTag;
	/** Has the start of the tag been closed? */
	private boolean startTagClosed;
	/** Should tags be placed on a new line */
	private boolean tagOnNewLine;
	/** Should automatically indent XML */
	private boolean autoIndent;
	
	/**
	 * Creates a new XML writer with the specified output stream.
	 */
	public XmlWriter(OutputStream outputStream) throws IOException 
	{
		writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		this.openTags = new Array<Tag>();
		this.emptyTag = true;
		this.startTagClosed = true;
		this.tagOnNewLine = true;
		this.autoIndent = true;
		this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
	}
	
	private static String escapeXml(String value)
	{
		if (value == null)
		{
			return "null";
		}
		
		return value
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;")
				// Line breaks and tabs as references, since a reader turns them into spaces in an
				// attribute value.
				.replace("\n", "&#10;")
				.replace("\r", "&#13;")
				.replace("\t", "&#9;");
	}
	
	/**
	 * A start tag stays open (no ">") until content or a child arrives, so an empty element can
	 * still end as " />".
	 */
	private final void closeStartTag() throws IOException
	{
		if (!startTagClosed)
		{
			startTagClosed = true;
			writer.write(">");
		}
	}
	
	private final void writeIndent() throws IOException
	{
		if (tagOnNewLine)
		{
			this.writer.newLine();
		}
		if (autoIndent)
		{
			for (int i = 0; i < this.openTags.size(); i++)
			{
				this.writer.write("\t");
			}
		}
	}

	@Override
	public final void close() throws IOException 
	{
		// The writer is closed even when an unclosed tag raises the exception.
		try 
		{
			if (!openTags.isEmpty())
			{
				throw new IOException("Tag not closed (" + openTags.pop() + ")");
			}
		} 
		finally 
		{
			writer.close();
		}
	}
	
	/**
	 * emptyTag is still true only if nothing was written since this tag started, so it closes as "
	 * />". It is then cleared, so the parent gets a full closing tag.
	 */
	@Override
	public final void endTag() throws IOException
	{
		Tag tag = openTags.pop();
		if (emptyTag)
		{
			writer.write(" />");
		}
		else
		{
			// The closing tag goes on its own line only after child elements. Indentation is taken
			// after the pop, so it matches the opening tag's depth.
			if (tag.childCount > 0)
			{
				writeIndent();
			}
			writer.write("</");
			writer.write(tag.name);
			writer.write(">");	
		}
		startTagClosed = true;
		emptyTag = false;
	}
	
	/**
	 * @param autoIndent Should the XML be auto-indented
	 */
	public final void setAutoIndent(boolean autoIndent)
	{
		this.autoIndent = autoIndent;
	}
	
	/**
	 * @param tagOnNewLine Should tags be placed on a new line
	 */
	public final void setTagOnNewLine(boolean tagOnNewLine)
	{
		this.tagOnNewLine = tagOnNewLine;
	}

	@Override
	public final void writeTag(Object tag) throws IOException 
	{
		String name = tag.toString();
		
		// The parent's start tag must get its ">" before the child is written.
		closeStartTag();
		writeIndent();
		writer.write("<");
		writer.write(name);
		// The child count decides whether the parent's closing tag gets its own line.
		if (!openTags.isEmpty())
		{
			Tag parent = openTags.peek();
			parent.childCount++;
		}
		openTags.add(new Tag(name));
		startTagClosed = false;
		emptyTag = true;
	}
	
	@Override
	public final void writeTagAttribute(Object attribute, String value) throws IOException 
	{
		String attr = attribute.toString();

		writer.write(" ");
		writer.write(attr);
		if (escapeXml(value).contains("\""))
		{
			writer.write("='");
			writer.write(escapeXml(value));
			writer.write("'");
		}
		else
		{
			writer.write("=\"");
			writer.write(escapeXml(value));
			writer.write("\"");
		}
	}

	/**
	 * Content makes the tag non-empty, so endTag writes a full closing tag.
	 */
	@Override
	public final void writeTagContent(String content) throws IOException 
	{
		closeStartTag();
		writer.write(escapeXml(content));
		emptyTag = false;
	}
}

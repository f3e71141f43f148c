package com.ixledex.io.format;

import java.io.Closeable;
import java.io.IOException;

public interface ITagWriter extends Closeable
{
	/** Starts a new child tag element. The tag name is converted in string by using the object's <code>toString()</code> method.
	 * This tag must be closed using {@link #endTag()} method.
	 * 
	 * @param tag The element name
	 * @throws IOException */
	void writeTag(Object tag) throws IOException;
	
	/** Writes an attribute for the current tag element.
	 * 
	 * The attribute name is converted in string using the object's <code>toString()</code> method.
	 * 
	 * @param attribName Attribute name
	 * @param attribStr Attribute value, in string format
	 * @throws IOException */
	void writeTagAttribute(Object attribName, String attribStr) throws IOException;
	
	/** @deprecated Use {@link #writeTagAttribute(Object, String)} to  write the tag's contents
	 * @throws IOException */
	@Deprecated
	void writeTagContent(String text) throws IOException;
	
	/** End the current tag.
	 * @throws IOException */
	void endTag() throws IOException;
	
	// This class is used to track information on open tags
	static class Tag
	{
		/**
		 * Becomes the key written for this tag, taken from toString of the object passed to
		 * writeTag.
		 */
		final String name;
		/**
		 * Set once the opening brace has been written; a tag holding only content never gets one.
		 */
		boolean opened;
		int attributeCount, childCount;
		
		public Tag(String name)
		{
			this.name = name;
			opened = false;
			attributeCount = 0;
			childCount = 0;
		}
		
		/**
		 * A tag with a nonzero total has already written something, so the next item needs a
		 * separating comma.
		 */
		final int getTotalCount() { return attributeCount + childCount; }
		
		@Override
		public final String toString()
				{ return name; }
	}
}

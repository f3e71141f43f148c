/*
 * An immutable pair of a file and its label; toString returns the label, so anything that renders
 * the element by toString shows the label.
 */
package ixledex.tool.plugin.ui.component.browser;

import java.io.File;

/**
 * One entry of the file browser: the file and the text shown for it.
 */
public class FileElement
{
	public final File file;
	public final String text;
	
	public FileElement( File file, String text )
	{
		this.file = file;
		this.text = text;
	}
	
	@Override
	public String toString()
	{
		return this.text;
	}
}

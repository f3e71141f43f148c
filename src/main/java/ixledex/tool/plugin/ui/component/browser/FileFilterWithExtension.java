/*
 * Accepts directories, plus files whose lower-cased name ends with the extension, which is
 * lower-cased once in the constructor; `toString` shows the description followed by "(*.ext)", and
 * the browser reads the extension to append to save names.
 */
package ixledex.tool.plugin.ui.component.browser;

import java.io.File;
import java.util.function.Predicate;

public class FileFilterWithExtension
	implements Predicate<File>
{
	private final String extension;
	private final Object description;
	
	public String getExtension()
	{
		return this.extension;
	}
	
	public FileFilterWithExtension( String extension, Object description )
	{
		this.extension   = extension.toLowerCase();
		this.description = description;
	}
	
	@Override
	public final String toString()
	{
		return this.description+" (*."+this.extension+")";
	}
	
	@Override
	public final boolean test( File file )
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith( this.extension );
	}
}

/*
 * Styles each row of a FileElement list by its state: with `selected` true, selected and
 * pre-selected rows get their own styles, and every other case uses the plain style. The browser
 * panel passes true for drives and false for files.
 */
package ixledex.tool.plugin.ui.component.browser;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.ListElementLabel;

class FileListElement
	extends ListElementLabel<FileElement>
{
	private final boolean onlyDir, selected;
	
	public FileListElement( boolean selected )
	{
		this.onlyDir  = false;
		this.selected = selected;
	}
	
	@Override
	public void updateElementWidgetState( List<FileElement> listWidget, int indexElement, List.ElementState state )
	{
		final Label widget = (Label)listWidget.getWidget( indexElement );
		if( state == List.ElementState.selected && this.selected )
		{
			widget.setStyle( "fileLabelListSelected" );
		}
		else if( state == List.ElementState.preSelected && this.selected )
		{
			widget.setStyle( "fileLabelListPreSelected" );
		}
		else
		{
			widget.setStyle( "fileLabelList" );
		}
	}
	
}

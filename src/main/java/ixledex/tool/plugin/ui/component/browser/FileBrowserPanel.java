/*
 * Panel whose layout comes from the XML resource named in `@WidgetXml`, with each annotated field
 * tied to the widget of the given name. `FileBrowserComponent` creates it through
 * `UiReader.uiRead` and reaches every widget only through these getters, wiring listeners and
 * toggling visibility there. `widgetAutoInit`, marked as the auto-init hook, sets texts and list
 * renderers once the fields are bound. The two lists differ only in renderer: drives highlight
 * selection, files do not.
 */
package ixledex.tool.plugin.ui.component.browser;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.PanelToogle;

import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;
import java.util.function.Predicate;

@WidgetXml( "/ixledex/tool/plugin/ui/component/browser/file-browser-panel.ui.xml" )
public class FileBrowserPanel
	extends Panel
{
	@BindToName( "filebrowse-message" )
	private Label message;
	@BindToName( "filebrowse-folder" )
	private TextField folder;
	@BindToName( "filebrowse-fileFilters" )
	private ComboBox<Predicate<File>> fileFilters;
	@BindToName( "filebrowse-fileFilter" )
	private TextField fileFilter;
	
	@BindToName( "filebrowse-open" )
	private Label open;
	
	@BindToName( "filebrowse-files" )
	private List<FileElement> files;
	@BindToName( "filebrowse-drivestoogle" )
	private PanelToogle drivesToogle;
	@BindToName( "filebrowse-drives" )
	private List<FileElement> drives;
	
	@BindToName( "filebrowse-savepanel" )
	private Panel newFilePanel;
	@BindToName( "filebrowse-newfilelabel" )
	private Label newFileLabel;
	@BindToName( "filebrowse-newfile" )
	private TextField newFile;
	@BindToName( "filebrowse-save" )
	private Label newFileSave;
	
	@BindToName( "filebrowse-popup" )
	private MenuPopup newFolderPopup;
	@BindToName( "filebrowse-newfolder" )
	private Menu newFolder;
	
	/**
	 * Package-private, so the panel is obtained through the UI reader rather than built directly
	 * elsewhere.
	 */
	FileBrowserPanel()
	{
	}

	public Label getMessage()
	{
		return this.message;
	}
	
	public TextField getFolder()
	{
		return this.folder;
	}
	public ComboBox<Predicate<File>> getFileFilters()
	{
		return this.fileFilters;
	}
	public TextField getFileFilter()
	{
		return this.fileFilter;
	}
	
	public Label getOpen()
	{
		return this.open;
	}
	
	public List<FileElement> getFiles()
	{
		return this.files;
	}
	public PanelToogle getDrivesToogle()
	{
		return this.drivesToogle;
	}
	public List<FileElement> getDrives()
	{
		return this.drives;
	}
	
	public Panel getNewFilePanel()
	{
		return this.newFilePanel;
	}
	public Label getNewFileLabel()
	{
		return this.newFileLabel;
	}
	public TextField getNewFile()
	{
		return this.newFile;
	}
	public Label getNewFileSave()
	{
		return this.newFileSave;
	}
	
	public MenuPopup getNewFolderPopup()
	{
		return this.newFolderPopup;
	}
	public Menu getNewFolder()
	{
		return this.newFolder;
	}
	
	@BindAutoInit
	public final void widgetAutoInit()
	{
		// Runs first because the following lines dereference the bound fields.
		bindTo( this );
		this.drivesToogle.setTitle( TTxt.drives );
		this.newFolder.setTextObject( TTxt.newFolder );
		this.newFileLabel.setTextObject( TTxt.saveFileName );
		this.newFileSave.setTextObject( TTxt.save );
		// `true` gives drive rows selection styles; file rows always use the plain style.
		this.drives.setElementWidget( new FileListElement( true ) );
		this.files.setElementWidget( new FileListElement( false ) );
	}
}

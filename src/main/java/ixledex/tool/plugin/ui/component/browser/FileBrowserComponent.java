/*
 * Runs a file-browser dialog: `reload` builds the panel from its UI description and wires its
 * listeners, `set` configures one request and shows the panel, and `close` ends it. A non-null
 * callback marks an open request; `close` calls `onValid` or `onCancel`, clears the callback and
 * hides the panel. The file list is rebuilt by `updateFileTask` on a worker thread whenever the
 * folder text, the typed filter or the filter combo changes. `reload` must run before `set` or any
 * accessor, because `contents` stays null until then.
 */
package ixledex.tool.plugin.ui.component.browser;

import ixledex.tool.api.IAnswer;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.IPlatform;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.ui.AskNewFolderName;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.util.RegexUtil;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Label;
import com.ixledex.util.Array;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class FileBrowserComponent
{
	private IAnswer<File> callback;
	private FileBrowserPanel contents;
	private boolean openFolder, openFolderEmpty, saveFile;
	private final PluginTool tool;
	private final Task<Boolean> updateFileTask;
	
	public FileBrowserComponent( PluginTool tool )
	{
		this.tool = tool;
		// Every path returns true; the task reads the widgets at run time, so a rerun picks up
		// whatever they hold by then.
		this.updateFileTask = new Task<>( task ->
		{
			// The list is cleared first, so the early returns below leave it empty rather than
			// stale.
			contents.getFiles().removeAll();
			final String folderPath = contents.getFolder().getText();
			if( folderPath == null || folderPath.length() == 0 )
				return true;
			File  folder = new File( folderPath );
			Pattern folderEndnamePattern = null;
			// A typed path that does not exist becomes a filter on its parent; for example, a
			// missing "/home/u/doc" lists "/home/u" and keeps only names matched by the pattern
			// built from "doc".
			if( !folder.exists() )
			{
				// Set as filter the un existing
				folderEndnamePattern = RegexUtil.toRegex( folder.getName().toLowerCase() );
				folder = folder.getParentFile();
			}
			// Check folder
			if( folder == null || !folder.exists() || !folder.isDirectory() )
				return true;
			final Predicate<File> fileSelectedFilter = contents.getFileFilters().getSelectedElement();
			// The filter combo is visible exactly when `set` received filters, so this flag picks
			// between combo filtering and typed-pattern filtering.
			final boolean taskReadSelectedFilterIsVisible = contents.getFileFilters().isVisibleHerited();
			Pattern fileTextPattern   = null;
			final String fileSearch = contents.getFileFilter().getText();
			if( fileSearch != null && fileSearch.length() > 0 )
				fileTextPattern = RegexUtil.toRegex( fileSearch.toLowerCase() );
			// `listFiles` returns null when the folder cannot be read, which is treated as an
			// empty folder.
			File[] files = folder.listFiles();
			if( files == null )
				files = new File[0];
			// `isDirectory` is read once per file so the comparator does not query the file system
			// on every comparison; folders sort first, then names ignore case, so "lib", "Src",
			// "a.txt" come out in that order.
			final Map<File,Boolean> isDirs = new HashMap<>( files.length );
			for( final File file : files )
				isDirs.put( file, file.isDirectory() );
			Arrays.sort( files, ( File a, File b ) ->
			{
				final boolean aIsDir = isDirs.get( a );
				final boolean bIsDir = isDirs.get( b );
				if( aIsDir && !bIsDir )
					return -1;
				if( !aIsDir && bIsDir )
					return 1;
				return a.getName().compareToIgnoreCase( b.getName() );
			} );
			final Array<FileElement> elements = new Array<>( files.length + 1 );
			final Array<Boolean> activates = new Array<>( elements.size() );
			// The parent entry always comes first and stays enabled; `activates` runs parallel to
			// `elements`, index for index.
			File parent = folder.getParentFile();
			if( parent != null )
			{
				elements.add( new FileElement( parent, ".." ) );
				activates.add( true );
			}
			for( final File file : files )
			{
				String text = file.getName();
				final String testText = text.toLowerCase();
				if( folderEndnamePattern == null || folderEndnamePattern.matcher( testText ).matches() )
				{
					boolean activated = true;
					if( taskReadSelectedFilterIsVisible )
					{
						// In combo mode a file the filter rejects is dropped, except that in
						// folder-open mode a rejected directory is kept but disabled.
						if( fileSelectedFilter != null && !fileSelectedFilter.test( file ) )
						{
							if( !openFolder || !file.isDirectory() )
								continue;
							else
								activated = false;
						}
					}
					else
					{
						// In text mode only non-directories are tested against the typed pattern,
						// so folders always remain navigable.
						if( !file.isDirectory() && fileTextPattern != null && !fileTextPattern.matcher( testText ).matches() )
							continue;
					}
					if( file.isDirectory() )
						text = "> " + text;
					elements.add( new FileElement( file, text ) );
					activates.add( activated );
				}
			}
			// Adds an entry pointing at "/" when nothing else is listed, so the list is never
			// empty.
			if( elements.isEmpty() )
			{
				elements.add( new FileElement( new File( "/" ), ".." ) );
				activates.add( true );
			}
			contents.getFiles().setElements( elements );
			// Enabled flags can only be applied after `setElements`, matching each list index with
			// its entry in `activates`.
			for( int i = 0, s = activates.size(); i<s; i++ )
				contents.getFiles().setElementEnabled( i, activates.get( i ) );
			// In combo mode, Open is enabled only when the selected filter accepts the listed
			// folder itself.
			if( taskReadSelectedFilterIsVisible && fileSelectedFilter != null )
				contents.getOpen().setEnabled( fileSelectedFilter.test( folder ) );
			return true;
		});
	}
	
	public FileBrowserPanel getContents()
	{
		return this.contents;
	}
	
	/**
	 * Runs on each UI load and replaces the panel, so the previous panel and its listeners are
	 * dropped, and the folder is reset to the home directory.
	 */
	@EventListener( LoadUiEvent.class )
	public void reload()
	{
		this.contents = UiReader.uiRead( this.tool, FileBrowserPanel.class, true );
		this.contents.addKeyListener( new KeyListener()
		{
			@Override
			public boolean keyPressed( KeyEvent ev )
			{
				// Both keys act only without Ctrl or Shift; returning true reports the key as
				// handled.
				final boolean ctrl = ev.isControlDown();
				final boolean shift = ev.isShiftDown();
				switch( ev.getKeyCode() )
				{
				case 116: // refresh
					if( !ctrl && !shift )
					{
						updateDrives();
						updateFiles();
						return true;
					}
					break;
				case 27: // cancel
					if( !ctrl && !shift )
					{
						close( null );
						return true;
					}
					break;
				}
				return false;
			}
		});
		this.contents.getFolder().addChangeListener( ev -> updateFiles() );
		// The appended extension is recomputed before relisting, because the selected filter
		// decides it.
		this.contents.getFileFilters().addChangeListener( ev -> { syncAppender(); updateFiles(); });
		this.contents.getFileFilter().addChangeListener( ev -> updateFiles() );
		this.contents.getOpen().addActionListener( ev ->
		{
			// Open acts only in folder mode; a missing folder is created after the user answers
			// the prompt, and a non-empty folder in empty-folder mode is deleted and recreated,
			// closing only if the folder then exists.
			if( this.openFolder )
			{
				final File file = new File( this.contents.getFolder().getText() );
				if( !file.exists() )
				{
					this.tool.getHud().ask( value ->
					{
						FileUtils.mkdirs( file );
						if( file.exists() )
							close( file );
						else
							this.tool.getHud().show( TTxt.failToCreateX.get( file.getPath() ) );
					}, TTxt.folderNotExistsCreate );
				}
				else if( this.openFolderEmpty && !FileUtils.isEmpty( file ) )
				{
					this.tool.getHud().ask( value ->
					{
						FileUtils.deleteDir( file );
						FileUtils.mkdirs( file );
						if( file.exists() )
							close( file );
						else
							this.tool.getHud().show( TTxt.failToClearX.get( file.getPath() ) );
					}, TTxt.folderNotEmptyDoClear );
				}
				else
					close( file );
			}
		} );
		this.contents.getDrives().addActionListener( ev ->
		{
			final FileElement element = this.contents.getDrives().getSelectedElement();
			// Setting the folder text also triggers the folder's change listener, which relists as
			// well.
			this.contents.getFolder().setText( element.file.getPath() );
			updateFiles();
		} );
		this.contents.getFiles().addActionListener( ev ->
		{
			// A directory is entered by changing the folder text; in save mode a file fills the
			// name field with its name minus the extension and goes through the overwrite prompt;
			// otherwise the file is returned.
			final File file = this.contents.getFiles().getSelectedElement().file;
			if( file.isDirectory() )
				this.contents.getFolder().setText( file.getAbsolutePath() );
			else if( this.saveFile )
			{
				final String name = new Stream( file.getName() ).getNameWithoutExtension();
				this.contents.getNewFile().setText( name );
				save( file );
			}
			else
				close( file );
		} );
		// Stays disabled until `set` enables it for a save request.
		this.contents.getNewFolderPopup().setEnabled( false );
		this.contents.getNewFolder().addActionListener( ev ->
		{
			new AskNewFolderName( name ->
			{
				// The new folder is created inside the folder currently typed; the list refreshes
				// only if the folder exists afterwards.
				final File file = new File( this.contents.getFolder().getText(), name );
				FileUtils.mkdirs( file );
				if( !file.exists() )
					this.tool.getHud().show( TTxt.failToCreateX.get( file.getPath() ) );
				else
					updateFiles();
			} ).run( this.tool );
		} );
		this.contents.getNewFile().addChangeListener( ev -> syncSave() );
		this.contents.getNewFileSave().addActionListener( ev ->
			save( new File( this.contents.getFolder().getText(), this.contents.getNewFile().getFullText() ) ) );
		this.contents.getDrivesToogle().init( this.tool );
		final String homePath = this.tool.getPlatform().getHomeDirectory().getAbsolutePath();
		this.contents.getFolder().setText( homePath );
		updateDrives();
		updateFiles();
	}
	
	/**
	 * An empty name is ignored, keeping the field's current text; `setOpenFolder` below follows
	 * the same rule.
	 */
	public final void setSaveFile( String saveFile )
	{
		if( saveFile.length() == 0 )
			return;
		this.contents.getNewFile().setText( saveFile );
	}
	
	public final String getOpenFolder()
	{
		return this.contents.getFolder().getText();
	}
	public final void setOpenFolder( String openFolder )
	{
		if( openFolder.length() == 0 )
			return;
		this.contents.getFolder().setText( openFolder );
	}
	
	public final String getOpenFilter()
	{
		return this.contents.getFileFilter().getText();
	}
	public final void setOpenFilter( String openFilter )
	{
		this.contents.getFileFilter().setText( openFilter );
	}
	
	public final Predicate<File> getSelectedFileFilter()
	{
		return this.contents.getFileFilters().getSelectedElement();
	}
	
	public final boolean isActive()
	{
		return this.callback != null;
	}
	
	/**
	 * Configures one request: filters given means combo mode, otherwise the typed-filter field is
	 * shown. Without filters, `openFilter` replaces the typed text when not null; otherwise the
	 * text is cleared only if the field is currently read-only, so an editable field keeps what
	 * the user typed. Open is shown only in folder mode, and save mode shows the name panel and
	 * enables new-folder.
	 */
	public final void set( IAnswer<File> callback, List<Predicate<File>> allFilters, Predicate<File> selectedFilter, String openFilter, boolean allowChangeOpenFilter, boolean openFolder, boolean openFolderEmpty, boolean saveFile, Object message )
	{
		this.callback = callback;
		this.openFolder = openFolder;
		this.openFolderEmpty = openFolderEmpty;
		this.saveFile = saveFile;
		this.contents.getMessage().setTextObject( message );
		this.contents.getMessage().setVisible( message != null );
		final boolean hasFilters = allFilters != null && !allFilters.isEmpty();
		this.contents.getFileFilters().setVisible( hasFilters );
		this.contents.getFileFilter().setVisible( !hasFilters );
		if( hasFilters )
		{
			this.contents.getFileFilters().setElements( allFilters );
			this.contents.getFileFilters().setSelectedElement( selectedFilter );
		}
		else
		{
			if( openFilter != null )
				this.contents.getFileFilter().setText( openFilter );
			else if( !this.contents.getFileFilter().isEditable() )
				this.contents.getFileFilter().setText( null );
			this.contents.getFileFilter().setEditable( allowChangeOpenFilter );
		}
		final Label open = this.contents.getOpen();
		open.setVisible( openFolder );
		open.setEnabled( true );
		if( openFolder )
			open.setTextObject( TTxt.open );
		else
			open.setTextObject( TTxt.browseFS );
		this.contents.getNewFolderPopup().setEnabled( saveFile );
		this.contents.getNewFilePanel().setVisible( saveFile );
		if( saveFile )
			syncSave();
		// The panel is shown before the appender and list are updated, which both read the combo's
		// visibility.
		this.contents.setVisible( true );
		syncAppender();
		updateFiles();
	}
	
	/**
	 * A null file reports a cancel; the callback is cleared afterwards either way, so `isActive`
	 * turns false and a later close does not report again.
	 */
	private void close( File file )
	{
		if( this.callback != null )
		{
			if( file != null )
				this.callback.onValid( file );
			else
				this.callback.onCancel();
		}
		this.callback = null;
		this.contents.setVisible( false );
	}
	
	private void save( File file )
	{
		// An existing file needs a confirmation before it is returned; a new file is returned at
		// once.
		if( file.exists() )
			this.tool.getHud().ask( value -> close( file ), TTxt.eraseFile );
		else
			close( file );
	}
	
	private void updateDrives()
	{
		final Array<FileElement> elements = new Array<>();
		final IPlatform platform = this.tool.getPlatform();
		for( final File file : File.listRoots() )
		{
			String name = file.getPath();
			// The last character of a root path longer than one character is dropped, so a root
			// written "C:\" shows as "C:" while "/" stays as is.
			if( name.length() > 1 )
				name = name.substring( 0, name.length() - 1 );
			platform.getSystemDisplayName( file );
			final String type    = platform.getSystemTypeDescription( file );
			if( type != null )
				name += " "+type;
			elements.add( new FileElement( file, name ) );
		}
		this.contents.getDrives().setElements( elements );
		// The drive selector is shown only when there is more than one root.
		this.contents.getDrivesToogle().setVisible( elements.size() > 1 );
	}
	
	/**
	 * When a refresh is already running, it is invalidated instead of queued again. The running
	 * task is then expected to recompute with the latest inputs. The check and the invalidation
	 * hold the task, as its end does, so the task cannot end in between and drop the refresh.
	 */
	private void updateFiles()
	{
		final IWorker worker = IxleDex.get().requestWorker();
		synchronized( this.updateFileTask )
		{
			if( this.updateFileTask.isComputing() )
				this.updateFileTask.invalidate();
			else
				worker.queue( this.updateFileTask );
		}
	}
	
	private void syncSave()
	{
		// Save is enabled only when the name field has text, the combined path is not an existing
		// directory, and in combo mode the selected filter accepts that path; for example, a "png"
		// extension filter accepts ".../img.png" but rejects ".../img".
		final File viewedFolder = new File( this.contents.getFolder().getText(), this.contents.getNewFile().getFullText() );
		boolean enabled = !viewedFolder.isDirectory() && this.contents.getNewFile().getText() != null && !this.contents.getNewFile().getText().isEmpty();
		final Predicate<File> fileSelectedFilter = this.contents.getFileFilters().getSelectedElement();
		if( enabled && this.contents.getFileFilters().isVisibleHerited() && fileSelectedFilter != null )
			enabled &= fileSelectedFilter.test( viewedFolder );
		this.contents.getNewFileSave().setEnabled( enabled );
	}
	
	/**
	 * An appender is set only for a save request whose combo shows an extension filter; for
	 * example, extension "png" gives ".png", and any other case sets null.
	 */
	private void syncAppender()
	{
		String appender = null;
		Predicate<File> fileSelectedFilter;
		if( this.saveFile && this.contents.getFileFilters().isVisibleHerited() )
		{
			fileSelectedFilter = this.contents.getFileFilters().getSelectedElement();
			if( fileSelectedFilter instanceof FileFilterWithExtension )
				appender = "."+((FileFilterWithExtension)fileSelectedFilter).getExtension();
		}
		this.contents.getNewFile().setAppender( appender );
	}
}

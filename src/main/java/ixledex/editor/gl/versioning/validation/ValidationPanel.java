/*
 * Lets the user put a named tag with a message on the repository's head version, but only while
 * the project's current revision is a commit. init and the HistoryTags and HistoryCurrentVersion
 * notifications run syncValidation, which calls syncTag, which calls syncTagValidity. That last
 * step enables the ok button only when both the tag name and the message pass their checks.
 * Clicking ok runs createOrEditTag, which replaces any tag already on head with the entered name
 * and message.
 */
package ixledex.editor.gl.versioning.validation;

import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.version.Repository;
import ixledex.editor.version.Revision;
import ixledex.editor.version.Version;
import ixledex.editor.version.VersionTag;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml(value = "/ixledex/editor/gl/versioning/validation/validation-panel.ui.xml")
public class ValidationPanel extends Panel implements Notifier.IProjectListener
{
	@BindToName("validation-info")
	private Label info;

	@BindToName("validation-message")
	private TextField message;

	@BindToName("validation-messagelabel")
	private Label messagelabel;

	@BindToName("validation-ok")
	private Label ok;

	@BindToName("validation-okresult")
	private Label okresult;

	@BindToName("validation-panel")
	private Panel panel;

	@BindToName("validation-tag")
	private TextField tag;

	@BindToName("validation-tagexist")
	private Label tagexist;

	@BindToName("validation-taglabel")
	private Label taglabel;

	private WorldEditorModule tool;

	@BindToName("validation-version")
	private TextField version;

	@BindToName("validation-versionlabel")
	private Label versionlabel;

	@BindToName("validation-why")
	private Label why;



	/**
	 * Syncs before subscribing, so the panel matches the open project, or the lack of one, at
	 * once.
	 */
	public final void init( WorldEditorModule tool )
	{
		this.tool = tool;
		syncValidation();
		tool.getNotifier().addProjectListener( this );
	}



	@Override
	public void onProjectStateChanged( Notifier.ProjectState state )
	{
		switch( state )
		{
			// A change to the tag list or to the current version can change both whether the
			// revision is a commit and which tag sits on head, so both run the full sync.
			case HistoryTags:
			case HistoryCurrentVersion:
				syncValidation();
				break;

			default:
				break;
		}
	}



	/**
	 * With a project, the must-commit notice shows only when the revision is not a commit, and the
	 * inner panel is enabled only for commits. Without a project the notice is hidden, the inner
	 * panel is disabled and the version is cleared. In either case the outer panel is enabled only
	 * when a project exists, and the tag fields are then refreshed.
	 */
	private void syncValidation()
	{
		boolean N_N;
		Project project;
		Revision rev;

		project = tool.getProject();
		N_N = project != null;
		if( N_N )
		{
			rev = project.getVersioning().getRevision();
			N_N = rev.isCommit();
			info.setVisible( !N_N );
			panel.setEnabled( N_N );
			version.setText( rev.toString() );
		}
		else
		{
			info.setVisible( false );
			panel.setEnabled( false );
			version.setText( null );
		}

		setEnabled( project != null );
		syncTag();
	}



	/**
	 * For a commit, the fields are filled from the tag on head if there is one and the button
	 * reads edit; if there is none they are cleared and the button reads create. For anything else
	 * the fields are cleared and the button has no text.
	 */
	private void syncTag()
	{
		boolean N_N;
		Project project;
		Revision rev;
		Repository repo;
		String head;

		project = tool.getProject();
		N_N = project != null;
		rev = N_N ? project.getVersioning().getRevision() : null;

		if( N_N )
			N_N = rev.isCommit();

		if( N_N )
		{
			repo = project.getRepository();
			// A null result means head has no tag, which selects the create branch.
			head = repo.getTagAtVersion( repo.getVersionOnHead() );
			if( head != null )
			{
				tag.setText( head );
				message.setText( repo.getTagMessage( head ) );
				ok.setTextObject( WorldEditorTxt.tagEdit );
			}
			else
			{
				tag.setText( null );
				message.setText( null );
				ok.setTextObject( WorldEditorTxt.tagCreate );
			}
		}
		else
		{
			tag.setText( null );
			message.setText( null );
			ok.setTextObject( null );
		}

		syncTagValidity();
	}



	/**
	 * &= does not short-circuit, so the message is checked even when the name has already failed;
	 * the button is enabled only if both checks pass.
	 */
	private void syncTagValidity()
	{
		boolean valid;

		valid = isTagValid();
		valid &= isTagMessageValid();
		ok.setEnabled( valid );
	}



	/**
	 * Normalises the name with fixTagName and writes it back into the field. A null or empty name
	 * is invalid. A name that already exists is valid only when it points at the head version, for
	 * example re-saving the tag that is already on head. The duplicate warning shows only for a
	 * non-empty name used on another version.
	 */
	private boolean isTagValid()
	{
		boolean valid;
		String name;
		Repository repo;
		VersionTag version;

		name = tag.getText();
		if( name != null )
		{
			name = Repository.fixTagName( name );
			tag.setText( name );
		}

		valid = name != null;
		if( valid )
			valid = name.length() > 0;

		if( valid )
		{
			repo = tool.getProject().getRepository();
			version = repo.getTagVersion( name );
			valid = version == null;
			if( version != null )
				valid = version.version == repo.getVersionOnHead();
			tagexist.setVisible( !valid );
		}
		else
		{
			// valid is false here, so an empty name always hides the duplicate warning.
			tagexist.setVisible( valid );
		}

		return valid;
	}



	/**
	 * The message must be non-null and non-empty.
	 */
	private boolean isTagMessageValid()
	{
		boolean valid;
		String m;

		m = message.getText();
		valid = m != null;
		if( valid )
			valid = m.length() > 0;
		return valid;
	}



	/**
	 * Throws IllegalStateException if the revision is a snapshot or is not identical to head, so
	 * only the head commit can be tagged. Any tag already on head is deleted first, so head ends
	 * up with just the new one. The result text says edited or created.
	 */
	private void createOrEditTag()
	{
		boolean edit;
		String tag, msg, tag2;
		Project project;
		Repository repo;
		Revision rev;
		Version version;

		tag = this.tag.getText();
		msg = message.getText();
		project = tool.getProject();
		repo = project.getRepository();
		rev = project.getVersioning().getRevision();
		if( rev.isSnapshot() )
			throw new IllegalStateException();

		version = repo.getVersionOnHead();
		if( !rev.isIdentical( version ) )
			throw new IllegalStateException();

		tag2 = repo.getTagAtVersion( version );

		edit = tag2 != null;
		if( edit )
			project.getRepository().tagDelete( tag2 );
		project.getRepository().tagCreateOrEdit( version, tag, msg );

		okresult.setTextObject( edit ? WorldEditorTxt.tagEdited.get( tag ) : WorldEditorTxt.tagCreated.get( tag ) );
	}



	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo( this );

		why.setTextObject( WorldEditorTxt.validationWhy );
		versionlabel.setTextObject( WorldEditorTxt.version );
		info.setTextObject( WorldEditorTxt.validationMustCommit );
		taglabel.setTextObject( WorldEditorTxt.tag );
		tagexist.setTextObject( WorldEditorTxt.tagExist );
		messagelabel.setTextObject( TTxt.message );

		// Each edit to the tag name or the message rechecks validity and clears the result text
		// left by the last ok.
		tag.addChangeListener( ( x ) ->
		{
			if( tag.isValueAdjusting() )
			{
				syncTagValidity();
				okresult.setText( null );
			}
		} );

		message.addChangeListener( ( x ) ->
		{
			if( message.isValueAdjusting() )
			{
				syncTagValidity();
				okresult.setText( null );
			}
		} );

		ok.addActionListener( ( x ) ->
			createOrEditTag()
		);
	}
}

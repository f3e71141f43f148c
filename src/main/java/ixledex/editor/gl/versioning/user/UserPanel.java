/*
 * Shows the current user's name and email in two text fields and writes the user's edits straight
 * back into that user object. The fields are set only when the widgets are bound in
 * widgetAutoInit, so binding has to happen before init, which calls syncUser. After init, settings
 * notifications of kind User refresh the fields, and opening a project asks for the user when the
 * current one is not valid.
 */
package ixledex.editor.gl.versioning.user;

import ixledex.editor.Notifier;
import ixledex.editor.User;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml(value = "/ixledex/editor/gl/versioning/user/user-panel.ui.xml")
public class UserPanel extends Panel implements Notifier.ISettingsListener, Notifier.IProjectListener
{
	@BindToName("user-commiterlabel")
	private Label commiterinfo;

	@BindToName("user-commiterlabel2")
	private Label commiterinfoNote;

	private WorldEditorModule tool;

	@BindToName("user-useremail")
	private TextField useremail;

	@BindToName("user-useremaillabel")
	private Label useremaillabel;

	@BindToName("user-username")
	private TextField username;

	@BindToName("user-usernamelabel")
	private Label usernamelabel;



	/**
	 * Fills the fields before subscribing, so the panel shows the current user right away rather
	 * than waiting for the first notification; tool must be non-null.
	 */
	public final void init( WorldEditorModule tool )
	{
		this.tool = tool;
		syncUser();

		tool.getNotifier().addSettingsListener( this );
		tool.getNotifier().addProjectListener( this );
	}



	@Override
	public void onSettingsStateChanged( Notifier.SettingsState state )
	{
		switch( state )
		{
			// Only a User settings change reloads the fields; all other settings states are
			// ignored.
			case User:
				syncUser();
				break;

			default:
				break;
		}
	}



	@Override
	public void onProjectStateChanged( Notifier.ProjectState state )
	{
		switch( state )
		{
			// Opening a project with a user that fails isValid makes the module's actions request
			// user details.
			case Opened:
				if( !tool.getUser().isValid() )
					tool.getActions().requestUser();
				break;

			default:
				break;
		}
	}



	/**
	 * A null user clears both fields and disables the whole panel; otherwise both fields are
	 * filled and the panel is enabled.
	 */
	private void syncUser()
	{
		boolean N_N;
		User user;

		user = tool.getUser();
		N_N = user != null;
		username.setText( N_N ? user.getUserName() : null );
		useremail.setText( N_N ? user.getUserEmail() : null );
		setEnabled( N_N );
	}



	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo( this );
		commiterinfo.setTextObject( WorldEditorTxt.committerInfo );
		commiterinfoNote.setTextObject( WorldEditorTxt.committerInfoNote );
		usernamelabel.setTextObject( WorldEditorTxt.committerName );
		useremaillabel.setTextObject( WorldEditorTxt.committerEmail );

		// Only changes reported while the value is adjusting are copied into the user, once per
		// change, so the user object follows the text as it is typed.
		username.addChangeListener( ( x ) ->
		{
			User user;
			String name;

			if( username.isValueAdjusting() )
			{
				name = username.getText();
				user = tool.getUser();
				user.setUserName( name );
			}
		} );

		useremail.addChangeListener( ( x ) ->
		{
			User user;
			String email;

			if( useremail.isValueAdjusting() )
			{
				email = useremail.getText();
				user = tool.getUser();
				user.setUserEmail( email );
			}
		} );
	}
}

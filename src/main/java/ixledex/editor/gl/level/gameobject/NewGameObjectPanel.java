/*
 * Shows a message-box panel for picking a game object's name and parent, and reports the result
 * through an IAnswer callback. Each static entry point reads the panel from its UI XML, calls the
 * private init with the settings and an optional parent filter, then shows it on the tool's hud.
 * Every name or parent change runs update, which rebuilds the edited settings from the widgets and
 * sets the check button, error label and Ok validity. When the user chooses, apply runs update
 * once more and passes either the settings or a cancel to the callback.
 */
package ixledex.editor.gl.level.gameobject;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.Level;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.function.Predicate;

/**
 * {@link MessageBox} {@link Hud.MessageBoxContent} of a new game object.<br>
 * See {@link #newGameObject(WorldEditorModule, Level, GameObjectSettings, IAnswer)}.
 */
@WidgetXml("/ixledex/editor/gl/level/gameobject/newgameobject-panel.ui.xml")
public class NewGameObjectPanel extends Hud.MessageBoxContent implements ChangeListener {

	/**
	 * Mutable parent-and-name pair that the panel edits and hands to the callback; the parent may
	 * be null.
	 */
	public static class GameObjectSettings {

		public GameObjectAsset parent; 
		public String name;

		public GameObjectSettings(GameObjectAsset parent, String name) {
			this.parent = parent;
			this.name = name;
		}
		@Override
		public GameObjectSettings clone() {
			// Copies only the two references, so the parent asset object is shared with the
			// source.
			return new GameObjectSettings(parent, name);
		}
		/** @return true if a name is set. */
		boolean isValid() {
			// Only the name is checked; a null parent still counts as valid.
			return name != null;
		}
	}

	/**
	 * Create a new {@link GameObjectSettings}.<br>
	 * Waits for the user to type settings into the ui.<br>
	 * The resulting {@link GameObjectSettings} or a cancel is passed to the callback.
	 */
	public static void newGameObject(WorldEditorModule module, Level level,
			GameObjectSettings settings, IAnswer<GameObjectSettings> callback){

		PluginTool tool = module.getTool();
		NewGameObjectPanel newPanel = UiReader.uiRead(module,  NewGameObjectPanel.class, true);
		// Passes no parent filter and leaves the name editable, unlike the two edit entry points.
		newPanel.init(module, level, null, settings, callback);
		tool.getHud().showMessageBoxContent(newPanel);

	}

	public static void editGameObject(WorldEditorModule module, Level level, GameObjectAsset gameObjectAsset,
			IAnswer<GameObjectSettings> callback) {

		GameObjectSettings settings = new GameObjectSettings(gameObjectAsset.getParent(), gameObjectAsset.getName());
		// Keeps the edited asset out of the parent choices, so it cannot be picked as its own
		// parent.
		Predicate<GameObjectAsset> filter = new Predicate<GameObjectAsset>() {
			@Override public boolean test(GameObjectAsset t) {
				return t != gameObjectAsset;
			}
		};

		PluginTool tool = module.getTool();
		NewGameObjectPanel newPanel = UiReader.uiRead(module,  NewGameObjectPanel.class, true);
		newPanel.init(module, level, filter, settings, callback);
		// With the name read-only, update takes the field text unchanged and treats it as valid
		// without checking availability.
		newPanel.name.setEditable(false);
		newPanel.check.setVisible(false);
		tool.getHud().showMessageBoxContent(newPanel);
	}

	public static void editGameObjects(WorldEditorModule module, Level level, Array<GameObjectAsset> gameObjectAssets,
			IAnswer<GameObjectSettings> callback) {
		// Because the name field is made read-only below, update copies this placeholder into
		// settings.name, so isValid is true and the callback receives it together with the chosen
		// parent.
		GameObjectSettings settings = new GameObjectSettings(null, "<selection>");
		// Every selected asset is excluded from the parent choices.
		Predicate<GameObjectAsset> filter = new Predicate<GameObjectAsset>() {
			@Override public boolean test(GameObjectAsset t) {
				return !gameObjectAssets.contains(t);
			}
		};

		PluginTool tool = module.getTool();
		NewGameObjectPanel newPanel = UiReader.uiRead(module,  NewGameObjectPanel.class, true);
		newPanel.init(module, level, filter, settings, callback);
		newPanel.name.setEditable(false);
		newPanel.check.setVisible(false);
		tool.getHud().showMessageBoxContent(newPanel);
	}

	/**
	 * Select Ok and Cancel button in the messagebox.
	 */
	@Override public MessageBox.MessageType getMessageType() {
		return MessageBox.MessageType.OkCancel;
	}

	@BindToName("newgameobject-namelabel")
	private Label namelabel;
	@BindToName("newgameobject-parentlabel")
	private Label parentlabel;
	@BindToName("newgameobject-name")
	private TextField name;
	@BindToName("newgameobject-parent")
	private GameObjectWidget parent;
	@BindToName("newgameobject-error")
	private Label error;
	@BindToName("newgameobject-check")
	private CheckButton check;
	private Level level;
	private GameObjectSettings settings;
	private IAnswer<GameObjectSettings> callback;
	private MessageBox box;

	public NewGameObjectPanel() {
		super();
	}

	/**
	 * @param filter filter of the selectable parent game objects
	 * @param settings initial settings, a clone of them is edited
	 */
	private void init(WorldEditorModule module, Level level, Predicate<GameObjectAsset> filter, GameObjectSettings settings, IAnswer<GameObjectSettings> callback) {
		this.level = level;
		// The panel edits a clone, so the caller's object keeps its values and the callback
		// receives the clone.
		this.settings = settings.clone();
		this.callback = callback;

		// init text field
		name.setText(settings.name);

		// init widget
		parent.setFilter(filter);
		parent.init(module, level, true);
		parent.set(settings.parent);
		
		// The box is still null at this point, so no validity is pushed; init(MessageBox) runs
		// update again once the box exists.
		update();
	}

	@Override public void init(MessageBox box){
		this.box = box;
		update();
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		update();
	}

	private void update() {
		boolean nameValid;
		// update settings
		if (name.isEditable()) {
			String text = name.getText();
			String settingsName = text.trim();
			if(settingsName.length() == 0)
				settingsName = null;
			// Example: "  Tree " trims to "Tree" and is checked for availability; "   " trims to
			// empty and becomes null, and because settings.name is null on either outcome, Ok
			// stays disabled.
			nameValid = level.isGameObjectNameAvailable(settingsName);
			check.setSelected(nameValid);
			settings.name = nameValid ? settingsName : null;
			
			// Writes the trimmed text back into the field, so stray spaces vanish once the edit
			// ends. If the name was empty, settingsName is null and setText(null) is used.
			if (!text.equals(settingsName))
				name.setText(settingsName);
		}
		else {
			nameValid = true;
			settings.name = name.getText();
		}
		settings.parent = parent.get();
		
		// The error label is checked for null before use; without it, only the check button and
		// box validity show the name state.
		if (error != null) {
			if (nameValid)
				error.setText(null);
			else
				error.setText(WorldEditorTxt.nameInvalid.get());
		}

		// Parent is not part of validity, so Ok is enabled only when a name is set.
		boolean valid = settings.isValid();
		if(box != null)
			box.setValid(valid);
	}

	@Override public boolean onChoose(MessageBox.MessageType mtype, MessageBox.MessageResult option) {
		// Yes hands over the settings if they are valid, No always cancels, and any other result
		// throws.
		switch(option) {
		case Yes: apply(true); break;
		case No: apply(false); break;
		default: throw new IllegalStateException();
		}
		return true;
	}

	private void apply(boolean validSettings) {
		// Re-reads the widgets first, so the callback sees the latest text and parent even without
		// a preceding change event.
		update();
		if(validSettings && settings != null && settings.isValid())
			callback.onValid(settings);
		else
			callback.onCancel();
	}

	@BindAutoInit public final void widgetAutoInit() {

		// Binding fills the named widget fields, which the lines below dereference.
		bindTo(this);

		namelabel.setTextObject(TTxt.name);
		parentlabel.setTextObject(TTxt.parent);

		// Both listeners route to stateChanged, which calls update on every name or parent edit.
		name.addChangeListener(this);
		parent.addChangeListener(this);
	}

}

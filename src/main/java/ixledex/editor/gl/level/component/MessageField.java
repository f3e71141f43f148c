/*
 * Edits a Message field as a list of rows, each pairing a game object with a function name. The
 * editor value is an array of MessageReceiverAsset. initField turns that array into a runtime
 * Message by resolving each entry's game object and collecting every component that has a method
 * of that name. MessageWidget owns one MessageReceiverHandler per row and rebuilds all rows
 * through init whenever a row is added or removed. Row edits go to MessageWidget, which stores
 * only complete entries as the editor value, reruns initField and wraps the change in beforeChange
 * and afterChange.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.MessageReceiverAsset;
import ixledex.editor.gl.level.gameobject.GameObjectWidget;

import com.ixledex.gamekit.Message;
import com.ixledex.gamekit.MessageReceiver;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.util.Objects;

final class MessageField implements IFieldEditor {

	/**
	 * Caps the number of rows. The add button's grid row of -16 differs from every receiver row,
	 * because rows use -index with index below 16.
	 */
	static final private int MAX_NUM_RECEVIERS = 16;
	private final FieldEditContext<Message> field;
	
	/**
	 * Assigned in createWidget, and onExternalSet dereferences it, so onExternalSet must not run
	 * before createWidget.
	 */
	private MessageWidget messageWidget;

	
	public MessageField(FieldEditContext<Message> field) {
		this.field = field;
	}
	
	@Override
	public void initField() {
		// Without a stored editor value, the runtime field keeps whatever value it already holds.
		if (field.hasEditorFieldValue()) {
			MessageReceiverAsset[] receivers = (MessageReceiverAsset[]) field.getEditorFieldValue();
			field.setFieldValue(createMessage(receivers));
		}
	}

	/**
	 * Receiver assets store a root asset, which is mapped through the edited game object to its
	 * instance. The result can be null, and createMessage skips entries that resolve to null.
	 */
	private GameObjectAsset getReceiverGameObject(MessageReceiverAsset receiver) {
		GameObjectAsset receiverRootAsset = receiver.getGameObject();
		return field.getGameObject().getGameObjectInstance(receiverRootAsset);
	}
	
	/**
	 * Returns null both for a null array and when no component matches, so an empty Message is
	 * never built. Example: entry one names "open" on an object with three components, one of
	 * which declares open; entry two has a null name. The result is one MessageReceiver.
	 */
	private Message createMessage(MessageReceiverAsset[] receivers) {
		if (receivers == null) {
			return null;
		}
		
		Array<MessageReceiver> receiversNow = new Array<MessageReceiver>();
		
		for (MessageReceiverAsset receiverInfo : receivers) {
			GameObjectAsset receiver = getReceiverGameObject(receiverInfo);
			String name = receiverInfo.getFunctionName();

			if (receiver != null && name != null) {	
				
				// Every component of the receiver is probed, so several components declaring the
				// same name all receive the message.
				for (ComponentAsset c : receiver.getComponents()) {
					IComponent component = receiver.getComponentOrScript(c);
									
					try {
						// only components that declare the named function receive the message
						Reflection.getMethod(component.getClass(), name);
						receiversNow.add(new MessageReceiver(component, name));
					} catch (NoSuchMethodException exc) {
						continue;
					}
				}
			}
		}
			
		if (receiversNow.isEmpty()) {
			return null;
		} else {
			MessageReceiver[] rcvArray = new MessageReceiver[receiversNow.size()];
			receiversNow.toArray(rcvArray);
			return new Message(rcvArray);
		}
	}
	
	@Override
	public Widget createWidget() {
		// The widget must exist before onExternalSet fills its rows.
		messageWidget = new MessageWidget();
		onExternalSet();
		return messageWidget;
	}

	@Override
	public void onExternalSet() {
		MessageReceiverAsset[] receiversVal = (MessageReceiverAsset[]) field.getEditorFieldValue();
		// A missing or empty value still shows one blank row for the user to fill.
		if (receiversVal == null || receiversVal.length == 0) {
			receiversVal = new MessageReceiverAsset[] {new MessageReceiverAsset()};
		}
		messageWidget.init(receiversVal);
	}
	
	@Override
	public void destroy(IGLApi api) {
		
	}

	class MessageWidget extends Panel {
	
		/**
		 * Kept in row order, where the handler at index i was laid out at grid row -i.
		 */
		final Array<MessageReceiverHandler> handlers = new Array<MessageReceiverHandler>();
		
		MessageWidget() {
			Label add = new Label();
			add.setStyle("labelWithButton-default");
			add.setText("+");
			add.addActionListener((e) -> {
				// Clicks beyond the cap are ignored.
				if (getNumReceivers() < MAX_NUM_RECEVIERS) {
					addReceiver();
				}
			});
			Constraint addPos = add.getConstraint();
			addPos.gridWidth = 3;
			addPos.gridY = -MAX_NUM_RECEVIERS;
			addPos.fillWidth = true;
			addPos.fillHeight = true;
			
			setInsets(0, 0, 0, 0);
			setLayout(new GridLayout());
			add(add);
		}
		
		/**
		 * Removes the three widgets of every existing row before building fresh handlers, so rows
		 * never duplicate while the add button stays. Each new handler clones its entry, so the
		 * passed array is not changed by later edits.
		 */
		final void init(MessageReceiverAsset[] receivers) {
			for (MessageReceiverHandler handler : handlers) {
				remove(handler.gameObject);
				remove(handler.name);
				remove(handler.remove);
			}
			
			handlers.clear();
			
			for (int i = 0; i < receivers.length; ++i) {
				MessageReceiverAsset receiver = receivers[i];
				MessageReceiverHandler handler = new MessageReceiverHandler(this, receiver, i);
				add(handler.gameObject);
				add(handler.name);
				add(handler.remove);
				
				handlers.add(handler);
			}
		}
	
		final int getNumReceivers() {
			return handlers.size();
		}
		
		final void addReceiver() {
			// Copies the rows' current entries, including incomplete ones, and appends a blank
			// entry. Nothing is written to the field, because a blank entry would be filtered out
			// anyway.
			MessageReceiverAsset[] receivers = new MessageReceiverAsset[getNumReceivers() + 1];
			
			for (int i = 0; i < receivers.length - 1; ++i) {
				receivers[i] = handlers.get(i).receiver;
			}
			receivers[receivers.length - 1] = new MessageReceiverAsset();
			
			init(receivers);
		}
		
		final void removeReceiver(MessageReceiverAsset receiver) {
			// Computed before the row is dropped. Only removing a complete entry changes the
			// stored value, since getReceivers already omits incomplete ones.
			boolean isChanged = receiver.getGameObject() != null && receiver.getFunctionName() != null;

			Array<MessageReceiverAsset> receivers = new Array<MessageReceiverAsset>();
			for (int i = 0; i < getNumReceivers(); ++i) {
				MessageReceiverHandler handler = handlers.get(i);
				// Compares by identity, so the caller must pass the handler's own clone, as the
				// remove button does.
				if (handler.receiver != receiver) {
					receivers.add(handler.receiver);
				}
			}

			MessageReceiverAsset[] receiversArray = new MessageReceiverAsset[receivers.size()];
			receivers.toArray(receiversArray);
			
			init(receiversArray);
			
			if (isChanged) {
				setReceivers();
			}
		}
		
		/**
		 * Stores the complete entries and rebuilds the runtime Message from them between the
		 * change notifications.
		 */
		final void setReceivers() {
			field.beforeChange();
			field.setEditorFieldValue(getReceivers());
			initField();
			field.afterChange();
		}
		
		final void setGameObject(MessageReceiverAsset receiver, GameObjectAsset g) {
			if (g != receiver.getGameObject() && g != getReceiverGameObject(receiver)) {
				field.beforeChange();
				
				// Mutates the row's clone in place, so the getReceivers call right after already
				// sees the new game object.
				receiver.setGameObject(g);
				field.setEditorFieldValue(getReceivers());
				initField();
			
				field.afterChange();
			}
		}
		
		final void setFunctionName(MessageReceiverAsset receiver, String name) {
			// Objects.equals treats two nulls as equal, so clearing an already empty name records
			// no change.
			if (!Objects.equals(name, receiver.getFunctionName())) {
				field.beforeChange();
				
				receiver.setFunctionName(name);
				field.setEditorFieldValue(getReceivers());
				initField();
				
				field.afterChange();
			}
		}
		
		/**
		 * Keeps only entries with both a game object and a function name, and blank rows exist
		 * only in the widget. Example: rows (A, "open"), (null, "x") and (B, null) yield one
		 * entry.
		 */
		private MessageReceiverAsset[] getReceivers() {
			Array<MessageReceiverAsset> receivers = new Array<MessageReceiverAsset>();
			for (int i = 0; i < getNumReceivers(); ++i) {
				MessageReceiverHandler handler = handlers.get(i);
				if (handler.receiver.getGameObject() != null && handler.receiver.getFunctionName() != null) {
					receivers.add(handler.receiver);
				}
			}
			
			MessageReceiverAsset[] receiversArray = new MessageReceiverAsset[receivers.size()];
			receivers.toArray(receiversArray);
			return receiversArray;
		}
	}

	/**
	 * One row of three widgets (game object picker, name field, remove button) that edits a
	 * private clone of a receiver entry.
	 */
	class MessageReceiverHandler {

		final MessageReceiverAsset receiver;
		final MessageWidget message;
		
		final GameObjectWidget gameObject;
		final TextField name; 
		final Label remove;
		
		MessageReceiverHandler(MessageWidget message, MessageReceiverAsset receiver, int index) {
			this.message = message;
			// The clone gives the row its own entry to mutate. removeReceiver later matches rows
			// by this clone's identity.
			this.receiver = receiver.clone();
			
			gameObject = new GameObjectWidget();
			gameObject.init(field.getWorldEditorModule(), field.getWorldEditorModule().getEditLevel(), true);
			// Shows the resolved instance rather than the stored root asset.
			gameObject.set(getReceiverGameObject(this.receiver));
			gameObject.addChangeListener((e) -> {
				// Forwards only changes reported while the widget is value-adjusting.
				if (gameObject.isValueAdjusting()) {
					GameObjectAsset g = gameObject.get();
					message.setGameObject(MessageReceiverHandler.this.receiver, g);
				}
			});
			Constraint gameObjectPos = gameObject.getConstraint();
			// Row i sits at grid row -i, with the name field in column 1 and the remove button in
			// column 2.
			gameObjectPos.gridY = -index;
			gameObjectPos.weightX = 1;
			gameObjectPos.fillWidth = true;

			name = new TextField();
			name.setText(MessageReceiverHandler.this.receiver.getFunctionName());
			name.setDelayEvents(true);
			name.addChangeListener((e) -> {
				if (name.isValueAdjusting()) {
					message.setFunctionName(MessageReceiverHandler.this.receiver, name.getText());
				}
			});
			Constraint namePos = name.getConstraint();
			namePos.gridX = 1;
			namePos.gridY = -index;
			namePos.fillWidth = true;
			namePos.weightX = 1;
			name.setAutoPackWidth(true);
			
			remove = new Label();
			remove.setStyle("labelWithButton-default");
			remove.setText("-");
			remove.addActionListener((e) -> {
				// The last row is never removed. It is cleared instead, each clearing call may
				// record its own change, and the widgets are reset by hand because no rebuild
				// happens.
				if (message.getNumReceivers() > 1) {
					message.removeReceiver(MessageReceiverHandler.this.receiver);
				} else {
					message.setGameObject(MessageReceiverHandler.this.receiver, null);
					message.setFunctionName(MessageReceiverHandler.this.receiver, null);
					gameObject.set(null);
					name.setText(null);
				}
			});
			Constraint removePos = remove.getConstraint();
			removePos.gridX = 2;
			removePos.gridY = -index;
			removePos.fillWidth = true;
			removePos.fillHeight = true;
		}
	}
}

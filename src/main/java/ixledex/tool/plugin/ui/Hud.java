/*
 * Puts the plugin's user-facing prompts behind one object: message boxes, yes/no questions, text
 * and choice input, error reports, settings-aware named dialogs, and the file browser used to open
 * folders, open files and pick save targets. Callback-style methods take an IAnswer and turn
 * MessageBox results into onValid or onCancel calls through callbackToMessage. Each Blocking
 * variant passes an AnswerSync instead and then reads it with get or isValid. Every file and
 * folder method reconfigures the one FileBrowserComponent given at construction and then adds its
 * contents as a dialog on the tool's UI, so these calls share that browser's state, including its
 * current folder.
 */
package ixledex.tool.plugin.ui;

import ixledex.tool.api.AnswerSync;
import ixledex.tool.api.IAnswer;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.settings.Settings;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.plugin.ui.component.browser.FileFilterWithExtension;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.plugin.ui.popup.MessageBox.MessageCallback;
import ixledex.tool.plugin.ui.popup.MessageBox.MessageType;

import com.ixledex.io.log.Log;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

public class Hud{
	private final PluginTool tool;
	/**
	 * The one browser every open and save method reuses; each of those calls rewrites its
	 * configuration through set before showing it.
	 */
	private final FileBrowserComponent fileBrowserComponent;

	public Hud(PluginTool tool, FileBrowserComponent fileBrowserComponent){
		this.tool = tool;
		this.fileBrowserComponent = fileBrowserComponent;
	}

	public FileBrowserComponent getFileBrowserComponent(){
		return fileBrowserComponent;
	}

	/**
	 * Maps a MessageBox result onto an IAnswer: Yes calls onValid with null, No calls onCancel,
	 * and any other result throws a RuntimeException. A null answer yields a null callback for
	 * MessageBox; otherwise the callback always returns true.
	 */
	private static MessageCallback callbackToMessage(final IAnswer<Void> answer){
		return answer == null ? null : (type, result) -> {
			switch(result){
			case Yes:
				answer.onValid(null);
				break;
			case No:
				answer.onCancel();
				break;
			default:
				throw new RuntimeException();
			}
			return true;
		};
	}

	public void show(Object message){
		show(message, null);
	}

	public void showBlocking(Object message){
		// The AnswerSync gets the result through the mapped callback, and this method returns only
		// once its get call does.
		AnswerSync<Void> ans = new AnswerSync<>();
		show(message, ans);
		ans.get();
	}

	public void show(Object message, IAnswer<Void> answer){
		MessageBox.show(tool, MessageType.Ok, callbackToMessage(answer), null, message);
	}

	public void showBlocking(Widget message){
		AnswerSync<Void> ans = new AnswerSync<>();
		MessageBox.show(tool, message, MessageType.Ok, callbackToMessage(ans), null);
		ans.get();
	}

	/**
	 * The content panel is both the body of the box and its callback, and its type comes from
	 * getMessageType; init runs after show so the content can keep the MessageBox that was
	 * created.
	 */
	public MessageBox showMessageBoxContent(MessageBoxContent messageBoxContent){
		MessageBox messageBox = MessageBox.show(tool, messageBoxContent, messageBoxContent.getMessageType(), messageBoxContent, null);
		messageBoxContent.init(messageBox);
		return messageBox;
	}

	public void ask(IAnswer<Void> answer, Object message){
		MessageBox.show(tool, MessageType.YesNo, callbackToMessage(answer), null, message);
	}

	/**
	 * Returns isValid of the AnswerSync, which a Yes reaches through onValid and a No through
	 * onCancel.
	 */
	public boolean askBlocking(Object message){
		AnswerSync<Void> ans = new AnswerSync<>();
		ask(ans, message);
		return ans.isValid();
	}

	public void ask(IAnswer<Void> answer, Widget message){
		MessageBox.show(tool, message, MessageType.YesNo, callbackToMessage(answer), null);
	}

	public boolean askBlocking(Widget message){
		AnswerSync<Void> ans = new AnswerSync<>();
		MessageBox.show(tool, message, MessageType.YesNo, callbackToMessage(ans), null);
		return ans.isValid();
	}

	/**
	 * Unlike the other ask overloads, this shows OK and Cancel and passes the raw MessageCallback
	 * through unmapped, so the caller sees the MessageBox result itself.
	 */
	public void ask(Widget message, MessageCallback callback){
		MessageBox.show(tool, message, MessageType.OkCancel, callback, null);
	}

	public void askInput(IAnswer<String> answer, Object title, Object text, String defaultValue, Predicate<String> inputValidator){
		MessageBox.showInput(tool, answer, title, text, defaultValue, false, inputValidator);
	}

	/**
	 * No input validator applies here, while masked is passed on; the result is whatever the
	 * AnswerSync returns from get.
	 */
	public String askInputBlocking(Object title, Object text, String defaultValue, boolean masked){
		AnswerSync<String> ans = new AnswerSync<>();
		MessageBox.showInput(tool, ans, title, text, defaultValue, masked, null);
		return ans.get();
	}

	public void askChoose(IAnswer<Object> answer, Object title, Object text, Object[] choices, Object defaultChoice){
		MessageBox.showChoice(tool, answer, title, text, choices, defaultChoice);
	}

	public void showDialog(Dialog dialog){
		askDialog(dialog, null);
	}

	/**
	 * Shows a named Dialog unless the settings have switched it off, then reports a Boolean to the
	 * answer; null settings means every dialog is shown and no choice is stored. When the dialog
	 * is hidden, its defaultValue alone decides: true gives onValid with null, false gives
	 * onCancel.
	 */
	public void askDialog(final Dialog dialog, final IAnswer<Boolean> answer){
		final Settings settings = tool.getSettings();
		if(settings == null || settings.isShowDialog(dialog)){
			dialog.action.ask(tool, (type, result) -> {
				// Null here ends in onCancel. For example, askForTrad has defaultValue false, so
				// choosing the never-again result stores false for it and cancels, and every later
				// call skips the box and cancels as well.
				Boolean abord = null;
				switch(result){
				// The never-again choice turns the dialog off for later calls and counts as a
				// confirmation only when the dialog's defaultValue is true.
				case AlwaysNotagain:
					if(settings != null)
						settings.setShowDialog(dialog, false);
					if(dialog.defaultValue)
						abord = true;
					break;
				case Yes:
					abord = true;
					break;
				// No yields false only for a YesNoCancel box; in any other box type it leaves null
				// and so ends in onCancel, just like Cancel.
				case No:
					if(type == MessageType.YesNoCancel)
						abord = false;
					break;
				case Cancel:
					break;
				default:
					throw new RuntimeException();
				}
				if(answer != null){
					if(abord != null)
						answer.onValid(abord);
					else
						answer.onCancel();
				}
				return true;
			});
		}else{
			if(answer != null){
				if(dialog.defaultValue)
					answer.onValid(null);
				else
					answer.onCancel();
			}
		}
	}

	public void showTradDialog(File directory){
		tool.getPlatform().showTradDialog(directory);
	}

	public void showError(Object errMsg){
		show(TTxt.contactSupport.get(errMsg));
	}

	public void showError(Throwable throwable){
		showError(null, throwable);
	}

	/**
	 * Logs the full stack, then builds a short text: the optional message on its own line, the
	 * exception's simple class name, its message after a colon if it has one, and the top stack
	 * frame. For example, "Save failed" with an IOException whose message is "disk full" gives
	 * "Save failed", then "IOException: disk full", then a tab-indented "at" line with the first
	 * frame; showError(Object) wraps all of this in the contactSupport text.
	 */
	public void showError(Object message, Throwable throwable){
		Log.printStack(throwable);
		String excMsg = throwable.getMessage();
		StringBuilder fullMsg = new StringBuilder();
		if(message != null)
			fullMsg.append(message).append("\n");
		fullMsg.append(throwable.getClass().getSimpleName());
		if(excMsg != null)
			fullMsg.append(": ").append(excMsg);
		StackTraceElement[] stackTrace = throwable.getStackTrace();
		fullMsg.append("\n\tat ").append(stackTrace[0]);
		showError(fullMsg.toString());
	}

	public void openFolder(IAnswer<File> answer, Predicate<File> folderFilter, Object title){
		openFolder(answer, folderFilter, false, title);
	}

	/**
	 * Installs one filter, labelled through toString with TTxt.folder, that accepts only
	 * directories and, when folderFilter is given, only the directories it also accepts.
	 */
	public void openFolder(IAnswer<File> answer, Predicate<File> folderFilter, boolean multiSelect, Object title){
		Array<Predicate<File>> filters = new Array<>(1);
		filters.add(new Predicate<File>(){
			@Override
			public String toString(){
				return TTxt.folder.get();
			}

			@Override
			public boolean test(File directory){
				if(!directory.isDirectory())
					return false;
				if(folderFilter != null) // must test if filter return true
					return folderFilter.test(directory);
				return true;
			}
		});
		fileBrowserComponent.set(answer, filters, null, null, true, true, multiSelect, false, title);
		tool.getUI().addDialog(fileBrowserComponent.getContents());
	}

	public final void openFileFiltered(IAnswer<File> answer, Object title, String ext){
		fileBrowserComponent.set(answer, null, null, ext, false, true, false, false, title);
		tool.getUI().addDialog(fileBrowserComponent.getContents());
	}

	public final void openFile(OpenFile open){
		openFile(open.getCallback(), open.getTitle());
	}

	public final void openFile(IAnswer<File> answer, Object title){
		// With an Object title as the fourth argument only the private overload applies, so the
		// browser opens with no filters.
		openFile(answer, null, null, title);
	}

	/**
	 * A null, empty or "*" extension means no filtering. Otherwise the extension is lowercased and
	 * matched against the lowercased end of each file name, with directories always accepted; for
	 * example "PNG" accepts both "Photo.png" and "photo.PNG".
	 */
	public final void openFile(IAnswer<File> answer, String extension, String extDescription){
		//filter
		String ext;
		if(extension == null || extension.length() == 0 || extension.equals("*")) // if all
			ext = null;
		else
			ext = extension.toLowerCase();
		Array<Predicate<File>> filters;
		if(ext != null){
			filters = new Array<>(1);
			String                             realExt  = ext; // for use in inner class
			filters.add(new Predicate<File>(){
				@Override
				public String toString(){
					return extDescription;
				}

				@Override
				public boolean test(File f){
					return f.isDirectory() || f.getName().toLowerCase().endsWith(realExt);
				}
			});
		}else{
			filters = null;
		}
		// The catch-all filter is requested exactly when an extension filter exists, so nothing is
		// ever added to a null array.
		openFile(answer, filters, null, filters == null ? false : true);
	}

	/**
	 * When addAllFilter is true, filters must be non-null: a "*" filter that accepts every file is
	 * appended to the caller's own array, after its existing entries.
	 */
	public final void openFile(IAnswer<File> answer, Array<Predicate<File>> filters, Predicate<File> fileFilter, boolean addAllFilter){
		if(addAllFilter)
			filters.add(new Predicate<File>(){
				@Override
				public boolean test(File file){
					return true;
				}

				@Override
				public String toString(){
					return "*";
				}
			});
		// The cast selects the private overload, which takes the title as an Object, here null.
		openFile(answer, filters, fileFilter, (Object)null);
	}

	private void openFile(IAnswer<File> answer, Array<Predicate<File>> filters, Predicate<File> fileFilter, Object title){
		fileBrowserComponent.set(answer, filters, fileFilter, null, true, false, false, false, title);
		tool.getUI().addDialog(fileBrowserComponent.getContents());
	}

	public final void saveFileDialog(IAnswer<File> answer, Object title, String extension){
		FileFilterWithExtension fileFilter = new FileFilterWithExtension(extension, title);
		saveFileDialog(new SaveFile(answer, title, fileFilter));
	}

	/**
	 * The first filter shown is defaultFilter or, when that is null, the first entry of filters,
	 * which must then be non-empty. The preferred folder and file name, when set, are pushed into
	 * the browser before set configures it.
	 */
	public final void saveFileDialog(SaveFile saveFile){
		Predicate<File> fileFilter = saveFile.defaultFilter != null ? saveFile.defaultFilter : saveFile.filters.get(0);
		if(saveFile.preferredDirectory != null)
			setBrowserDir(FileUtils.path(saveFile.preferredDirectory));
		if(saveFile.preferredFilename != null)
			fileBrowserComponent.setSaveFile(saveFile.preferredFilename);
		fileBrowserComponent.set(saveFile.callback, saveFile.filters, fileFilter, null, true, false, false, true, saveFile.title);
		tool.getUI().addDialog(fileBrowserComponent.getContents());
	}

	public final void setBrowserDir(String path){
		fileBrowserComponent.setOpenFolder(path);
	}

	public String getBrowserDir(){
		return fileBrowserComponent.getOpenFolder();
	}

	/**
	 * Describes a save request; the optional preferred folder and file name are added through
	 * setters that return this so they can be chained, and saveFileDialog reads the private fields
	 * directly.
	 */
	public static class SaveFile{
		private Path preferredDirectory;
		private String preferredFilename;

		/**
		 * The single filter becomes both the only list entry and the default.
		 */
		public SaveFile(IAnswer<File> callback, Object title, Predicate<File> filter){
			this(callback, title, Array.of(filter), filter);
		}

		public SaveFile(IAnswer<File> callback, Object title, List<Predicate<File>> filters, Predicate<File> defaultFilter){
			this.callback = callback;
			this.title = title;
			this.filters = filters;
			this.defaultFilter = defaultFilter;
		}

		public IAnswer<File> getCallback(){
			return callback;
		}

		public Object getTitle(){
			return title;
		}

		public List<Predicate<File>> getFilters(){
			return filters;
		}

		public Predicate<File> getDefaultFilter(){
			return defaultFilter;
		}

		public Path getPreferredDirectory(){
			return preferredDirectory;
		}

		public SaveFile setPreferredDirectory(Path preferredDirectory) {
			this.preferredDirectory = preferredDirectory;
			return this;
		}

		public String getPreferredFilename(){
			return preferredFilename;
		}

		public SaveFile setPreferredFilename(String preferredFilename) {
			this.preferredFilename = preferredFilename;
			return this;
		}

		private final IAnswer<File> callback;
		private final Object        title;
		private final List<Predicate<File>> filters;
		private final Predicate<File> defaultFilter;
	}

	/**
	 * Holds the answer and title that openFile(OpenFile) forwards.
	 */
	public static class OpenFile{
		private final IAnswer<File> callback;
		private final Object        title;

		public OpenFile(IAnswer<File> callback, Object title){
			this.callback = callback;
			this.title = title;
		}

		public IAnswer<File> getCallback(){
			return callback;
		}

		public Object getTitle(){
			return title;
		}
	}

	/**
	 * Pairs a Dialog with the Boolean answer of the kind askDialog expects.
	 */
	public static class AskDialog{
		private final Dialog         dialog;
		private final IAnswer<Boolean> callback;

		public AskDialog(Dialog dialog, IAnswer<Boolean> callback){
			this.dialog = dialog;
			this.callback = callback;
		}

		public Dialog getDialog(){
			return dialog;
		}

		public IAnswer<Boolean> getCallback(){
			return callback;
		}
	}

	/**
	 * Holds the five values askInput takes, in the same order.
	 */
	public static class AskInput{
		private final IAnswer<String> answer;
		private final Object        title;
		private final Object        message;
		private final String        defaultValue;
		private final Predicate<String> inputValidator;

		public AskInput(IAnswer<String> answer, Object title, Object message, String defaultValue, Predicate<String> inputValidator){
			this.answer = answer;
			this.title = title;
			this.message = message;
			this.defaultValue = defaultValue;
			this.inputValidator = inputValidator;
		}

		public IAnswer<String> getAnswer(){
			return answer;
		}

		public Object getTitle(){
			return title;
		}

		public Object getMessage(){
			return message;
		}

		public String getDefaultValue(){
			return defaultValue;
		}

		public Predicate<String> getInputValidator(){
			return inputValidator;
		}
	}

	/**
	 * A panel shown by showMessageBoxContent as both the body and the callback of its box;
	 * subclasses choose the box type and receive the created MessageBox through init after it is
	 * shown.
	 */
	public static abstract class MessageBoxContent extends Panel implements MessageCallback{
		protected abstract MessageType getMessageType();
		protected abstract void       init(MessageBox messageBox);
	}
}

/*
 * Static helpers that run a task behind a wait dialog whose title and text come from
 * WorldEditorTxt. Save, history delete and snapshot delete use a WaitDialogDiscard bound to a
 * Cancelable, with separate text for the cancellable and non-cancellable states. Exit, convert,
 * repository open and build call WaitDialog.run directly. forRepository shows which version is
 * loading. Variants taking a Supplier return the task's result.
 */
package ixledex.editor;

import ixledex.editor.version.Version;
import ixledex.tool.api.Cancelable;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialogDiscard;

import java.util.function.Supplier;

public class EditorWaitDialog {
	/**
	 * The three Cancelable variants share the cancellable text and differ only in title and
	 * non-cancellable text.
	 */
	static void forSave(PluginTool t, Cancelable cancelable, Runnable r) {
		new WaitDialogDiscard(t, cancelable) {
			@Override
			protected Object getTitle() {
				return WorldEditorTxt.waitSaveTitle;
			}
			@Override
			protected Object getTextCancellable() {
				return WorldEditorTxt.waitForOperationComplete;
			}
			@Override
			protected Object getTextNotCancellable() {
				return WorldEditorTxt.waitSave;
			}
		}.run(r);
	}
	
	static void forHistoryDelete(PluginTool t, Cancelable cancelable, Runnable r) {
		new WaitDialogDiscard(t, cancelable) {
			@Override
			protected Object getTitle() {
				return WorldEditorTxt.waitHistoryDeleteTitle;
			}
			@Override
			protected Object getTextCancellable() {
				return WorldEditorTxt.waitForOperationComplete;
			}
			@Override
			protected Object getTextNotCancellable() {
				return WorldEditorTxt.waitHistoryDelete;
			}
		}.run(r);
	}
	
	static void forSnapshotsDelete(PluginTool t, Cancelable cancelable, Runnable r) {
		new WaitDialogDiscard(t, cancelable) {
			@Override
			protected Object getTitle() {
				return WorldEditorTxt.waitSnapshotsDeleteTitle;
			}
			@Override
			protected Object getTextCancellable() {
				return WorldEditorTxt.waitForOperationComplete;
			}
			@Override
			protected Object getTextNotCancellable() {
				return WorldEditorTxt.waitSnapshotsDelete;
			}
		}.run(r);
	}
	
	static void forExit(PluginTool t, Runnable r) {
		WaitDialog.run(t, WorldEditorTxt.waitExitTitle, WorldEditorTxt.waitExit, r);
	}
	
	static boolean forConvert(PluginTool t, Supplier<Boolean> r) {
		return WaitDialog.run(t, WorldEditorTxt.waitConvertTitle, WorldEditorTxt.waitConvert, r);
	}
	
	static boolean forRepoOpen(PluginTool t, Supplier<Boolean> r) {
		return WaitDialog.run(t, WorldEditorTxt.waitRepoOpenTitle, WorldEditorTxt.waitRepoOpen, r);
	}
	
	static void forRepoBuild(PluginTool t, Runnable r) {
		WaitDialog.run(t, WorldEditorTxt.waitRepoBuildTitle, WorldEditorTxt.waitRepoBuild, r);
	}
	
	/**
	 * version only fills in the message; the returned Version comes from r.
	 */
	public static Version forRepository(PluginTool tool, final Version version, Supplier<Version> r) {
		return new WaitDialog(tool) {
			@Override
			protected Object getTitle() {
				return WorldEditorTxt.repoLoadingTitle;
			}
			@Override
			protected Object getText() {
				// Formats the loading text with the version being loaded.
				return WorldEditorTxt.repoLoadingText.get(version);
			}
		}.run(r);
	}
}

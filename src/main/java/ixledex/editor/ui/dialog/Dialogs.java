/*
 * Shows asset lists to the user through the tool's HUD. The public methods all go through
 * askShowBlocking, which sorts the assets, loads them into an AssetListPanel, and then either
 * answers a callback asynchronously or blocks until the user responds. Two shared Dialog constants
 * also define message boxes for the retarget notice and for leaving the collision editor.
 */
package ixledex.editor.ui.dialog;

import ixledex.assetrepo.asset.IAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Collection;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Dialogs {
	public static final Dialog notifySkeletonRequiredForRetarget = new Dialog("notifySkeletonRequiredForRetarget", true,
			(tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.OkDontshowagain, callback, null, WorldEditorTxt.needSkeletonForRetarget));
    public static final Dialog exitCollisionEditor = new Dialog("exitCollisionEditor", true,
		    (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.YesNoCancel, callback, null, WorldEditorTxt.exitCollisionEditor));
    private final PluginTool tool;
    private final WorldEditorModule worldEditorModule;

    public Dialogs(PluginTool tool, WorldEditorModule worldEditorModule) {
		this.tool = tool;
		this.worldEditorModule = worldEditorModule;
    }

    // Wraps the single asset in a one-element array so it takes the same path as a collection.
    public boolean askBlocking(Object name, IAsset asset) {
		Array<IAsset> array = new Array<>(1);
		array.add(asset);
		return askBlocking(name, array);
    }

    public boolean askBlocking(Object name, Collection<? extends IAsset> assets) {
		return askShowBlocking(name, assets, null, true);
    }

    public boolean showBlocking(Object name, Collection<? extends IAsset> assets) {
		return askShowBlocking(name, assets, null, false);
    }

    // Because onDone is not null, the intercept flag passed here has no effect, and the answer
    // comes only through onDone.
    public <T extends IAsset> void select(IAnswer<T> onDone, Object name, Collection<T> assets) {
		askShowBlocking(name, assets, onDone, true);
    }


    private <T extends IAsset> boolean askShowBlocking(Object name, Collection<? extends IAsset> collection, IAnswer<T> onDone, boolean intercept) {
		// An empty collection shows nothing: a callback gets onCancel and blocking callers get
		// true.
		if (collection.isEmpty()) {
			if (onDone != null) {
				onDone.onCancel();
			}
			return true;
		}

        int collectionSize = collection.size();
		IAsset[] assets = new IAsset[collectionSize];
		collection.toArray(assets);
		// Sorted by ID without regard to case, so IDs "b" and "A" are listed as "A" then "b"; the
		// panel's index lookup relies on this same sorted array.
		Arrays.sort(assets, (a, b) -> a.getID().compareToIgnoreCase(b.getID()));
		
		AssetListPanel panel = new AssetListPanel();
		panel.init(worldEditorModule, name, assets);

		if (onDone != null) {
			// With a callback and a single asset, that asset is accepted right away and no dialog
			// is shown.
			if (collectionSize == 1) {
				onDone.onValid((T) assets[0]);
				return true;
			}

			MessageBox.MessageCallback callback = (type, result) -> {
				switch(result) {
					// Yes passes the panel's selection, which is null if the user picked nothing;
					// No cancels, and any other result throws.
					case Yes: onDone.onValid((T) panel.getSelectedAsset()); break;
					case No: onDone.onCancel(); break;
					default: throw new RuntimeException();
				}
				return true;
			};

			// This call does not wait, so the method returns true before the user answers.
			tool.getHud().ask(panel, callback);
		}
		else {
			if(intercept) {
				// Only the intercepting blocking path returns the user's answer; the others always
				// return true.
				return tool.getHud().askBlocking(panel);
			}
			else {
				tool.getHud().showBlocking(panel);
			}
		}

		return true;
    }
}

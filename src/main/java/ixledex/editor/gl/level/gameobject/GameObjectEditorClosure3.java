/*
 * Answers a game object choice by making it the extend of the editor's game object, and clears the
 * extend on cancel.
 */
package ixledex.editor.gl.level.gameobject;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.tool.api.IAnswer;

class GameObjectEditorClosure3 implements IAnswer<GameObjectAsset> {
    final GameObjectEditor editor;

    GameObjectEditorClosure3(GameObjectEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onValid(GameObjectAsset asset) {
        setGameObjectExtend(asset);
    }

    @Override
    public void onCancel() {
        setGameObjectExtend(null);
    }

    private void setGameObjectExtend(GameObjectAsset superGO) {
        // The identity check skips the action and its change notifications when the extend is
        // already the chosen object, including null on a repeated cancel.
        if (editor.gameObjectAsset.getExtend() == superGO) return;
        editor.beforeChange();
        editor.module.getActions().setGameObjectExtend(editor.gameObjectAsset, superGO, false);
        editor.afterChange();
    }
}

/*
 * Callback that, once answered as valid, has the captured panel refresh its animations for the
 * captured model; the Void value is ignored.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.tool.api.IAnswer;

import com.ixledex.model.Model;

class ModelCollisionStudioPanelClosure implements IAnswer<Void> {

    final ModelCollisionStudioPanel panel;
    final Model model;

    ModelCollisionStudioPanelClosure(ModelCollisionStudioPanel panel, Model model) {

        this.panel = panel;
        this.model = model;
    }

    @Override
    public void onValid(Void t) {
        panel.updateAnims(model);
    }
}

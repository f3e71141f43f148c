/*
 * Loads a model from reader settings inside the loading task that AsyncAction queues, logs the
 * open and a timed close, and reports the outcome through the answer callback. A thrown error, a
 * null result or an empty model shows a message, calls onCancel and makes the task return false.
 * Otherwise onValid gets the model and the task returns true.
 */
package ixledex.tool.plugin.action.impl.model;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.AsyncAction;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.IxleDex;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

public class OpenModelAction extends AsyncAction<IModule> {
    private final ModelReaderSettings settings;
    private final AssetManager assets;
    /**
     * Gets exactly one call per run, either onCancel or onValid.
     */
    private final IAnswer<Model> answer;

    public OpenModelAction(ModelReaderSettings settings, AssetManager assets, IAnswer<Model> answer) {
        this.settings = settings;
        this.assets = assets;
        this.answer = answer;
    }

    @Override
    protected boolean runAsync(IModule accessor) {
        PluginTool tool = accessor.getTool();

        String fileName = settings.stream.getName();
        tool.getLogger().log(PluginLogger.LogMessage.FileOpening, fileName);

        // Installs on the global IxleDex instance, before the load starts, a key store that
        // answers every query with this settings' key.
        IxleDex.get().setKeyStore(s -> settings.key);

        long before = System.currentTimeMillis();

        Model model;
        try {
            model = assets.loadModelSync(settings);
        } catch (Throwable t) {
            tool.getLogger().logException(PluginLogger.LogMessage.Error, t);
            tool.getHud().show(TTxt.failToLoad.get(t.getMessage()));
            answer.onCancel();
            return false;
        }

        long after = System.currentTimeMillis();

        // Elapsed time in milliseconds: for before 1000 and after 1250 the message gets 250.
        String s = TTxt.fileLoadedIn.get(settings.stream.getName(), (after - before));
        tool.getLogger().log(PluginLogger.LogMessage.FileClose, s);

        if (model == null) {
            tool.getHud().showDialog(Dialog.modelErrorNotFound);
            answer.onCancel();
            return false;
        } else if (model.getMeshes().isEmpty() && !model.hasChilds() && model.skeleton == null) {
            tool.getHud().showDialog(Dialog.emptyModel);
            answer.onCancel();
            return false;
        }
        answer.onValid(model);
        return true;
    }
}

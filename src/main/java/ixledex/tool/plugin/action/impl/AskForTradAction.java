/*
 * Exports the tool's translation text for one locale. Confirming the prompt opens a folder picker.
 * The tool's language resources for that locale are then written into one UTF-8 text file in the
 * chosen folder, and the translation dialog opens on it. Cancelling the picker, or picking
 * something that is not a folder, shows the abort dialog.
 */
package ixledex.tool.plugin.action.impl;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.ui.AskDialogAction;
import ixledex.tool.plugin.i18n.Lang;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.Hud;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AskForTradAction extends AskDialogAction<IModule> {
    /**
     * Selects both the bundle stream read from each resource and the language suffix of the output
     * file name.
     */
    private final Locale locale;

    public AskForTradAction(Locale locale) {
        this.locale = locale;
    }

    @Override
    protected Hud.AskDialog askDialog(IModule accessor) {
        final PluginTool tool = accessor.getTool();
        return new Hud.AskDialog(Dialog.askForTrad, new IAnswer<Boolean>() {
            @Override
            public void onValid(Boolean result) {
                tool.getHud().openFolder(new IAnswer<File>() {
                    @Override
                    public void onValid(File dir) {
                        if (!dir.isDirectory()) {
                            onCancel();
                            return;
                        }
                        String toolName = tool.getClass().getSimpleName();
                        // For a tool class MyTool and a French locale the file is MyTool_fr.txt;
                        // an existing file of that name is overwritten.
                        File langFile = new File(dir, toolName + "_" + locale.getLanguage() + ".txt");
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(langFile), StandardCharsets.UTF_8))) {
                            // Resources are appended in the order getResources gives them, so the
                            // output is their concatenation, with one line ending per line read.
                            for (Lang.LangResource resource : tool.getLang().getResources()) {
                                try (InputStream inputStream = resource.getResourceBundleStream(locale)) {
                                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            // A leading byte order mark is dropped from any line
                                            // that starts with one, so it never lands mid-file
                                            // when resources are joined.
                                            if (line.startsWith("\uFEFF")) {
                                                line = line.substring(1);
                                            }
                                            writer.write(line);
                                            writer.newLine();
                                        }
                                    }
                                } catch (Throwable t) {
                                    // A failing resource is logged and skipped, and the loop goes
                                    // on with the next one.
                                    tool.getLogger().logException(PluginLogger.LogMessage.Error, t);
                                }
                            }
                        } catch (Throwable t) {
                            // Reached when opening, writing or closing the output file fails.
                            tool.getLogger().logException(PluginLogger.LogMessage.Error, t);
                        }
                        // Success is judged by the file existing, so a file left partly written
                        // after an error still opens the translation dialog.
                        if (langFile.exists()) {
                            tool.getHud().showTradDialog(langFile);
                        } else {
                            tool.getHud().showError("Fail to export language file");
                        }
                    }

                    @Override
                    public void onCancel() {
                        tool.getHud().showDialog(Dialog.abord);
                    }
                }, null, "Save the language file");
            }
        });
    }
}

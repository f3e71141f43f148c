/*
 * Edits the script classpath, the resource classpath and the script package stored in the module's
 * settings. Text edits and folder picks write into the settings, each time calling
 * changeTracker.onChange before the setter. A ScriptClasspath settings event refills all three
 * fields from the settings. init must be called after injection and before any edit, because it
 * creates the tracker the handlers use and subscribes the panel.
 */
package ixledex.editor.ui.screen.editor.options.script;

import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;
import java.util.Objects;

@Injectable
@WidgetXml(value = "/ixledex/editor/ui/screen/editor/options/script/script-panel.ui.xml")
public class ScriptPanel extends Panel implements Notifier.ISettingsListener {
    @BindToName(value = "script-base")
    private TextField base;

    @BindToName(value = "script-baselabel")
    private Label baselabel;
    /**
     * Created by init; the change handlers call it with no check, so it must be set before they
     * fire.
     */
    ChangeTracker changeTracker;
    @Inject
    WorldEditorModule module;

    @BindToName(value = "script-resource")
    private TextField resource;

    @BindToName(value = "script-resourcebutton")
    private Label resourcebutton;

    @BindToName(value = "script-resourcelabel")
    private Label resourcelabel;

    @BindToName(value = "script-script")
    private TextField script;

    @BindToName(value = "script-scriptbutton")
    private Label scriptbutton;

    @BindToName(value = "script-scriptlabel")
    private Label scriptlabel;

    @Inject
    private PluginTool tool;

    public final void init() {
        this.changeTracker = module.newChangeTracker();
        module.getNotifier().addSettingsListener(this);
    }

    @Override
    public void onSettingsStateChanged(Notifier.SettingsState state) {
        // Only ScriptClasspath events refresh the fields; no other state triggers update.
        switch (state) {
            case ScriptClasspath:
                update();
                break;

            default:
                break;
        }
    }

    private void update() {
        Settings settings = module.getSettings();
        boolean isSettings = settings != null;

        // With null settings the panel is disabled and the fields keep their old text.
        this.setEnabled(isSettings);

        if (isSettings) {
            this.script.setText(settings.getScriptClasspath());
            this.resource.setText(settings.getResourceClasspath());
            this.base.setText(settings.getScriptPackage());
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        this.bindTo(this);

        this.scriptlabel.setTextObject(WorldEditorTxt.scriptClasspath);
        this.resourcelabel.setTextObject(WorldEditorTxt.resourcesClasspath);
        this.baselabel.setTextObject(WorldEditorTxt.scriptPackage);
        // Assumes the label's tooltip from the layout is a Label; any other type makes this cast
        // throw.
        Label tip = (Label) this.baselabel.getTooltip();
        tip.setTextObject(WorldEditorTxt.scriptPackageTip);

        this.resource.addChangeListener(event -> {
            // Only events for which the field reports isValueAdjusting write back; other change
            // events leave the settings untouched.
            if (resource.isValueAdjusting()) {
                Settings settings = module.getSettings();


                // The tracker is notified before the new classpath is stored, on every qualifying
                // event even if the text is unchanged.
                changeTracker.onChange();
                settings.setResourceClasspath(resource.getText());
            }
        });
        this.script.addChangeListener(event -> {
            if (script.isValueAdjusting()) {
                Settings settings = module.getSettings();


                changeTracker.onChange();
                settings.setScriptClasspath(script.getText());
            }
        });
        // Unlike text edits, a picked folder is compared with the current value first, so picking
        // the folder already set records no change and stores nothing.
        this.resourcebutton.addActionListener(event -> tool.getHud().openFolder(new IAnswer<File>() {
            @Override
            public void onValid(File file) {
                Settings settings = module.getSettings();
                String path = file.getPath();

                if (!Objects.equals(path, settings.getResourceClasspath())) {
                    changeTracker.onChange();
                    settings.setResourceClasspath(path);
                }
            }
        }, null, null));
        // Same flow as the resource picker, applied to the script classpath.
        this.scriptbutton.addActionListener(event -> tool.getHud().openFolder(new IAnswer<File>() {
            @Override
            public void onValid(File result) {
                Settings settings = module.getSettings();
                String path = result.getPath();

                if (!Objects.equals(path, settings.getScriptClasspath())) {
                    changeTracker.onChange();
                    settings.setScriptClasspath(path);
                }
            }
        }, null, null));
        this.base.addChangeListener(event -> {
            if (base.isValueAdjusting()) {
                Settings settings = module.getSettings();
                String text = base.getText();


                // The package is stored without a trailing dot.
                if (text.endsWith(".")) {
                    // Removes exactly one trailing dot: "com.game." becomes "com.game", "com.."
                    // becomes "com.", and "." becomes an empty string.
                    text = text.substring(0, text.length() - 1);
                }

                // Called on every adjusting edit, even when the trimmed text equals the stored
                // package.
                changeTracker.onChange();
                settings.setScriptPackage(text);
            }
        });
    }
}

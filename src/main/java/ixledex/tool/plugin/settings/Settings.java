/*
 * Holds the tool's persisted preferences: language, window position and size, per-dialog show
 * flags, and the HUD browser folder and filter. It also holds a shader generator that is
 * configured once for the platform. loadSettings reads default.app.xml through SettingsIO, then
 * queues a task that applies the stored window placement and HUD folder. syncWithGui does the
 * reverse, copying the live window and HUD state back before saving.
 */
package ixledex.tool.plugin.settings;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangCode;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.app.IApplication;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.threading.Task;

import java.io.File;
import java.util.HashMap;

public class Settings {

    /**
     * Resolves to default.app.xml in the working directory.
     */
    public static final File DEFAULT_FILE = new File(".", "default." + SettingsIO.XML_EXT);

    private LangCode langCode = LangCode.auto_detect;

    /**
     * Dialogs absent from this map count as shown; see isShowDialog.
     */
    private final HashMap<Dialog, Boolean> showDialogs = new HashMap<Dialog, Boolean>();

    /**
     * Null means no stored value; such fields are neither written out nor applied to the window.
     */
    private Integer guiX;
    private Integer guiY;
    private Integer guiWidth;
    private Integer guiHeight;

    private String hudFolder = "";
    private String hudFilter = "";

    private final ShaderGenerator shaderGenerator;

    private final PluginTool tool;

    public PluginTool getTool() {
        return tool;
    }

    public Settings(final PluginTool tool) {
        this.tool = tool;

        // Desktop defaults; on Android the generator's config is then cut down to no lights,
        // per-vertex lighting and fast mode.
        final ShaderGeneratorConfig config = new ShaderGeneratorConfig();
        config.maxNumLights = 4;
        config.lightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerPixel;
        config.maxNumClipPlanes = 2;

        shaderGenerator = new ShaderGenerator(config);

        if (PluginTool.ANDROID) {
            shaderGenerator.config.maxNumLights = 0;
            shaderGenerator.config.lightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerVertex;
            shaderGenerator.config.fast = true;
        }
    }

    public void setLangCode(final LangCode langCode) {
        this.langCode = langCode;
    }

    public LangCode getLangCode() {
        return langCode;
    }

    public HashMap<Dialog, Boolean> getShowDialogs() {
        return showDialogs;
    }

    public Integer getGuiX() {
        return guiX;
    }

    public void setGuiX(final Integer guiX) {
        this.guiX = guiX;
    }

    public Integer getGuiY() {
        return guiY;
    }

    public void setGuiY(final Integer guiY) {
        this.guiY = guiY;
    }

    public Integer getGuiWidth() {
        return guiWidth;
    }

    public Integer getGuiHeight() {
        return guiHeight;
    }

    public String getHudFolder() {
        return hudFolder;
    }

    public void setHudFolder(final String hudFolder) {
        this.hudFolder = hudFolder;
    }

    public String getHudFilter() {
        return hudFilter;
    }

    public void setHudFilter(final String hudFilter) {
        this.hudFilter = hudFilter;
    }

    public ShaderGenerator getShaderGenerator() {
        return shaderGenerator;
    }

    public boolean isShowDialog(final Dialog dialog) {
        final Boolean show = showDialogs.get(dialog);
        // A dialog never set returns true; after setShowDialog(d, false) it returns false.
        return show == null ? true : show.booleanValue();
    }

    public void setShowDialog(final Dialog dialog, final boolean show) {
        showDialogs.put(dialog, show);
    }

    /**
     * Non-positive sizes become null, so a width of 0 is neither saved nor restored.
     */
    public void setGuiWidth(final int guiWidth) {
        this.guiWidth = guiWidth > 0 ? guiWidth : null;
    }

    public void setGuiHeight(final int guiHeight) {
        this.guiHeight = guiHeight > 0 ? guiHeight : null;
    }

    /**
     * Called before writing so the saved file reflects the current window placement and HUD
     * folder.
     */
    public final void syncWithGui() {
        final IApplication application = tool.getApplication();
        final Point location = application.getAppLocation();
        final Size size = application.getAppSize();

        setGuiX(location.x);
        setGuiY(location.y);
        setGuiWidth(size.width);
        setGuiHeight(size.height);

        setLangCode(tool.getSettings().getLangCode());
        setHudFolder(tool.getHud().getBrowserDir());
    }

    public final void loadSettings() {
        // A missing or unreadable file is only logged, and the fields keep their defaults.
        try {
            new SettingsIO(this).read(new Stream(DEFAULT_FILE.getAbsolutePath()));
        } catch (final Throwable e) {
            Log.println(e.toString());
        }
        // Window placement and HUD folder are applied later through the action queue, while the
        // language is set right away.
        tool.getActions().queueAction(new Task<Boolean>((task) -> {
            loadSettingsDelayed();
            return true;
        }));
        tool.getLang().setLang(getLangCode());
    }

    private void loadSettingsDelayed() {
        final IApplication application = tool.getApplication();

        // Applets skip position and size; each pair is applied only when both of its values were
        // loaded.
        if (!tool.getPlatform().isApplet(application)) {
            if (guiX != null && guiY != null) {
                application.setAppLocation(new Point(guiX, guiY));
            }
            if (guiWidth != null && guiHeight != null) {
                application.setAppSize(new Size(guiWidth, guiHeight));
            }
        }

        tool.getHud().setBrowserDir(getHudFolder());
    }

}

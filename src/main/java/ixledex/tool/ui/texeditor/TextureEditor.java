/*
 * Hosts a two-tab texture editor, with the preview on tab 0 and the parameters on tab 1, plus two
 * static helpers that need no editor instance. init pushes a texture and its library parameters
 * into both tabs, or nulls when there is nothing to show. useTexture loads a texture file through
 * the asset manager. assignTextureAdvancedMaps adds normal and specular maps to materials,
 * deriving the file names from each material's diffuse texture.
 */
package ixledex.tool.ui.texeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;

@WidgetXml("/ixledex/tool/ui/texeditor/tex-editor.ui.xml")
public class TextureEditor extends TabPanel {

    @BindToName("texeditor-preview") private TexturePreview texPreview;
    @BindToName("texeditor-params") private TextureParamPanel texParams;

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        setTabTitle(0, TTxt.preview);
        setTabTitle(1, TTxt.textureParameter);
    }

    /**
     * Both child panels are always initialised, with nulls when tex is missing. The parameter
     * panel also needs the asset manager, so a null m clears it too. The TextureParam is looked up
     * by texture name and stays null when the manager has no textures or no texture library.
     */
    public void init(PluginTool tool, AssetManager m, Texture tex) {
        boolean hasTex = tex != null;
        if (hasTex) {
            texPreview.init(tool, tex);
        } else {
            texPreview.init(tool, null);
        }
        boolean toInit = tex != null && m != null;
        if (toInit) {
            TextureParam p = null;
            if (m.textures != null && m.textures.getTextureLibrary() != null) {
                 p = m.textures.getTextureLibrary().get(tex.name);
            }
            texParams.init(tool, m, tex, p);
        } else {
            texParams.init(tool, null, null, null);
        }
    }

    /**
     * Registers the texture under the file's bare name and reads it from the file's parent folder
     * only. When reading fails, it releases the texture and returns null, so the caller holds
     * nothing. file must have a parent directory, because getParentFile is dereferenced.
     */
    public static Texture useTexture(AssetManager m, File file,
            TextureParam param) {
        Texture tex = m.textures.use(file.getName());
        Finder f = new Finder();
        f.addFolder(file.getParentFile().getAbsolutePath());
        boolean result = m.textures.read(f, tex, param, true);
        if (!result) {
            tex.release();
            return null;
        }
        return tex;
    }

    /**
     * Adds normal and specular maps to materials, if there are maps with
     * adequate names. (if material already has normal or specular maps, those
     * are kept as they are)
     * @param model the model whose materials are updated
     * @return number of assigned maps
     */
    public static int assignTextureAdvancedMaps(Model model) {
        // Suffixes are tested in this order; only the first one that the lowercased base name ends
        // with is stripped, and only once.
        final String[] diffuseEnds = {"_d", "_c", "_df", "_color"};
        Finder tf = model.assets.getTextureFinder();
        int assigned = 0;
        for (MaterialStandard mat : Utils.listMaterials(model, true)) {
            MapList m = mat.getSurfaceDefault().getMapList();
            Map diffMap = m.get(Map.MapType.Diffuse);
            // Materials without a diffuse map, or whose diffuse map has no texture name, have
            // nothing to derive names from.
            if (diffMap == null) {
                continue;
            }
            boolean hasNormal = m.get(Map.MapType.Normal) != null;
            boolean hasSpecular = m.get(Map.MapType.Specular) != null;
            String name = diffMap.getTextureName();
            if (name == null) {
                continue;
            }
            if (hasNormal && hasSpecular) {
                continue;
            }
            // Names without an extension are skipped, because the format is taken from after the
            // last dot.
            int ext = name.lastIndexOf(".");
            if (ext < 0) {
                continue;
            }
            String baseName = name.substring(0, ext);
            String format = name.substring(ext + 1);
            // For example, "Wall_D.png" gives base "Wall_D" and format "png". "wall_d" ends with
            // "_d", so the base becomes "Wall" and the candidates are "Wall_n.png" and
            // "Wall_s.png". "stone.jpg" matches no suffix and yields "stone_n.jpg".
            for (int i = 0; i < diffuseEnds.length; i++) {
                String end = diffuseEnds[i];
                if (baseName.toLowerCase().endsWith(end)) {
                    baseName = baseName.substring(0, baseName.length() - end.length());
                    break;
                }
            }
            String normalName = baseName + "_n." + format;
            String specularName = baseName + "_s." + format;
            // A map is added only if the slot is empty and the texture finder locates the file, so
            // existing maps are never replaced.
            if (!hasNormal && tf.find(normalName) != null) {
                Map map = new Map(Map.MapType.Normal);
                map.setTexture(model.assets, normalName);
                // Tiling and offset are copied from the diffuse map, so the new map lines up with
                // it.
                map.uTile = diffMap.uTile;
                map.vTile = diffMap.vTile;
                map.uOffset = diffMap.uOffset;
                map.vOffset = diffMap.vOffset;
                m.put(map);
                // Counts maps, not materials: one material can add up to two.
                assigned++;
            }
            if (!hasSpecular && tf.find(specularName) != null) {
                Map map = new Map(Map.MapType.Specular);
                map.setTexture(model.assets, specularName);
                map.uTile = diffMap.uTile;
                map.vTile = diffMap.vTile;
                map.uOffset = diffMap.uOffset;
                map.vOffset = diffMap.vOffset;
                m.put(map);
                assigned++;
            }
        }
        return assigned;
    }
}

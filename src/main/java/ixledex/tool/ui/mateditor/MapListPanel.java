/*
 * Panel for editing one material's map list. A combo box picks a map type; the panel then shows
 * that map's texture, tiling and offset, or a create button when the list has no map of that type.
 * Each user edit is written straight into the selected Map, inside beforeChange/afterChange
 * notifications to the registered ChangeEventListeners. Texture changes also refresh the preview
 * and notify the optional MapListCallback. The widget bindings in widgetAutoInit must exist before
 * init runs, and setCallback must come before init for the texture-open button to be enabled.
 */
package ixledex.tool.ui.mateditor;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.texeditor.TexturePreview;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collections;
import java.util.Objects;

@WidgetXml("/ixledex/tool/ui/mateditor/mat-maplist.ui.xml")
public class MapListPanel extends Panel {
    /**
     * Placeholder element at index 0 of the texture list; choosing it clears the map's texture.
     */
    private static final LangString noTexture = TTxt.noTexture;

    private AssetManager assets;
    private MapListCallback callback;
    @BindToName("matmaps-createmap")
    private Label createmap;
    /**
     * The map list being edited; when it is null, getSelectedMap always yields null and every edit
     * listener returns early.
     */
    private MapList mapList;
    @BindToName("matmaps-maplabel")
    private Label maplabel;
    @BindToName("matmaps-map")
    private ComboBox<MapType> maps;
    @BindToName("matmaps-texture")
    ComboBox<Object> textureList;
    @BindToName("matmaps-preview")
    private TexturePreview texturePreview;
    @BindToName("matmaps-texturelabel")
    private Label texturelabel;
    @BindToName("matmaps-textureopen")
    private Label textureopen;
    private PluginTool tool;
    @BindToName("matmaps-uoffset")
    private Slider uoffset;
    @BindToName("matmaps-uoffsetlabel")
    private Label uoffsetlabel;
    @BindToName("matmaps-utile")
    private TextField utile;
    @BindToName("matmaps-utilelabel")
    private Label utilelabel;
    @BindToName("matmaps-voffset")
    private Slider voffset;
    @BindToName("matmaps-voffsetlabel")
    private Label voffsetlabel;
    @BindToName("matmaps-vtile")
    private TextField vtile;
    @BindToName("matmaps-vtilelabel")
    private Label vtilelabel;

    /**
     * Separate from the panel's ChangeListeners; these receive beforeChange/afterChange around
     * every applied edit.
     */
    private final Array<ChangeEventListener> changeEventListeners = new Array<ChangeEventListener>();

    public final void init (final PluginTool tool, final MapList mapList, final AssetManager assets) {
        this.tool = tool;
        this.mapList = mapList;
        this.assets = assets;

        // Any null argument leaves the panel read-only, so init can be called with nulls to show
        // an empty editor.
        final boolean enabledAll = tool != null && mapList != null && assets != null;
        maps.setEnabled(enabledAll);
        createmap.setEnabled(enabledAll);
        // Also needs the callback, so setCallback has to be called before init for the open button
        // to become enabled.
        textureopen.setEnabled(enabledAll && assets != null && callback != null);
        textureList.setEnabled(enabledAll);
        utile.setEnabled(enabledAll);
        vtile.setEnabled(enabledAll);
        uoffset.setEnabled(enabledAll);
        voffset.setEnabled(enabledAll);

        // The texture list is filled first so that selectMapType can select the map's texture name
        // in it.
        onUpdateTexture();
        // selectMapType reads mapList directly, so it runs only when everything is present; the
        // preview is still synced for the null case.
        if (enabledAll) { selectMapType(maps.getSelectedElement()); }
        syncPreview();
    }

    public final void setCallback (final MapListCallback callback) {
        this.callback = callback;
    }

    /**
     * Leaves the map combo box and create button untouched, since those stay usable while the
     * selected type has no map.
     */
    private void setEnabledAll (final boolean enabled) {
        textureList.setEnabled(enabled);
        textureopen.setEnabled(enabled);
        utile.setEnabled(enabled);
        vtile.setEnabled(enabled);
        uoffset.setEnabled(enabled);
        voffset.setEnabled(enabled);
    }

    public final void setMinimized (final boolean minimized) {
        utile.setVisible(!minimized);
        utilelabel.setVisible(!minimized);
        vtile.setVisible(!minimized);
        vtilelabel.setVisible(!minimized);
        uoffset.setVisible(!minimized);
        uoffsetlabel.setVisible(!minimized);
        voffset.setVisible(!minimized);
        voffsetlabel.setVisible(!minimized);
        texturePreview.setSmall(minimized);
        texturePreview.setShowAlpha(!minimized);
        texturePreview.setShowSize(!minimized);
    }

    /**
     * Rebuilds the texture list from the asset manager, with names sorted alphabetically after the
     * noTexture entry, then reselects the current map's texture or the placeholder.
     */
    public final void onUpdateTexture () {
        final Array<String> names = new Array<String>();
        if (assets != null) {
            for (final Texture texture : assets.textures.textureIterable()) {
                names.add(texture.name);
            }
        }

        Collections.sort(names);
        final Array<Object> elements = new Array<Object>();
        elements.add(noTexture);
        elements.addAll(names);
        textureList.setElements(elements);

        final Map map = getSelectedMap();
        if (map != null && map.getTextureName() != null) {
            textureList.setSelectedElement(map.getTextureName());
        } else {
            textureList.setSelectedElement(noTexture);
        }
    }

    private Map getSelectedMap () {
        final MapType mapType = maps.getSelectedElement();
        if (mapType == null || mapList == null) { return null; }
        return mapList.get(mapType);
    }

    /**
     * Loads a map's values into the widgets and shows the create button only when the list has no
     * map of this type; with no map every field resets to zero and the editing widgets are
     * disabled.
     */
    private void selectMapType (final MapType mapType) {
        final Map map = mapType == null ? null : mapList.get(mapType);
        createmap.setVisible(map == null);

        if (map != null) {
            if (map.getTextureName() != null) {
                textureList.setSelectedElement(map.getTextureName());
            } else {
                textureList.setSelectedElement(noTexture);
            }
            utile.setText(Float.toString(map.uTile));
            vtile.setText(Float.toString(map.vTile));
            // Only the fractional part goes to the slider, e.g. an offset of 1.25 shows as 0.25.
            uoffset.setPercent(map.uOffset % 1);
            voffset.setPercent(map.vOffset % 1);
        } else {
            textureList.setSelectedElement(noTexture);
            utile.setText(Float.toString(0));
            vtile.setText(Float.toString(0));
            uoffset.setPercent(0);
            voffset.setPercent(0);
        }

        setEnabledAll(map != null);
        syncPreview();
    }

    /**
     * The preview is hidden both when there is no map and when the map has no texture name.
     */
    private void syncPreview () {
        final Map map = getSelectedMap();
        texturePreview.init(tool, map == null ? null : map.getTexture());
        texturePreview.setVisible(map != null && map.getTextureName() != null);
    }

    @BindAutoInit
    public final void widgetAutoInit () {
        bindTo(this);
        maplabel.setTextObject(TTxt.map);
        createmap.setTextObject(TTxt.createMap);
        utilelabel.setTextObject(TTxt.uTile);
        vtilelabel.setTextObject(TTxt.vTile);
        uoffsetlabel.setTextObject(TTxt.uOffset);
        voffsetlabel.setTextObject(TTxt.vOffset);
        texturelabel.setTextObject(TTxt.texture);
        textureopen.setText("...");

        texturePreview.setSmall(true);

        // Change events from the type combo reload the widgets for the newly chosen type.
        maps.setElements(MapType.values());
        maps.addChangeListener(event -> selectMapType(maps.getSelectedElement()));

        // Adds an empty Map of the selected type to the list and then reloads the widgets, which
        // hides this button and enables the editing fields.
        createmap.addActionListener(event -> {
            final MapType mapType = maps.getSelectedElement();
            final Map map = new Map(mapType);
            mapList.put(map);
            selectMapType(mapType);
        });

        textureList.setNumVisiblePopupElements(6);
        textureList.addChangeListener(event -> {
            // Only acts while isValueAdjusting reports true; the noTexture entry is a LangString
            // rather than a String, so picking it passes null and clears the texture.
            if (textureList.isValueAdjusting()) {
                final Object texture = textureList.getSelectedElement();
                setTexture(texture instanceof String ? (String)texture : null);
            }
        });

        // The selected texture is added to the list by refreshing it, selected, assigned to the
        // map by name, and then released.
        textureopen.addActionListener(event -> tool.getActions().selectTexture(new IAnswer<Texture>() {
            @Override
            public void onValid (final Texture texture) {
                onUpdateTexture();
                final String name = texture.name;
                textureList.setSelectedElement(name);
                setTexture(name);
                texture.release();
            }
        }, assets));

        utile.addChangeListener(event -> {
            final Map map = getSelectedMap();
            if (map == null) { return; }

            // Unparsable text falls back to the current value, so no change fires; an equal value
            // also fires nothing.
            final float uTile = utile.getTextAsFloatOrSet(map.uTile);
            if (uTile != map.uTile) {
                fireBeforeChange();
                map.uTile = uTile;
                fireChange();
                fireAfterChange();
            }
        });

        vtile.addChangeListener(event -> {
            final Map map = getSelectedMap();
            if (map == null) { return; }

            final float vTile = vtile.getTextAsFloatOrSet(map.vTile);
            if (vTile != map.vTile) {
                fireBeforeChange();
                map.vTile = vTile;
                fireChange();
                fireAfterChange();
            }
        });

        uoffset.addChangeListener(event -> {
            final Map map = getSelectedMap();
            if (map == null) { return; }

            // The slider percent is stored as is, so an offset set here stays within the slider's
            // range even when the map held a larger value.
            final float offset = uoffset.getPercent();
            if (offset != map.uOffset) {
                fireBeforeChange();
                map.uOffset = offset;
                fireChange();
                fireAfterChange();
            }
        });

        voffset.addChangeListener(event -> {
            final Map map = getSelectedMap();
            if (map == null) { return; }

            final float offset = voffset.getPercent();
            if (offset != map.vOffset) {
                fireBeforeChange();
                map.vOffset = offset;
                fireChange();
                fireAfterChange();
            }
        });
    }

    /**
     * Takes a texture name, the noTexture placeholder or null; both of the last two clear the
     * map's texture.
     */
    final void setTexture (final String texture) {
        final Map map = getSelectedMap();
        if (map == null) { return; }

        final String oldTextureName = map.getTextureName();

        final String textureName;
        if (noTexture.equals(texture))    { textureName = null; }
        else {                              textureName = texture; }

        // Returns before any notification when nothing changes, including when the texture is
        // already cleared.
        if (Objects.equals(textureName, oldTextureName)) { return; }

        fireBeforeChange();
        if (textureName != null) {
            // The name is resolved through the asset manager; the callback is told of the texture
            // only if this produced one.
            map.setTexture(assets, textureName);
        } else {
            map.setTexture(null);
        }
        fireChange();
        fireAfterChange();

        syncPreview();
        if (callback != null) {
            if (map.getTexture() != null) { callback.onTextureSelected(map.getTexture()); }
            // Called whenever a callback is set, even after clearing the texture.
            callback.refreshShader();
        }
    }

    @Override
    public final boolean addChangeListener (final ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    public final boolean addChangeEventListener (final ChangeEventListener listener) {
        return changeEventListeners.add(listener);
    }

    public final boolean removeChangeEventListener (final ChangeEventListener listener) {
        return changeEventListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, before the selected map is modified.
     */
    private void fireBeforeChange () {
        for (final ChangeEventListener listener : changeEventListeners) {
            listener.beforeChange();
        }
    }

    private void fireAfterChange () {
        for (final ChangeEventListener listener : changeEventListeners) {
            listener.afterChange();
        }
    }

    /**
     * Implemented by the owner of the panel, which gets the resolved texture after a texture
     * assignment and is asked to rebuild the shader.
     */
    public interface MapListCallback {
        void onTextureSelected (Texture texture);
        void refreshShader ();
    }
}

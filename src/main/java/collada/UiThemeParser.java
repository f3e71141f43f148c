/*
 * Builds a Theme from UI tags, acting on tag starts only. A theme tag sets a base path that later
 * sprite urls are resolved against. Font tags build fonts by reflection. Sprite tags load a
 * texture through the AssetManager and register a Sprite. Style tags register a new ThemeStyle and
 * make it current, and following field tags append settings to it. So a field tag needs an earlier
 * style tag, and a sprite's path is resolved only against a theme tag that came before it.
 */
package collada;

import com.ixledex.font.IFont;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.Texture;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;

public final class UiThemeParser implements ITagParser {

    private final Theme theme;
    private final ReflectionBinder factory;
    /**
     * Style that field tags add to; set by each style tag and cleared by parseEnd.
     */
    private ThemeStyle currentStyle;
    /**
     * Base path from the theme tag; null means sprite urls are used as written.
     */
    private String spritePath;
    private final AssetManager assetMgr;

    public UiThemeParser(AssetManager assetMgr, Theme theme) {
        this.factory = new ReflectionBinder();
        this.assetMgr = assetMgr;
        this.theme = theme;
    }

    @Override
    public final Class[] getAttributeClasses() {
        return new Class[]{UiIO.AttribName.class};
    }

    @Override
    public final Enum getTag(String string) {
        return UiIO.UiTag.findTag(string);
    }

    @Override
    public final void parseEnd() {
        this.currentStyle = null;
    }

    @Override
    public final void parseTag(final Enum tag, ITagParser.TagAttributes attributes) {
        switch ((UiIO.UiTag) tag) {
            case theme:
                this.spritePath = attributes.getAttribValueAsString(UiIO.AttribName.spritePath);
                break;
            case font: {
                IFont drawable = null;
                final String name = attributes.getAttribValueAsString(UiIO.AttribName.name);
                // The class id is passed through Serializer.classNameForCompatibility before
                // loading.
                final String clazz = Serializer.classNameForCompatibility(attributes.getAttribValueAsString(UiIO.AttribName.classId));
                final String text = attributes.getAttribValueAsString(UiIO.AttribName.value);
                final String size = attributes.getAttribValueAsString(UiIO.AttribName.size);
                // Without a class id no font is built, and the name is still registered with a
                // null font.
                if (clazz != null) {
                    final UI ui = new UI(theme, assetMgr);
                    // Loads the class by name and constructs it with a UI made for this theme and
                    // the text value.
                    drawable = (IFont) factory.instantiate(factory.loadClass(clazz), ui, text);
                    if (size != null) {
                        drawable.setFontSize(ParserUtils.parseInt(size));
                    }
                }
                theme.addFont(name, drawable);
                break;
            }
            case sprite: {
                final String name = attributes.getAttribValueAsString(UiIO.AttribName.name);
                String url = attributes.getAttribValueAsString(UiIO.AttribName.url);
                final String size = attributes.getAttribValueAsString(UiIO.AttribName.size);

                final String area = attributes.getAttribValueAsString(UiIO.AttribName.area);
                final String scale9 = attributes.getAttribValueAsString(UiIO.AttribName.scale9);

                if (this.spritePath != null) {
                    // Combines the base path with the url through Stream and uses its resulting
                    // path.
                    final Stream n = new Stream(this.spritePath, url);
                    url = n.getPath();
                }

                // -1 is kept when no size is given, so the Sprite gets -1 for width and height.
                int width = -1;
                int height = -1;
                if (size != null) {
                    final Vec2i xy = TagUtil.parseVec2i(size);
                    width = xy.x;
                    height = xy.y;
                }

                // Without an area the sprite covers the whole texture: offset 0,0 and extent 1,1,
                // so the values read as fractions.
                float sx = 0.0f;
                float sy = 0.0f;
                float sw = 1.0f;
                float sh = 1.0f;
                if (area != null) {
                    final Vec4 slices = TagUtil.parseVec4(area);
                    sx = slices.x;
                    sy = slices.y;
                    sw = slices.z;
                    sh = slices.w;
                }

                // Empty insets unless scale9 is given; its four values go to the insets in x, y,
                // z, w order.
                final Insets edges = new Insets();
                if (scale9 != null) {
                    final Vec4i slices = TagUtil.parseVec4i(scale9);
                    edges.set(slices.x, slices.y, slices.z, slices.w);
                }
                final Texture texture = assetMgr.textures.get(url);
                // When asynchronous texture reading is enabled, a read of the texture is started
                // here with a null second argument.
                if (assetMgr.isReadTextureAsync()) {
                    assetMgr.readTexture(texture, null);
                }

                final Sprite nsprite = new Sprite(texture, width, height, sx, sy, sw, sh, edges);
                theme.addSprite(name, nsprite);
                break;
            }
            case style: {
                final String non = attributes.getAttribValueAsString(UiIO.AttribName.name);
                final String base = attributes.getAttribValueAsString(UiIO.AttribName.with);

                // The style is created and registered before its field tags are read, so fields
                // added later still reach the registered instance.
                this.currentStyle = new ThemeStyle(non);
                if (base != null) {
                    final Style style = theme.getStyle(base);
                    // Only a ThemeStyle base can be copied; a missing base or another Style type
                    // leaves the new style empty.
                    if (style != null && style instanceof ThemeStyle) {
                        final ThemeStyle other = (ThemeStyle) style;
                        // Base fields go first, so this style's own fields are appended after them
                        // and applied later.
                        currentStyle.fields.addAll(other.fields);
                    }
                }
                theme.addStyle(currentStyle);
                break;
            }
            case field: {
                final String name = attributes.getAttribValueAsString(UiIO.AttribName.name);
                final String value = attributes.getAttribValueAsString(UiIO.AttribName.value);
                final String sprite = attributes.getAttribValueAsString(UiIO.AttribName.sprite);
                // Fields are kept in document order, which is the order apply sets them in.
                currentStyle.fields.add(new ThemeStyle.StyleField(name, value, sprite));
                break;
            }
        }
    }

    @Override
    public final void parseTagContains(Enum tag, ITagParser.TagContains tc) {
    }

    /**
     * All work happens when a tag starts, so tag ends need no handling.
     */
    @Override
    public final void parseTagEnd(Enum tag, ITagParser.TagAttributes attributes) {
    }
}

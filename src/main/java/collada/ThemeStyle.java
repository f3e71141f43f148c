/*
 * A named style that a theme applies to a widget by setting properties through reflection. Each
 * StyleField names a widget property with either a literal value or a sprite name. apply sets them
 * in list order.
 */
package collada;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

final class ThemeStyle extends Style {

    /**
     * One property setting; a non-null sprite takes precedence over value.
     */
    static final class StyleField {

        final String name;
        final String value;
        final String sprite;

        StyleField(String name, String value, String sprite) {
            this.name = name;
            this.value = value;
            this.sprite = sprite;
        }
    }

    private final ReflectionBinder binder;
    /**
     * Ordered list of settings; UiThemeParser copies a base style's fields in first, so a derived
     * style's own fields are applied after them.
     */
    protected final Array<StyleField> fields;

    ThemeStyle(String name) {
        super(name);
        this.binder = new ReflectionBinder();
        this.fields = new Array<StyleField>();
    }

    @Override
    public final void apply(UI ui, Widget widget) {
        final int len = this.fields.size();
        for (int i = 0; i < len; i++) {
            final StyleField field = this.fields.get(i);

            if (field.sprite != null) {
                // Sprites are resolved by name from the UI's theme when applying, not when
                // parsing.
                final Sprite sprite = ui.getTheme().getSprite(field.sprite);
                binder.setProperty(widget, field.name, sprite);
            } else {
                // The binder converts the text value to the property's type, using the UI passed
                // in.
                binder.setParsedProperty(widget, field.name, field.value, ui);
            }
        }
    }
}

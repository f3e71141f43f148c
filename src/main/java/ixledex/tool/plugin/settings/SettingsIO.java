/*
 * Saves and loads Settings as a tag tree in XML or JSON, choosing the format from a file-name
 * suffix. write refreshes the settings from the GUI, then emits a studio_settings root holding
 * lang, gui with the non-null window fields, dialogDefaultReplies, and hud with folder and filter.
 * read parses a stream with the inner Reader, whose parseTag callback maps each known tag's value
 * attribute back onto Settings; container tags and unknown names are ignored. Calls to read are
 * serialized by the instance lock.
 */
package ixledex.tool.plugin.settings;

import ixledex.tool.plugin.i18n.LangCode;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class SettingsIO {
    /**
     * These are full suffixes: "app.json" and "app.xml" end with .json and .xml, so names built
     * from them pass the format checks in write and read.
     */
    public static final String JSON_EXT = "app.json";
    public static final String XML_EXT = "app.xml";

    private final Settings settings;

    public SettingsIO(final Settings settings) {
        this.settings = settings;
    }

    /**
     * The ext argument is matched by suffix and, unlike in read, case-sensitively; anything other
     * than .xml or .json throws IllegalArgumentException before any writer is created.
     */
    public void write(final OutputStream out, final String ext) throws IOException {
        settings.syncWithGui();

        final ITagWriter writer;

        if (ext.endsWith(".xml")) {
            writer = new XmlWriter(out);
        } else if (ext.endsWith(".json")) {
            writer = new JsonWriter(out);
        } else {
            throw new IllegalArgumentException("Bad format: " + ext);
        }

        // Closing in finally releases the writer even if writing a tag fails.
        try {
            settings.syncWithGui();

            writeRootTags(writer);
        } finally {
            writer.close();
        }
    }

    private void writeRootTags(final ITagWriter writer) throws IOException {
        writer.writeTag(Tag.studio_settings);
        writeTags(writer);
        writer.endTag();
    }

    /**
     * Tags nest through writeTag/endTag pairs, so each writeTag here is balanced by an endTag to
     * keep the tree's nesting intact.
     */
    private void writeTags(final ITagWriter writer) throws IOException {
        writer.writeTag(Tag.lang);
        writer.writeTagAttribute(Attrib.value, settings.getLangCode().name());
        writer.endTag();

        writer.writeTag(Tag.gui);

        // Null window fields are omitted, so a later read leaves those fields as they were.
        if (settings.getGuiX() != null) {
            writer.writeTag(Tag.guiX);
            writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getGuiX()));
            writer.endTag();
        }

        if (settings.getGuiY() != null) {
            writer.writeTag(Tag.guiY);
            writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getGuiY()));
            writer.endTag();
        }

        if (settings.getGuiWidth() != null) {
            writer.writeTag(Tag.guiWidth);
            writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getGuiWidth()));
            writer.endTag();
        }

        if (settings.getGuiHeight() != null) {
            writer.writeTag(Tag.guiHeight);
            writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getGuiHeight()));
            writer.endTag();
        }

        writer.endTag();

        writer.writeTag(Tag.dialogDefaultReplies);
        // Only dialogs with an explicit entry are saved; each becomes a dialogDefaultReply with a
        // name and a boolean value.
        for (final Map.Entry<Dialog, Boolean> entry : settings.getShowDialogs().entrySet()) {
            final Dialog dialog = entry.getKey();
            final boolean reply = entry.getValue();

            writer.writeTag(Tag.dialogDefaultReply);
            writer.writeTagAttribute(Attrib.name, dialog.name);
            writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(reply));
            writer.endTag();
        }
        writer.endTag();

        writer.writeTag(Tag.hud);
        writer.writeTag(Tag.folder);
        writer.writeTagAttribute(Attrib.value, settings.getHudFolder());
        writer.endTag();

        writer.writeTag(Tag.filter);
        writer.writeTagAttribute(Attrib.value, settings.getHudFilter());
        writer.endTag();
        writer.endTag();
    }

    /**
     * The path is lowercased before the suffix check, so .XML files parse as XML; the stream is
     * closed in finally whatever the outcome.
     */
    public final synchronized void read(final Stream stream) throws IOException {

        final Reader reader = new Reader();
        try {
            final String ext = stream.getPath().toLowerCase();
            if (ext.endsWith(".json")) {
                JsonTagParser.parse(reader, stream.open());
            } else if (ext.endsWith(".xml")) {
                XmlTagParser.parse(reader, stream.open());
            } else {
                throw new IllegalArgumentException("Bad format: " + ext);
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Only parseTag does work; the end and content callbacks are no-ops because every setting
     * lives in attributes.
     */
    private class Reader implements ITagParser<Tag, Attrib> {

        @Override
        public void parseEnd() {
        }

        @Override
        public Tag getTag(final String name) {
            // Unknown tag names map to null instead of throwing.
            return Tag.findTag(name);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            return new Class[] { Attrib.class };
        }

        @Override
        public void parseTag(final Tag tag, final TagAttributes<Tag, Attrib> att) {
            // Container tags such as gui and hud fall through to default; only leaf tags carry
            // values.
            switch (tag) {
            case studio_settings:
                // Clearing at the root makes loaded dialog replies replace earlier ones instead of
                // merging; other fields are overwritten only when their tag is present.
                settings.getShowDialogs().clear();
                break;

            case lang:
                // An unknown language name makes valueOf throw IllegalArgumentException, which,
                // unlike a failed dialog reply, is not caught here.
                settings.setLangCode(LangCode.valueOf(att.getAttribValueAsString(Attrib.value)));
                break;

            case guiX:
                settings.setGuiX(ParserUtils.parseInt(att.getAttribValueAsString(Attrib.value)));
                break;
            case guiY:
                settings.setGuiY(ParserUtils.parseInt(att.getAttribValueAsString(Attrib.value)));
                break;
            // Routed through setGuiWidth and setGuiHeight, so a stored size of 0 or less becomes
            // null.
            case guiWidth:
                settings.setGuiWidth(ParserUtils.parseInt(att.getAttribValueAsString(Attrib.value)));
                break;
            case guiHeight:
                settings.setGuiHeight(ParserUtils.parseInt(att.getAttribValueAsString(Attrib.value)));
                break;

            case dialogDefaultReply:
                // If a lookup throws IllegalArgumentException, the entry is logged and skipped,
                // and the remaining tags are still parsed.
                try {
                    final Dialog dialog = Dialog.valueOf(att.getAttribValueAsString(Attrib.name));
                    final boolean reply = ParserUtils.parseBool(att.getAttribValueAsString(Attrib.value));
                    settings.setShowDialog(dialog, reply);
                } catch (final IllegalArgumentException e) {
                    settings.getTool().getLogger().logException(PluginLogger.LogMessage.Error, e);
                }
                break;

            case folder:
                settings.setHudFolder(att.getAttribValueAsString(Attrib.value));
                break;
            case filter:
                settings.setHudFilter(att.getAttribValueAsString(Attrib.value));
                break;
            default:
            }
        }

        @Override
        public void parseTagEnd(final Tag tag, final TagAttributes<Tag, Attrib> att) {
        }

        @Override
        public void parseTagContains(final Tag tag, final TagContains<Tag, Attrib> contains) {
        }
    }

}

/*
 * Reads and writes a texture library as tagged data. writeLibrary emits a texture_library tag with
 * its name, then one texture tag per entry holding a TextureParam. When reading, the library is
 * created on the texture_library tag. Each texture tag hands its content to a TextureParamRW
 * sub-parser. At the end of that texture tag, the sub-parser's result is stored under the tag's
 * name. The texture_library tag must come first, because texture entries are added to the library
 * field.
 */
package collada;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

public final class TextureLibraryParser implements ITagParser {

    enum TextureLibraryTag {

        texture_library, texture;

        /**
         * Returns null instead of throwing for names that are not constants, such as a null or
         * unknown tag.
         */
        public static TextureLibraryTag fromTagName(final String name) {
            try {
                return TextureLibraryTag.valueOf(name);
            } catch (final Throwable t) {
                return null;
            }
        }
    }

    /**
     * Set when a texture_library tag is parsed; holds null until then.
     */
    public TextureLibraryIO library;

    public static final void writeLibrary(final OutputStream out, final boolean xml, final TextureLibraryIO library,
                                          final boolean writeDefaultValues, final boolean writePaths) throws IOException {
        // Try-with-resources closes the writer even if a tag write fails.
        try (final ITagWriter writer = ModelLibraryParser.createWriter(out, xml)) {
            writer.writeTag(TextureLibraryTag.texture_library);
            writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
            for (final XmlEntry<TextureParam> entry : library.getEntries()) {
                writer.writeTag(TextureLibraryTag.texture);
                writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
                // Writes the parameter's content inside the open texture tag, before endTag closes
                // it.
                TextureParamRW.writeTextureParam(writer, entry.value, writeDefaultValues, writePaths);
                writer.endTag();
            }
            // Closes the texture_library tag that was opened first.
            writer.endTag();
        }
    }

    @Override
    public final Class[] getAttributeClasses() {
        // Attribute names in this format are resolved against Serializer.Attrib.
        return new Class[]{Serializer.Attrib.class};
    }

    @Override
    public final Enum getTag(String string) {
        return TextureLibraryTag.fromTagName(string);
    }

    @Override
    public final void parseEnd() {
    }

    @Override
    public final void parseTag(Enum _tag, ITagParser.TagAttributes attributes) {
        final TextureLibraryTag tag = (TextureLibraryTag) _tag;
        switch (tag) {
            case texture_library:
                library = new TextureLibraryIO(attributes.getAttribValueAsString(Serializer.Attrib.name));
                break;
            case texture:
                // A fresh sub-parser for each texture keeps one entry's parameters from leaking
                // into the next.
                TextureParamRW parser = new TextureParamRW();
                attributes.setSubTagParser(parser);
                break;
        }
    }

    @Override
    public final void parseTagContains(Enum tag, ITagParser.TagContains tc) {

    }

    @Override
    public final void parseTagEnd(Enum _tag, ITagParser.TagAttributes attributes) {
        final TextureLibraryTag tag = (TextureLibraryTag) _tag;
        switch (tag) {
            case texture:
                // Reads the name attribute at the end of the tag and pairs it with the
                // sub-parser's TextureParam.
                final String name = attributes.getAttribValueAsString(Serializer.Attrib.name);
                final TextureParamRW rw = (TextureParamRW) attributes.getSubTagParser();
                final TextureParam param = rw.get();
                library.add(new XmlEntry<TextureParam>(name, param));
                break;
        }
    }
}

/*
 * Reads and writes the project file, which holds only the project format version: a world_project
 * tag containing an xml_version tag whose value attribute is the integer. Writing picks an XML or
 * JSON writer from a format string equal to one of the two file suffixes. Reading picks the parser
 * from the stream path's suffix and stores the parsed number in the project's Versioning.
 */
package ixledex.editor;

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

class ProjectIO {
    /**
     * These strings serve both as the format names passed to write and as the file name suffixes
     * tested in read.
     */
    public final static String XML_EXT = "worldproject.xml";
    public final static String JSON_EXT = "worldproject.json";

    private final Project project;

    public ProjectIO(Project project) {
        this.project = project;
    }

    enum Value {
        root,
        ;

        public static Value findValue(String name) {
            try {
                // valueOf throws for unknown names; the catch turns that into null.
                return Value.valueOf(name);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    enum Attrib {
        id,
        type,
        item,
        num,
        name,
        value,
    }

    enum Tag {
        world_project,
        xml_version,;

        static Tag findTag(String name) {
            try {
                // Unknown tag names give null here instead of an exception.
                return Tag.valueOf(name);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public final void write(OutputStream stream, String format) throws IOException {
        ITagWriter writer;
        if (XML_EXT.equals(format)) {
            writer = new XmlWriter(stream);
        } else if (JSON_EXT.equals(format)) {
            writer = new JsonWriter(stream);
        } else {
            throw new IllegalArgumentException("Bad format: " + format);
        }
        // The writer is closed in a finally block, so the output is released even if writing
        // fails.
        try {
            write(writer, project);
        } finally {
            writer.close();
        }
    }

    private static void write(ITagWriter writer, Project project) throws IOException {
        // Produces world_project containing xml_version with value set to the current version, for
        // example value "17"; the two endTag calls close them in reverse order.
        writer.writeTag(Tag.world_project);
        writer.writeTag(Tag.xml_version);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(project.getVersioning().getVersion()));
        writer.endTag();
        writer.endTag();
    }

    public synchronized void read(Stream stream) throws IOException {
        Reader parser = new Reader();
        try {
            // The suffix test ignores case, so a path ending in "WORLDPROJECT.JSON" is parsed as
            // JSON; any other path is parsed as XML.
            if (stream.getPath().toLowerCase().endsWith(ProjectIO.JSON_EXT)) {
                JsonTagParser.parse(parser, stream.open());
            } else {
                XmlTagParser.parse(parser, stream.open());
            }
        } finally {
            // The stream is closed even if parsing throws.
            stream.close();
        }
    }

    private class Reader implements ITagParser<Tag, Attrib> {
        @Override
        public Tag getTag(String name) {
            return Tag.findTag(name);
        }

        @Override
        public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            // Only the Attrib enum is declared, so attribute names are resolved against it alone.
            return new Class[]{Attrib.class};
        }

        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> values) {
        }

        @Override
        public void parseTag(Tag tag, TagAttributes<Tag, Attrib> values) {
            switch (tag) {
                case xml_version:
                    // Only xml_version changes state: its value text, for example "17", is parsed
                    // as an integer and becomes the format version that openError and getNotifier
                    // compare.
                    project.getVersioning().setVersion(ParserUtils.parseInt(values.getAttribValueAsString(Attrib.value)));
                    break;
            }
        }

        @Override
        public void parseTagContains(Tag tag, TagContains<Tag, Attrib> values) {
        }

        @Override
        public void parseEnd() {
        }
    }
}

/*
 * Saves and loads a single Spline as a tagged JSON or XML file in the repository's JSON directory,
 * named after its id. write wraps the spline in one splineAsset tag that holds the id as its name,
 * and leaves the spline's own content to SplineRW. read parses the file, hands everything under
 * that tag to a SplineRW sub-parser, then combines that parser's result with the name. The
 * repository's isSaveJson setting chooses both extension and format for reads, writes and deletes
 * alike.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.serialize.SplineRW;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

public class SplineIO {

    private static Stream getStream(AssetRepository repository, String name) {
        // For example, id "path" with XML saving resolves to "path.splineasset.xml".
        return new Stream(repository.getJsonDir().getPath(), name + "." + (repository.isSaveJson() ? JSON_EXT : XML_EXT));
    }

    public static final String JSON_EXT = "splineasset.json";
    public static final String XML_EXT = "splineasset.xml";

    public static void delete(AssetRepository repository, String name) {
        FileUtils.delete(getStream(repository, name));
    }

    public final String id;

    public final Spline spline;

    public SplineIO(String id, Spline spline) {
        this.id = id;
        this.spline = spline;
    }

    public final void write(AssetRepository repository) throws IOException {
        final Stream stream = getStream(repository, id);
        // The writer is declared after the stream, so it is closed first.
        try (final OutputStream out = stream.openOut();
             final ITagWriter writer = repository.isSaveJson() ? new JsonWriter(out) : new XmlWriter(out)) {
            writer.writeTag(Tag.splineAsset);
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.name, id);
            SplineRW.writeSpline(writer, spline);
            writer.endTag();
        }
    }

    public static SplineIO read(AssetRepository repository, String name) throws IOException {
        return read(getStream(repository, name), repository.isSaveJson());
    }

    /**
     * The stream is closed even if parsing fails; get returns null unless a splineAsset tag was
     * fully closed.
     */
    static SplineIO read(Stream stream, boolean json) throws IOException {
        final SplineParser parser = new SplineParser();
        try {
            if (json) JsonTagParser.parse(parser, stream.open());
            else XmlTagParser.parse(parser, stream.open());
        } finally {
            stream.close();
        }
        return parser.get();
    }

    private static final class SplineParser implements ITagParser<Tag, AssetRepositoryIO.Attrib> {
        private SplineIO splineIO;

        @Override
        public Tag getTag(String localname) {
            return Tag.findTag(localname);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            return new Class[]{AssetRepositoryIO.Attrib.class};
        }

        @Override
        public void parseTag(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> attributes) {
            switch (tag) {
                case splineAsset:
                    // Clears any earlier result so a half-read root never leaves a stale SplineIO.
                    splineIO = null;
                    // Nested tags under the root are routed to this SplineRW, and the same
                    // instance is fetched back from the attributes when the tag closes.
                    attributes.setSubTagParser(new SplineRW());
                    break;
            }
        }

        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> attributes) {
            switch (tag) {
                case splineAsset:
                    // The name attribute and the sub-parser's spline are read only at the closing
                    // tag, after all nested content has been consumed.
                    final String name = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    final Spline spline = ((SplineRW) attributes.getSubTagParser()).get();
                    splineIO = new SplineIO(name, spline);
                    break;
            }
        }

        @Override
        public void parseEnd() {
        }

        @Override
        public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> contains) {

        }

        SplineIO get() {
            return splineIO;
        }
    }

    private enum Tag {
        splineAsset;

        /**
         * Names that are not constants make valueOf throw, and they yield null here.
         */
        static Tag findTag(String localname) {
            try {
                return Tag.valueOf(localname);
            } catch (Throwable t) {
                return null;
            }
        }
    }
}

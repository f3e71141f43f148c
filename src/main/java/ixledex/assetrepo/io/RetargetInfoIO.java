/*
 * Saves and loads a retarget asset as a tagged JSON or XML file in the repository's JSON
 * directory. The asset holds a map from model names to motion names, a list of bones and one
 * reorient flag. write emits one retargetInfoAsset tag with the id as its name, plus child tags
 * for every map entry, every bone and the flag. read feeds the file to a tag parser whose
 * callbacks rebuild a RetargetInfo step by step. The repository's isSaveJson setting picks both
 * the file extension and the format, so reads and writes must see the same setting to find the
 * same file.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.tool.io.FileUtils;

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

public class RetargetInfoIO {

    /**
     * Builds the file location from the id plus an extension chosen by format; for example, name
     * "hero" with JSON saving gives "hero.retargetasset.json" in the JSON directory.
     */
    private static Stream getStream(AssetRepository repository, String name) {
        return new Stream(repository.getJsonDir().getPath(), name + "." + (repository.isSaveJson() ? JSON_EXT : XML_EXT));
    }

    public static final String JSON_EXT = "retargetasset.json";
    public static final String XML_EXT = "retargetasset.xml";

    /**
     * Removes the file at the location getStream derives, which depends on the current JSON
     * setting.
     */
    public static void delete(AssetRepository repository, String name) {
        FileUtils.delete(getStream(repository, name));
    }

    public final String id;

    public final RetargetInfo retargetInfo;

    public RetargetInfoIO(String id, RetargetInfo retargetInfo) {
        this.id = id;
        this.retargetInfo = retargetInfo;
    }

    public final void write(AssetRepository repository) throws IOException {
        final Stream stream = getStream(repository, id);

        // Resources close in reverse order, so the writer is closed before the output stream
        // beneath it.
        try (final OutputStream out = stream.openOut();
             final ITagWriter writer = repository.isSaveJson() ? new JsonWriter(out) : new XmlWriter(out)) {
            writer.writeTag(Tag.retargetInfoAsset);
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.name, id);
            writeRetargetInfo(writer);
            writer.endTag();
        }
    }

    /**
     * Map entries and bones are written in the iteration order of their collections; the flag is
     * always written exactly once, after them.
     */
    private void writeRetargetInfo(ITagWriter writer) throws IOException {
        for (Map.Entry<String, String> entry : retargetInfo.getModelToMotion().entrySet()) {
            writer.writeTag(Tag.modelToMotion);
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.model, entry.getKey());
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.motion, entry.getValue());
            writer.endTag();
        }

        for (String bone : retargetInfo.getKeepBindPose()) {
            writer.writeTag(Tag.keepKindPose);
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, bone);
            writer.endTag();
        }

        writer.writeTag(Tag.reorientLastJoint);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(retargetInfo.isReorientLastJoint()));
        writer.endTag();
    }

    public static RetargetInfoIO read(AssetRepository repository, String name) throws IOException {
        return read(getStream(repository, name), repository.isSaveJson());
    }

    /**
     * The stream is closed in finally even when parsing throws; the result is null if no
     * retargetInfoAsset tag was closed.
     */
    static RetargetInfoIO read(Stream stream, boolean json) throws IOException {
        final RetargetInfoParser parser = new RetargetInfoParser();
        try {
            if (json) JsonTagParser.parse(parser, stream.open());
            else XmlTagParser.parse(parser, stream.open());
        } finally {
            stream.close();
        }
        return parser.get();
    }

    /**
     * The callbacks share the RetargetInfo built so far, so child tags must arrive after the root
     * tag opens, because opening the root is what creates that object.
     */
    private static final class RetargetInfoParser implements ITagParser<RetargetInfoIO.Tag, AssetRepositoryIO.Attrib> {
        private RetargetInfoIO retargetInfoIo;
        private RetargetInfo retargetInfo;

        @Override
        public RetargetInfoIO.Tag getTag(String localname) {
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
                case retargetInfoAsset:
                    // Opening the root discards any earlier result and starts from an empty
                    // RetargetInfo.
                    retargetInfoIo = null;
                    retargetInfo = new RetargetInfo();
                    break;

                case modelToMotion:
                    final String model = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.model);
                    final String motion = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.motion);
                    // A repeated model name replaces the motion stored for it earlier.
                    retargetInfo.getModelToMotion().put(model, motion);
                    break;

                case keepKindPose:
                    final String bone = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                    retargetInfo.getKeepBindPose().add(bone);
                    break;

                case reorientLastJoint:
                    retargetInfo.setReorientLastJoint(ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value)));
                    break;
            }
        }

        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> attributes) {
            switch (tag) {
                case retargetInfoAsset:
                    // The name attribute is read only when the root closes, and only then is the
                    // finished RetargetInfo wrapped and exposed through get.
                    final String name = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    retargetInfoIo = new RetargetInfoIO(name, retargetInfo);
                    break;
            }
        }

        @Override
        public void parseEnd() {

        }

        @Override
        public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> contains) {

        }

        RetargetInfoIO get() {
            return retargetInfoIo;
        }
    }

    private enum Tag {
        retargetInfoAsset,
        modelToMotion,
        keepKindPose,
        reorientLastJoint;

        /**
         * valueOf throws for names that match no constant, so unknown tag names map to null here.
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

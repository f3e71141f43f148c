/*
 * Saves and loads texture asset descriptions as a tagged JSON or XML file in the repository's JSON
 * directory. Each asset holds an ordered list of source stream names, per-platform build options,
 * a TextureParam and a dot3 flag. write emits one textureAsset tag with the id as its name and
 * child tags for each part. read runs a parser whose callbacks fill shared fields as tags open and
 * assemble a TextureIO when the root closes. Setting tags inside a platformOptions block go into
 * the most recently opened platform entry. The repository's isSaveJson setting picks both
 * extension and format.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.texture.TextureBuildOptions;
import ixledex.assetrepo.texture.TextureOptions;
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
import com.ixledex.math.Size;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class TextureIO {

    /**
     * Stored only as the presence of an empty dot3 tag.
     */
    public final boolean dot3;
    private final String id;
    /**
     * Source stream names, kept in file order through a write and a read.
     */
    public final String[] streams;

    public final TextureOptions options;

    private static Stream getStream(AssetRepository repository, String name) {
        // For example, id "brick" with JSON saving gives "brick.textureasset.json" in the JSON
        // directory.
        return new Stream(repository.getJsonDir().getPath(), name + "." + (repository.isSaveJson() ? JSON_EXT : XML_EXT));
    }

    public static final String JSON_EXT = "textureasset.json";
    public static final String XML_EXT = "textureasset.xml";

    public static void delete(AssetRepository repository, String name) {
        FileUtils.delete(getStream(repository, name));
    }

    public TextureIO(String name, String[] streams, TextureOptions options, boolean dot3) {
        this.id = name;
        this.streams = streams;
        this.options = options;
        this.dot3 = dot3;
    }

    /**
     * Returns the stream it wrote to, so the caller gets the exact file location chosen by the
     * current format setting.
     */
    public final Stream write(AssetRepository repository) throws IOException {

        final Stream stream = getStream(repository, id);
        try (final OutputStream out = stream.openOut();
             final ITagWriter writer = repository.isSaveJson() ? new JsonWriter(out) : new XmlWriter(out)) {

            writer.writeTag(Tag.textureAsset);
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.name, id);

            // streams
            for (String name : streams) {
                // One stream tag per name, in array order; an empty array writes none and reads
                // back as an empty array.
                writer.writeTag(Tag.stream);
                writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, name);
                writer.endTag();
            }

            // platform options
            for (Map.Entry<String, TextureBuildOptions> entry : options.platformOptions.entrySet()) {
                // Each map entry becomes its own platformOptions block, named by the map key.
                writeBuildOptions(writer, entry.getKey(), entry.getValue());
            }

            // texture param
            writer.writeTag(Tag.textureParam);
            // The TextureParam content is nested inside a textureParam tag so the reader can hand
            // it to a TextureParamRW sub-parser.
            TextureParamRW.writeTextureParam(writer, options.textureParam, false, true);
            writer.endTag();

            // The tag carries no attributes; writing it only when set lets the reader treat its
            // presence as true and its absence as false.
            if (dot3) {
                writer.writeTag(Tag.dot3);
                writer.endTag();
            }

            writer.endTag();
        }

        return stream;
    }

    /**
     * Writes one platform block: the size only when it is set, then the eight boolean settings,
     * each as a tag whose value attribute comes from TagUtil.writeBool.
     */
    private static void writeBuildOptions(ITagWriter writer, String name, TextureBuildOptions options) throws IOException {

        writer.writeTag(Tag.platformOptions);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.name, name);

        // size
        if (options.size != null) {
            // A null size writes no tag, so the parser never assigns a size for that platform.
            writer.writeTag(Tag.size);
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.width, TagUtil.writeInt(options.size.width));
            writer.writeTagAttribute(AssetRepositoryIO.Attrib.height, TagUtil.writeInt(options.size.height));
            writer.endTag();
        }

        // alpha test
        writer.writeTag(Tag.alphaTest);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.alphaTest));
        writer.endTag();

        // mipmap
        writer.writeTag(Tag.mipmap);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.mipmap));
        writer.endTag();

        // normal map
        writer.writeTag(Tag.normalMap);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.normalMap));
        writer.endTag();

        // texture compression
        writer.writeTag(Tag.textureCompressed);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.textureCompressed));
        writer.endTag();

        // openglEs
        writer.writeTag(Tag.opengles);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.openGLEs));
        writer.endTag();

        // lzma
        writer.writeTag(Tag.lzma);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.lzma));
        writer.endTag();

        // forceGrey
        writer.writeTag(Tag.forceGrey);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.forceGrey));
        writer.endTag();

        // removeAlpha
        writer.writeTag(Tag.removeAlpha);
        writer.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.removeAlpha));
        writer.endTag();

        writer.endTag();
    }

    public static TextureIO read(AssetRepository repository, String name) throws IOException {
        return read(getStream(repository, name), repository.isSaveJson());
    }

    /**
     * The stream is closed in finally even when parsing throws; get returns null unless a
     * textureAsset tag was closed.
     */
    static TextureIO read(Stream stream, boolean json) throws IOException {
        final TextureParser parser = new TextureParser();
        try {
            if (json) JsonTagParser.parse(parser, stream.open());
            else XmlTagParser.parse(parser, stream.open());
        } finally {
            stream.close();
        }
        return parser.get();
    }

    /**
     * The fields carry state between callbacks: streams and options collect the asset, and
     * buildOptions points at the platform entry that the following setting tags modify.
     */
    private static final class TextureParser implements ITagParser<Tag, AssetRepositoryIO.Attrib> {
        private TextureIO textureIo;
        private Array<String> streams;
        private TextureOptions options;
        private boolean dot3;
        private TextureBuildOptions buildOptions;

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
                case textureAsset:
                    // Opening the root resets every field, so state from a previous root cannot
                    // leak into this one.
                    textureIo = null;
                    streams = new Array<>();
                    options = new TextureOptions();
                    dot3 = false;
                    buildOptions = null;
                    break;

                case stream:
                    final String name = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                    streams.add(name);
                    break;

                case textureParam:
                    // Everything nested under textureParam goes to this TextureParamRW until the
                    // tag closes.
                    attributes.setSubTagParser(new TextureParamRW());
                    break;

                case platformOptions:
                    final String platformName = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    // The new entry is put into the map at once and kept in buildOptions, and a
                    // repeated platform name replaces the earlier entry. Size and boolean tags
                    // must come after a platformOptions tag, since they all write through
                    // buildOptions.
                    buildOptions = new TextureBuildOptions();
                    options.platformOptions.put(platformName, buildOptions);
                    break;

                case size:
                    // Width and height are read as text and parsed to int; for example, width
                    // "512" and height "256" give a Size of 512 by 256.
                    final int width = ParserUtils.parseInt(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.width));
                    final int height = ParserUtils.parseInt(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.height));
                    buildOptions.size = new Size(width, height);
                    break;

                case alphaTest:
                    buildOptions.alphaTest = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case mipmap:
                    buildOptions.mipmap = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case normalMap:
                    buildOptions.normalMap = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case textureCompressed:
                    buildOptions.textureCompressed = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case opengles:
                    buildOptions.openGLEs = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case lzma:
                    buildOptions.lzma = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case forceGrey:
                    buildOptions.forceGrey = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case removeAlpha:
                    buildOptions.removeAlpha = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                    break;

                case dot3:
                    // Only the tag's presence matters, since it carries no value.
                    dot3 = true;
                    break;
            }
        }

        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> attributes) {
            switch (tag) {
                case textureAsset:
                    final String name = attributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    // The collected Array is copied into a String array sized to its count,
                    // keeping file order.
                    final String[] streamArray = new String[streams.size()];
                    streams.toArray(streamArray);
                    textureIo = new TextureIO(name, streamArray, options, dot3);
                    break;

                case textureParam:
                    // Copies the sub-parser's result into the TextureParam already held by options
                    // rather than replacing that object.
                    final TextureParam param = ((TextureParamRW) attributes.getSubTagParser()).get();
                    options.textureParam.set(param);
                    break;
            }
        }

        @Override
        public void parseEnd() {

        }

        @Override
        public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> contains) {

        }

        TextureIO get() {
            return textureIo;
        }
    }

    private enum Tag {
        textureAsset,
        stream,
        textureParam,
        dot3,
        platformOptions,
        alphaTest,
        lzma,
        mipmap,
        normalMap,
        size,
        textureCompressed,
        opengles,
        removeAlpha,
        forceGrey;

        /**
         * valueOf throws for unknown names, which therefore come back as null.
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

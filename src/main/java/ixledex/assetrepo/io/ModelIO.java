/*
 * Saves a model asset description (its id, model reader settings, per-model options, motion-only
 * flag, texture paths and motion streams) to a file in the repository's JSON directory, and loads
 * it back. The repository's isSaveJson flag decides between JSON and XML, and it picks both the
 * file extension and the writer or parser. write opens a modelAsset root tag that carries the id
 * and lets ModelRW write the reader settings inside it. It then adds one child tag per option
 * entry, texture and motion. read passes the file to a tag parser that drives the ModelR
 * callbacks, which gather the children into fields and build the ModelIO when the root tag closes.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.model.ModelBuildOptions;
import ixledex.assetrepo.model.ModelOptions;
import ixledex.assetrepo.model.ModelOptions.GeometryId;
import ixledex.assetrepo.model.ModelOptions.TextureType;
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
import com.ixledex.material.Map.MapType;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelRW;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeSet;

public class ModelIO
{
    public final static String JSON_EXT = "modelasset.json";
    public final static String XML_EXT  = "modelasset.xml";
	
	/**
	 * Asset id. It names the file and is written as the root tag's name attribute.
	 */
	private final String id;
    public final ModelReaderSettings settings;
    public final ModelOptions options;
    public final boolean motionOnly;
    public final String[] textures;
    /**
     * Only each stream's path is saved, and read rebuilds the streams from those paths.
     */
    public final Stream[] motionStreams;
    
    public ModelIO(String id, ModelReaderSettings settings, ModelOptions options, boolean motionOnly, 
                   String[] textures, Stream[] motionStreams)
    {
    	this.id = id;
        this.settings = settings;
        this.options = options;
        this.motionOnly = motionOnly;
        this.textures = textures;
        this.motionStreams = motionStreams;
    }
	
	/**
	 * Builds the asset file location in the repository's JSON directory. For id "hero" with JSON
	 * saving on, the name is "hero.modelasset.json", and with it off it is "hero.modelasset.xml".
	 * The same id therefore maps to a different file depending on the current setting.
	 */
	private static Stream getStream(AssetRepository assetRepo, String id)
	{
		return new Stream(assetRepo.getJsonDir().getPath(), id + "." + (assetRepo.isSaveJson() ? JSON_EXT : XML_EXT));
	}
	
	/**
	 * Removes the file for id in the format the repository currently saves in.
	 */
	public static void delete(AssetRepository assetRepo, String id)
	{
    	Stream stream = getStream(assetRepo, id);
    	FileUtils.delete(stream);
	}
	
    /**
     * Writes this asset to its file and returns that stream. The tag writer is closed before the
     * output stream, because try-with-resources closes the inner resource first.
     */
    public final Stream write(AssetRepository assetRepo) throws IOException 
    {
        Stream stream = getStream(assetRepo, this.id);
        try (OutputStream os = stream.openOut())
        {
            try (ITagWriter tagWriter = assetRepo.isSaveJson() ? new JsonWriter(os) : new XmlWriter(os))
            {
                // The root tag stays open until the end, so every later tag is nested in it. Its
                // name attribute is the id that read picks up when the tag closes.
                tagWriter.writeTag(Tag.modelAsset);
                {
                    tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, this.id);
                    
                    // Writes the reader settings inside the root tag. On read, the ModelRW
                    // sub-parser registered at modelAsset consumes them.
                    ModelRW.writeModel(tagWriter, this.settings, false);
                    for (Map.Entry<String, ModelBuildOptions> entry : this.options.platformOptions.entrySet())
                    {
                        // Each platform gets its own tag with its build options nested inside.
                        // Read needs lzma to appear inside it, after the platform tag has opened.
                        tagWriter.writeTag(Tag.platformOptions);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, entry.getKey());
                        writeModelBuildOptions(tagWriter, entry.getValue());
                        tagWriter.endTag();
                    }
                    for (Map.Entry<GeometryId, String> entry : this.options.geometryToMaterial.entrySet())
                    {
                        // The geometry key is turned into a string with write, and read turns it
                        // back with GeometryId.read.
                        String geometryId = entry.getKey().write();
                        String materialName = entry.getValue();
                    	
                        tagWriter.writeTag(Tag.geometryToMaterial);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, geometryId);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, materialName);
                        tagWriter.endTag();
                    }
                    for (Map.Entry<String, String> entry : this.options.materialDiff.entrySet())
                    {
                        String diffName = entry.getKey();
                        String materialName = entry.getValue();
                    	
                        tagWriter.writeTag(Tag.materialDiff);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, diffName);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, materialName);
                        tagWriter.endTag();
                    }
                    // The key and value go into the name and value attributes in the reverse roles
                    // of materialDiff's pair: here name holds the material and value holds the
                    // diff.
                    for (Map.Entry<String, String> entry : this.options.materialReplacement.entrySet())
                    {
                        String materialName = entry.getKey();
                        String diffName = entry.getValue();
                    	
                        tagWriter.writeTag(Tag.materialReplacement);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, materialName);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, diffName);
                        tagWriter.endTag();
                    }
                    for (Map.Entry<String, TreeSet<TextureType>> entry : this.options.materialAdditionalMaps.entrySet())
                    {
                        String materialName = entry.getKey();
                        TreeSet<TextureType> additionalMaps = entry.getValue();
                        
                        // The maps are written as nested map tags. The material name is on the
                        // outer tag, and read only looks at it when that tag closes.
                        tagWriter.writeTag(Tag.materialAdditionalMaps);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, materialName);
                    
                        // A TreeSet iterates in sorted order, so the maps are written sorted and
                        // read rebuilds the same kind of set.
                        for (TextureType textureType : additionalMaps)
                        {
                            tagWriter.writeTag(Tag.map);
                            // The map type is stored by its enum constant name, so read can
                            // restore it with MapType.valueOf.
                            tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.type, textureType.type.name());
                            tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, textureType.textureName);
                            tagWriter.endTag();
                        }
                        tagWriter.endTag();
                    }
                    // The flag tag is written only when the flag is true, so an absent tag reads
                    // back as false.
                    if (this.motionOnly)
                    {
                        tagWriter.writeTag(Tag.motionOnly);
                        tagWriter.endTag();
                    }
                    for (String path : this.textures)
                    {
                        tagWriter.writeTag(Tag.texture);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, path);
                        tagWriter.endTag();
                    }
                    for (Stream motionStream : this.motionStreams)
                    {
                        tagWriter.writeTag(Tag.motion);
                        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, motionStream.getPath());
                        tagWriter.endTag();
                    }
                }
                tagWriter.endTag();
            }
        }
        
        return stream;
    }
    
    /**
     * Only the lzma flag of the build options is stored, as a boolean attribute.
     */
    private static void writeModelBuildOptions(ITagWriter tagWriter, ModelBuildOptions options) throws IOException
    {
        tagWriter.writeTag(Tag.lzma);
        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.lzma));
        tagWriter.endTag();
    }
    
    /**
     * Loads the asset for id in the format the repository currently saves in.
     */
    public static ModelIO read(AssetRepository assetRepo, String id) throws IOException
    {
        Stream stream = getStream(assetRepo, id);
        return read(stream, assetRepo.isSaveJson());
    }
    
    /**
     * Parses the stream with the JSON or XML parser and returns what ModelR built. The result is
     * null if no modelAsset tag closed. The finally block closes the stream even when parsing
     * throws.
     */
    static ModelIO read(Stream stream, boolean readJson) throws IOException
    {
        ModelR mr = new ModelR();
        
        try { if (readJson) JsonTagParser.parse(mr, stream.open()); else XmlTagParser.parse(mr, stream.open()); }
        finally { stream.close(); }
        
        return mr.get();
    }
    
    /**
     * The constant names are the element names in the file, so renaming a constant changes the
     * format and stops files that already use the old name from being read.
     */
    private static enum Tag
    {
        modelAsset,
        texture,
        motion,
        motionOnly,
        platformOptions,
        lzma,
        geometryToMaterial,
        materialDiff,
        materialReplacement,
        materialAdditionalMaps,
        map;
        
        /**
         * Maps a tag name to its constant and returns null, instead of throwing, for a name that
         * is not a constant.
         */
        final static Tag findTag(String tag)
        {
        	try { return Tag.valueOf(tag); }
        	catch (Throwable t) { return null; }
        }
    }
    
    /**
     * Collects the callbacks of one parse into fields and builds a ModelIO when the root tag
     * closes. buildOptions and materialAdditionalMaps hold the most recently opened
     * platformOptions and materialAdditionalMaps entries, so their nested lzma and map tags land
     * in the right place.
     */
    private static final class ModelR implements ITagParser<Tag, AssetRepositoryIO.Attrib> 
    {
        private ModelIO modelIo;
    	
        private ModelOptions options;
        private ModelBuildOptions buildOptions;
        private boolean motionOnly;
        private Array<String> textures;
        private Array<Stream> motions;
        private TreeSet<TextureType> materialAdditionalMaps;
        
        @Override
        public Tag getTag(String tagString)
        {
        	return Tag.findTag(tagString);
        }
        
    	@Override
    	public <T extends Enum<T>> Class<T>[] getAttributeClasses()
    	{
    		// Attribute names are resolved only against AssetRepositoryIO.Attrib.
    		return new Class[] { AssetRepositoryIO.Attrib.class };
    	}
    
        @Override
        public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> tagContains) 
        {
        }
    
        @Override
        public void parseTag(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes) 
        {
            switch (tag)
            {
                // Starts a fresh asset. The collections that later tags append to are created
                // here, and the ModelRW sub-parser is registered to read the model settings nested
                // in this tag.
                case modelAsset: 
                {
                    this.modelIo = null;
                    this.options = new ModelOptions();
                    this.buildOptions = null;
                    this.motionOnly = false;
                    this.textures = new Array<>();
                    this.motions = new Array<>();
                    tagAttributes.setSubTagParser(new ModelRW());
                } break;
                case texture:
                {
                    String path = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    this.textures.add(path);
                } break;
                case motion:
                {
                    String path = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    this.motions.add(new Stream(path));
                } break;
                case motionOnly:
                {
                    motionOnly = true;
                } break;
                // The new build options become current, so the following lzma tag fills them. A
                // second tag with the same platform name replaces the earlier entry in the map.
                case platformOptions:
                {
                    String platform = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    this.buildOptions = new ModelBuildOptions();
                    this.options.platformOptions.put(platform, this.buildOptions);
                } break;
                case geometryToMaterial:
                {
                    String geometryId = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    String materialName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                    this.options.geometryToMaterial.put(GeometryId.read(geometryId), materialName);
                } break;
                case materialDiff:
                {
                    String diffName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    String materialName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                    this.options.materialDiff.put(diffName, materialName);
                } break;
                case materialReplacement:
                {
                    String materialName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    String diffName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                    this.options.materialReplacement.put(materialName, diffName);
                } break;
                // Only an empty set is opened here. The nested map tags fill it, and it is stored
                // under the material name when the tag closes.
                case materialAdditionalMaps:
                {
                    this.materialAdditionalMaps = new TreeSet<>();
                } break;
                case map:
                {
                    MapType type = MapType.valueOf(tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.type));
                    String textureName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                    this.materialAdditionalMaps.add(new TextureType(type, textureName));
                } break;
                // Needs a preceding platformOptions tag, because buildOptions is null until one
                // opens.
                case lzma:
                {
                    this.buildOptions.lzma = ParserUtils.parseBool(tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
                } break;
            }
        }
    
        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes)
        {
            switch (tag)
            {
                case modelAsset:
                {
                    // The root tag's attributes are still available at its end, so the id is read
                    // here together with the settings the sub-parser gathered.
                    String id = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    ModelRW modelRW = (ModelRW) tagAttributes.getSubTagParser();
                    
                    // The growable lists are copied into arrays of exact size for the ModelIO
                    // constructor.
                    String[] texturePaths = new String[this.textures.size()];
                    this.textures.toArray(texturePaths);
                    
                    Stream[] motionPaths = new Stream[this.motions.size()];
                    this.motions.toArray(motionPaths);
                    
                    // The ModelOptions filled during parsing is handed on by reference.
                    this.modelIo = new ModelIO(id, modelRW.get(), options, motionOnly, texturePaths, motionPaths);
                } break;
                case materialAdditionalMaps:
                {
                    // Stores the set collected since the opening tag. A repeated material name
                    // replaces the earlier set.
                    String materialName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    this.options.materialAdditionalMaps.put(materialName, materialAdditionalMaps);
                } break;
            }
        }
    
        @Override
        public void parseEnd() 
        {
        }

        final ModelIO get()
        {
            return this.modelIo;
        }
    }
}

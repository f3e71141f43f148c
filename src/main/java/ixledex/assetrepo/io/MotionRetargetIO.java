/*
 * Saves a motion retarget asset (an id, optional model, motion and retarget-info strings, and
 * retarget options) to a file in the repository's JSON directory, and loads it back. The
 * repository's isSaveJson flag decides between JSON and XML. write opens a motionRetargetAsset
 * root tag with the id, and writeMotionRetarget adds the child tags. read passes the file to
 * MotionRetargetR, whose callbacks fill its fields and build the instance when the root tag
 * closes. Instances sort by id.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.motion.MotionRetargetBuildOptions;
import ixledex.assetrepo.motion.MotionRetargetOptions;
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

public class MotionRetargetIO implements Comparable<MotionRetargetIO>
{
    public final static String JSON_EXT = "motionretargetasset.json";
    public final static String XML_EXT  = "motionretargetasset.xml";
	
	public final String id;
	
    /**
     * Unlike id, these fields are mutable and may be null. write skips null strings but needs
     * options to be set.
     */
    public String model;
    public String motion;
    public String retargetInfo;
    public MotionRetargetOptions options;
    
    /**
     * Leaves model, motion, retargetInfo and options null, so options must be assigned before
     * write is called.
     */
    public MotionRetargetIO(String id)
    {
    	this.id = id;
    }
    
    public MotionRetargetIO(String id, String model, String motion, String retargetInfo, MotionRetargetOptions options)
    {
    	this.id = id;
    	this.model = model;
    	this.motion = motion;
    	this.retargetInfo = retargetInfo;
        this.options = options;
    }
    
	/**
	 * For id "walk" with JSON saving on, the file is "walk.motionretargetasset.json" in the JSON
	 * directory, and with it off it is "walk.motionretargetasset.xml".
	 */
	private static Stream getStream(AssetRepository assetRepo, String id)
	{
		return new Stream(assetRepo.getJsonDir().getPath(), id + "." + (assetRepo.isSaveJson() ? JSON_EXT : XML_EXT));
	}
	
	public static void delete(AssetRepository assetRepo, String id)
	{
    	Stream stream = getStream(assetRepo, id);
    	FileUtils.delete(stream);
	}

	/**
	 * Orders by id alone, using String ordering, so two assets with equal ids compare as equal.
	 */
	@Override
	public int compareTo(MotionRetargetIO o) 
	{
		return this.id.compareTo(o.id);
	}
	
    /**
     * Writes this asset to its file and returns that stream. The tag writer closes before the
     * output stream.
     */
    public final Stream write(AssetRepository assetRepo) throws IOException 
    {
        Stream stream = getStream(assetRepo, this.id);
        try (OutputStream os = stream.openOut())
        {
            try (ITagWriter tagWriter = assetRepo.isSaveJson() ? new JsonWriter(os) : new XmlWriter(os))
            {
                tagWriter.writeTag(Tag.motionRetargetAsset);
                {
                    tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, this.id);
                    writeMotionRetarget(tagWriter, this);
                }
                tagWriter.endTag();
            }
        }
        
        return stream;
    }
    
    /**
     * A null string produces no tag, and read leaves a field null when its tag is missing, so null
     * values survive a save and load. ignoreFirstFrame is written every time.
     */
    private static void writeMotionRetarget(ITagWriter tagWriter, MotionRetargetIO motionRetarget) throws IOException
    {
        if (motionRetarget.model != null)
        {
            tagWriter.writeTag(Tag.model);
            tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, motionRetarget.model);
            tagWriter.endTag();
        }
        if (motionRetarget.motion != null)
        {
            tagWriter.writeTag(Tag.motion);
            tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, motionRetarget.motion);
            tagWriter.endTag();
        }
        if (motionRetarget.retargetInfo != null)
        {
            tagWriter.writeTag(Tag.retargetInfo);
            tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, motionRetarget.retargetInfo);
            tagWriter.endTag();
        }
        tagWriter.writeTag(Tag.ignoreFirstFrame);
        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(motionRetarget.options.isIgnoreFirstFrame()));
        tagWriter.endTag();
        // Each platform tag holds its build options. Read needs lzma to be nested after the
        // platform tag has opened.
        for (Map.Entry<String, MotionRetargetBuildOptions> entry : motionRetarget.options.platformOptions.entrySet())
        {
            tagWriter.writeTag(Tag.platformOptions);
            tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.name, entry.getKey());
            writeMotionBuildOptions(tagWriter, entry.getValue());
            tagWriter.endTag();
        }
    }
    
    private static void writeMotionBuildOptions(ITagWriter tagWriter, MotionRetargetBuildOptions options) throws IOException
    {
        tagWriter.writeTag(Tag.lzma);
        tagWriter.writeTagAttribute(AssetRepositoryIO.Attrib.value, TagUtil.writeBool(options.lzma));
        tagWriter.endTag();
    }
    
    public static MotionRetargetIO read(AssetRepository assetRepo, String id) throws IOException
    {
        Stream stream = getStream(assetRepo, id);
        return read(stream, assetRepo.isSaveJson());
    }
    
    /**
     * Returns null if the parse never closes a motionRetargetAsset tag. The stream is closed in
     * finally even when parsing throws.
     */
    static MotionRetargetIO read(Stream stream, boolean readJson) throws IOException
    {
        MotionRetargetR mr = new MotionRetargetR();
        
        try { if (readJson) JsonTagParser.parse(mr, stream.open()); else XmlTagParser.parse(mr, stream.open()); }
        finally { stream.close(); }
        
        return mr.get();
    }
    
    private static enum Tag
    {
        motionRetargetAsset,
        model,
        motion,
        retargetInfo,
        ignoreFirstFrame,
        platformOptions,
        lzma;
        
        /**
         * Returns null, instead of throwing, for a name that is not a constant.
         */
        final static Tag findTag(String tag)
        {
        	try { return Tag.valueOf(tag); }
        	catch (Throwable t) { return null; }
        }
    }
    
    /**
     * Collects the parse callbacks. buildOptions points at the build options of the most recently
     * opened platformOptions tag.
     */
    private static final class MotionRetargetR implements ITagParser<Tag, AssetRepositoryIO.Attrib> 
    {
        private MotionRetargetIO motionRetargetIo;
    	
        private String model;
        private String motion;
        private String retargetInfo;
        private MotionRetargetOptions options;
        private MotionRetargetBuildOptions buildOptions;
        
        @Override
        public Tag getTag(String tagString)
        {
        	return Tag.findTag(tagString);
        }
        
    	@Override
    	public <T extends Enum<T>> Class<T>[] getAttributeClasses()
    	{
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
                // Resets the state for a new asset. The fresh MotionRetargetOptions keeps whatever
                // ignoreFirstFrame value its constructor gives if that tag is absent.
                case motionRetargetAsset: 
                {
                    this.motionRetargetIo = null;
                    this.model = null;
                    this.motion = null;
                    this.retargetInfo = null;
                    this.options = new MotionRetargetOptions();
                    this.buildOptions = null;
                } break;
                case model:
                {
                    this.model = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                } break;
                case motion:
                {
                    this.motion = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                } break;
                case retargetInfo:
                {
                	this.retargetInfo = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value);
                } break;
                case ignoreFirstFrame:
                {
                    this.options.setIgnoreFirstFrame(ParserUtils.parseBool(tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value)));
                } break;
                case platformOptions:
                {
                    // The new build options become current for the following lzma tag. A repeated
                    // platform name replaces the earlier entry.
                    String platform = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    this.buildOptions = new MotionRetargetBuildOptions();
                    this.options.platformOptions.put(platform, this.buildOptions);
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
                case motionRetargetAsset:
                {
                    // The root tag's attributes are still available at its end, so the id is read
                    // here.
                    String id = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
                    this.motionRetargetIo = new MotionRetargetIO(id, model, motion, retargetInfo, this.options);
                } break;
            }
        }
    
        @Override
        public void parseEnd() 
        {
        }

        final MotionRetargetIO get()
        {
            return this.motionRetargetIo;
        }
    }
}

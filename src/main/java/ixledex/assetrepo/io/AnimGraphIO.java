/*
 * Saves and loads a single animation graph asset as a tagged document, in JSON or XML according to
 * the repository's isSaveJson flag. write emits an animGraphAsset tag with a name attribute and
 * hands the graph body to AnimGraphRW. read parses with the parser for the same format; the
 * private AnimGraphR passes the tag's contents to an AnimGraphRW sub-parser and builds the result
 * when the tag closes.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.io.AssetRepositoryIO.Attrib;
import ixledex.tool.io.FileUtils;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.serialize.AnimGraphRW;

import java.io.IOException;
import java.io.OutputStream;

public class AnimGraphIO {

  public static final String XML_EXT = "animgraphasset.xml";
  public static final String JSON_EXT = "animgraphasset.json";
  
  public final String id;
  public final AnimGraph animGraph;
  
  public AnimGraphIO(final String id, final AnimGraph animGraph){
    this.id = id;
    this.animGraph = animGraph;
  }//AnimGraphIO

  private static Stream getStream(final AssetRepository assetRepo, final String id) {
    // Both formats go in getJsonDir and differ only by extension, so id "walk" with JSON on gives
    // walk.animgraphasset.json. The flag is read on every call, so after it changes, files written
    // in the other format are not found.
    return new Stream(assetRepo.getJsonDir().getPath(), id+"."+(assetRepo.isSaveJson()? JSON_EXT : XML_EXT));
  }//getStream

  
  public static void delete(final AssetRepository assetRepo, final String id) {
    FileUtils.delete(getStream(assetRepo, id));
  }//delete

  
  public final void write(final AssetRepository assetRepo) throws IOException {
    try (OutputStream out = getStream(assetRepo, id).openOut()) {
      final ITagWriter w = assetRepo.isSaveJson()? new JsonWriter(out) : new XmlWriter(out);
      w.writeTag(Tag.animGraphAsset);
      w.writeTagAttribute(Attrib.name, id);

      AnimGraphRW.writeAnimGraph(w, this.animGraph, false);

      w.endTag();
      // The writer is not a try resource, so it is closed here, before out is closed by the try.
      w.close();
    }
  }//write

  
  public static AnimGraphIO read(final AssetRepository assetRepo, final String id) throws IOException {
    return read(getStream(assetRepo, id), assetRepo.isSaveJson());
  }//read


  /**
   * The stream is closed in finally even when parsing throws; the result is null if no
   * animGraphAsset tag was closed.
   */
  static AnimGraphIO read(final Stream s, final boolean json) throws IOException {
    final AnimGraphR p = new AnimGraphR();
    try {
      if (json) {
        JsonTagParser.parse(p, s.open());
      } else {
        XmlTagParser.parse(p, s.open());
      }
    } finally {
      s.close();
    }
    return p.get();
  }//read
  
  
  private static enum Tag {
    animGraphAsset,
    ;

    /**
     * An unknown tag name gives null instead of the IllegalArgumentException thrown by valueOf.
     */
    static Tag findTag(final String s) {
      try {
        return valueOf(s);
      } catch (Throwable err) {
        return null;
      }
    }//findTag

  }//Tag
  
  
  private static final class AnimGraphR implements ITagParser<Tag, Attrib> {
    private AnimGraphIO animGraphIo;
    
    @Override
    public Tag getTag(final String tagName) {
      return Tag.findTag(tagName);
    }//getTag


    @Override
    public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      return (Class<T>[])new Class[] {
          Attrib.class
      };
    }//getAttributeClasses


    @Override
    public void parseTagContains(final Tag tag, final TagContains<Tag, Attrib> contains) {
    }//parseTagContains
    

    @Override
    public void parseTag(final Tag tag, final TagAttributes<Tag, Attrib> ta) {
      switch (tag) {
      case animGraphAsset:
        {
          // Reset at the opening tag, so if the tag never closes, get returns null.
          this.animGraphIo = null;

          final AnimGraphRW r = new AnimGraphRW();
          // The tag's nested contents are parsed by r, which parseTagEnd fetches again through
          // getSubTagParser.
          ta.setSubTagParser(r);
        }
        break;
      }//switch(tag)
    }//parseTag


    @Override
    public void parseTagEnd(final Tag tag, final TagAttributes<Tag, Attrib> ta) {
      switch (tag) {
      case animGraphAsset:
        {
          // The name attribute becomes the id of the returned object.
          final String id = ta.getAttribValueAsString(Attrib.name);

          final AnimGraphRW r = (AnimGraphRW) ta.getSubTagParser();
          final AnimGraph animGraph = r.get();

          this.animGraphIo = new AnimGraphIO(id, animGraph);
        }
        break;
      }//switch(tag)
    }//parseTagEnd


    AnimGraphIO get() {
      return this.animGraphIo;
    }//get


    @Override
    public void parseEnd() {}

  }//AnimGraphR

}

/*
 * Reads and writes a named library of animation graphs as a tag tree: one animGraphs tag carrying
 * the library name, wrapping one animGraph tag per entry. write builds that tree through a writer
 * from ModelLibraryParser.createWriter and hands each graph body to an AnimGraphRW. When parsing,
 * parseTag creates the library on animGraphs, and on each animGraph gives the reused animGraphRw a
 * fresh graph and makes it the sub-tag parser. parseTagEnd then stores the finished graph under
 * the tag's name. The animGraphs tag must open before any animGraph, because parseTagEnd adds to
 * the library that parseTag creates there.
 */
package collada;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.AnimGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class AnimGraphLibraryTagParser implements ITagParser {
	public static final void write(OutputStream stream, boolean compress, AnimGraphLibraryIO animGraphLibrary) throws IOException {
		try (ITagWriter writer = ModelLibraryParser.createWriter(stream, compress)) {
			// One map is created per write call and passed to every graph, so entries made while
			// writing earlier graphs are still present for later ones.
			HashMap<GraphNode, Integer> nodeMap = new HashMap<GraphNode, Integer>();
			AnimGraphRW rw = new AnimGraphRW();
			writer.writeTag(AnimGraphTag.animGraphs);
			writer.writeTagAttribute(Serializer.Attrib.name, animGraphLibrary.getName());

			for (XmlEntry<AnimGraph> entry : animGraphLibrary.getEntries()) {
				writer.writeTag(AnimGraphTag.animGraph);
				
				writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
				rw.write(writer, entry.value, nodeMap, animGraphLibrary.isWriteDefaultValues());

				writer.endTag();
			}
			// Closes animGraphs after the last entry; try-with-resources closes the writer even if
			// a write throws.
			writer.endTag();
		}
	}
    
    /**
     * A single reader is reused for every animGraph tag; parseTag replaces its graph each time, so
     * each graph must be taken out in parseTagEnd before the next tag opens.
     */
    private final AnimGraphRW animGraphRw = new AnimGraphRW();
    public AnimGraphLibraryIO animGraphLibrary;
	
	@Override
	public final Class<?>[] getAttributeClasses() {
        return new Class<?>[] { Serializer.Attrib.class, };
	}
	
	@Override
	public final Enum<?> getTag(String tagName) {
		return AnimGraphTag.fromString(tagName);
	}
	
	@Override
	public final void parseEnd() {
		// do nothing
	}
	
	@Override
	public final void parseTag(Enum _tag, TagAttributes attributes) {
		AnimGraphTag tag = (AnimGraphTag)_tag;
		switch (tag) {
		case animGraphs:
			animGraphLibrary = new AnimGraphLibraryIO(attributes.getAttribValueAsString(Serializer.Attrib.name));
			break;
		case animGraph:
			// Installing the sub-tag parser hands this tag's children to animGraphRw until the tag
			// ends.
			animGraphRw.animGraph = new AnimGraph();
			attributes.setSubTagParser(animGraphRw);
			break;
		}
	}
	
	@Override
	public final void parseTagContains(Enum tag, TagContains contains) {
		// do nothing
	}

	@Override
	public final void parseTagEnd(Enum _tag, TagAttributes attributes) {
		AnimGraphTag tag = (AnimGraphTag)_tag;
		switch (tag) {
		case animGraph:
			String name = attributes.getAttribValueAsString(Serializer.Attrib.name);
			// The name is read again from the closing tag's attributes, so the entry gets the name
			// the animGraph tag carried.
			animGraphLibrary.add(new XmlEntry<AnimGraph>(name, animGraphRw.get()));
			break;
		}
	}

	enum AnimGraphTag {
		animGraphs,
    	animGraph;
		
		public static AnimGraphTag fromString(String str) {
			try {
				return AnimGraphTag.valueOf(str);
			} catch (Throwable e) {
				return null;
			}
		}
    }
}

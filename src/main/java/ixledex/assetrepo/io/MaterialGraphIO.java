/*
 * Saves and loads one material graph as a tagged JSON or XML file named after its id, under a
 * materialGraphAsset root tag whose name attribute is the id. Writing hands the graph body to
 * MaterialGraphRW.writeMaterialGraph. Reading runs MaterialGraphR, which installs a
 * MaterialGraphRW as sub-parser at the root start tag. At the root end tag it pairs the name
 * attribute with the graph that sub-parser built. The repository's save-JSON flag picks the file
 * suffix and the writer or parser.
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
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphRW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MaterialGraphIO {

	public static final String JSON_EXT = "materialgraphasset.json";
	public static final String XML_EXT = "materialgraphasset.xml";

	public final String id;
	public final MaterialGraph materialGraph;

	public MaterialGraphIO(String id, MaterialGraph materialGraph) {

		this.id = id;
		this.materialGraph = materialGraph;
	}

	private static Stream getStream(AssetRepository assetRepository, String materialGraphName) {

		// For example, id "Stone" with JSON saving off gives Stone.materialgraphasset.xml, still
		// placed in the JSON directory.
		Stream stream = new Stream(assetRepository.getJsonDir().getPath(), materialGraphName + "." + (assetRepository.isSaveJson() ? JSON_EXT : XML_EXT));
		return stream;
	}

	public static void delete(AssetRepository assetRepository, String materialGraphName) {

		Stream stream = getStream(assetRepository, materialGraphName);
		FileUtils.delete(stream);
	}

	public final void write(AssetRepository assetRepository) throws IOException {

		// create stream
		Stream stream = getStream(assetRepository, id);

		try (OutputStream os = stream.openOut()) {

			// create writer
			ITagWriter tw;
			if (assetRepository.isSaveJson()) tw = new JsonWriter(os);
			else tw = new XmlWriter(os);

			// The writer closes before the output stream it wraps.
			try (tw) {

				tw.writeTag(Tag.materialGraphAsset);
				tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, id);

				// write material graph
				MaterialGraphRW.writeMaterialGraph(tw, materialGraph, false);

				// end root tag
				tw.endTag();
			}
		}
	}

	public static MaterialGraphIO read(AssetRepository assetRepository, String materialGraphName) throws IOException {

		// File name and format both follow the repository's current save-JSON flag, so a file is
		// only found under the format now selected.
		return read(getStream(assetRepository, materialGraphName), assetRepository.isSaveJson());
	}

	/**
	 * Lets a caller supply any Stream with an explicit format flag. The Stream is closed in
	 * finally even if parsing fails. Null comes back when no materialGraphAsset end tag was
	 * reached.
	 */
	static MaterialGraphIO read(Stream stream, boolean isLoadJson) throws IOException {

		// read
		MaterialGraphR reader = new MaterialGraphR();

		try {

			if (isLoadJson) {

				InputStream is = stream.open();
				JsonTagParser.parse(reader, is);
			} else {

				InputStream is = stream.open();
				XmlTagParser.parse(reader, is);
			}
		}
		finally {

			stream.close();
		}

		return reader.get();
	}

	private enum Tag {

		materialGraphAsset;

		/**
		 * Turns the exception valueOf throws for an unknown name into null.
		 */
		static Tag findTag(String name) {

			try {

				return valueOf(name);
			}
			catch (Throwable t) {

				return null;
			}
		}
	}

	private static final class MaterialGraphR implements ITagParser<Tag, AssetRepositoryIO.Attrib> {

		private MaterialGraphIO materialGraphIo;

		@Override
		public Tag getTag(String tagName) {

			return Tag.findTag(tagName);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends Enum<T>> Class<T>[] getAttributeClasses() {

			return new Class[]{AssetRepositoryIO.Attrib.class};
		}

		@Override
		public void parseTag(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes) {

			switch (tag) {

				case materialGraphAsset:

					// Drops any earlier result, so a MaterialGraphIO only exists once a root tag
					// has also closed.
					materialGraphIo = null;
					tagAttributes.setSubTagParser(new MaterialGraphRW());
					break;
			}
		}

		@Override
		public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> tagContains) {

		}

		@Override
		public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes) {

			switch (tag) {

				case materialGraphAsset: {

					String id = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
					// The cast must match the parser set in parseTag, or it fails at runtime.
					MaterialGraph materialGraph = ((MaterialGraphRW) tagAttributes.getSubTagParser()).get();

					materialGraphIo = new MaterialGraphIO(id, materialGraph);
				}
				break;
			}
		}

		MaterialGraphIO get() {

			return materialGraphIo;
		}

		@Override
		public void parseEnd() {

		}
	}
}

/*
 * Reads and writes a library of animation graphs as XML or JSON. The static read picks the parser
 * from the stream path, lets an AnimGraphLibraryTagParser consume the stream and returns the
 * library object the parser built. write turns a format string into an XML or JSON choice. It then
 * passes this whole object to the parser's writer, so the write-defaults flag goes along with it.
 */
package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.AnimGraphLibrary;

import java.io.IOException;
import java.io.OutputStream;

import collada.AnimGraphLibraryTagParser;
import collada.XmlEntryGroup;

public final class AnimGraphLibraryIO extends XmlEntryGroup<AnimGraph> {
    /** Filename extension for XML format. */
    public static final String XML_EXT = "anim.xml";
    /** Filename extension for JSON format. */
    public static final String JSON_EXT = "anim.json";

    /**
     * Stays false unless setWriteDefaultValues(true) is called. It is only stored here and reaches
     * the writer through the object passed in write.
     */
    private boolean writeDefaultValues = false;

    public AnimGraphLibraryIO(String id) {
        super(id);
    }

    /** Constructor */
    public AnimGraphLibraryIO(String id, AnimGraphLibrary lib) {
        super(id, lib);
    }

    /**
     * @throws IOException when an error occured while loading from @stream
     */
    public static final AnimGraphLibraryIO read(Stream stream) throws IOException {
        AnimGraphLibraryTagParser parser = new AnimGraphLibraryTagParser();
        try {
            // The suffix test ignores case, and only JSON_EXT selects JSON. Any other path, for
            // example "walk.anim.xml" or one with no known suffix, goes to the XML parser.
            if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
                JsonTagParser.parse(parser, stream.open());
            else
                XmlTagParser.parse(parser, stream.open());
        } finally {
            // This runs in finally, so the stream is closed even when parsing throws. The
            // exception still reaches the caller.
            stream.close();
        }
        return parser.animGraphLibrary;
    }

    /** @return true, if even the default values are written to the XML */
    public final boolean isWriteDefaultValues() {
        return writeDefaultValues;
    }

    /** Loads all animation graphs of this LibraryIO from @manager. */
    public final void load(AnimGraphLibrary manager) {
        super.load(manager);
    }

    /** Enables or disables writing of default values. Default is disabled. */
    public final void setWriteDefaultValues(boolean enable) {
        this.writeDefaultValues = enable;
    }

    /** @param format must be {@link #XML_EXT} or {@link #JSON_EXT} */
    @Override
    public final void write(OutputStream os, String format) throws IOException {
        boolean createXML;

        // The format must equal one of the constants exactly, so "ANIM.XML" or "xml" throw
        // IllegalArgumentException before anything is written.
        if (AnimGraphLibraryIO.XML_EXT.equals(format)) {
            createXML = true;
        } else if (AnimGraphLibraryIO.JSON_EXT.equals(format)) {
            createXML = false;
        } else
            throw new IllegalArgumentException("Bad format: " + format);

        AnimGraphLibraryTagParser.write(os, createXML, this);
    }
}

package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.asset.MaterialGraphLibrary;

import java.io.IOException;
import java.io.OutputStream;

import collada.MaterialGraphLibraryParser;
import collada.XmlEntryGroup;

public final class MaterialGraphLibraryIO extends XmlEntryGroup<MaterialGraph> {
    /** Filename extension for XML format. */
    public static final String XML_EXT = "material.xml";
    /** Filename extension for JSON format. */
    public static final String JSON_EXT = "material.json";

    private boolean writeDefaultValues = false;

    public MaterialGraphLibraryIO(String id) {
        super(id);
    }

    /** Constructor */
    public MaterialGraphLibraryIO(String id, MaterialGraphLibrary lib) {
        super(id, lib);
    }

    /**
     * @throws IOException when an error occured while loading from @stream
     */
    public static final MaterialGraphLibraryIO read(Stream stream) throws IOException {
        MaterialGraphLibraryParser parser = new MaterialGraphLibraryParser();
        try {
            if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
                JsonTagParser.parse(parser, stream.open());
            else
                XmlTagParser.parse(parser, stream.open());
        } finally {
            stream.close();
        }
        return parser.materialGraphLibrary;
    }

    /** @return true, if even the default values are written to the XML */
    public final boolean isWriteDefaultValues() {
        return writeDefaultValues;
    }

    /** Loads all material graphs of this LibraryIO from @manager. */
    public final void load(MaterialGraphLibrary manager) {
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

        if (MaterialGraphLibraryIO.XML_EXT.equals(format)) {
            createXML = true;
        } else if (MaterialGraphLibraryIO.JSON_EXT.equals(format)) {
            createXML = false;
        } else
            throw new IllegalArgumentException("Bad format: " + format);

        MaterialGraphLibraryParser.writeMaterialGraphLibrary(os, createXML, this);
    }
}

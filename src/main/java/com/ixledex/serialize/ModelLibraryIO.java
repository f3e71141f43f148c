/*
 * Keeps a named, ordered list of model reader settings and moves it between XML or JSON files and
 * an asset manager. Entries come from read, from an existing ModelLibrary, or from add. load
 * requests each entry's model from the manager. write hands the whole object to ModelLibraryParser
 * in the chosen format.
 */
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import collada.ModelLibraryParser;
import collada.ModelSettingsComparator;

/**
 * Helper class for reading/writing a list of {@link ModelReaderSettings} to a
 * XML or JSON file.
 * 
 * <p>
 * After loading this file, use {@link #load(AssetManager)} to load all models.
 * 
 */
public final class ModelLibraryIO {
    /** Filename extension for XML format. */
    public static final String XML_EXT = "model.xml";
    /** Filename extension for JSON format. */
    public static final String JSON_EXT = "model.json";

    private String name;
    private boolean writeDefaultValues = false;
    /**
     * Keeps insertion order. find returns the first match and sort reorders the list in place.
     * getEntries returns this same array, so changes made by the caller affect it.
     */
    private final Array<ModelReaderSettings> entries;

    /**
     * Creates a new empty I/O entity with the given caption @name. Entries can
     * be added by hand using {@link #add(ModelReaderSettings)}.
     */
    public ModelLibraryIO(String name) {
        this.name = name;
        this.entries = new Array<>();
    }

    /**
     * Imports the entries of @lib. The caption @name is returned by
     * {@link #getName()} and {@link #toString()}.
     */
    public ModelLibraryIO(String name, ModelLibrary lib) {
        this.name = name;
        this.entries = new Array<>();

        // add any present Model's to the list
        for (Map.Entry<ModelReaderSettings, AsyncModel> e : lib) {
            ModelReaderSettings settings = e.getKey();

            // The model's ID is written onto the settings object taken from the entry before that
            // object is stored.
            settings.id = e.getValue().getID();

            entries.add(settings);
        }
    }

    /**
     * @throws IOException when an error occured while loading from @stream
     */
    public static ModelLibraryIO read(Stream stream) throws IOException {
        ModelLibraryParser parser = new ModelLibraryParser();
        try {
            // Only a path ending in JSON_EXT, ignoring case, is read as JSON; every other path is
            // parsed as XML.
            if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
                JsonTagParser.parse(parser, stream.open());
            else
                XmlTagParser.parse(parser, stream.open());
        } finally {
            // The stream is closed in every case, including when parsing throws.
            stream.close();
        }
        return parser.modelLibrary;
    }

    /** @return the format of @stream, i.e. the part of its name after the second to last dot */
    public static final String streamToFormat(Stream stream) {
        String name = stream.getName();
        // Cuts off the last two dot-separated parts to find where the format begins. For
        // "hero.model.xml", n becomes "hero.model" and then "hero", and the result is "model.xml".
        // A name with fewer than two dots makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String n = name.substring(0, name.lastIndexOf("."));
        n = n.substring(0, n.lastIndexOf("."));
        return name.substring(n.length() + 1);
    }

    /**
     * Adds an entry to be loaded with {@link #load(AssetManager)}.
     */
    public final void add(ModelReaderSettings settings) {
        entries.add(settings);
    }

    /**
     * Searches the entry with {@link ModelReaderSettings#getId()} == @id and
     * returns it or <code>null</code> if none exists.
     */
    public final ModelReaderSettings find(String id) {
        // A linear search in list order. A null @id throws NullPointerException, while entries
        // whose id is null are skipped.
        for (ModelReaderSettings m : entries)
            if (id.equals(m.getId()))
                return m;
        return null;
    }

    /**
     * @return the list of all entries that have been loaded ({@link #read(Stream)})
     * or were added with {@link #add(ModelReaderSettings)}.
     */
    public final Array<ModelReaderSettings> getEntries() {
        return entries;
    }

    public final String getName() {
        return name;
    }

    /** @return true, if even the default values are written to the XML */
    public final boolean isWriteDefaultValues() {
        return writeDefaultValues;
    }

    /** Loads all models of this LibraryIO from @manager. */
    public final void load(AssetManager manager) {
        for (ModelReaderSettings settings : entries) {
            // Each model is requested with use and released straight away, so this loop holds no
            // reference of its own to the loaded models.
            AsyncModel model = manager.models.use(manager, settings);

            model.release();
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** Enables or disables writing of default values. Default is disabled. */
    public final void setWriteDefaultValues(boolean enable) {
        this.writeDefaultValues = enable;
    }

    public final void sort(boolean byId) {
        // Sorts the live entries in place. byId decides which ordering the comparator applies.
        Collections.sort(entries, new ModelSettingsComparator(byId));
    }

    @Override
    public final String toString() {
        return name;
    }

    /** @param format must be {@link #XML_EXT} or {@link #JSON_EXT} */
    public final void write(OutputStream os, String format) throws IOException {
        boolean createXML;

        // Only an exact match to XML_EXT or JSON_EXT is accepted. Any other string throws before
        // anything is written to @os.
        if (ModelLibraryIO.XML_EXT.equals(format)) {
            createXML = true;
        } else if (ModelLibraryIO.JSON_EXT.equals(format)) {
            createXML = false;
        } else
            throw new IllegalArgumentException("Bad format: " + format);

        ModelLibraryParser.writeModelLibrary(os, createXML, this);
    }
}

/*
 * Reads a KMZ archive by parsing its doc.kml entry to find which model entry it references, then
 * handing that entry to ColladaReader with a clone of the caller's settings. Texture lookup is
 * redirected so that texture names resolve against the folder of that entry inside the archive.
 * The caller's settings object is left unchanged.
 */
package com.ixledex.model.reader.kmz;

import com.ixledex.io.Stream;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.dae.ColladaReader;

import java.io.IOException;

import collada.KmlTagParser;

public final class KmzReader implements IModelReader {
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "kmz".equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        // The KMZ archive is addressed through a jar URL, as JmaReader does, so every entry path is
        // appended after the "!/" separator.
        String baseUrl = "jar:" + settings.stream.buildURL() + "!/";
        Stream kmlStream = new Stream(baseUrl + "doc.kml");
        KmlTagParser kmlParser = new KmlTagParser();

        try {
            XmlTagParser.parse(kmlParser, kmlStream.open());
        } finally {
            kmlStream.close();
        }

        // The href taken from doc.kml is resolved against the archive root, so a value such as
        // models/house.dae names the entry models/house.dae inside the same archive.
        String modelHref = kmlParser.modelHref;
        ModelReaderSettings daeSettings = settings.clone();
        daeSettings.stream = new Stream(baseUrl + modelHref);
        daeSettings.addPathInTextureFinder = false;
        daeSettings.prependTexturePath = daeSettings.stream.getLocation();
        // Ensures a trailing slash so texture names can be appended directly to this prefix.
        if (!daeSettings.prependTexturePath.endsWith("/")) {
            daeSettings.prependTexturePath = daeSettings.prependTexturePath + "/";
        }

        model.name = settings.getId();
        ColladaReader colladaReader = new ColladaReader();
        colladaReader.read(model, daeSettings, true);
    }
}

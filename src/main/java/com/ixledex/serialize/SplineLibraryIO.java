/*
 * Named group of splines that is loaded from a library or read from a JSON or XML tag file, and
 * written back through SplineLibraryRW.
 */
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.SplineLibrary;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

import collada.XmlEntryGroup;

public final class SplineLibraryIO extends XmlEntryGroup<Spline> {

  public static final String JSON_EXT = "spline.json";
  public static final String XML_EXT = "spline.xml";

  public SplineLibraryIO(String name) {
    super(name);
  }

  public SplineLibraryIO(String name, SplineLibrary lib) {
    super(name, lib);
  }

  /**
   * Uses the JSON parser when the path ends with spline.json in any letter case, else XML; the
   * stream is closed even when parsing fails. Returns null if the input had no spline_library tag.
   */
  public static SplineLibraryIO read(Stream stream) throws IOException {
    SplineLibraryRW parser = new SplineLibraryRW();
    try {
      if ( stream.getPath().toLowerCase().endsWith(SplineLibraryIO.JSON_EXT) ) {
        JsonTagParser.parse(parser, stream.open());
      } else {
        XmlTagParser.parse(parser, stream.open());
      }
    } finally {
      stream.close();
    }
    return parser.libraryIO;
  }

  public final void load(SplineLibrary lib) {
    super.load(lib);
  }

  @Override
  public final void write(OutputStream out, String format) throws IOException {
    boolean binary;
    // Only the two extension constants are accepted: XML_EXT sets the binary flag, JSON_EXT clears
    // it, and anything else throws.
    if (XML_EXT.equals(format)) {
      binary = true;
    } else if (JSON_EXT.equals(format)) {
      binary = false;
    } else {
      throw new IllegalArgumentException("Bad format: " + format);
    }
    SplineLibraryRW.writeLibrary(out, binary, this);
  }

}

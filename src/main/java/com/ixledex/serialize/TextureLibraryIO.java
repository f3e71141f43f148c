/*
 * Named group of texture parameters that is loaded from a library or read from a JSON or XML tag
 * file with TextureLibraryParser. It is written back with two options that are passed through to
 * the writer.
 */
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

import collada.TextureLibraryParser;
import collada.XmlEntryGroup;

public final class TextureLibraryIO extends XmlEntryGroup<TextureParam> {

  public static final String JSON_EXT = "texture.json";
  public static final String XML_EXT = "texture.xml";

  /**
   * Write options handed to TextureLibraryParser.writeLibrary; by default, default values are left
   * out and ignoreTarget is on.
   */
  private boolean writeDefaultValues = false;
  private boolean ignoreTarget = true;
  
  public TextureLibraryIO(String name) {
    super(name);
  }

  public TextureLibraryIO(String name, TextureLibrary lib) {
    super(name, lib);
  }

  public final boolean isIgnoreTarget() {
    return ignoreTarget;
  }

  public final boolean isWriteDefaultValues() {
    return writeDefaultValues;
  }

  public final void load(TextureLibrary lib) {
    super.load(lib);
  }

  public final void setIgnoreTarget(boolean ignoreTarget) {
    this.ignoreTarget = ignoreTarget;
  }

  public final void setWriteDefaultValues(boolean writeDefaultValues) {
    this.writeDefaultValues = writeDefaultValues;
  }

  /**
   * Uses the JSON parser for paths ending in texture.json in any letter case, otherwise XML. The
   * stream is closed even on failure, and the method returns the library the parser built.
   */
  public static TextureLibraryIO read(Stream stream) throws IOException {
    TextureLibraryParser parser = new TextureLibraryParser();
    try {
      if ( stream.getPath().toLowerCase().endsWith(TextureLibraryIO.JSON_EXT) ) {
        JsonTagParser.parse(parser, stream.open());
      } else {
        XmlTagParser.parse(parser, stream.open());
      }
    } finally {
      stream.close();
    }
    return parser.library;
  }

  @Override
  public final void write(OutputStream out, String format) throws IOException {
    boolean binary;
    // Accepts only the two extension constants: XML_EXT sets the binary flag, JSON_EXT clears it,
    // and any other value throws.
    if (XML_EXT.equals(format)) {
      binary = true;
    } else if (JSON_EXT.equals(format)) {
      binary = false;
    } else {
      throw new IllegalArgumentException("Bad format: " + format);
    }
    TextureLibraryParser.writeLibrary(out, binary, this, writeDefaultValues, ignoreTarget);
  }

}

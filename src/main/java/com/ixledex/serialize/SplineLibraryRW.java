/*
 * Parses and writes a spline library: a root spline_library tag carrying the library name, with
 * one named spline tag per entry whose contents SplineRW writes and reads. While parsing, each
 * spline tag hands its nested tags to a fresh SplineRW, and the finished spline is collected when
 * that tag closes.
 */
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagParser.TagAttributes;
import com.ixledex.io.format.ITagParser.TagContains;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

import collada.ModelLibraryParser;

public final class SplineLibraryRW implements ITagParser {

  public static enum Tag {
    spline_library,
    spline
    ;

    public static Tag findTag(String name) {
      try {
        return Tag.valueOf(name);
      } catch (Throwable t) {
        return null;
      }
    }
  }

  /**
   * Filled when the spline_library tag is parsed, and read by SplineLibraryIO.read afterwards.
   */
  SplineLibraryIO libraryIO;

  /**
   * Package-private, so instances come from code in this package such as SplineLibraryIO.read.
   */
  SplineLibraryRW() {
    super();
  }

  public final static void writeLibrary(OutputStream out, boolean binary, SplineLibraryIO libraryIO) throws IOException {
    try (ITagWriter writer = ModelLibraryParser.createWriter(out, binary)) {
      writer.writeTag(Tag.spline_library);
      writer.writeTagAttribute(Attrib.name, libraryIO.getName());

      for (XmlEntry<Spline> entry : libraryIO.getEntries()) {
        writer.writeTag(Tag.spline);
        writer.writeTagAttribute(Attrib.name, entry.name);

        SplineRW.writeSpline(writer, entry.value);

        writer.endTag();
      }

      writer.endTag();
    }
  }

  @Override
  public final Class[] getAttributeClasses() {
    return new Class[] {Attrib.class};
  }

  @Override
  public final Enum getTag(String tagName) {
    return Tag.findTag(tagName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void parseTag(Enum tag, TagAttributes attributes) {
    switch ((Tag )tag) {
    case spline_library:
      // Must come before any spline tag, since parseTagEnd adds entries to the library created
      // here.
      libraryIO = new SplineLibraryIO(attributes.getAttribValueAsString(Attrib.name));
      break;
      
    case spline:
      // Nested tags of this spline go to the new SplineRW; parseTagEnd takes the spline back from
      // it.
      attributes.setSubTagParser(new SplineRW());
      break;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void parseTagEnd(Enum tag, TagAttributes attributes) {
    switch ((Tag )tag) {
    case spline:
      String name = attributes.getAttribValueAsString(Attrib.name);
      @SuppressWarnings("rawtypes") ITagParser tp = attributes.getSubTagParser();
      Spline spline = ((SplineRW )tp).get();
      libraryIO.add(new XmlEntry<Spline>(name, spline));
      break;
    }
  }

  @Override
  public final void parseEnd() { }

  @Override
  public final void parseTagContains(Enum tag, TagContains attribs) { }

}

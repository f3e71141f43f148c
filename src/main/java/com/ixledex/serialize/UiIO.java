/*
 * Loads a widget tree from a UI file, picking JSON or XML parsing by whether the lowercased path
 * ends in ui.json, and defines the tag, attribute and keyword names such files use.
 */
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.widget.Widget;

import java.io.IOException;

import collada.ReflectionBinder;
import collada.WidgetTagParser;

public final class UiIO {

   public enum UiTag {
      ui_xml,
      theme,
      widget,
      popup,
      menupopup,
      tooltip,
      layout,
      font,
      sprite,
      style,
      field,
      method,
      constraint;

      public static UiTag findTag(String name) {
         try { return valueOf(name); } catch (Throwable th) { return null; }
      }
   }

   public static final String XML_EXT = "ui.xml";
   public static final String JSON_EXT = "ui.json";

   public enum AttribName {
      classId,
      name,
      type,
      value,
      with,
      url,
      sprite,
      scale9,
      size,
      area,
      spritePath
   }

   public enum ValueKeyword {
      None,
      vertical,
      horizontal,
      transparent,
      green,
      red,
      blue,
      magenta,
      cyan,
      yellow,
      black,
      darkGrey,
      grey,
      lightGrey,
      white;

      /**
       * A literal None and any unrecognized or null value all return None, so callers cannot tell
       * them apart; a null value is logged as well.
       */
      public static ValueKeyword parseKeyword(String value) {
         try {
            return ValueKeyword.valueOf(value);
         } catch (Throwable th) {
            // values holding ';' are silently mapped to None
            if (value == null || !value.contains(";"))
               Log.printStack(th);
            return None;
         }
      }
   }

   /**
    * Same as the four-argument load with a null root.
    */
   public static <W extends Widget> W load(Stream stream, AssetManager assetManager, ReflectionBinder binder) throws IOException {
      return load(stream, assetManager, binder, null);
   }

   /**
    * Like load, but a root that is not null is filled from the file instead of a new one created.
    */
   @SuppressWarnings("unchecked")
   public static <W extends Widget> W load(Stream stream, AssetManager assetManager, ReflectionBinder binder, W root) throws IOException {
      // The parser fills the preset root, or starts from null. Because the cast at the end is
      // unchecked, a root of another widget type fails only where the caller stores the result.
      WidgetTagParser parser = new WidgetTagParser(assetManager, binder);
      parser.rootWidget = root;
      try { 
         if (stream.getPath().toLowerCase().endsWith(UiIO.JSON_EXT))
            JsonTagParser.parse(parser, stream.open());
         else
            XmlTagParser.parse(parser, stream.open());
      } finally { stream.close(); }
      return (W)parser.rootWidget;
   }

   public static <W extends Widget> W read(Stream stream, AssetManager assetManager) throws IOException {
      // Each call gets a fresh ReflectionBinder and passes no preset root.
      ReflectionBinder binder = new ReflectionBinder();
      return load(stream, assetManager, binder);
   }
}

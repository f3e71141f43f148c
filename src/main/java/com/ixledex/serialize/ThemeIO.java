/*
 * Loads a UI theme into a given Theme from a stream, using the JSON tag parser when the path ends
 * in theme.json in any letter case and the XML tag parser otherwise.
 */
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Theme;

import java.io.IOException;

import collada.UiThemeParser;

public final class ThemeIO {
   public static final String XML_EXT = "theme.xml";
   public static final String JSON_EXT = "theme.json";
   
   private ThemeIO() {}

   public static void read(Stream stream, AssetManager assetManager, Theme theme) throws IOException {
      UiThemeParser parser = new UiThemeParser(assetManager, theme);
      // The stream is closed even when parsing throws.
      try { 
         if (stream.getPath().toLowerCase().endsWith(ThemeIO.JSON_EXT))
            JsonTagParser.parse(parser, stream.open());
         else
            XmlTagParser.parse(parser, stream.open());
      } finally { stream.close(); }
   }
}

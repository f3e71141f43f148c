/*
 * Builds the translated text table for the tool and its modules. setLang stores the chosen code in
 * the settings and turns it into a Locale. It opens one resource bundle per LangResource, the
 * tool's own first and then each module's, and gives each LangString (TTxt constants plus module
 * lang enums) the value from the first bundle that has its key, or the key itself when none does.
 * It then dispatches OnLangChangedEvent and calls the registered listeners. State shared across
 * calls: langCode, the texts map and the listener set.
 */
package ixledex.tool.plugin.i18n;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.AskForTradAction;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.module.ModuleConfiguration;
import ixledex.tool.plugin.settings.Settings;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.GLc;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Loads properties files to get language files.
 * @see TTxt
 */
public class Lang {

  public static final String contactEmail       = "contact@studio.example";
  public static final String dev                = "Dev";
  public static final String english            = "English";
  public static final String french             = "Fran\u00e7ais";
  public static final String german             = "Deutsch";
  public static final String poweredByBe        = "Powered by Bonzai Engine: studio.example";
  public static final String poweredByParties   = "and third parties:\n LWJGL lwjgl.org\n nifty-gui nifty-gui.lessvoid.com";
  public static final String saveLangFile       = "Save the language file";
  /**
   * Null until the first setLang; getLocale switches on it, so calling getLocale before that
   * throws NullPointerException.
   */
  private                     LangCode                     langCode;
  /**
   * Notified after each language change; every access synchronizes on the set itself.
   */
  private final                    Set< LangListener >                       listeners = Sets.weak();
  /**
   * Resolved text per LangString, or its key when no bundle has it; cleared and refilled by each
   * setLang.
   */
  private final                    HashMap< LangString, String >             texts     = new HashMap< LangString, String >();
  private final                    PluginTool                                tool;

  public Lang(final PluginTool tool) {
    this.tool = tool;
  }

  static { TTxt.loading.setValue( "Loading" ); }

  public LangCode getLangCode() {
    return langCode;
  }

  /**
   * The tool bundle comes first, then modules in configuration order; setLang uses this order, so
   * an earlier bundle wins a shared key. For example, resource "a.b.Lang" gets the format
   * "/a/b/Lang_%s.properties".
   */
  public Array< LangResource > getResources() {
    final Array< LangResource > resources = new Array<>();
    resources.add( new LangResource( "ixledex.tool.Tool", "/ixledex/tool/Tool_%s.properties" ) );
    for ( final ModuleConfiguration conf : tool.getConfigurations() )
    {
      for ( final String resourceName : conf.resources() )
      {
        final String format = "/" + resourceName.replaceAll( "[.]", "/" ) + "_%s.properties";
        resources.add( new LangResource( resourceName, format ) );
      }
    }
    return resources;
  }

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  private Array< LangString > getTexts() {
    // A raw Array lets enum constants of any module type be added; setLang casts each one to
    // LangString, so module lang enums must implement it.
    final Array texts = Array.of( TTxt.values() );
    for ( final ModuleConfiguration conf : tool.getConfigurations() )
    {
      for ( final Class< ? > lang : conf.langs() )
      {
        if ( !lang.isEnum() )
        throw new IllegalArgumentException( "Wrong module configuration" );
        texts.addAll( Arrays.asList( lang.getEnumConstants() ) );
      }
    }
    return texts;
  }

  @SuppressWarnings( "boxing" )
  public final boolean setLang(final LangCode langCode) {
    boolean poweredByMsg = false;
    synchronized( this )
    {
      if ( this.langCode == langCode ) { return false; } // No need to go further
      this.langCode = langCode;
      Settings settings = tool.getSettings();
      if ( settings != null )
      {
        settings.setLangCode( this.langCode );
      }
      // For dev the locale is null, so no bundle is opened and every text falls back to its key.
      final Locale locale = getLocale();
      Array< LangResource > langRes = getResources();
      final Array< Object > langFiles = new Array<>();
      if ( locale != null )
      {
        for ( LangResource str : langRes )
        {
          Object lang = str;
          ResourceBundle res;
          try
          {
            res = ResourceBundle.getBundle( str.resourceName, locale ); // Gets the pack for a locale
            lang = res;
          }
          catch ( final MissingResourceException e )
          {
            // English is used when the locale has no bundle; under auto_detect this also flags the
            // translation request.
            res = ResourceBundle.getBundle( str.resourceName, Locale.ENGLISH );
            lang = res;
            poweredByMsg |= langCode == LangCode.auto_detect;
          }
          if ( lang == null ) { continue; }
          // Flags a bundle whose language differs from the one requested, for example a German
          // request answered by the base file.
          poweredByMsg |= !res.getLocale().getLanguage().equals( locale.getLanguage() ); // We were expecting another pack
          if ( !GLc.android )
          {
            // Assumes the bundle was built from a .properties file.
            final PropertyResourceBundle pBundle = (PropertyResourceBundle)lang;
            // Re-decodes the ISO-8859-1 read values as UTF-8
            lang = new ResourceBundle() {
              @Override
              public Enumeration< String > getKeys() { return pBundle.getKeys(); }
              @Override
              protected Object handleGetObject(final String key) {
                final String value = (String)pBundle.handleGetObject( key );
                if ( value == null ) { return null; }
                try
                {
                  // Example: "é" saved as UTF-8 bytes C3 A9 is read as "Ã©"; getBytes restores C3
                  // A9, which decodes back to "é".
                  return new String( value.getBytes( StandardCharsets.ISO_8859_1 ), StandardCharsets.UTF_8 );
                }
                catch ( final Throwable ignored )
                {}
                // Null lets ResourceBundle check the parent bundle or throw
                // MissingResourceException.
                return null;
              }
            };
          }
          langFiles.add( lang );
        }
      }
      texts.clear();
      final Array< LangString > enums = new Array< LangString >();
      for ( final LangString t : getTexts() )
      {
        enums.add( t );
      }
      for ( final LangString t : enums )
      {
        final String tKey = t.getKey();
        String str = null;
        // Stops at the first bundle holding the key; a missing key throws and is caught, so the
        // next bundle is tried.
        for ( final Object obj : langFiles )
        {
          final ResourceBundle lang = (ResourceBundle)obj;
          try
          {
            str = lang.getString( tKey );
          }
          catch ( final MissingResourceException e )
          {}
          if ( str != null )
          {
            break; // Loaded
          }
        }
        final String v;
        if ( str != null )
        {
          // The map was cleared, so a previous value means the same LangString appeared twice, for
          // example an enum listed by two modules.
          v = texts.put( t, str );
          t.setValue( str );
        }
        else
        {
          // The key becomes the displayed text while the LangString's own value is cleared.
          v = texts.put( t, tKey );
          t.setValue( null );
          // Only reported when a locale was requested, so dev mode stays quiet.
          if ( locale != null )
          {
            Log.println( "Translation missing for " + tKey );
          }
        }
        if ( v != null )
        {
          Log.println( "Translation already available for " + tKey );
        }
      }
      if ( poweredByMsg )
      {
        // Runs on the current module with the requested locale.
        new AskForTradAction(locale).run( tool.getCurrentModule() );
      }
    }
    // Called after leaving the lock, so listeners may call back into Lang.
    onLangChanged();
    return true;
  }

  /**
   * en and any code not listed map to English; auto_detect uses the JVM default locale.
   */
  public final Locale getLocale() {
    switch (langCode)
    {
      case fr: return Locale.FRENCH;
      case de: return Locale.GERMAN;
      case dev: return null;
      case auto_detect: return Locale.getDefault();
      default: return Locale.ENGLISH;
    }
  }

  @Deprecated
    public final void addLangListener(LangListener listener) {
      synchronized (listeners)
      {
        listeners.add(listener);
      }
    }

    /**
     * Dispatches the event first, then calls each listener while holding the set's lock, so
     * addLangListener waits until notification ends.
     */
    private void onLangChanged() {
        tool.dispatchEvent(new OnLangChangedEvent());
        synchronized(listeners) {
            for (LangListener listener : listeners) {
                listener.onLangChanged();
            }
        }
    }

    /**
     * ResourceBundle.Control that reads .properties files with the given charset instead of the
     * default decoding.
     */
    private static class LangControl extends ResourceBundle.Control
    {
      private final String encoding;

      public LangControl( final String encoding ) { this.encoding = encoding; }

      @Override
      public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException
      {
        // For example, base "ixledex.tool.Tool" with Locale.FRENCH gives
        // "ixledex/tool/Tool_fr.properties".
        String bundleName = toBundleName(baseName, locale);
        String resourceName = toResourceName(bundleName, "properties");
        PropertyResourceBundle bundle = null;
        InputStream stream = null;
        // On reload the URL connection cache is bypassed so the current file contents are read.
        if (reload)
        {
          URL url = loader.getResource(resourceName);
          if (url != null)
          {
            URLConnection connection = url.openConnection();
            if (connection != null)
            {
              connection.setUseCaches(false);
              stream = connection.getInputStream();
            }
          }
        }
        else
        {
          stream = loader.getResourceAsStream(resourceName);
        }
        // A null result lets the bundle lookup move on to the next candidate locale.
        if (stream != null)
        {
          try
          {
            InputStreamReader reader = new InputStreamReader( stream, encoding );
            bundle = new PropertyResourceBundle( reader );
          } finally {
            // Closed even when parsing throws.
            stream.close();
          }
        }
        return bundle;
      }
    }

  public static class LangResource
  {
    public final  String resourceName;
    private final String resourceFileNameFormat;

    public LangResource( final String resourceName, final String resourceFileNameFormat ) {
      this.resourceName = resourceName;
      this.resourceFileNameFormat = resourceFileNameFormat;
    }

    /**
     * Formats the path with the locale's language, for example "fr" gives
     * "/ixledex/tool/Tool_fr.properties", then falls back to English. Errors, including a null
     * locale, are swallowed; null means neither file exists, and the caller closes the stream.
     */
    public final InputStream getResourceBundleStream( final Locale locale ) {
      InputStream stream = null;
      try
      {
        stream = this.getClass().getResourceAsStream( String.format( this.resourceFileNameFormat, locale.getLanguage() ) );
      }
      catch ( final Throwable ignored )
      {}
      if ( stream == null )
      {
        try
        {
          stream = this.getClass().getResourceAsStream( String.format( this.resourceFileNameFormat, Locale.ENGLISH ) );
        }
        catch ( final Throwable ignored )
        {}
      }
      return stream;
    }
  }

}

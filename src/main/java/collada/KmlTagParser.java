/*
 * Tag-parser callback that picks the model link out of a KML document. Tag names are mapped to
 * KmlTag constants. The only action is on href text whose enclosing tags match Link and Model;
 * that text is stored in modelHref for the caller to read after parsing.
 */
package collada;

import com.ixledex.io.format.ITagParser;

public final class KmlTagParser implements ITagParser {
        
    public String modelHref;
    
    
    @Override
    public final Class[] getAttributeClasses() {
        return new Class[]{KmlNone.class};
    }
    
    
    @Override
    public final Enum getTag(final String name) {
        return KmlTag.parse(name);
    }
    
    
    @Override
    public final void parseTag(final Enum e, final TagAttributes attributes) {
    }
    
    
    @Override
    public final void parseTagContains(final Enum e, final TagContains contains) {
        
        switch ((KmlTag)e) {
            case href:
                // ссылка на источник 3д модели
                final TagAttributes t = contains.getAttributes();
                // getTagAt(1) must be Link and getTagAt(2) must be Model, so an href anywhere else
                // is ignored. A later matching href overwrites an earlier one.
                if (t.getTagAt(1) == KmlTag.Link && t.getTagAt(2) == KmlTag.Model) {
                    this.modelHref = contains.decodeString();
                }
                break;

            default:
                break;
        }
    }
    
    
    @Override
    public final void parseTagEnd(final Enum e, final TagAttributes attributes) {
        
        // do nothing here
    }
    
    @Override
    public final void parseEnd() {
    }
    
    
    
    //###########################################
    // ENUM KmlTag
    enum KmlTag {
        kml,
        Folder,
        Placemark,
        Model,
        Link,
        href,
        ;

        /**
         * Returns null for any name that is not a constant, since valueOf throws for unknown or
         * null names and the exception is caught here.
         */
        static KmlTag parse(final String t) {
            KmlTag tag;
            try {
                tag = KmlTag.valueOf(t);
            } catch (Throwable e) {
                tag = null;
            }

            return tag;
        }
    }
    
    
    //###########################################
    // ENUM KmlNone
    enum KmlNone {;}
}

/*
 * Turns named image files into GL textures in two phases, and keeps by-name Texture handles that
 * track each upload. The read methods find the files through a Finder and build cubemap faces or a
 * dot3 normal map. They convert formats the GL cannot take, compress where the capability flags
 * allow, and queue the result in pendingReads. The load methods, which need a GL context, turn
 * each queued entry into a TextureID in loadedIds, update the cached Texture and notify listeners.
 * The unload, destroy and onContextLost methods take names back out of these maps.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.SoftHashMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import thirdparty.NormalMapGenerator;

public class TextureList implements Iterable<TextureID> {
    
    /**
     * Software textures and the settings chosen for them, held between a read and the GL upload
     * that load performs.
     */
    static final class PendingRead {
        final ITexture[] textures;
        final TextureParam param;
        final TextureID.RgbMode rgbMode;
        final TextureID.AlphaMode alphaMode;
        
        PendingRead(ITexture[] textures, TextureParam param, TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode) {
            this.textures = textures;
            this.param = param;
            this.rgbMode = rgbMode;
            this.alphaMode = alphaMode;
        }
    }
    
    /**
     * Name suffix: the file named by the rest of the name is read and converted to a dot3 normal
     * map.
     */
    public static final String DOT3_EXT = "#DOT3#";
    public static final String CUBEMAP_EXT = "#CUBE#";
    /**
     * Face order of a cubemap: index i here fills slot i of the texture array passed to the
     * loader.
     */
    public static final String[] CUBEMAP_SUFFIXE = { "_posx", "_negx", "_posy", "_negy", "_posz", "_negz" };
    
    private static ITexture findTexture(Finder finder, String name) {
        Stream stream = finder.find(name);
        if(stream==null) return null;
        return TextureIO.get().readTexture(stream);
    }
    
	private TextureLibrary library;
	private TextureParam defaultTextureParam;
	
	/**
	 * Handles by name. Only use() creates entries, and only the unprepare path of unload removes
	 * them.
	 */
	private final SoftHashMap<String, Texture> textureCache = new SoftHashMap<String, Texture>(new ConcurrentHashMap());
	private final ConcurrentHashMap<String, PendingRead> pendingReads = new ConcurrentHashMap<String, PendingRead>();
	private final ConcurrentHashMap<String, TextureID> loadedIds = new ConcurrentHashMap<String, TextureID>();
	private final OnLoad<Texture> loadListeners = new OnLoad<Texture>();
	/**
	 * Names whose read or GL creation failed. Non-forced reads return false for these at once, and
	 * load skips them, until resetFailures or a new read of that name.
	 */
	private final Set<String> failedNames = Collections.synchronizedSet(new HashSet<String>());
	private final TextureLoader loader;
	
	/**
	 * All capability flags start true and are refreshed only by updateCapabilities, which
	 * load(IGLApi) and readAndLoad call. A read made before the first load therefore treats every
	 * format as supported.
	 */
	private volatile boolean s3tcSupported;
	private volatile boolean rgtcSupported;
	private volatile boolean shaderCompressionSupported;
	private volatile boolean etc1Supported;
	private volatile boolean floatSupported;
	private volatile boolean luminanceAlphaSupported;
	
	public TextureList(TextureLoader loader) {
		this.loader = loader;
		s3tcSupported = true;
		rgtcSupported = true;
		shaderCompressionSupported = true;
		etc1Supported = true;
		floatSupported = true;
		luminanceAlphaSupported = true;
	}
	
	/**
	 * Returns file names to load a texture map.
	 * Converts:
	 * - '*#DOT3#' to '*'
	 * - '*#CUBE#' to '*_posx', ..., '*_negz'
	 * Returns the original file name otherwise.
	 */
	public static String[] mapNameToFileName(String name) {
	    // Example: "bump.png#DOT3#" gives { "bump.png" }.
	    if(name.endsWith(DOT3_EXT)) {
	        return new String[] { name.substring(0, name.length()-DOT3_EXT.length()) };
	    }
	    if(name.endsWith(CUBEMAP_EXT)) {
	        String baseName = name.substring(0, name.length()-CUBEMAP_EXT.length());
	        // The extension gets its dot back here so that it can be cut from the end and
	        // re-appended after each face suffix. Example: "sky.png#CUBE#" gives "sky_posx.png"
	        // through "sky_negz.png".
	        String ext = "." + new Stream(baseName).getExtension();
	        String baseNameWithoutExt = baseName.substring(0, baseName.length()-ext.length());
	        return new String[] {
	            baseNameWithoutExt + CUBEMAP_SUFFIXE[0] + ext,
	            baseNameWithoutExt + CUBEMAP_SUFFIXE[1] + ext,
	            baseNameWithoutExt + CUBEMAP_SUFFIXE[2] + ext,
	            baseNameWithoutExt + CUBEMAP_SUFFIXE[3] + ext,
	            baseNameWithoutExt + CUBEMAP_SUFFIXE[4] + ext,
	            baseNameWithoutExt + CUBEMAP_SUFFIXE[5] + ext,
	        };
	    }
	    return new String[] { name };
	}
	
    private final TextureID loadTextureByName(IGLApi gl, String name) {
        Log.printf("Texture loading: %s [%s]\n", name, Thread.currentThread().getName());
        
        TextureID textureId = loadedIds.get(name);
        // An id of 0 marks a GL texture that was already deleted, so it is treated as absent and a
        // pending read creates a new one.
        if(textureId!=null && textureId.id==0) {
            textureId = null; // Already deleted
        }
        
        boolean loaded = false;
        
        PendingRead pendingRead = pendingReads.get(name);
        if(pendingRead!=null) {
            // No live id means a new GL texture is created. Otherwise the pending data is uploaded
            // into the existing id, so holders of that TextureID see the new content.
            if(textureId==null) {
                // Load the texture
                textureId = createTexture(gl, name, pendingRead);
                if(textureId!=null) {
                    loadedIds.put(name, textureId);
                    Log.printf("Texture loaded: %s (%d) [%s]\n", textureId.getName(), textureId.id, Thread.currentThread().getName());
                }
                else {
                    failedNames.add(name);
                    Log.printf("Texture not loaded: %s [%s]\n", name, Thread.currentThread().getName());
                }
            }
            else {
                // Update the texture
                boolean updated = reloadTexture(gl, name, textureId, pendingRead);
                loadedIds.put(name, textureId);
                if(updated) {
                    Log.printf("Texture reloaded: %s (%d) [%s]\n", textureId.getName(), textureId.id, Thread.currentThread().getName());
                }
            }
            // Set even when creation failed, so a failed entry is still removed from pendingReads
            // below and load does not retry it.
            loaded = true;
        }
        
        Texture texture = textureCache.get(name);
        if(texture!=null) {
            // Also resyncs a handle whose id is stale when there was nothing pending. In that case
            // the id comes straight from loadedIds, possibly null.
            if(loaded || texture.get()!=textureId) {
                texture.set(textureId);
                fireLoaded(texture);
            }
        }
        
        if(loaded) {
            // Removed last, so hasPendingLoading and isPendingLoading stay true until the handle
            // has been updated and listeners have run.
            pendingReads.remove(name);
        }
        return textureId;
    }
	
	private final TextureID createTexture(IGLApi gl, String name, PendingRead pendingRead) {
	    // The loader's result counts only if isTexture confirms it. The name and size are then
	    // stored on the id, and that name is the key unloadTextureId later removes.
	    TextureID textureId = loader.loadTexture(gl, pendingRead.textures, pendingRead.param, pendingRead.rgbMode, pendingRead.alphaMode);
        if(!loader.isTexture(gl, textureId)) {
            return null;
        }
        textureId.set(name, textureId.getWidth(), textureId.getHeight());
        return textureId;
	}
	
	private final void updateCapabilities(IGL gl) {
	    s3tcSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
	    // RGTC and LATC both count as support for the single-channel ATI1 format.
	    rgtcSupported = gl.isSupported(GLApiExt.textureCompressedRgtc) || gl.isSupported(GLApiExt.textureCompressedLatc);
	    etc1Supported = gl.isSupported(GLApiExt.textureCompressedEtc1);
	    // ATI2 is usable only with shaders plus a two-channel compressed format (RGTC or 3Dc), so
	    // its flag depends on rgtcSupported computed just above.
	    shaderCompressionSupported = gl.isSupported(GLApiExt.shader) && (rgtcSupported || gl.isSupported(GLApiExt.textureCompressed3dc));
	    floatSupported = gl.isSupported(GLApiExt.textureFloat);
	    luminanceAlphaSupported = gl.isSupported(GLApiExt.textureLuminanceAlpha);
	}
    
    private final void unloadTextureId(IGLApi gl, TextureID textureId) {
        String name = textureId.getName();
        loadedIds.remove(name);
        loader.unloadTexture(gl, textureId);
        Log.printf("Unload texture: %s (%d) [%s]\n", name, textureId.id, Thread.currentThread().getName());
    }
    
    private final void unloadMatching(IGLApi gl, boolean matchUnreferenced, boolean unprepareAll) {
        for(Texture texture : textureCache.values()) {
            // With matchUnreferenced set, only handles whose reference count has dropped to zero
            // or below are unloaded.
            if(!matchUnreferenced || texture.getRefCount()<=0) {
                unload(gl, texture, unprepareAll);
            }
        }
        // Unload the remaining IDs that are not attached to a cached texture
        if(!matchUnreferenced) {
            // Each unloadTextureId call removes the first entry by its name, which equals its key,
            // so the loop drains the map.
            while(!loadedIds.isEmpty()) {
                TextureID textureId = loadedIds.values().iterator().next();
                unloadTextureId(gl, textureId);
            }
        }
    }
    
    private final void refreshTexture(Texture texture) {
        TextureID textureId = loadedIds.get(texture.name);
        // Listeners fire only on the change from no id to an id. A handle that loses its id, or
        // changes from one id to another, is updated silently.
        boolean loaded = texture.get()==null && textureId!=null;
        texture.set(textureId);
        if(loaded) {
            fireLoaded(texture);
        }
    }
    
    private final boolean reloadTexture(IGLApi gl, String name, TextureID textureId, PendingRead pendingRead) {
        // The reload succeeds only if the loader reports success and the id is still a valid
        // texture. Only then are the stored name and size refreshed.
        boolean res = loader.reloadTexture(gl, textureId, pendingRead.textures, pendingRead.param) && loader.isTexture(gl, textureId);
        if(res) {
            textureId.set(name, textureId.getWidth(), textureId.getHeight());
        }
        return res;
    }
	
	/**
	 * Decides whether a texture can go to the GL as it is, using the flags last set by
	 * updateCapabilities. Formats not listed in the switch count as unsupported and get converted
	 * by read.
	 */
	private final boolean isSupportedFormat(ITexture texture) {
	    boolean res = false;
        switch(TextureUtils.getFormat(texture)) {
            // Uncompressed data is fine if the GL takes luminance-alpha. If it does not, the data
            // still works when it has more than two channels.
            case NoCompression: res = luminanceAlphaSupported || texture.getNumChannels()>2; break;
            case DXT1: res = s3tcSupported; break;
            case DXT3: res = s3tcSupported; break;
            case DXT5: res = s3tcSupported; break;
            case R16F: res = floatSupported; break;
            case R32F: res = floatSupported; break;
            case RG16F: res = floatSupported; break;
            case RG32F: res = floatSupported; break;
            case RGBA16F: res = floatSupported; break;
            case RGBA32F: res = floatSupported; break;
            case ATI1: res = rgtcSupported; break;
            case ATI2: res = shaderCompressionSupported; break;
            case ETC1: res = etc1Supported; break;
        }
        return res;
	}
	
	private final void fireLoaded(Texture texture) {
	    loadListeners.fireProgressLoad(texture);
	}
	
	public final void addOnLoadListener(OnLoadListener<Texture> listener) {
	    loadListeners.addOnLoadListener(listener);
	}
	
    public final void destroyAll(IGLApi gl) {
        unloadMatching(gl, false, true);
    }
    
    public final void destroyUnreferenced(IGLApi gl) {
        unloadMatching(gl, true, true);
    }
    
    public final Texture get(String name) {
        // Takes a reference and gives it back at once, so the handle is returned without raising
        // its reference count.
        Texture texture = use(name);
        texture.release();
        return texture;
    }
    
    public final TextureParam getDefaultTextureParam() {
        return defaultTextureParam;
    }
    
    public final int getNumLoadedTextures() {
        return loadedIds.size();
    }
    
    public final TextureLibrary getTextureLibrary() {
        return library;
    }
    
    public final TextureLoader getTextureLoader() {
        return loader;
    }
    
    @Deprecated
    public final ITexture[] getTextureSw(Texture texture) {
        PendingRead pendingRead = pendingReads.get(texture.name);
        if(pendingRead!=null) {
            return pendingRead.textures;
        }
        return null;
    }
    
    public final boolean hasPendingLoading() {
        return !pendingReads.isEmpty();
    }
    
    public final boolean isPendingLoading(Texture texture) {
        // Refreshing first lets a handle pick up an id that another caller loaded since this
        // handle was last synced.
        refreshTexture(texture); // Necessary
        return pendingReads.containsKey(texture.name);
    }
    
    @Override
    public final Iterator<TextureID> iterator() {
        return loadedIds.values().iterator();
    }
    
    public final int load(IGLApi gl) {
        updateCapabilities(gl.getGL());
        
        // For all the pending reads
        int loadedCount = 0;
        // Uploads one texture per pass and then starts a fresh key enumeration. A pass that
        // uploads nothing, for example when only failed names remain, ends the loop. The count
        // includes reloads into existing ids.
        while(!pendingReads.isEmpty()) {
            boolean loaded = false;
            Enumeration<String> keys = pendingReads.keys();
            while(keys.hasMoreElements()) {
                String name = keys.nextElement();
                if(failedNames.contains(name)) {
                    continue;
                }
                loaded = loadTextureByName(gl, name)!=null;
                if(loaded) {
                    loadedCount++;
                    break;
                }
            }
            if(!loaded) {
                break;
            }
        }
        return loadedCount;
    }
    
    public final void load(IGLApi gl, Texture texture) {
        TextureID textureId = loadTextureByName(gl, texture.name);
        // Listeners fire only when the handle's id actually changes, so loading a texture that is
        // already current is silent.
        if(texture.get()!=textureId) {
            texture.set(textureId);
            fireLoaded(texture);
        }
    }
    
    public final void onContextLost() {
        // Ids are forgotten without calling the loader, and handles are detached. Later non-forced
        // reads of these names then pass the already-loaded check and queue the texture again.
        loadedIds.clear();
        for(Texture texture : textureCache.values()) {
            texture.set(null);
        }
    }
	
	/** Prepare the texture for asynchronous creation.
	 * 
	 * Prepare the texture:
	 * - Test if the format is supported
	 * - Convert the texture if necessary
	 * - Compress if necessary/best
	 */
	public final void read(Texture texture, ITexture[] textures, TextureParam param) {
	    // [1] Convert if necessary
        boolean needConvert = false;
        for(ITexture t : textures) {
            // Scans first so that the array is copied only when at least one texture needs
            // converting. Null slots pass through untouched.
            if(t!=null && !isSupportedFormat(t)) {
                needConvert = true;
                break;
            }
        }
        if(needConvert) {
            ITexture[] converted = new ITexture[textures.length];
            
            for(int i=0; i<textures.length; i++) {
                ITexture t = textures[i];
                if(t==null) {
                    continue;
                }
                
                if(!isSupportedFormat(t)) {
                    if(TextureUtils.getFormat(t)==Dds.DdsFormat.NoCompression) {
                        // Copy by byte when possible
                        boolean hasAlphaChannel = t.hasAlpha();
                        // Unsupported uncompressed data is widened to RGB or RGBA bytes. Example:
                        // a two-channel texture with alpha on a GL without luminance-alpha becomes
                        // a 4-channel copy.
                        int numChannels =  hasAlphaChannel ? 4 : 3;
                        ITexture copy = new TextureByte(numChannels, t.getWidth(), t.getHeight(), t.getDepth(), hasAlphaChannel, t.getNumTextures(), t.getNumLevels());
                        TextureUtils.copy(copy, t);
                        t = copy;
                    } else {
                        t = TextureUtils.copy(t);
                    }
                }
                converted[i] = t;
            }
            textures = converted;
        }
        
        // [2] Compress if necessary
        String name = texture.name;
        
        // Settings precedence: the given param, then the library entry for this name, then the
        // default param, then a fresh TextureParam.
        if(param==null) {
            TextureLibrary library = getTextureLibrary();
            if(library!=null) {
                param = library.get(name);
            }
            if(param==null) {
                param = getDefaultTextureParam();
                if(param==null) {
                    param = new TextureParam();
                }
            }
        }
        // Colour and alpha modes come from the first texture, before compression, using the
        // param's alpha-test threshold.
        TextureID.RgbMode rgbMode = textures[0].getRgbMode(param.getAlphaTestThreshold());
        TextureID.AlphaMode alphaMode = textures[0].getAlphaMode(param.getAlphaTestThreshold());
        
        // Is the texture supported/supportable by the GL?
        Dds.DdsFormat format = Dds.DdsFormat.get(param.getCompression());
        boolean supportedGlFormat = false;
        // Only the DXT, ATI and ETC1 formats can trigger compression. Any other requested format
        // leaves supportedGlFormat false, and the textures are queued as they are.
        switch(format) {
            case DXT1:
            case DXT3:
            case DXT5:
                supportedGlFormat = s3tcSupported;
                break;
            case ATI1:
                supportedGlFormat = rgtcSupported;
                break;
                
            case ATI2:
                supportedGlFormat = shaderCompressionSupported;
                break;
                
            case ETC1:
                supportedGlFormat = etc1Supported;
                break;
        }
        
        // Compress the textures when the GL supports the format
        if(supportedGlFormat) {
            Dds.DdsSwizzling swizzling = Dds.DdsSwizzling.get(param.getCompressionSwizzling());
            int count = textures.length;
            ITexture[] _textures = new ITexture[count];
            for(int i=0; i<count; i++) {
                ITexture t = textures[i];
                // Textures that are already compressed are kept. If compression returns null, the
                // uncompressed texture is used instead.
                if(!(t instanceof ITextureCompressed)) {
                    ITextureCompressed compressed = Dds.compress(t, format, swizzling, false);
                    if(compressed!=null) {
                        t = compressed;
                    }
                }
                _textures[i] = t;
            }
            textures = _textures;
        }
        
        PendingRead pendingRead = new PendingRead(textures, param, rgbMode, alphaMode);
        String fileName = texture.name;
        Log.printf("Texture reading: %s [%s]\n", fileName, Thread.currentThread().getName());
        // Update the texture library
        if(library!=null && !library.contains(fileName)) {
            library.add(fileName, param.clone());
        }
        failedNames.remove(fileName);
        // A new read replaces any entry still queued for this name. The next load then creates the
        // texture, or reloads the live id in place.
        pendingReads.put(fileName, pendingRead);
        Log.printf("Texture read: %s [%s]\n", fileName, Thread.currentThread().getName());
	}
	
    public final boolean read(Finder finder, Texture texture, TextureParam param) {
        return read(finder, texture, param, false);
    }
    
    public final boolean read(Finder finder, Texture texture, TextureParam param, boolean force) {
        ITexture[] textures = null;
        String name = texture.name;
        
        if(finder==null || name==null) throw new IllegalArgumentException();
        
        // Without force, a name that is queued or loaded counts as success and is not read again.
        // A name that failed before gives false without searching the finder.
        if(!force) {
            if(pendingReads.containsKey(name) || loadedIds.containsKey(name)) {
                // Already loaded or loading
                return true;
            }
            if(failedNames.contains(name)) {
                // Previous loading failed
                return false;
            }
        }
        
        boolean dot3;
        String baseName;
        
        dot3 = name.endsWith(DOT3_EXT);
        if(dot3) {
            baseName = name.substring(0, name.length()-DOT3_EXT.length());
        }
        else {
            baseName = name;
        }

        // Find the cubemap files, or the single file converted to dot3 if necessary
        if(name.endsWith(CUBEMAP_EXT)) {
            // Example: "sky.png#CUBE#" gives cubeFileName "sky.png" and ext "png". baseName becomes
            // "sky", and the faces are "sky_posx.png" through "sky_negz.png".
            String cubeFileName = baseName.substring(0, baseName.length()-CUBEMAP_EXT.length());
            String ext = new Stream(cubeFileName).getExtension();
            baseName = cubeFileName.substring(0, cubeFileName.length()-ext.length()-1);
            
            // Find the files
            ITexture[] fileTextures = new ITexture[6];
            
            // The faces are searched in order, and the first missing face stops the search. All
            // six must exist, or the cubemap counts as not found.
            fileTextures[0] = findTexture(finder, baseName + CUBEMAP_SUFFIXE[0] + "." + ext);
            if(fileTextures[0]!=null) {
                fileTextures[1] = findTexture(finder, baseName + CUBEMAP_SUFFIXE[1] + "." + ext);
                if(fileTextures[1]!=null) {
                    fileTextures[2] = findTexture(finder, baseName + CUBEMAP_SUFFIXE[2] + "." + ext);
                    if(fileTextures[2]!=null) {
                        fileTextures[3] = findTexture(finder, baseName + CUBEMAP_SUFFIXE[3] + "." + ext);
                        if(fileTextures[3]!=null) {
                            fileTextures[4] = findTexture(finder, baseName + CUBEMAP_SUFFIXE[4] + "." + ext);
                            if(fileTextures[4]!=null) {
                                fileTextures[5] = findTexture(finder, baseName + CUBEMAP_SUFFIXE[5] + "." + ext);
                                if(fileTextures[5]!=null) {
                                    textures = fileTextures;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            ITexture[] fileTextures = new ITexture[1];
            fileTextures[0] = findTexture(finder, baseName);
            if(fileTextures[0]!=null) {
                if(dot3) {
                    // The dot3 suffix was removed from baseName above, so the plain file is found
                    // and then replaced by its generated normal map.
                    fileTextures[0] = NormalMapGenerator.convertToDot3(fileTextures[0], 0, false);
                }
                textures = fileTextures;
            }
        }
        
        // Try to load
        if(textures!=null) {
            read(texture, textures, param);
        }
        else {
            // Recording the failure makes later non-forced reads of this name return false
            // immediately.
            failedNames.add(name);
            Log.printf("Texture not read: %s [%s]\n", name, Thread.currentThread().getName());
        }
        return textures!=null;
    }
    
    @Deprecated
    public final void readAndLoad(IGLApi gl, Finder finder, Texture texture, TextureParam param) {
        // Capabilities are refreshed before the read so its format checks and compression choices
        // match this context.
        updateCapabilities(gl.getGL());
        read(finder, texture, param);
        load(gl, texture);
    }
    
    public final void removeOnLoadListener(OnLoadListener<Texture> listener) {
        loadListeners.removeOnLoadListener(listener);
    }
	
    public final void resetFailures() {
        failedNames.clear();
    }
    
    public final TextureList setDefaultTextureParam(TextureParam param) {
        defaultTextureParam = param;
        return this;
    }
    
    public final TextureList setTextureLibrary(TextureLibrary textureLibrary) {
        this.library = textureLibrary;
        return this;
    }
    
    public final Iterable<Texture> textureIterable() {
        return textureCache.values();
    }
	
	/** Unloads the GL texture but keeps the texture cached */
    public final void unload(IGLApi gl, Texture texture) {
	    unload(gl, texture, false);
	}
	
    public final void unload(IGLApi gl, Texture texture, boolean unprepare) {
	    String name = texture.name;
	    // Check for memory leaks
	    if(unprepare) {
	        int refCount = texture.getRefCount();
	        // A nonzero reference count while destroying is only logged, and the handle is still
	        // removed.
	        if(refCount!=0) {
	            Log.printf("%s destroy with refCount: %d\n", texture.name, refCount);
	        }
		    textureCache.remove(name);
	        // Dropping the pending read cancels any upload that has not happened yet for this
	        // name.
	        pendingReads.remove(name);
	    }
		
		TextureID textureId = texture.get();
		texture.set(null);
		if(textureId!=null) {
			unloadTextureId(gl, textureId);
		}
	}
	
	public final void unloadAll(IGLApi gl) {
	    unloadMatching(gl, false, false);
	}
	
	public final TextureID unloadExternal(Texture texture) {
	    TextureID textureId = texture.get();
	    // The two-argument remove drops the name only while it still maps to this id. The GL
	    // texture is not deleted, so the caller takes ownership of the returned id.
	    loadedIds.remove(texture.name, textureId);
	    texture.set(null);
	    return textureId;
	}
	
	public final void unloadUnreferenced(IGLApi gl) {
	    unloadMatching(gl, true, false);
	}
	
    public final Texture use(String name) {
        Texture texture = textureCache.get(name);
        boolean exists = true;
        if(texture==null) {
            // Locking on the cache and checking again makes two threads asking for a new name
            // share one handle. Whichever branch runs, each call adds exactly one reference.
            synchronized(textureCache) {
                texture = textureCache.get(name);
                if(texture==null) {
                    texture = new Texture(name);
                    texture.use();
                    exists = false;
                    textureCache.put(name, texture);
                }
            }
        }
        if(exists) {
            texture.use();
        }
        // Update in case the texture was loaded meanwhile
        refreshTexture(texture);
        return texture;
    }
    
}

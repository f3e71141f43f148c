/*
 * Describes each importable model format, what the settings panel should show for it and its
 * optional animation extension, and builds the file-chooser filters from that table.
 * updateFileFilters makes one filter per entry plus a combined filter last, and keeps a static
 * selected index that the getters and the setter use. It must run before getFileFilters or the
 * selection methods, which otherwise see a null list.
 */
package ixledex.tool.ui.importer;

import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.File;
import java.util.function.Predicate;

class ModelExt{
	
	/**
	 * Arguments run description, extension, animation description, animation extension, then
	 * showModelId, showAnimated, showNumAnimations, showTexture, showHeightmap, showDecrypt and
	 * the description key. This order differs from the field declarations, so new rows must follow
	 * the constructor.
	 */
	public static final ModelExt[] exts = {
		new ModelExt("3DS - Autodesk 3D Studio Max", "3ds", null, null, true, true,  0, false,false,false, null),
		new ModelExt("AC3D - Inivis AC3D", "ac", null, null, true, false,  0, false,false,false, null),
		new ModelExt("ASE - Autodesk", "ase", null, null, true, false,  0, false,false,false, null),
		new ModelExt("BVH - Biovision Hierarchy", "bvh", null, null, true, true,  0, false,false,false, null),
		new ModelExt("DAE - Collada", "dae", null, null, true, true,  0, false,false,false, null),
		new ModelExt("FBX - Autodesk", "fbx", null, null, true, true,  0, false,false,false, null),
		new ModelExt("JMF - Bonzai Engine model", "jmf", "JAF - Bonzai Engine animation", "jaf", false, false, 32, false,false,true, TTxt.jmfImportInfo),
		new ModelExt("JMA - Bonzai Engine model bundle", "jma", null, null, false, false, 0, false,false,true, TTxt.jmaImportInfo),
		new ModelExt("KMZ - Google Earth Models", "kmz", null, null, true, false,  0, false,false,false, null),
		new ModelExt("LWO - Lightwave", "lwo", "LWS", "lws", true, false,  1, false,false,false, null),
		new ModelExt("MD2 - ID Software/Quake", "md2", null, null, true, true,   0, true,false,false, null),
		new ModelExt("MD3 - ID Software/Quake", "md3", null, null, true, true,   0, false,false,false, null),
		new ModelExt("MD5 - ID Software/Quake", "md5mesh", "MD5 Animation", "md5anim", true, false,  64, false,false,false, null),
		new ModelExt("MDL7 - 3D Gamestudio", "mdl", null, null, true, true,   0, false,false,false, null),
		new ModelExt("MS3D - Milkshape 3D", "ms3d", null, null, true, true,   0, false,false,false, null),
		new ModelExt("OBJ - Alias/Wavefront", "obj", null, null, true, false,  0, false,false,false, null),
		new ModelExt("OSGJS - OpenSceneGraph JS", "osgjs", null, null, true, false,  0, false,false,false, null),
		new ModelExt("STL - Stereolithography", "stl", null, null, true, false,  0, false,false,false, null),
		new ModelExt("X3D - Web3D", "x3d", null, null, true, false,  0, false,false,false, null),
		//the heightmap entry accepts any file
		new ModelExt("* - Heightmap image", "*", null, null, true, false,  0, true,true,false, null),
	};
	/**
	 * Not part of exts, so no file filter is built for it; its extension is empty and it has no
	 * animation extension.
	 */
	public static final ModelExt defaultExt = new ModelExt("","", null, null, true, false,  0, false,false,false, null);
	
	
	/**
	 * Starts negative so the first updateFileFilters call selects the combined filter.
	 */
	private static int lastModelFilterIndex = -1;
	private static Array<Predicate<File>> filters = null;
	static void updateFileFilters(){
		Array<Predicate<File>> newFilters = new Array<>();
		for(ModelExt e:ModelExt.exts){
			newFilters.add(getFileFilter(e));
		}
		newFilters.add(new Predicate<File>() {
			@Override
			public String toString() {
				//comma-separated list of all concrete extensions
				String fileTs = "";
				// The heightmap wildcard is skipped, giving a list such as "3ds,ac,ase" that
				// continues in table order and in lower case.
				for(ModelExt e:ModelExt.exts){
					if(e.extension.equals("*")){
						continue;
					}
					if(fileTs.length()>0){
						fileTs += ",";
					}
					fileTs += e.extension.toLowerCase();
				}
				return TTxt.supportedModels.get(fileTs);
			}

			@Override
			public boolean test(File pathname) {
				// Directories pass so the chooser can still navigate into folders.
				if(pathname.isDirectory()){
					return true;
				}
				String filename = pathname.getName();
				String ext = new Stream(filename).getExtension();
				
				// Matching ignores case and skips the wildcard entry, so "Tank.FBX" passes while
				// an image file without a listed extension fails here, even though the heightmap
				// filter would take it.
				for(ModelExt e:exts){
					if(e.extension.equals("*")){
						continue;
					}
					if(ext.equalsIgnoreCase(e.extension)){
						return true;
					}
				}
				return false;
			}
		});
		
		// Assigned only after the list is complete, and rebuilding keeps a selected index that is
		// still in range.
		filters = newFilters;
		
		if(lastModelFilterIndex < 0 || lastModelFilterIndex >= newFilters.size()){
			lastModelFilterIndex = filters.size() -1;//last one: Combined model
		}
	}
	static Array<Predicate<File>> getFileFilters(){
		return filters;
	}
	static Predicate<File> getSelectedFileFilter(){
		return filters.get(lastModelFilterIndex);
	}
	static void setSelectedFileFilter(Predicate<File> f){
		// An unknown filter, whose index would be negative, falls back to index 0, which is the
		// first format rather than the combined one.
		lastModelFilterIndex = MathFunc.max(filters.indexOf(f), 0);
	}
	
	
	
	static Predicate<File> getFileFilter(final ModelExt ext){
		return new Predicate<File>() {

			@Override
			public String toString() {
				return ext.description;
			}

			@Override
			public boolean test(File pathname) {
				// The dot is prepended and both sides are lowercased, so "Hero.MD5MESH" matches
				// md5mesh but "mymd5mesh" without a dot does not; the "*" entry accepts every
				// file.
				return pathname.isDirectory() 
						|| pathname.getName().toLowerCase().endsWith("."+ext.extension.toLowerCase())
						|| ext.extension.equals("*");
			}
		};
	}
	
	private final String description;
	public final String extension;
	private final String animDescription;
	public final String animExtension;
	public final boolean showModelId, showAnimated, showTexture, showDecrypt;
	public final int showNumAnimations;
	public final boolean showHeightmap;
	public final LangString formatDescriptionKey;
	private ModelExt(String description, String extension, String animDescription, String animExtension,
			boolean showModelId, boolean showAnimated, int showNumAnimations, boolean showTexture, boolean showHeightmap,
			boolean showDecrypt, LangString formatDescriptionKey) {
		this.description = description;
		this.extension = extension;
		this.animDescription = animDescription;
		this.animExtension = animExtension;
		this.showModelId = showModelId;
		this.showAnimated = showAnimated;
		this.showTexture = showTexture;
		this.showNumAnimations = showNumAnimations;
		this.showHeightmap = showHeightmap;
		this.showDecrypt = showDecrypt;
		this.formatDescriptionKey = formatDescriptionKey;
	}
	
	
}

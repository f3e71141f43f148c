/*
 * Holds the editor's translatable interface texts as enum constants. Each constant's name() is its
 * lookup key, and its current translation is stored per constant through setValue. Reading falls
 * back to the constant's own name until a translation is set, so every constant yields non-null
 * text even before a language is loaded. Callers that need parameters use get(args), which runs
 * the text through String.format and returns the raw text instead if formatting fails. Because the
 * translation field lives on enum singletons, a setValue affects every reader in the process.
 */
package ixledex.tool.plugin.i18n;

/**
 * The declaration order defines ordinal() and values() order, so reordering or inserting constants
 * changes those for every caller that relies on them. The trailing underscore in new_, default_
 * and import_ is part of name(), so their keys keep it.
 */
public enum TTxt implements LangString {
	file,help,about,save,exit,returnTo,menu,new_,
	delete,deleteSelectedItemsQ,quit, ok, yes, no, cancel, removeConfirmX, removeConfirmControlPoint,
	alwaysNo,alwaysYes,dontShowAgain,
	message,confirmation,actionAborded,actionNotSupported,closeWithoutSave,quitWithoutSave,
	askForTrad,editTrad,contactSupport,aboutSign,lang,default_,apply,revert,
	view,resetView,adjustView,camera,
	manipulatorCamera,freeCamera,resetCamera,centerView,
	perspective,orthographic,cameraBoxTip, mipmap,anisotropic,
	magFilter, minFilter, wrapS, wrapT, compression,textureCompression,textureCompressionEs,textureUncompression,
	normalUncompress,lzmaCompression, swizzling,alphaTest,alphaTestThreshold,filterForMipmap, channelBits,channelBitsHelp,
	textureParameter,find,txtNotFount,failInitGl,
	type,value,light_x,id,enabled,lightIndex,ambient, ambientGlobal,diffuse,specular,position,direction, spotCutOff, spotDirection, spotExponent,
	attenuation,attenuationSpot,spot,positional,directional,
	unknown,lock,clicOpenEditor,clear,log,copyClipboard,
	alpha, transparentAlpha,size,target,format,name,preview,showAlpha,
	fit,fitWithRatio,realSize,
	render,loading,renderSkeleton,renderJointAxis,renderJointName,
	renderJointBv,animControls,
	frame,reset,
	pathNotFoundIn,open,hide,
	browse,browseFS,drives,folder,folderNotExistsCreate,folderNotEmptyDoClear,newFolder,askNewFolderName,
	newFile,askNewFileName,askRenameFileName,saveFileName,eraseFile,
	failToCreateX,failToClearX,emptyDir,noMatch,wrongExt,
	openAnimi,openAnimx,openImage,openTexture,jmfImportInfo,jmaImportInfo,supportedModels,supportedAnimGraphs,supportedMaterialGraphs,
	openModel,optModelId,animation,animationSplit,splitInfoFrom,splitInfoFormat,animated,decryptKey,decryptKeyTip,
	character,skin, quality,model,options,optionsTip,standard,advanced,
	texParam, engineParams, openWeaponx, loadCharacter,
	maxNumLights,lighting,lightingAlgo,lightingSmoothAngle,useTextureA,useTextureATip,forceATest,forceATestTip,
	genSkinBox,genSkinSphere,spacePartioning,mode,maxSubdivision,maxSubdivisionTip,
	maxFaces,maxFacesTip,minVolume,minVolumeTip,optimization,optimize,optimizeForOctreeTip,useAlphaCoverage,
	reindexFaces,rmDegeneratedTriangle,formatOptions,swapPosx,fbxExtractTexture, fbxHighAccuracyDoubleConversion, fbxFixSkin, objMergeMesh,objMultipleSmoothGroup,
	xReadNormals,daeFixBadsideNormals,ignoreBlackMaterialFix,writeNormals,
	swapPosWritex,heightmapHeight,heightmapGridW,heightmapGridD,heightmapMaxFaces,animationSplitTxt,
	visibility,bvgen,
	noModelSelected,selectModel,selectModelx,optimizeTip,optimizeTex,optimizeTexTip,
	encryptKey, encryptKeyTip, compressFile, animCompression, compressionNone, compressionLight, compressionMedium, compressionHeavy,
	rmUnusedMat, rmUnusedShaderAttrib,rmHidden,rmShaderMap,rmUnloadedMap,
	textureExt, textureExtTip, textureMaxSize, textureMaxSizeTip, filterMaps, filterMapsTip, defaultCompression, defaultCompressionTip, openglEsCompression,
	sizePowTwo, rmUnusedAlpha,mergeDiffuseAlpha,texRename,
	separateAnimation,exportOk,exportFail,saveModelx,saveXmlx,export,import_,
	waitExport,chooseEncryptFile, jmfExportInfo, jmaExportInfo, objExportInfo, ds3ExportInfo,
	pngDescription, jpgDescription, bmpDescription, tgaDescription, ddsDescription, psdDescription,
	lightRelToModel,showLights,info,
	lod, lodBias, lodi, lodBase, lodAuto, lodDistance, lodFadeDistance,
	meshes,skeleton,animations,transform,volume,linkToModelChilds,
	rootMeshes,renderMode,zUp,showAxis,showModelBV,dynamicLight,propagateToChilds,
	cullFront,cullBack,twoSided,
	start,end,startEnd,loop,loopDuration,loopAndDuration,loopPause,speed,
	mass,motion,motionRetarget,skinMotion,targetsMotion,
	joint,parent,vertexData,linkToJoint,jointList,
	animContext,numTracks,duration,create,startOffset, weight,
	graph,animGraph,animNode,blendNode,blendDirectionalNode,blendPerJointNode,multitrackNode,transitionNode,switchNode,randomNode,postureOffsetNode,
	stateNode,parameters,keyframe,morph,splineFilex,graphAnimFilex,graphMaterialFilex,
	addInput,removeInput,to,when,screenSpace,eyeSpace,eyeSpaceModifier,
	materialGraph,formatGraph,
	math,operators,trigonometry,exponential,functions,geometric,vectors,
	subtract,multiply,divide,sign,floor,ceil,fract,modulo,power,sqrt,invSqrt,
	exp10,exp2,log10,log2,cos,cosTime,sin,tan,acos,asin,atan,atan2,abs,min,max,clamp,mix,step,smoothstep,
	dotProduct,crossProduct,normalize,reflect,refract,refract2,length,faceForward,distance,  
	constants,constant1,constant2,constant3,constant4,uniforms,builtInUniform,customUniform,
	attributes,vertexAttributes, pixelAttributes,utils,color,pixelColor,   
	normal,samplers,sampler2d,samplerCube,cubemap,spheremap,
	signedDistance,globalAmbient, perVertexLighting, perPixelLighting, toonLighting, panner, 
	colorToNormal,
	objectSpaceNormal,tangentSpaceNormal,vectorSwizzling,
	parallax,parallaxOcclusion,intervalMapping,reliefMapping,steepParallax,iterativeMapping,
	heightMapChannel,bumpScale,bumpBias,depthBias,
	offsetLimiting,upward,inverseHeight,linearSteps,binarySteps,minSteps,maxSteps,depthCorrection,silhouette,
	factorOut,factorIn,rangeStart,rangeEnd,simplified,
	fieldGetter,fieldSetter,fieldAdd,fieldMultiply,fieldConcat,
	fields,positionModifier,
	geometry,material, noMat,uv,uvSet,visible,bv,bbox,bsphere,
    facesUsingWithOrient,lineColor,
    textureMap, coverage,targets,motions,
    empty,positions,texCoords,texCoords2,normals,tangents,faceIndices,boneIDWeight,
    bindPosePos,bindPoseNrm,
    properties,maps,shader,usedBy,
    noTexture,map,createMap,uTile,vTile,uOffset,vOffset,texture,failToLoadTexture,
    colors,transparent,transparency,shininess,emissive,blending,
    meshUsing,ratio,noShader, 
    shaderSelectTip,openShaderEditor,openShaderGen,openExternal,noShaderSelected,
    constant,precision,shaderTech,glsl,glslTip,
    unload,unloadAllShaders,generate,generateTip,meshOptions,generalOptions,materialOptions,
    gpuMorph,gpuMorphTarget,gpuSkin,
    glosinessMap, shininessMap,specularMap,emissionMap,
    refractionMap,reflectionMap,heightMap,normalMap, normalMapObjectSpace,diffuse2Map,opacityMap,diffuseMap,
    lightmap,fast,shaderCompileOk,shaderCompileKo,
    keys,index,time,timeline,action,add,rename,nameInUse,duplicate,insertAfter,insertBefore,
    removeSelected,removeAllExcept,removeAll,remove,noTransformToRemove,
    noTransformSelected,transformRemoveWarn, invAxis, translation, 
    translate, translate_to_center, translate_to_ground, 
    rotation,rotate,
    scale,scaleRotate,
    localAxis,selectEntry,resourceMissing,uniform,uniformName,
    uniformExists,vertexShader,fragmentShader,
    vertFragEditor,shaderPreview,texturePreview,code,compile,
    fragmentExportOk,fragmentExportKo, importFragmentCode,
    vertexExportOk,vertexExportKo, importVertexCode, exportShaderCode,
    teapot,box,sphere,cylinder,capsule,cube,room,quad,failToLoad,fileLoadedIn,modelEmpty,modelNotFoundOrError,
    standardViewTip,galleryViewTip,planeCutter,planeCut,planeInverseSide,planeFillCutArea,planeAlong,
    forMoreInfoVisit, contactUsAt
    
    ;
    
    /**
     * Translation for this constant, or null until setValue is called. Being volatile, a value set
     * on one thread is seen by readers on other threads without locking.
     */
    private volatile String string; 
     
    @Override
    public final String toString() {
    	return string!=null ? string : name();
    }
    @Override
    public final String getKey() {
    	return name();
    }
    @Override
    public final void setValue(String string) {
    	this.string=string;
    }
    @Override
    public final String get() {
    	return toString();
    }
    @Override
    public final String get(Object ... args) {
    	try {
    		// An untranslated constant formats its name, which has no specifiers, so the name
    		// comes back unchanged and extra arguments are ignored.
    		return String.format(get(), args);
    	} catch(Exception e) {
    		 e.printStackTrace();
    		 return toString();
    	}    	
    }
    
}

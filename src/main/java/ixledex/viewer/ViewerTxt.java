/*
 * Defines the viewer's translatable text keys. Each constant holds an optional translated string
 * set through setValue, and falls back to its own constant name when none is set. get(Object...)
 * uses the resolved text as a String.format pattern. If formatting throws, it prints the stack
 * trace and returns the unformatted text. toString delegates to get, so a constant can be used
 * directly wherever text is expected.
 */
package ixledex.viewer;

import ixledex.tool.plugin.i18n.LangString;

public enum ViewerTxt implements LangString {
	models, guiWelcome, guiOpenTip, fontNotInit, guiVmMem, guiMem, guiGeometry, guiFps, textureHasAlphaQ, textureHasAlphaC1, textureHasAlphaC2, textureHasAlphaCancelQ, selectMeshQ, selectAMesh, continueQ,
	
	key, rename, refresh, lightDialog, amount, otherTexture, tileTip, materialEditor, materialPropx, meshProperties, meshPropertiesx, nameColumnTip, modelProperties, modelPropertiesx, faces, facesTip,
	vertices, joints, memory, displayProperties, assets, materials, textures, shaders, component, anglesInput, axisAngleInput, orientation, orientationTransform, resetPos, resetRot, resetInvAxis, resetSclRot,
	resetScl, setRotEA, setRotAA, setSclRotEA, setSclRotA, rotTypeQ, rotTypeAA, rotTypeEA, rotTypeMtx, shaderGenerator, mvTreeTip, clone, copy, cut, paste, failToRemovex, noDataInClipboard, mesh, 
	newModelMesh, newModelMeshTitle, copyName, materialName, shaderName, cantRemovex, rootModelCantBeDeleted,

	memUsage, memUsageTip, reformatModel, reformatModelTip, preTransform, preTransformTip, rmUnused, rmUnusedTip, bestOp, bestOpTip, optimizer, bvBotC, bvC, bvO, 
	rmTexNotLoaded, mergeMat, rmUnusedAnim, rmAnim, mvModelTo,  
	lightEditor, frustumCull, frustumCullTip, texAlphaOn, texAlphaOnTip, texAlphaOff, texAlphaOffTip, texAutoAssign, toogleTexAlpha, gpuReload,
	vbo, vboTip, va, vaTip, directMode, 
	
	showHideAnimCtrls, animate, plugin, shaderConf, bs, bc, bcap, clipping, 
	showAxisTip, 
	solidOlTbn, solidTbn, tbn, solidBvtol, solidBvw, solidBvt, bvtol, bvt, bvs, bvr, solidtol, solidt, solidol, surfacetol, surfacet, point, wired, solid, 
	moveToModelCenter, displayMode, quickOpen,
	tools, display, stepByStep, atomicOperation,
	optionalOperation, destructive1AnimComp, destructive2AnimComp, destructive3AnimComp, modelInfo, modelEditor, textureEditor, meshEditor, useTreeTooltip, treeMode, modelTree, height, 
	importTitle, openModelx, openAnim, frustumCulling, 
	exportTitle, saveModel, 
	modelAuthorInfo, site, email, author, translatedBy, translatedByEmail, translatedBySite;

	/**
	 * Declared volatile so that a value written by setValue on one thread is seen by get on
	 * another; it stays null until a translation is assigned.
	 */
	private volatile String string;

	@Override
	public final String toString() {
		return get();
	}

	@Override
	public final String getKey() {
		// The key is the constant name itself, so renaming a constant changes the key that a
		// translation must match.
		return this.name();
	}

	@Override
	public final void setValue(String string) {
		this.string = string;
	}

	@Override
	public final String get() {
		// Example: before any setValue, guiWelcome.get() returns "guiWelcome".
		return string != null ? string : this.name();
	}

	@Override
	public final String get(Object...args) {
		String string = get();
		try {
			// If the pattern needs more arguments than are given, String.format throws; the catch
			// below then returns the raw pattern.
			return String.format(string, args);
		} catch(Exception e) {
			e.printStackTrace();
			return string;
		}
	}
	
}

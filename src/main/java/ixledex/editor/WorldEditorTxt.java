/*
 * Enumerates the editor's user-interface text keys and holds, for each key, an optional translated
 * string that callers read back as plain or formatted text. Each constant's name serves as its
 * key: setValue stores the text, and toString, get() and get(Object...) fall back to that name
 * while no text has been set. get(Object...) catches any exception from formatting and returns the
 * unformatted text instead, so it never throws to its caller.
 */
package ixledex.editor;

import ixledex.tool.plugin.i18n.LangString;

/**
 * language
 */
public enum WorldEditorTxt implements LangString {

    /**
     * Every constant starts with no text, so until setValue is called, worldPanel.get() returns
     * the string "worldPanel".
     */
    worldPanel,

    spline,

    detailsEditor,

    worldImporter,

    worldEditorLocation,

    worldExportLocation,

    pathInAssetForS,

    projectOldUpgrade126,

    splineXmlFail,

    animGraphXmlFail,

    world,

    worlds,

    assets,

    gameObject,

    gameObjects,

    splines,

    animGraphs,

    noInstance,

    retargetInfo,

    nodeModels,

    nodeMotions,

    nodeMotionsRetargetInfo,

    nodeAnimGraphs,

    nodeMaterialGraphs,

    nodeMaterials,

    nodeTextures,

    nodeSplines,

    nodeShaders,

    nodeGameObjects,

    committerInfo,

    committerInfoNote,

    committerName,

    committerEmail,

    warningEmptyCommit,

    repoLoadingTitle,

    repoLoadingText,

    repoVersionNotFound,

    repoNotAvailable,

    tagVersion,

    editTag,

    versioning,

    user,

    validation,

    teamWork,

    deleteHistoyQ,

    deleteSnapshotsQ,

    restore,

    validationWhy,

    validationMustCommit,

    tag,

    tagCreate,

    tagEdit,

    tagExist,

    tagCreated,

    tagEdited,

    missingMaster,

    sortInTree,

    sortByVersion,

    sortByDate,

    sortByTag,

    options,

    performances,

    rendering,

    various,

    unloadWorldX,

    loadProjectFrom,

    upgradeTextureRelPath,

    failToConnectVersion,

    prevVersionNotFound,

    prevVersionNotInHistory,

    projectConvError,

    browseError,

    exportSuccessfull,

    abord,

    newProject,

    saveProject,

    closeProject,

    importWorld,

    exportWorld,

    boundingVolume,

    showGrid,

    showSpline,

    manipWithDepth,

    boundingBox,

    boundingSphere,

    atBboxOrigin,

    atBboxCenter,

    atModelOrigin,

    smallManipulator,

    eulerAngleDegree,

    eulerAngleRadian,

    axisAngleDegree,

    axisAngleRadian,

    shaderSimple,

    quaternion,

    history,

    deleteTrash,

    deleteUncommited,

    deleteUncommitedNow,

    deleteHistory,

    deleteHistoryMustSave,

    currentVersion,

    currentVersionx,

    currentVersionHighlight,

    prevVersion,

    prevVersionx,

    prevVersionHighlight,

    today,

    yesterday,

    thisMonth,

    olderThanThisMonth,

    version,

    date,

    committer,

    description,

    clearHistory,

    reload,

    build,

    buildPlatform,

    buildPlatforms,

    cleanPlatforms,

    cleanUnusedFiles,

    rebuild,

    rebuildAll,

    showSrcInFs,

    browseTextures,

    undo,

    redo,

    infos,

    clickToHide,

    dragToResize,

    reimport,

    edit,

    instanciate,

    select,

    removeUnused,

    instanciation,

    renderer,

    modelAnimationFor,

    spacePartitioning,

    valid,

    manipulationMode,

    manipulationShape,

    modelName,

    splineName,

    animGraphName,

    materialGraphName,

    materialName,

    retargetInfoName,

    instanceName,

    instRenameFail,

    duplicatedInstance,

    instanciateModel,

    bvType,

    modelRenderer,

    importModelQ,

    importModelFailQ,

    existModelWarnQ,

    existTextureWarnQ,

    longOperationQ,

    instanceReimportFail,

    removeModel,

    removeTexture,

    removeTextureUsedBy,

    removeMotion,

    removeAnimGraph,

    removeMaterialGraph,

    removeMaterial,

    removeSpline,

    removeRetargetInfo,

    removeGameObject,

    materialUsedBy,

    selectRetargetInfo,

    controlPoint,

    editWith,

    editMode,

    points,

    tangent,

    clipPlane,

    controlPoints,

    editPositionOrientation,

    editPositionTangent,

    noKeyToRemove,

    previewStart,

    previewStop,

    previewOffset,

    wxh,

    optionsPerPlatform,

    previewPlatformx,

    textureParams,

    textureParamsApplyToAll,

    textureParamsApplyToAllNote,

    cleanTextureUnreferenced,

    textureReimportCubeFromFs,

    textureReimportCubeUpdated,

    removeAlpha,

    forceGrey,

    editModelOptions,

    copyPlatform,

    platforms,

    platform,

    noFont,

    introWait,

    openKeyHint,

    instanceInfo,

    assetRepoWorking,

    animationForx,

    posPrint,

    sclPrint,

    rot1Print,

    rot2Print,

    rot3Print,

    rot4Print,

    rot5Print,

    returnToPrevScreen,

    previewInGallery,

    previewInStandardView,

    prevPage,

    nextPage,

    buildLoadingWaitX,

    errorX,

    pleaseReimport,

    /**
     * Hint keys often come in On/Off pairs; each is a separate constant with its own stored text,
     * so the caller chooses which one to show.
     */
    hintSplineOn,

    hintSplineOff,

    hintPanelsOn,

    hintPanelsOff,

    hintCollisionOn,

    hintCollisionOff,

    hintCameraReset,

    hintCamPersp,

    hintCamOrtho,

    hintCamView,

    hintEscCancel,

    hintEscToRetarget,

    hintEscCameraExt,

    hintShiftScale,

    hintManipBox,

    hintManipTRS,

    hintManipXYZ,

    hintCameraEditor,

    hintCameraManipulator,

    hintSpaceCameraPauseExt,

    hintSpaceCameraResumeExt,

    hintSpaceToPauseAnimation,

    hintOpenProject,

    paused,

    openx,

    notExist,

    nameExists,

    nameInvalid,

    duplicateAnim,

    noTextureRemoved,

    xTextureRemoved,

    fieldNotValid,

    failToSaveProject,

    failToCommit,

    failToRemove,

    closeProjectQ,

    backupDirForConvertQ,

    convertFailedQ,

    unknowOpenErrorQ,

    convertProjectQ,

    projectDataLostQ,

    yesIfDontKnow,

    assetTreeHelp,

    worldTreeHelp,

    frustumCullingHelp,

    boundingVolumeHelp,

    instanceDuplicateHelp,

    restoreLatestVersion,

    cleanQ,

    renameDirQ,

    renameDirConflict,

    removeDirQ,

    importFileMissing,

    importFileMissingTitle,

    /**
     * Several wait and loading messages are split into a Title constant and a body constant, and
     * each is looked up and translated separately by its own name.
     */
    waitExitTitle,

    waitExit,

    waitSaveTitle,

    waitSave,

    waitHistoryDeleteTitle,

    waitHistoryDelete,

    waitSnapshotsDeleteTitle,

    waitSnapshotsDelete,

    waitForOperationComplete,

    waitConvertTitle,

    waitConvert,

    waitRepoOpenTitle,

    waitRepoOpen,

    waitRepoBuildTitle,

    waitRepoBuild,

    repoSelectTexRefs,

    selectAll,

    unselectAll,

    filters,

    noPreview,

    editMaterial,

    editCollision,

    geomMatAssociation,

    replaceWith,

    revertChanges,

    colFromGameobject,

    colFromImported,

    shoot,

    width,

    height,

    depth,

    center,

    radius,

    editValues,

    syncBvWithModel,

    syncBvWithSkeleton,

    rotate,

    importColMesh,

    exportColMesh,

    collisionShapeExported,

    collisionShapeExportError,

    collisionShapeNotAvailable,

    openColMesh,

    saveColMesh,

    useCompound,

    selectAJoint,

    exitCollisionEditor,

    dynamic,

    jointOrient,

    meshDecimator,

    numMinClusters,

    maxConcavity,

    addExtraDistPoints,

    addFacePoints,

    connectDist,

    alpha,

    beta,

    gamma,

    delta,

    pca,

    minVolumePerConvexHull,

    resolution,

    maxVerticesPerConvexHull,

    planeDownsampling,

    convexHullDownsampling,

    convexHullApproximation,

    convexHullTooltip,

    library,

    shape,

    result,

    hullPointx,

    resultPointx,

    retarget,

    chooseRetargetMotion,

    chooseAMotion,

    jointMapping,

    autoDetectMapping,

    ignoreFirstFrame,

    reorientLastJoint,

    cConnectXToX,

    transparent,

    needSkeletonForRetarget,

    retargetInfoFilex,

    script,

    scriptClasspath,

    scriptClasspathSet,

    scriptPackage,

    scriptPackageTip,

    scriptException,

    resourcesClasspath,

    gameObjectException,

    componentException,

    physic,

    collision,

    constraint,

    unrecognizedComponent,

    editParent,

    convertToAsset,

    openGameObject,

    syncGameObject,

    addChild,

    extend,

    revertToDefault,

    sclIgnoredByPhysic,

    states,

    active,

    plugins,

    exportLevel,

    exportDir,

    sceneLoaderClass,

    keystoreClass,

    useGamekit,

    waitLevelExport,

    /**
     * These constants sit at the end of the list but behave like every other constant, showing
     * their own name until a value is set.
     */
    translatedBy,
    translatedByEmail,
    /**
     * The comma before the semicolon is legal Java and simply ends the constant list.
     */
    translatedBySite,;

    /**
     * Null means no text has been supplied. The field is volatile, so a value written through
     * setValue on one thread is seen by later reads on other threads without locking.
     */
    private volatile String string;

    @Override
    public final String toString() {
        // Falling back to name() means a missing text shows the key itself, for example
        // "tagCreated", instead of null or an empty string.
        return string != null ? string : name();
    }

    @Override
    public final String getKey() {
        // The key is exactly the constant name, so renaming a constant changes the key it is
        // matched by.
        return name();
    }

    @Override
    public final void setValue(String string) {
        // Passing null clears the stored text and restores the name fallback in toString.
        this.string = string;
    }

    @Override
    public final String get() {
        // Delegates to toString so that plain lookups and string concatenation give the same
        // result, including the fallback.
        return toString();
    }

    @Override
    public final String get(Object... objects) {
        try {
            // The current text is the format pattern. For example, a text of "%d items" with
            // argument 3 gives "3 items". A text with no format specifiers comes back unchanged,
            // because String.format ignores extra arguments.
            return String.format(get(), objects);
        } catch (Exception e) {
            // A bad pattern or a mismatched argument lands here. For example, "%d" given a String
            // throws IllegalFormatConversionException, and "%s" with no arguments throws
            // MissingFormatArgumentException. The stack trace is printed and the raw text is
            // returned.
            e.printStackTrace();
            return toString();
        }
    }
}

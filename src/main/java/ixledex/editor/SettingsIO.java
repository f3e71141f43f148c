/*
 * Saves the editor Settings as an XML or JSON tag document and loads them back. write picks a
 * writer from a format constant, opens a worldeditor_settings root, and lets writeTags emit nested
 * groups. read picks a parser from the file suffix and passes each tag to the inner Reader, which
 * copies its attributes back onto the same Settings instance. The Tag constant names act as
 * element names in both directions, so the writer's nesting and attribute keys must match what
 * Reader expects. Loading changes the shared Settings in place, and the current level is applied
 * only when parsing ends.
 */
package ixledex.editor;

import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.editor.ManipulationPivot;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.plugin.settings.Attrib;
import ixledex.tool.ui.grapheditor.GraphConfig;
import ixledex.tool.ui.widget.QuatField;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.math.Point;
import com.ixledex.math.Vec2i;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Holds one Settings instance for its whole life; read and write both work on that instance and
 * never replace it.
 */
public class SettingsIO {

    /**
     * This full file-name ending serves two purposes: read tests it as a path suffix, and write
     * takes it as the format selector.
     */
    public static final String JSON_EXT = "worldeditorsettings.json";
    public static final String XML_EXT = "worldeditorsettings.xml";

    /**
     * Each constant name is written as the element name and looked up with valueOf when reading.
     * Renaming a constant therefore changes the file format, and files that use the old name no
     * longer map to any Tag. Some names, such as gameObject, enabled and height, are read
     * differently depending on their enclosing tag.
     */
    public static enum Tag {

        worldeditor_settings,
        scriptClasspath,
        scriptPackage,
        resourceClasspath,
        rotationInfo,
        guiGL,
        modelImport,
        openFolder,
        openFilter,
        panels,
        leftWidth,
        leftVisible,
        rightWidth,
        rightVisible,
        worldPanel,
        assetsPanel,
        inspectorPanel,
        optionsPanel,
        versioningPanel,
        hintsVisible,
        gl,
        showSplines,
        shaderBasic,

        renderOptions,
        renderMode,
        bvOptions,
        drawBV,
        history,
        deleteUncommitedBranchOnSave,

        // Camera
        camera,
        lookAt,
        lookAt2,
        lookAtOrtho,
        selection,
        curWorld,
        gameObjects,
        gameObjectsBank,
        gameObject,
        spline,
        points,
        point,
        // Clipping
        clipping,
        enabled,
        height,
        // Misc
        misc,
        showGrid,
        // Manipulation
        manipulation, // pivot
        manipulationZDepth,

        animGraphs,
        animGraph,
        node,
        
        materialGraphs,
        materialGraph,
		
		;

        /**
         * Returns null for any name that is not a constant, instead of throwing. valueOf throws
         * IllegalArgumentException for an unknown name and NullPointerException for null, and both
         * are caught here.
         */
        static Tag findTag(String name) {
            try {
                return Tag.valueOf(name);
            } catch (Throwable th) {
                return null;
            }
        }
    }
    /**
     * The object that writeTags reads from and Reader writes into. Loading never clears it as a
     * whole, so any setting missing from the file keeps its previous value.
     */
    private final Settings settings;

    public SettingsIO(Settings settings) {
        this.settings = settings;
    }

    /**
     * Only one read runs at a time on this object, because Reader writes straight into the shared
     * settings.
     */
    public synchronized void read(Stream stream) throws IOException {
        Reader reader = new Reader();
        try {
            // The path is lowercased before the test, so a path ending in
            // "WorldEditorSettings.JSON" is parsed as JSON. Every other path, including one with a
            // ".xml" ending, goes to the XML parser.
            if (stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
                JsonTagParser.parse(reader, stream.open());
            } else {
                XmlTagParser.parse(reader, stream.open());
            }
        } finally {
            // The stream is closed even if parsing throws partway through, so settings can be left
            // with only the tags read before the failure.
            stream.close();
        }
    }

    /**
     * Unlike read, this matches the format string exactly and is case-sensitive. It must be
     * JSON_EXT or XML_EXT.
     */
    public final void write(OutputStream out, String format) throws IOException {
        ITagWriter writer;
        if (XML_EXT.equals(format)) {
            writer = new XmlWriter(out);
        } else if (JSON_EXT.equals(format)) {
            writer = new JsonWriter(out);
        } else {
            // Thrown before any writer exists, so nothing has been written to out yet.
            throw new IllegalArgumentException("Bad format: " + format);
        }
        try {
            // This single root wraps everything. Reader reacts to this tag by clearing the
            // selection and graph collections before the children arrive.
            writer.writeTag(Tag.worldeditor_settings);
            writeTags(writer);
            writer.endTag();
        } finally {
            // The writer is closed even if writing fails partway through.
            writer.close();
        }
    }

    /**
     * Every writeTag here must be paired with an endTag in the same order, because the nesting is
     * what Reader later sees through getTagAt. The groups are: optional paths, rotation, guiGL,
     * history, camera, selection, clipping, misc, manipulation and the two graph lists.
     */
    private void writeTags(ITagWriter writer) throws IOException {
        // The three path entries are written only when they are non-null. On load, a missing entry
        // leaves the current value untouched.
        if (settings.getResourceClasspath() != null) {
            writer.writeTag(Tag.resourceClasspath);
            writer.writeTagAttribute(Attrib.value, settings.getResourceClasspath());
            writer.endTag();
        }

        if (settings.getScriptClasspath() != null) {
            writer.writeTag(Tag.scriptClasspath);
            writer.writeTagAttribute(Attrib.value, settings.getScriptClasspath());
            writer.endTag();
        }

        if (settings.getScriptPackage() != null) {
            writer.writeTag(Tag.scriptPackage);
            writer.writeTagAttribute(Attrib.value, settings.getScriptPackage());
            writer.endTag();
        }

        // Written as the enum constant's name. Reading uses valueOf, so the set of constant names
        // must stay stable.
        writer.writeTag(Tag.rotationInfo);
        writer.writeTagAttribute(Attrib.type, settings.getRotationMode().name());
        writer.endTag();

        Settings.UiSettings uiSettings = settings.getUiSettings();

        // guiGL contains three groups: modelImport, panels and gl. It is closed only after gl
        // ends, by the commented endTag below.
        writer.writeTag(Tag.guiGL);
        writer.writeTag(Tag.modelImport);
        writer.writeTag(Tag.openFolder);
        writer.writeTagAttribute(Attrib.value, settings.getModelImportFolder());
        writer.endTag();
        writer.writeTag(Tag.openFilter);
        writer.writeTagAttribute(Attrib.value, settings.getModelImportFilter());
        writer.endTag();
        writer.endTag();
        
        // Each panel entry is a single tag that carries three attributes (weightY, minimized,
        // autoMinimize) rather than child tags. Reader parses all three in one case.
        writer.writeTag(Tag.panels);
        writer.writeTag(Tag.leftWidth);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(uiSettings.leftWidth));
        writer.endTag();
        writer.writeTag(Tag.leftVisible);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(uiSettings.leftVisible));
        writer.endTag();
        writer.writeTag(Tag.rightWidth);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(uiSettings.rightWidth));
        writer.endTag();
        writer.writeTag(Tag.rightVisible);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(uiSettings.rightVisible));
        writer.endTag();
        writer.writeTag(Tag.worldPanel);
        writer.writeTagAttribute(Attrib.weightY, TagUtil.writeFloat(uiSettings.worldWeightY));
        writer.writeTagAttribute(Attrib.minimized, TagUtil.writeBool(uiSettings.worldMinimized));
        writer.writeTagAttribute(Attrib.autoMinimize, TagUtil.writeBool(uiSettings.worldAutoMinimize));
        writer.endTag();
        writer.writeTag(Tag.assetsPanel);
        writer.writeTagAttribute(Attrib.weightY, TagUtil.writeFloat(uiSettings.assetsWeightY));
        writer.writeTagAttribute(Attrib.minimized, TagUtil.writeBool(uiSettings.assetsMinimized));
        writer.writeTagAttribute(Attrib.autoMinimize, TagUtil.writeBool(uiSettings.assetsAutoMinimize));
        writer.endTag();
        writer.writeTag(Tag.inspectorPanel);
        writer.writeTagAttribute(Attrib.weightY, TagUtil.writeFloat(uiSettings.inspectorWeightY));
        writer.writeTagAttribute(Attrib.minimized, TagUtil.writeBool(uiSettings.inspectorMinimized));
        writer.writeTagAttribute(Attrib.autoMinimize, TagUtil.writeBool(uiSettings.inspectorAutoMinimize));
        writer.endTag();
        writer.writeTag(Tag.optionsPanel);
        writer.writeTagAttribute(Attrib.weightY, TagUtil.writeFloat(uiSettings.optionsWeightY));
        writer.writeTagAttribute(Attrib.minimized, TagUtil.writeBool(uiSettings.optionsMinimized));
        writer.writeTagAttribute(Attrib.autoMinimize, TagUtil.writeBool(uiSettings.optionsAutoMinimize));
        writer.endTag();
        writer.writeTag(Tag.versioningPanel);
        writer.writeTagAttribute(Attrib.weightY, TagUtil.writeFloat(uiSettings.versioningWeightY));
        writer.writeTagAttribute(Attrib.minimized, TagUtil.writeBool(uiSettings.versioningMinimized));
        writer.writeTagAttribute(Attrib.autoMinimize, TagUtil.writeBool(uiSettings.versioningAutoMinimize));
        writer.endTag();
        writer.writeTag(Tag.hintsVisible);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(uiSettings.hintsVisible));
        writer.endTag();
        writer.endTag();

        // render settings live under gl; renderOptions is nested one level deeper. Both closes
        // follow drawBV, before the guiGL close.
        writer.writeTag(Tag.gl);
        writer.writeTag(Tag.showSplines);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isShowSplines()));
        writer.endTag();
        writer.writeTag(Tag.shaderBasic);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isShaderBasic()));
        writer.endTag();
        writer.writeTag(Tag.renderOptions);
        writer.writeTag(Tag.renderMode);
        // Render mode and bounding-volume options are stored as plain ints and are restored
        // through ParserUtils.parseInt.
        writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getRenderOptions().getRenderMode()));
        writer.endTag();
        writer.writeTag(Tag.bvOptions);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getRenderOptions().getBoundingVolumeOptions()));
        writer.endTag();
        writer.writeTag(Tag.drawBV);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.getRenderOptions().isDrawBoundingVolume()));
        writer.endTag();
        writer.endTag();
        writer.endTag();
        // closes guiGL
        writer.endTag();

        writer.writeTag(Tag.history);
        writer.writeTag(Tag.deleteUncommitedBranchOnSave);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isDeleteSnapshotBranchOnSave()));
        writer.endTag();
        writer.endTag();

        // The camera type is an attribute of the camera tag itself, while its matrices and ortho
        // flag are child tags.
        writer.writeTag(Tag.camera);
        writer.writeTagAttribute(Attrib.type, settings.getCameraType().name());
        writer.writeTag(Tag.lookAt);
        // lookAt carries getLevelLookAt and lookAt2 carries getEditLookAt. Reader copies each one
        // back into the existing matrix object.
        writer.writeTagAttribute(Attrib.value, TagUtil.writeMatrix(settings.getLevelLookAt()));
        writer.endTag();
        writer.writeTag(Tag.lookAt2);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeMatrix(settings.getEditLookAt()));
        writer.endTag();
        writer.writeTag(Tag.lookAtOrtho);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isLookAtOrtho()));
        writer.endTag();
        writer.endTag();

        // The selection tag is always written, even when every child below is skipped, so an empty
        // selection saves as an empty element.
        writer.writeTag(Tag.selection);
        Level level = settings.currentLevel;
        if (level != null) {
            writer.writeTag(Tag.curWorld);
            // The level's name is saved, not the Level object. Reader keeps only this string and
            // hands it to setCurrentLevel at the end of parsing.
            writer.writeTagAttribute(Attrib.value, level.get().getName());
            writer.endTag();
        }
        // The two game-object lists share the gameObject child tag. Reader tells them apart by the
        // enclosing tag, gameObjects or gameObjectsBank.
        if (!settings.getSelectedGameObjects().isEmpty()) {
            writer.writeTag(Tag.gameObjects);
            for (String objectName : settings.getSelectedGameObjects()) {
                writer.writeTag(Tag.gameObject);
                writer.writeTagAttribute(Attrib.name, objectName);
                writer.endTag();
            }
            writer.endTag();
        }
        if (!settings.getSelectedGameObjectsBank().isEmpty()) {
            writer.writeTag(Tag.gameObjectsBank);
            for (String objectName : settings.getSelectedGameObjectsBank()) {
                writer.writeTag(Tag.gameObject);
                writer.writeTagAttribute(Attrib.name, objectName);
                writer.endTag();
            }
            writer.endTag();
        }
        // Control points are written only inside a spline tag. Each point stores its integer index
        // in the name attribute, for example index 3 becomes name "3".
        if (settings.getSelectedSpline() != null) {
            writer.writeTag(Tag.spline);
            writer.writeTagAttribute(Attrib.name, settings.getSelectedSpline());
            if (!settings.getSelectedControlPoints().isEmpty()) {
                writer.writeTag(Tag.points);
                for (Integer pointIndex : settings.getSelectedControlPoints()) {
                    writer.writeTag(Tag.point);
                    writer.writeTagAttribute(Attrib.name, TagUtil.writeInt(pointIndex));
                    writer.endTag();
                }
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();

        // enabled and height are generic tag names. Reader applies them only when their enclosing
        // tag is clipping.
        writer.writeTag(Tag.clipping);
        writer.writeTag(Tag.enabled);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isClipPlaneEnabled()));
        writer.endTag();
        writer.writeTag(Tag.height);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeFloat(settings.getClipPlaneHeight()));
        writer.endTag();
        writer.endTag();

        writer.writeTag(Tag.misc);
        writer.writeTag(Tag.showGrid);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isShowGrid()));
        writer.endTag();
        writer.endTag();
        // The pivot is the type attribute of manipulation, and manipulationZDepth is nested inside
        // that tag.
        writer.writeTag(Tag.manipulation);
        writer.writeTagAttribute(Attrib.type, settings.getManipulationPivot().name());
        writer.writeTag(Tag.manipulationZDepth);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isManipulationZDepth()));
        writer.endTag();
        writer.endTag();

        // The animGraphs wrapper is always written. Each map entry becomes an animGraph tag named
        // by its key, holding one node tag per position.
        writer.writeTag(Tag.animGraphs);
        for (Map.Entry<String, GraphConfig> entry : settings.getAnimGraphConfigs().entrySet()) {
            String name = entry.getKey();
            GraphConfig config = entry.getValue();
            writer.writeTag(Tag.animGraph);
            writer.writeTagAttribute(Attrib.name, name);
            for (Map.Entry<Vec2i, Point> entry2 : config.positions.entrySet()) {
                Vec2i key = entry2.getKey();
                Point value = entry2.getValue();
                writer.writeTag(Tag.node);
                writer.writeTagAttribute(Attrib.name, TagUtil.writeVec2i(key));
                // The node's key goes in name and its Point goes in value. The Point's x and y are
                // repacked as a Vec2i, so both attributes use the same Vec2i text form.
                writer.writeTagAttribute(Attrib.value, TagUtil.writeVec2i(new Vec2i(value.x, value.y)));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();

        // Same layout as animGraphs. Reader shares the node handling between the two, and
        // lastConfig decides which graph each node belongs to.
        writer.writeTag(Tag.materialGraphs);
        for (Map.Entry<String, GraphConfig> entry : settings.getMaterialGraphConfigs().entrySet()) {
            String name = entry.getKey();
            GraphConfig config = entry.getValue();
            writer.writeTag(Tag.materialGraph);
            writer.writeTagAttribute(Attrib.name, name);
            for (Map.Entry<Vec2i, Point> entry2 : config.positions.entrySet()) {
                Vec2i key = entry2.getKey();
                Point value = entry2.getValue();
                writer.writeTag(Tag.node);
                writer.writeTagAttribute(Attrib.name, TagUtil.writeVec2i(key));
                writer.writeTagAttribute(Attrib.value, TagUtil.writeVec2i(new Vec2i(value.x, value.y)));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();
    }

    /**
     * Receives parse callbacks and writes each recognised tag straight into the outer settings.
     * State that spans several tags is kept in the two fields below.
     */
    private class Reader implements ITagParser<Tag, Attrib> {

        /**
         * Holds the curWorld value until parseEnd. If the file has no curWorld tag it stays null,
         * and null is what gets passed on.
         */
        private String currentLevel;
        /**
         * The most recently opened animGraph or materialGraph. Node tags are added to it, so nodes
         * must come after their graph tag.
         */
        private GraphConfig lastConfig;

        @Override
        public Tag getTag(String name) {
            return Tag.findTag(name);
        }

        @Override
        public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            // Attrib is the only attribute enum handed to the parser. The raw generic array is an
            // unchecked conversion to the declared return type.
            return new Class[]{Attrib.class};
        }

        @Override
        public void parseTag(Tag tag, TagAttributes<Tag, Attrib> attribs) {
            Throwable th;
            switch (tag) {
                // Creates a fresh GraphConfig for each graph tag. A repeated name replaces the
                // earlier map entry. The new config also becomes lastConfig, so the node tags that
                // follow are added to it.
                case animGraph:
                    String name = attribs.getAttribValueAsString(Attrib.name);
                    lastConfig = new GraphConfig();                    
                    settings.getAnimGraphConfigs().put(name, lastConfig);
                    break;
                case materialGraph:
                    name = attribs.getAttribValueAsString(Attrib.name);
                    lastConfig = new GraphConfig();                    
                    settings.getMaterialGraphConfigs().put(name, lastConfig);
                    break;
                // The root arrives before its children, so this clearing makes the graph lists,
                // the object selection, the spline and its control points come only from this file
                // and not be added to older entries.
                case worldeditor_settings:
                    settings.getAnimGraphConfigs().clear();
                    settings.getMaterialGraphConfigs().clear();
                    settings.getSelectedGameObjects().clear();
                    settings.setSelectedSpline(null);
                    settings.getSelectedControlPoints().clear();
                    break;
                case deleteUncommitedBranchOnSave:
                    settings.setDeleteSnapshotBranchOnSave(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                case resourceClasspath:
                    settings.setResourceClasspath(attribs.getAttribValueAsString(Attrib.value));
                    break;
                case scriptClasspath:
                    settings.setScriptClasspath(attribs.getAttribValueAsString(Attrib.value));
                    break;
                case scriptPackage:
                    settings.setScriptPackage(attribs.getAttribValueAsString(Attrib.value));
                    break;
                // valueOf throws IllegalArgumentException for a name that is not a RotationMode
                // constant. This case does not catch it, unlike camera and manipulation below.
                case rotationInfo:
                    settings.setRotationMode(QuatField.RotationMode.valueOf(attribs.getAttribValueAsString(Attrib.type)));
                    break;
                case openFolder:
                    settings.setModelImportFolder(attribs.getAttribValueAsString(Attrib.value));
                    break;
                case openFilter:
                    settings.setModelImportFilter(attribs.getAttribValueAsString(Attrib.value));
                    break;
                case showSplines:
                    settings.setShowSplines(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                case shaderBasic:
                    settings.setShaderBasic(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                case renderMode:
                    settings.getRenderOptions().setRenderMode(ParserUtils.parseInt(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                case bvOptions:
                    settings.getRenderOptions().setBoundingVolumeOptions(ParserUtils.parseInt(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                case drawBV:
                    settings.getRenderOptions().setDrawBoundingVolume(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                // If the camera type name is not recognised, the exception is caught here, the
                // previous camera type stays, and parsing continues.
                case camera:
                    try {
                        settings.setCameraType(WithCameraSelector.CameraType.valueOf(attribs.getAttribValueAsString(Attrib.type)));
                    } catch (Exception t) {
                        th = t;
                    }
                    break;
                // Only stored here. Applying it waits until parseEnd.
                case curWorld:
                    currentLevel = attribs.getAttribValueAsString(Attrib.value);
                    break;
                // getTagAt(1) is used as the enclosing tag. Under gameObjects the name joins the
                // selected objects, under gameObjectsBank it joins the bank list, and under any
                // other parent it is dropped.
                case gameObject:
                    String objectName = attribs.getAttribValueAsString(Attrib.name);
                    Tag parentTag = attribs.getTagAt(1);
                    switch (parentTag) {
                        case gameObjects:
                            settings.getSelectedGameObjects().add(objectName);
                            break;
                        case gameObjectsBank:
                            settings.getSelectedGameObjectsBank().add(objectName);
                            break;
                    }
                    break;
                // Replaces the spline selection that the root cleared. The point tags nested under
                // it are added to the control-point list afterwards.
                case spline:
                    settings.setSelectedSpline(attribs.getAttribValueAsString(Attrib.name));
                    break;
                // The index is parsed from the name attribute, which matches how writeTags stores
                // it. Duplicate indexes are added as they arrive.
                case point:
                    settings.getSelectedControlPoints().add(ParserUtils.parseInt(attribs.getAttribValueAsString(Attrib.name)));
                    break;
                // An unrecognised pivot name is caught in the same way as the camera type, and the
                // previous pivot is kept.
                case manipulation:
                    try {
                        settings.setManipulationPivot(ManipulationPivot.valueOf(attribs.getAttribValueAsString(Attrib.type)));
                    } catch (Throwable t) {
                        th = t;
                    }
                    break;
                case manipulationZDepth:
                    settings.setManipulationZDepth(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                // Handled only when the enclosing tag is clipping. The same name under any other
                // parent has no effect.
                case enabled:
                    parentTag = attribs.getTagAt(1);
                    switch (parentTag) {
                        case clipping:
                            settings.setClipPlaneEnabled(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                            break;
                    }
                    break;
                case height:
                    parentTag = attribs.getTagAt(1);
                    switch (parentTag) {
                        case clipping:
                            settings.setClipPlaneHeight(ParserUtils.parseFloat(attribs.getAttribValueAsString(Attrib.value)));
                            break;
                    }
                    break;
                case showGrid:
                    settings.setShowGrid(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
				// The panel layout is written directly into the UiSettings fields rather than
				// through setters. One tag can fill several of them, as the panel cases below
				// show.
				case leftWidth:
					settings.getUiSettings().leftWidth = ParserUtils.parseInt(attribs.getAttribValueAsString(Attrib.value));
					break;
				case leftVisible:
					settings.getUiSettings().leftVisible = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value));
					break;
				case rightWidth:
					settings.getUiSettings().rightWidth = ParserUtils.parseInt(attribs.getAttribValueAsString(Attrib.value));
                    break;
				case rightVisible:
					settings.getUiSettings().rightVisible = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value));
					break;
				// All three attributes are read in this one case. weightY is parsed as a float,
				// and minimized and autoMinimize are parsed as booleans.
				case worldPanel:
					settings.getUiSettings().worldWeightY = ParserUtils.parseFloat(attribs.getAttribValueAsString(Attrib.weightY));
					settings.getUiSettings().worldMinimized = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.minimized));
					settings.getUiSettings().worldAutoMinimize = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.autoMinimize));
					break;
				case assetsPanel:
					settings.getUiSettings().assetsWeightY = ParserUtils.parseFloat(attribs.getAttribValueAsString(Attrib.weightY));
					settings.getUiSettings().assetsMinimized = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.minimized));
					settings.getUiSettings().assetsAutoMinimize = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.autoMinimize));
					break;
				case optionsPanel:
					settings.getUiSettings().optionsWeightY = ParserUtils.parseFloat(attribs.getAttribValueAsString(Attrib.weightY));
					settings.getUiSettings().optionsMinimized = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.minimized));
					settings.getUiSettings().optionsAutoMinimize = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.autoMinimize));
					break;
				case inspectorPanel:
					settings.getUiSettings().inspectorWeightY = ParserUtils.parseFloat(attribs.getAttribValueAsString(Attrib.weightY));
					settings.getUiSettings().inspectorMinimized = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.minimized));
					settings.getUiSettings().inspectorAutoMinimize = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.autoMinimize));
					break;
				case versioningPanel:
					settings.getUiSettings().versioningWeightY = ParserUtils.parseFloat(attribs.getAttribValueAsString(Attrib.weightY));
					settings.getUiSettings().versioningMinimized = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.minimized));
					settings.getUiSettings().versioningAutoMinimize = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.autoMinimize));
					break;
				case hintsVisible:
					settings.getUiSettings().hintsVisible = ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value));
					break;
				// The parsed matrix is copied into the existing look-at object with set, so any
				// code already holding that object sees the loaded value.
				case lookAt:
					settings.getLevelLookAt().set(TagUtil.parseMatrix(attribs.getAttribValueAsString(Attrib.value)));
					break;
				case lookAt2:
					settings.getEditLookAt().set(TagUtil.parseMatrix(attribs.getAttribValueAsString(Attrib.value)));
					break;
                case lookAtOrtho:
                    settings.setLookAtOrtho(ParserUtils.parseBool(attribs.getAttribValueAsString(Attrib.value)));
                    break;
                // Used for both graph kinds. The enclosing tag only needs to be animGraph or
                // materialGraph; the node always goes into lastConfig.
                case node:
                    parentTag = attribs.getTagAt(1);
                    switch (parentTag) {
                        case animGraph:
                        case materialGraph:
                            Vec2i graphPos = TagUtil.parseVec2i(attribs.getAttribValueAsString(Attrib.name));
                            Vec2i position = TagUtil.parseVec2i(attribs.getAttribValueAsString(Attrib.value));                            
                            // graphPos is the map key and position becomes the stored Point. If a
                            // key repeats, the later node replaces the earlier one.
                            lastConfig.positions.put(graphPos, new Point(position.x, position.y));
                            break;
                    }
                    break;
            }
        }

        /**
         * Left empty because the format stores every value in attributes.
         */
        @Override
        public void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains) {
        }

        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attribs) {
        }

        /**
         * Runs once after the whole document, so the level name read at any point in the file is
         * applied here, or null if there was none.
         */
        @Override
        public void parseEnd() {
            settings.setCurrentLevel(currentLevel);
        }
        
    }
}

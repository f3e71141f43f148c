/*
 * Binds one boolean model-reader option to a checkbox so the importer's option list can show and
 * edit it. Each OptionItemEnum constant selects one getter/setter pair on Options, and the same
 * mapping is written out in get, set and store, with a matching label choice in updateLang. init
 * attaches an Options object and copies its value into the checkbox. After that, every checkbox
 * change is written straight back to that object through set. store copies the value held by the
 * attached Options into another Options instance.
 */
package ixledex.tool.ui.importer;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.model.reader.Options;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;

class OptionItem {

    /**
     * Each option has one constant. Adding a constant needs a case in updateLang, get, set and
     * store, or those methods reach their default branch and throw.
     */
    enum OptionItemEnum {
        reader3dsSwapPos,
        readerMd3SwapPos,
        readerFbxExtractTexture,
        readerFbxHighAccuracyDoubleConversion,
        readerFbxNormals,
        readerFbxFixSkin,
        readerObjMergeMesh,
        readerObjMultipleSmoothGroup,
        readerObjNormals,
        readerDaeNormals,
        readerDaeNormalsFix,
        ignoreBlackMaterialFix,
    }
    
    private final OptionItemEnum itemEnum;
    private final CheckBox widget;

    /**
     * Null until init. get and set both dereference it, so init must run before the checkbox
     * changes or store is called.
     */
    private Options options;

    OptionItem(OptionItemEnum itemEnum) {
        this.itemEnum = itemEnum;
        // The label starts empty, and updateLang supplies its text.
        widget = new CheckBox(new Label());
        // The listener writes the new state into the attached Options at once, so edits do not
        // wait for store.
        widget.addChangeListener(e -> set(widget.isSelected()));
    }

    final public CheckBox getWidget() {
        return widget;
    }

    final public void init(Options options) {
        this.options = options;
        getWidget().setSelected(get());
    }

    /**
     * Several options share one template filled with a format name; for example, readerObjNormals
     * and readerDaeNormals both use xReadNormals, with "OBJ" or "DAE".
     */
    final public void updateLang() {
        String text = null;
        switch( itemEnum ) {
        case reader3dsSwapPos: text = TTxt.swapPosx.get("3DS"); break;
        case readerFbxExtractTexture: text = TTxt.fbxExtractTexture.get(); break;
        case readerFbxHighAccuracyDoubleConversion: text = TTxt.fbxHighAccuracyDoubleConversion.get(); break;
        case readerFbxNormals: text = TTxt.xReadNormals.get("FBX"); break;
        case readerFbxFixSkin: text = TTxt.fbxFixSkin.get(); break;
        case readerMd3SwapPos: text = TTxt.swapPosx.get("md3"); break;
        case readerObjMergeMesh: text = TTxt.objMergeMesh.get(); break;
        case readerObjMultipleSmoothGroup: text = TTxt.objMultipleSmoothGroup.get(); break;
        case readerObjNormals: text = TTxt.xReadNormals.get("OBJ"); break;
        case readerDaeNormals: text = TTxt.xReadNormals.get("DAE"); break;
        case readerDaeNormalsFix: text = TTxt.daeFixBadsideNormals.get(); break;
        case ignoreBlackMaterialFix : text = TTxt.ignoreBlackMaterialFix.get(); break;
        default: throw new RuntimeException();
        }
        getWidget().setText(text);
    }

    private boolean get() {
        switch( itemEnum ) {
        case reader3dsSwapPos: return options.isReader3dsSwapPosition();
        case readerFbxExtractTexture: return options.isReaderFbxExtractTexture();
        case readerFbxHighAccuracyDoubleConversion: return options.isReaderFbxHighAccuracyDoubleConversion();
        case readerFbxNormals: return options.isReaderFbxNormals();
        case readerFbxFixSkin: return options.isReaderFbxFixSkeleton();
        case readerMd3SwapPos: return options.isReaderMd3SwapPosition();
        case readerObjMergeMesh: return options.isReaderObjMergeSubmeshes();
        case readerObjMultipleSmoothGroup: return options.isReaderObjMultipleSmoothGroups();
        case readerObjNormals: return options.isReaderObjNormals();
        case readerDaeNormals: return options.isReaderDaeNormals();
        case readerDaeNormalsFix: return options.isReaderDaeFixBadsidedNormals();
        case ignoreBlackMaterialFix: return options.isIgnoreBlackMaterialFix();
        default: throw new RuntimeException();
        }        
    }
    
    private void set(boolean selected) {
        switch( itemEnum ) {
        case reader3dsSwapPos: options.setReader3dsSwapPosition(selected); break;
        case readerFbxExtractTexture: options.setReaderFbxExtractTexture(selected); break;
        case readerFbxHighAccuracyDoubleConversion: options.setReaderFbxHighAccuracyDoubleConversion(selected); break;
        case readerFbxNormals: options.setReaderFbxNormals(selected); break;
        case readerFbxFixSkin: options.setReaderFbxFixSkeleton(selected); break;
        case readerMd3SwapPos: options.setReaderMd3SwapPosition(selected); break;
        case readerObjMergeMesh: options.setReaderObjMergeSubmeshes(selected); break;
        case readerObjMultipleSmoothGroup: options.setReaderObjMultipleSmoothGroups(selected); break;
        case readerObjNormals: options.setReaderObjNormals(selected); break;
        case readerDaeNormals: options.setReaderDaeNormals(selected); break;
        case readerDaeNormalsFix: options.setReaderDaeFixBadsidedNormals(selected); break;
        case ignoreBlackMaterialFix: options.setIgnoreBlackMaterialFix(selected); break;
        default: throw new RuntimeException();
        }        
    }
    
    /**
     * Reads from the Options given to init, not from the checkbox. The listener keeps the two in
     * step, so the stored value is the checkbox state as last written. The argument may be a
     * different Options object from the attached one.
     */
    final public void store(Options options) {
        switch( itemEnum ) {
        case reader3dsSwapPos: options.setReader3dsSwapPosition(get()); break;
        case readerFbxExtractTexture: options.setReaderFbxExtractTexture(get()); break;
        case readerFbxHighAccuracyDoubleConversion: options.setReaderFbxHighAccuracyDoubleConversion(get()); break;
        case readerFbxNormals: options.setReaderFbxNormals(get()); break;
        case readerFbxFixSkin: options.setReaderFbxFixSkeleton(get()); break;
        case readerMd3SwapPos: options.setReaderMd3SwapPosition(get()); break;
        case readerObjMergeMesh: options.setReaderObjMergeSubmeshes(get()); break;
        case readerObjMultipleSmoothGroup: options.setReaderObjMultipleSmoothGroups(get()); break;
        case readerObjNormals: options.setReaderObjNormals(get()); break;
        case readerDaeNormals: options.setReaderDaeNormals(get()); break;
        case readerDaeNormalsFix: options.setReaderDaeFixBadsidedNormals(get()); break;
        case ignoreBlackMaterialFix: options.setIgnoreBlackMaterialFix(get()); break;
        default: throw new RuntimeException();
        }        
    }
}

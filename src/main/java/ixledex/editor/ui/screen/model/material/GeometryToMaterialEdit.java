package ixledex.editor.ui.screen.model.material;

import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.model.ModelOptions.GeometryId;

import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Manager of the edition of the geometry-to-material connectivity and of the material replacements of a model. */
class GeometryToMaterialEdit {
    /** Listener of the geometry-to-material edition. */
    interface GeometryToMaterialEditListener {
        /** Called when the connectivity of a geometry to a material changes. */
        void onConnectChange(GeometryId geometry, MaterialInRepo materialReplacement);

        /** Called when a geometry is selected or unselected. */
        void onSelectGeometryChange(GeometryId geometry);
    }

    private final ModelMaterialStudio studio;

    /** The model being edited. */
    final ModelInRepo modelInRepo;

    /** Callback of edition. */
    private final GeometryToMaterialEditListener listener;

    /** Geometries of the model. */
    final Array<GeometryId> geometryIds;

    /** List of default keys of the geometry ids. */
    final HashMap<GeometryId, Object> defaultKeys;

    /** Original and modified materials of the model. */
    private final Array<MaterialStandard> materialsOrig, materialsMod;

    /** Allows to save automatically the model when the first modification occurs. */
    private boolean autoSaveOnFirstModif;

    /** Selected geometry in the UI. */
    private GeometryId selectedGeometry;

    /** True if data has been edited. */
    private boolean hasBeenEdited;

    /** Constructs an edit of the given model. */
    public GeometryToMaterialEdit(ModelMaterialStudio studio, ModelInRepo modelInRepo,
                                  GeometryToMaterialEditListener listener,
                                  boolean autoSaveOnFirstModif,
                                  Array<GeometryId> geometryIds, HashMap<GeometryId, Object> defaultKeys,
                                  Array<MaterialStandard> materialsOrig, Array<MaterialStandard> materialsMod) {
        this.studio = studio;
        this.modelInRepo = modelInRepo;
        this.listener = listener;
        this.geometryIds = geometryIds;
        this.defaultKeys = defaultKeys;
        this.materialsOrig = materialsOrig;
        this.materialsMod = materialsMod;
        this.autoSaveOnFirstModif = autoSaveOnFirstModif;
        this.selectedGeometry = null;
        this.hasBeenEdited = false;
    }

    /** Destroy this edit, unreferencing the assets of the original materials. */
    public final void destroy() {
        // Original materials are only released here; the modified copies in materialsMod are left
        // untouched.
        for (MaterialStandard ma : materialsOrig)
            ma.unreferenceAssets();
    }

    /** Fills the given map with the current connectivity geometry-to-material.
     * @param geometryToMaterial map to fill. */
    public final void getGeometryToMaterial(Map<GeometryId, MaterialInRepo> geometryToMaterial) {
        // The map is cleared first, so geometries absent from the options end up with no entry
        // rather than a stale one.
        geometryToMaterial.clear();
        // Options store material ids as strings; each is resolved through the module, so an id the
        // repository no longer knows maps to whatever the lookup returns for it.
        var geometryToMaterialO = modelInRepo.getOptions().geometryToMaterial;
        for (var e: geometryToMaterialO.entrySet()) {
            var mIdO = e.getValue();
            var mIdR = mIdO != null ? studio.getModule().getMaterialInRepo(mIdO) : null;
            geometryToMaterial.put(e.getKey(), mIdR);
        }
    }

    /** Connects the given geometry to the given material.
     * @param geometryId the geometry to rebind.
     * @param materialId the new linked material. */
    public final void connect(GeometryId geometryId, MaterialInRepo materialId) {
        // Marks the edit as modified even when the connection turns out unchanged, so an unchanged
        // connect still counts as an edit for isHasBeenEdited and the first-modification save.
        checkAutoSave();
        Map<GeometryId, String> geometryToMaterial = modelInRepo.getOptions().geometryToMaterial;
        if (materialId != null) {
            String matOIDO = materialId.getID();
            // put returns the previous id, so comparing it with the new one skips the options
            // refresh and listener call when the same material is chosen again.
            String prev = geometryToMaterial.put(geometryId, matOIDO);
            if (!Objects.equals(prev, materialId.getID())) {
                onOptionsChanged();
                listener.onConnectChange(geometryId, materialId);
            }
        } else {
            // A null material means disconnect; the listener is told only if a binding really
            // existed, and then receives null as the replacement.
            String matPrev = geometryToMaterial.remove(geometryId);
            if (matPrev != null) {
                onOptionsChanged();
                listener.onConnectChange(geometryId, materialId);
            }
        }
    }

    /* --- selection --- */

    /** @return the selected geometry identifier. */
    public final GeometryId getSelectedGeometry() {
        return selectedGeometry;
    }

    /** Unselects the given geometry.
     * @param geometryId the geometry to unselect.
     * @return true if the selection changed. */
    public final boolean unselectGeometry(GeometryId geometryId) {
        // Only the currently selected geometry can be unselected; unselecting another one leaves
        // the selection and listener untouched.
        boolean changed = Objects.equals(selectedGeometry, geometryId);
        if (changed) {
            this.selectedGeometry = null;
            listener.onSelectGeometryChange(null);
        }
        return changed;
    }

    /** Selects the given geometry.
     * @param geometryId the geometry to be selected.
     * @return true if the selection changed. */
    public final boolean selectGeometry(GeometryId geometryId) {
        boolean changed = !Objects.equals(selectedGeometry, geometryId);
        if (changed) {
            this.selectedGeometry = geometryId;
            listener.onSelectGeometryChange(geometryId);
        }
        return changed;
    }

    /* --- material / surface replacement --- */

    /** @return the name of the replacement material of the given material, or null if none. */
    public String getMaterialStandardReplacement(MaterialStandard materialDefault) {
        String partMatName = materialDefault.getName();
        // Replacements are keyed by the default material's name, not by the object, so two
        // materials sharing a name share one replacement.
        String prevMatId = modelInRepo.getOptions().materialReplacement.get(partMatName);
        return prevMatId;
    }

    /** Sets the given material for the given surface.
     * @param materialRemp the new replacement material. */
    public void setMaterialStandardReplacement(MaterialStandard materialDefault, String materialRemp) {
        String prevMatRemp = getMaterialStandardReplacement(materialDefault);
        // Nothing happens, not even the auto-save check, when the replacement is already the
        // requested one.
        if (!Objects.equals(prevMatRemp, materialRemp)) {
            beforeChange();
            String partMatName = materialDefault.getName();
            Map<String, String> partMatIdRemp = modelInRepo.getOptions().materialReplacement;
            MaterialStandard mat;
            if (materialRemp != null) {
                // A material cannot replace itself; the check compares names because the map is
                // keyed by name.
                if (Objects.equals(partMatName, materialRemp))
                    throw new IllegalArgumentException();
                // The replacement's modified copy supplies the surface; if no modified material
                // has that name, mat is null and set fails.
                mat = getMaterialStandardMod(materialRemp);
                partMatIdRemp.put(partMatName, materialRemp);
                onOptionsChanged();
            } else {
                // Removing the replacement restores the surface from the original material of the
                // same name.
                mat = getMaterialStandardOrig(partMatName);
                partMatIdRemp.remove(partMatName);
                onOptionsChanged();
            }
            set(materialDefault, mat);
        }
    }

    /** Remove the given material modification for the given surface, if any.
     * @param materialDefault the surface to revert. */
    public final void revertChanges(MaterialStandard materialDefault) {
        // Reverting a replacement already restores the original surface; the copy below still runs
        // so edits made without a replacement are undone too.
        if (getMaterialStandardReplacement(materialDefault) != null) {
            setMaterialStandardReplacement(materialDefault, null);
        }
        MaterialStandard mat = getMaterialStandardOrig(materialDefault.getName());
        set(materialDefault, mat);
    }

    /** Copies the default surface properties of b into the default surface of a. */
    private void set(MaterialStandard a, MaterialStandard b) {
        // Names are crossed: sa is read from b (the source) and sb is written on a (the target).
        SurfaceStandard sa = b.getSurfaceDefault();
        SurfaceStandard sb = a.getSurfaceDefault();
        sb.getMapList().set(sa.getMapList());
        sb.ambient.set(sa.ambient);
        sb.diffuse.set(sa.diffuse);
        sb.specular.set(sa.specular);
        sb.emission.set(sa.emission);
        sb.setTransparency(sa.getTransparency());
        sb.setShininess(sa.getShininess());
        sb.setUseDiffuseAlpha(sa.isUseDiffuseAlpha());
        sb.setForceAlphaTest(sa.isForceAlphaTest());
        sb.setReceiveLight(sa.isReceiveLight());
        sb.setTwoSided(sa.isTwoSided());
    }

    /** Called before an edition. */
    public final void beforeChange() {
        checkAutoSave();
    }

    /** Called after an edition of the given material. */
    public final void afterChange(MaterialStandard modified) {
        // Pushes the edited material into every default material that uses it as replacement,
        // keeping their surfaces in step after each edit.
        for (var e: modelInRepo.getOptions().materialReplacement.entrySet()) {
            String meshMat = e.getKey();
            String matMod = e.getValue();
            if (Objects.equals(modified.getName(), matMod)) {
                set(getMaterialStandardMod(meshMat), modified);
            }
        }
    }

    /** @return the original standard material associated with the given material name. Null if the name is invalid. */
    public final MaterialStandard getMaterialStandardOrig(String name) {
        for (MaterialStandard materialStandard : materialsOrig) {
            // The argument must be non-null; name is dereferenced before any comparison.
            if (name.equals(materialStandard.getName()))
                return materialStandard;
        }
        return null;
    }

    private MaterialStandard getMaterialStandardMod(String name) {
        for (MaterialStandard materialStandard : materialsMod) {
            if (name.equals(materialStandard.getName()))
                return materialStandard;
        }
        return null;
    }

    /** To be called when the model options have changed. */
    private void onOptionsChanged() {
        // An empty array is passed on every change; the meaning of the flag is defined by
        // onOptionsChanged.
        modelInRepo.onOptionsChanged(new Array<>(), true);
    }

    /** @return the hasBeenEdited */
    public boolean isHasBeenEdited() {
        return hasBeenEdited;
    }

    /* --- auto save --- */

    private void checkAutoSave() {
        // The flag is set on every edit, while the module's onModify runs once, on the first edit
        // only.
        hasBeenEdited = true;
        if (autoSaveOnFirstModif) {
            autoSaveOnFirstModif = false;
            studio.getModule().onModify();
        }
    }
}

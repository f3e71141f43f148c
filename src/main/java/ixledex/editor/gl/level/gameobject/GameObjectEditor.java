/*
 * Inspector panel that shows and edits one game object asset: its name, the bank it extends, its
 * transform, its active flag and one collapsible panel per component. setGameObject loads an asset
 * into every section and gives it a fresh ChangeTracker. Each user edit calls beforeChange first,
 * so the tracker records it, then mutates the asset, then calls afterChange. afterChange pushes
 * the edit to bank copies, or enables the sync button for an object placed in a level. Notifier
 * callbacks, registered after injection, refresh single sections when settings, project state or
 * the shown asset change.
 */
package ixledex.editor.gl.level.gameobject;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.component.ComponentFactory;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.widget.NameWidget;
import ixledex.tool.ui.widget.TransformField;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.font.Anchor;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.DeferredPipelineComponent;
import com.ixledex.gamekit.component.Dof6ConstraintComponent;
import com.ixledex.gamekit.component.HingeConstraintComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.IConstraintComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.gamekit.component.OmniLightComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.gamekit.component.ShadowPipelineComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.math.Point;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Its widgets come from the XML layout and are bound by name before widgetAutoInit runs. It is
 * also the ChangeEventListener passed to RevertableField, so field edits reach beforeChange and
 * afterChange.
 */
@Injectable
@WidgetXml("/ixledex/editor/gl/level/gameobject/gameobject-editor.ui.xml")
public class GameObjectEditor extends Panel implements IDestroyable, Notifier.ISettingsListener, Notifier.IProjectListener, Notifier.IAssetListener, ChangeEventListener {

    @BindToName("gameobject-name")
    private NameWidget name;

    @BindToName("gameobject-extendlabel")
    private Label extendlabel;
    @BindToName("gameobject-extend")
    private TextField extend;
    @BindToName("gameobject-extendselect")
    private Label extendselect;
    @BindToName("gameobject-extendrevert")
    private Menu extendrevert;

    @BindToName("gameobject-ttoogle")
    private PanelToogle ttoogle;
    @BindToName("gameobject-t")
    private TransformField t;

    @BindToName("gameobject-stoogle")
    private PanelToogle stoogle;

    @BindToName("gameobject-add")
    private Label add;

    @BindToName("gameobject-components")
    private Panel components;

    @BindToName("gameobject-sync")
    private Label sync;

    @BindToName("gameobject-sclinfo")
    private Label sclinfo;

    /**
     * Revert menu for the transform section title; it is built in code, not taken from the layout.
     */
    private Menu trevert;
    /**
     * Checkbox for the active state; its value is read and written only through the
     * RevertableField built in widgetAutoInit.
     */
    private final CheckButton activeWidget = new CheckButton();

    @Inject
    private Editor editor;
    @Inject
    private ScreenController screenController;
    @Inject
    private PluginTool tool;
    @Inject
    WorldEditorModule module;

    /**
     * True when the module reports the shown asset as a game object bank; false when no asset is
     * shown. It decides how afterChange propagates edits, how names are validated and whether the
     * extend field is editable.
     */
    private boolean bank;
    /**
     * Replaced on every setGameObject, so changes recorded for one asset never share a tracker
     * with the next one.
     */
    private ChangeTracker changeTracker;
    /**
     * Asset being inspected, or null for an empty inspector; every init method checks it before
     * touching the asset.
     */
    GameObjectAsset gameObjectAsset;

    /**
     * Listeners are registered here rather than in the constructor because module is an injected
     * field and is only usable after injection.
     */
    @PostConstruct
    private void postConstruct() {
        module.getNotifier().addSettingsListener(this);
        module.getNotifier().addProjectListener(this);
        module.getNotifier().addAssetListener(this);
    }

    public void setGameObject(GameObjectAsset gameObjectAsset) {
        // Passing the asset already shown does nothing; widgetAutoInit clears the field first to
        // force a full reload.
        if (this.gameObjectAsset == gameObjectAsset) {
            return;
        }
        this.gameObjectAsset = gameObjectAsset;
        this.bank = gameObjectAsset != null && module.getActions().isGameObjectBank(gameObjectAsset);

        // Init order matters: initTransform fills the transform that initSclInfo reads, and
        // initComponents disables sync before initSync decides whether it is visible.
        changeTracker = module.newChangeTracker();
        initName();
        initExtend();
        initTransform();
        initStates();
        initComponents();
        initSync();
        initSclInfo();
    }

    public GameObjectAsset getGameObjectAsset() {
        return gameObjectAsset;
    }

    private Level getLevel() {
        return module.getEditLevel();
    }

    /**
     * Only run mode counts; simulate mode still shows and edits the asset's stored transform.
     */
    private boolean isRun() {
        Level level = getLevel();
        return level != null && level.getMode() == Level.Mode.run;
    }

    /**
     * Meant to be called repeatedly; in run mode the live object moves on its own, so the
     * displayed transform is refreshed from it on each call.
     */
    public final void update() {
        if (gameObjectAsset != null && isRun()) {
            initTransform();
        }
    }

    /**
     * Notifications for other assets are ignored; for the shown one, the transform display,
     * collision panels and sync state are all refreshed.
     */
    public void onTransformChange(GameObjectAsset gameObjectAsset) {
        if (this.gameObjectAsset != gameObjectAsset) {
            return;
        }
        initTransform();
        syncCollision();
        afterChange();
    }

    private void syncCollision() {
        // Every child of components is a PanelToogle whose content is a ComponentPanel, because
        // registerComponent is the only place that adds them.
        for (int i = 0; i < components.getNumWidgets(); i++) {
            PanelToogle ui = (PanelToogle) components.getWidget(i);
            ComponentPanel content = (ComponentPanel) ui.getContent();
            content.syncCollision();
        }
    }

    private void revertToDefault(ComponentPanel panel, ComponentAsset componentAsset) {
        // Without overrides there is nothing to revert, so no change is recorded in the tracker.
        if (!componentAsset.hasChanges()) {
            return;
        }
        beforeChange();
        panel.onExternalSet(gameObjectAsset.revertToDefault(componentAsset));
        afterChange();
    }

    @Override
    public void beforeChange() {
        // Must run before the asset is mutated so the tracker sees the state before the change.
        changeTracker.onChange();
    }

    @Override
    public void afterChange() {
        // A bank edit is copied out at once through the module actions; a level object edit
        // instead enables the sync button, which pushes the asset into the running level when
        // pressed.
        if (bank) {
            module.getActions().syncGameObjectBankOnChange(gameObjectAsset);
        } else {
            sync.setEnabled(true);
        }
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState state) {
        // LevelMode toggles sync visibility, GameObjectComponents rebuilds the add menu so the
        // plugin list is re-read, and LevelSceneGraph lets each component panel refresh its
        // sandbox-dependent content.
        switch (state) {
            case LevelMode:
                initSync();
                break;
            case GameObjectComponents:
                initMenuComponents();
                break;
            case LevelSceneGraph:
                refreshComponents();
                break;
            default:
                break;
        }
    }

    private void initSync() {
        Level.Mode mode = null;
        Level c = getLevel();
        if (c != null) {
            mode = c.getMode();
        }
        // Example: a level object in simulate mode shows the button; a bank object, or no level at
        // all (mode stays null), hides it.
        boolean active = (mode == Level.Mode.simulate || mode == Level.Mode.run) & (gameObjectAsset != null && !bank);
        sync.setVisible(active);
        // A mode change may switch the transform source between the live object and the asset, so
        // the display is reloaded.
        initTransform();
    }

    @Override
    public void onSettingsStateChanged(Notifier.SettingsState state) {
        switch (state) {
            case RotationMode:
                Settings settings = module.getSettings();
                if (settings != null) {
                    // Applied only when settings are present; otherwise the transform field keeps
                    // its current rotation mode.
                    t.setMode(settings.getRotationMode());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGameObjectUpdate(GameObjectAsset asset, IAssetListener.SyncEvent event) {
        if (gameObjectAsset != asset) {
            return;
        }
        // move renames the display, remove clears the inspector and the editor selection, and
        // refresh reloads extend and components, which may have changed under the inspector.
        switch (event) {
            case move:
                initName();
                break;
            case remove:
                screenController.inspectGameObject(null, false);
                editor.getCurrentSelection().unselectAll();
                break;

            case refresh:
                initExtend();
                initComponents();
                break;
            default:
                break;
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // Binding runs first so every named field below is non-null when configured.
        bindTo(this);
        extendlabel.setTextObject(WorldEditorTxt.extend);
        ttoogle.setTitle(TTxt.transform);
        stoogle.setTitle(WorldEditorTxt.states);
        sync.setTextObject(WorldEditorTxt.syncGameObject);
        extendrevert.setTextObject(WorldEditorTxt.revertToDefault);
        sclinfo.setTextObject(WorldEditorTxt.sclIgnoredByPhysic);
        sclinfo.setVisible(false);
        // The revert is wrapped in beforeChange and afterChange like any other edit.
        extendrevert.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                beforeChange();
                module.getActions().revertGameObjectExtendToDefault(gameObjectAsset, false);
                afterChange();
            }
        });

        sync.setVisible(false);
        // Gives the transform field an initial Transform; initTransform later writes into this
        // same instance instead of replacing it.
        t.setTransform(new Transform());
        trevert = new Menu();
        trevert.setTextObject(WorldEditorTxt.revertToDefault);
        trevert.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                beforeChange();
                // A null transform drops the local override so the inherited one applies;
                // afterChange runs only for banks, so this revert never enables the sync button.
                gameObjectAsset.setTransform(null);
                initTransform();
                if (bank) {
                    afterChange();
                }
            }
        });
        MenuPopup tpopup = new MenuPopup();
        tpopup.add(trevert);
        ttoogle.setTitleMenuPopup(tpopup);

        // States: "active" field with its revert menu
        Panel stoogleContent = (Panel) stoogle.getContent();
        // The custom field supplies the active state logic: default when no asset is shown or the
        // asset keeps its default, revert stores null and reads back the effective value, and
        // syncValue copies the checkbox into the asset.
        RevertableField field = new RevertableField(new RevertableField.CustomField(this) {

            @Override
            public LangString getFieldName() {
                return WorldEditorTxt.active;
            }

            @Override
            public boolean isDefault() {
                return gameObjectAsset == null || gameObjectAsset.isDefaultActive();
            }

            @Override
            public void revertToDefault() {
                gameObjectAsset.setActive(null);
                activeWidget.setSelected(gameObjectAsset.isActive());
            }

            @Override
            public void syncValue() {
                gameObjectAsset.setActive(activeWidget.isSelected());
            }

            @Override
            public boolean isEditing() {
                return gameObjectAsset != null && activeWidget.isValueAdjusting();
            }

        }, activeWidget);
        // Checkbox changes go through the field's listener, which is what writes them back through
        // syncValue.
        activeWidget.addChangeListener(field.changeListener);
        Constraint constraint = field.getConstraint();
        // The active field is placed in the first row of the states section.
        constraint.gridY = 0;
        stoogleContent.add(field);
        Menu activeMenu = new Menu();
        activeMenu.setTextObject(WorldEditorTxt.revertToDefault);
        activeMenu.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The title menu reuses the field's own revert so the checkbox and asset stay in
                // step.
                field.revertToDefault();
            }
        });
        MenuPopup activePopup = new MenuPopup();
        activePopup.add(activeMenu);
        stoogle.setTitleMenuPopup(activePopup);

        // The renamer reads and writes the shown asset's name; renaming passes the current tracker
        // so the rename is recorded with other edits.
        name.setRenamer(new NameWidget.IRenamer() {

            @Override
            public String getName() {
                return gameObjectAsset != null ? gameObjectAsset.getName() : null;
            }

            @Override
            public boolean isValid(String name) {
                // Bank names follow the bank naming rule; a level object name must be free in the
                // edit level and differ from the current name, so renaming to the same name is
                // rejected.
                if (bank) {
                    return NewAssetPanel.isGameObjectBankNameValid(module, name);
                } else {
                    return getLevel().isGameObjectNameAvailable(name) && !gameObjectAsset.getName().equals(name);
                }
            }

            @Override
            public void rename(String name) {
                module.getActions().renameGameObject(changeTracker, gameObjectAsset, name);
            }

            @Override
            public String getNamePrepender() {
                return null;
            }
        });

        extendselect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The chosen bank is handled by the closure object, which holds a reference back
                // to this editor.
                screenController.requestSelectGameObjectBank(new GameObjectEditorClosure3(GameObjectEditor.this));
            }
        });

        // Set Transform
        t.addChangeEventListener(new ChangeEventListener() {

            @Override
            public void beforeChange() {
                GameObjectEditor.this.beforeChange();
            }

            @Override
            public void afterChange() {
                // In run mode the field shows the live object, so its values are not written back
                // into the asset.
                if (isRun()) {
                    return;
                }
                gameObjectAsset.setTransform(t.getTransform());
                // Updates the font and revert menu, since the transform may now differ from the
                // inherited one.
                syncTransformState();
                if (bank) {
                    GameObjectEditor.this.afterChange();
                }
            }
        });

        // Components
        add.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The popup enables or disables its entries from the object's current components
                // just before it is shown; its position is set by the anchors configured in
                // ComponentPopup.
                ComponentPopup popup = (ComponentPopup) add.getMenuPopup();
                popup.showMenuComponents();
                popup.showPopup(tool.getUI(), new Point(0, 0));
            }
        });
        // Builds the initial add menu; it is rebuilt later on GameObjectComponents notifications.
        initMenuComponents();

        sync.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Disabled until the next edit; reinitGameObject rebuilds the level's object from
                // the current asset.
                sync.setEnabled(false);
                Level ec = getLevel();
                ec.reinitGameObject(gameObjectAsset, false);
            }
        });

        // Clearing the field defeats setGameObject's identity check, so an asset set before
        // binding is loaded into the now-bound widgets.
        GameObjectAsset ec = this.gameObjectAsset;
        this.gameObjectAsset = null;
        setGameObject(ec);
    }

    private void initName() {
        name.initName();
    }

    private void initExtend() {
        GameObjectAsset extend = null;
        if (gameObjectAsset != null) {
            extend = gameObjectAsset.getExtend();
        }
        // The extend controls are editable only for a level object that has no extend or whose
        // extend has no parent; a bank object always gets them disabled.
        boolean gameObjectBankInLevel = !bank && (extend == null || extend.getParent() == null);
        this.extend.setText(extend != null ? extend.getID() : null);
        this.extend.setEnabled(gameObjectBankInLevel);
        extendlabel.setEnabled(gameObjectBankInLevel);
        extendselect.setEnabled(gameObjectBankInLevel);
        // Reverting the extend makes sense only when there is one, independent of whether it can
        // be edited.
        extendrevert.setEnabled(extend != null);
    }

    private void initTransform() {
        boolean enabled = false;
        // The field's Transform is filled in place, so no new object is set on the widget;
        // onExternalSet then tells it the values changed.
        Transform tr = t.getTransform();
        if (gameObjectAsset != null) {
            enabled = true;
            if (isRun()) {
                // In run mode the values come from the live GameObject, otherwise from the asset's
                // stored transform.
                gameObjectAsset.get().getTransform(tr);
            } else {
                gameObjectAsset.getTransform(tr);
            }
        } else {
            tr.setIdentity();
        }

        t.setEnabled(enabled);
        t.onExternalSet();
        syncTransformState();
    }

    private void syncTransformState() {
        boolean gameObject = gameObjectAsset != null;
        GameObjectAsset extend = gameObject ? gameObjectAsset.getExtend() : null;
        // The plain font marks a default transform; "defaultI" is used only when the object
        // extends a bank and overrides its transform.
        boolean defaultT = (gameObject && gameObjectAsset.isDefaultTransform()) || extend == null;
        t.setFontName(defaultT ? "default" : "defaultI");
        // Transform revert needs an extend to fall back to, so it is disabled for standalone
        // objects and for an empty inspector.
        trevert.setEnabled(gameObject ? gameObjectAsset.getExtend() != null : false);
    }

    private void initMenuComponents() {
        // A new popup re-runs its initializer, which reads the project's plugin components again.
        add.setMenuPopup(new ComponentPopup());
    }

    /**
     * The note shows only when the transform is scaled and the object has a collision shape; it is
     * evaluated in setGameObject, not on every transform edit.
     */
    private void initSclInfo() {
        boolean visible = false;
        if (gameObjectAsset != null) {
            Transform tr = t.getTransform();
            if (tr != null) {
                if (tr.hasScale()) {
                    if (gameObjectAsset.getComponent(CollisionShapeComponent.class) != null) {
                        visible = true;
                    }
                }
            }
        }
        sclinfo.setVisible(visible);
    }

    private void initStates() {
        // An empty inspector shows the checkbox cleared.
        boolean active = gameObjectAsset != null;
        if (active) {
            activeWidget.setSelected(gameObjectAsset.isActive());
        } else {
            activeWidget.setSelected(false);
        }
    }

    private void initComponents() {
        // Old panels are handed to the module for destruction before being removed from the panel,
        // so their resources are released.
        for (int i = 0; i < components.getNumWidgets(); i++) {
            PanelToogle ui = (PanelToogle) components.getWidget(i);
            ComponentPanel content = (ComponentPanel) ui.getContent();
            module.destroy(content);
        }
        components.removeAll();
        sync.setEnabled(false);

        boolean gameobject = gameObjectAsset != null;
        // Adding components is impossible without an asset.
        add.setEnabled(gameobject);

        // Component Grids
        GameObjectAsset gameobjectAsset = this.gameObjectAsset;
        if (gameobjectAsset == null) {
            return;
        }

        // Panels follow a fixed order: renderable, animation, collision, rigid body, constraints,
        // camera, ui, other components and then scripts.
        GameObject gameObject = gameobjectAsset.get();
        registerComponent(gameobjectAsset, gameObject.renderable);
        registerComponent(gameobjectAsset, gameObject.animation);
        registerComponent(gameobjectAsset, gameObject.collision);
        registerComponent(gameobjectAsset, gameObject.rigidBody);
        for (IConstraintComponent c : gameObject.constraints) {
            registerComponent(gameobjectAsset, c);
        }

        registerComponent(gameobjectAsset, gameObject.camera);
        registerComponent(gameobjectAsset, gameObject.ui);
        for (IComponent c : gameObject.otherComponents) {
            registerComponent(gameobjectAsset, c);
        }
        for (ScriptComponent c : gameObject.scripts) {
            registerComponent(gameobjectAsset, c);
        }
    }

    /**
     * Maps a component of the runtime object to its asset entry and registers that.
     */
    private void registerComponent(GameObjectAsset gameobjectAsset, IComponent component) {
        registerComponent(gameobjectAsset, gameobjectAsset.getComponent(component));
    }

    private ComponentPanel registerComponent(GameObjectAsset gameobjectAsset, ComponentAsset componentAsset) {
        // A missing component asset, such as an empty component slot, yields no panel.
        if (componentAsset == null) {
            return null;
        }
        ComponentPanel panel = new ComponentPanel(module, gameobjectAsset, componentAsset);
        PanelToogle toogle = null;
        try {
            // A layout load failure is reported on the HUD and that component gets no panel, while
            // the others are still built.
            toogle = UiReader.uiRead(module, PanelToogle.class, true);

        } catch (Throwable t) {
            tool.getHud().showError(t);
            return null;
        }

        toogle.setResizableH(false);
        toogle.setResizableV(false);
        toogle.setContent(panel);
        toogle.setTitle(panel);
        Constraint constraint2 = toogle.getConstraint();
        constraint2.fillWidth = true;
        constraint2.fillHeight = true;
        constraint2.weightX = 1f;
        // Each new toggle gets a gridY one lower than the last: the first gets 0, the second -1
        // and the third -2.
        constraint2.gridY = -components.getNumWidgets();

        MenuPopup popup = new MenuPopup();
        toogle.setTitleMenuPopup(popup);
        // Only instanced components can differ from a default, so only they get a revert entry,
        // followed by a separator before delete.
        if (componentAsset.isInstanced()) {
            Menu revertToDefault = new Menu();
            revertToDefault.setTextObject(WorldEditorTxt.revertToDefault);
            revertToDefault.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    revertToDefault(panel, componentAsset);
                }
            });
            popup.add(revertToDefault);
            popup.addSeparator();
        }

        Menu delete = new Menu();
        delete.setTextObject(TTxt.delete);
        delete.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Uses the component held by the panel, so the delete acts on the component this
                // toggle shows.
                removeComponent(gameobjectAsset, panel.getComponent());
            }
        });
        popup.add(delete);
        components.add(toogle);
        return panel;
    }

    private void refreshComponents() {
        // Panels are updated in place rather than rebuilt, keeping their open state and identity.
        for (int i = 0; i < components.getNumWidgets(); i++) {
            PanelToogle ui = (PanelToogle) components.getWidget(i);
            ComponentPanel content = (ComponentPanel) ui.getContent();
            content.updateOnSandboxChange();
        }
    }

    @Override
    public void destroy(IGLApi gl) {
        // Destroys each panel's GL resources before clearing the list.
        for (int i = 0; i < components.getNumWidgets(); i++) {
            PanelToogle ui = (PanelToogle) components.getWidget(i);
            ComponentPanel content = (ComponentPanel) ui.getContent();
            content.destroy(gl);
        }
        components.removeAll();
    }

    private void addComponent(GameObjectAsset gameObjectAsset, Class<? extends IComponent> componentClass) {
        beforeChange();
        // The factory adds the component to the asset; the new panel is then appended at once,
        // without rebuilding the others.
        ComponentAsset componentAsset = ComponentFactory.addComponent(module, gameObjectAsset, componentClass);
        registerComponent(gameObjectAsset, componentAsset);
        if (bank) {
            // A bank's new component is copied to every level via syncComponentExtend with the
            // flag set to true.
            for (LevelAsset la : module.getLevels()) {
                la.syncComponentExtend(gameObjectAsset, componentAsset, true);
            }
        }
        afterChange();
    }

    private void removeComponent(GameObjectAsset gameObjectAsset, ComponentAsset componentAsset) {
        beforeChange();
        // The asset is changed first; its panel is then located by identity, removed from the list
        // and destroyed through the module.
        ComponentFactory.removeComponent(gameObjectAsset, componentAsset);
        PanelToogle findComponentPanel = findComponentPanel(componentAsset);

        ComponentPanel content = (ComponentPanel) findComponentPanel.getContent();

        components.remove(findComponentPanel);
        module.destroy(content);

        if (bank) {
            // Every level is told about the removal, with the flag set to false, so objects
            // extending this bank stay in step.
            for (LevelAsset la : module.getLevels()) {
                la.syncComponentExtend(gameObjectAsset, componentAsset, false);
            }
        }

        afterChange();
    }

    /**
     * Compares by reference and returns null when no panel shows the given component.
     */
    private PanelToogle findComponentPanel(ComponentAsset componentAsset) {
        for (int i = 0; i < components.getNumWidgets(); i++) {
            PanelToogle ui = (PanelToogle) components.getWidget(i);
            ComponentPanel content = (ComponentPanel) ui.getContent();
            if (content.getComponent() == componentAsset) {
                return ui;
            }
        }
        return null;
    }

    /**
     * Menu tree of addable component types; its entries are built in the instance initializer and
     * enabled per object by showMenuComponents.
     */
    class ComponentPopup extends MenuPopup {

        private final ComponentMenu model = new ComponentMenu(ModelComponent.class);
        private final ComponentMenu animation = new ComponentMenu(AnimationComponent.class);

        private final Menu collision = new Menu(WorldEditorTxt.collision);
        private final ComponentMenu rigidBody;
        private final Menu constraint;
        private final ComponentMenu camera;
        private final ComponentMenu ui;

        {
            ComponentMenu coll = new ComponentMenu(CollisionShapeComponent.class);
            ComponentMenu chara = new ComponentMenu(CharacterControllerComponent.class);
            rigidBody = new ComponentMenu(RigidBodyComponent.class);
            constraint = new Menu(WorldEditorTxt.constraint);
            ComponentMenu dof6 = new ComponentMenu(Dof6ConstraintComponent.class);
            ComponentMenu hinge = new ComponentMenu(HingeConstraintComponent.class);
            camera = new ComponentMenu(CameraComponent.class);
            ui = new ComponentMenu(UiComponent.class);
            ComponentMenu script = new ComponentMenu(ScriptComponentSandbox.class);

            Menu rendering = new Menu(WorldEditorTxt.rendering);
            ComponentMenu pointlight = new ComponentMenu(OmniLightComponent.class);
            ComponentMenu defaultPipeline = new ComponentMenu(DefaultPipelineComponent.class);
            ComponentMenu deferredPipeline = new ComponentMenu(DeferredPipelineComponent.class);
            ComponentMenu shadowPipeline = new ComponentMenu(ShadowPipelineComponent.class);

            Menu physic = new Menu(WorldEditorTxt.physic);

            // Layout
            setLocationAnchor(Anchor.TopCenter);
            setLocationRefWidget(GameObjectEditor.this.add);
            setLocationRefAnchor(Anchor.BotCenter);
            setAdjustLocationAndAnchor(false);

            add(model);
            add(animation);

            physic.add(collision);
            collision.add(coll);
            collision.add(chara);
            physic.add(rigidBody);
            physic.add(constraint);
            constraint.add(dof6);
            constraint.add(hinge);

            rendering.add(pointlight);
            rendering.addSeparator();
            rendering.add(defaultPipeline);
            rendering.add(deferredPipeline);
            rendering.add(shadowPipeline);

            add(physic);
            add(camera);
            add(rendering);
            add(ui);
            add(script);

            // A plugins submenu is added only when the project declares at least one plugin
            // component.
            if (module != null) {
                Class[] plugins = module.getProject().getPlugins().getPluginComponents();
                if (plugins.length > 0) {
                    Menu pluginCompo = new Menu(WorldEditorTxt.plugins);
                    for (Class pluginClass : plugins) {
                        pluginCompo.add(new ComponentMenu(pluginClass));
                    }
                    add(pluginCompo);
                }
            }
        }

        /**
         * Single-slot kinds are disabled once present. Example: an object with a character
         * controller can add neither a collision nor a rigid body, and cannot add constraints
         * because its collision is not a collision shape.
         */
        void showMenuComponents() {
            GameObject gameObject = gameObjectAsset.get();
            model.setEnabled(gameObject.renderable == null);
            animation.setEnabled(gameObject.animation == null);
            collision.setEnabled(gameObject.collision == null);
            rigidBody.setEnabled(gameObject.collision != null && gameObject.rigidBody == null);
            constraint.setEnabled(gameObject.collision instanceof CollisionShapeComponent);
            camera.setEnabled(gameObject.camera == null);
            ui.setEnabled(gameObject.ui == null);
        }
    }

    /**
     * One menu entry per component class; its label comes from the simple class name through
     * ComponentAsset.toString.
     */
    class ComponentMenu extends Menu implements ActionListener {

        private final Class<? extends IComponent> componentClass;

        ComponentMenu(Class<? extends IComponent> componentClass) {
            this.componentClass = componentClass;
            this.setText(ComponentAsset.toString(componentClass.getSimpleName()));
            this.addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Adds to whatever asset is shown when the entry is clicked, not the one shown when
            // the menu was built.
            addComponent(gameObjectAsset, componentClass);
        }
    }

    /**
     * These asset callbacks are left empty; only game object updates affect this inspector.
     */
    @Override
    public void onMaterialGraphUpdate(MaterialGraphInRepo material,
                                      MaterialGraphInRepo gen,
                                      IAssetListener.SyncEvent event) {
    }

    @Override
    public void onTextureUpdate(TextureInRepo repo, TextureInRepo newAsset, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onShaderUpdate(AssetNode<Shader> shader, AssetNode<Shader> newAsset, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onMaterialUpdate(MaterialInRepo material, MaterialInRepo newAsset, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onAnimGraphUpdate(AssetNode<AnimGraph> animGraphNode, AssetNode<AnimGraph> newAsset, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onRetargetInfoUpdate(AssetNode<RetargetInfo> retargetInfoNode, AssetNode<RetargetInfo> newAsset, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onMotionUpdate(MotionInRepo motion, MotionInRepo newAsset, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onModelUpdate(ModelInRepo repo, ModelInRepo modelInfo, IAssetListener.SyncEvent event) {
    }

    @Override
    public void onSplineUpdate(AssetNode<Spline> splineNode, AssetNode<Spline> newAsset, IAssetListener.SyncEvent event) {
    }
}

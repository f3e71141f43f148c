/*
 * Carries out the world editor's user commands on projects, assets (models, textures, motions,
 * retarget infos, anim and material graphs, materials, splines), levels and gameObjects, over the
 * module's Project and AssetRepository. Many public entry points queue a Task on the tool's action
 * queue, and inside it the `_T` helpers wait on confirmation dialogs and AnswerSync answers before
 * changing anything. Follow-up work after an asynchronous import or export is chained with
 * addDependency and queued on the worker. Changes usually call module.onModify first, then edit
 * the repository or level, then notify listeners through module.getNotifier and update the screen
 * controller's inspector and tree. Bank gameObjects live in the asset repository and are extended
 * by level gameObjects, so each bank change is carried to every level.
 */
package ixledex.editor;

import ixledex.assetrepo.AssetExport;
import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelImport;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionAssetInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.assetrepo.texture.TextureBuildOptions;
import ixledex.assetrepo.texture.TextureOptions;
import ixledex.editor.gl.WorldEditorRenderer;
import ixledex.editor.gl.level.GameObjectBoundable;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.action.LevelActions;
import ixledex.editor.gl.level.component.ComponentFactory;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.dialog.Dialogs;
import ixledex.editor.ui.dialog.SelectReferenceDialog;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel2;
import ixledex.editor.ui.screen.asset.NewMotionRetargetPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.asset.texture.TextureSettings;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.api.AnswerSync;
import ixledex.tool.api.Cancelable;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.SelectModelCallbackEvent;
import ixledex.tool.plugin.event.SelectTextureCallbackEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.grapheditor.GraphConfig;
import ixledex.tool.ui.mateditor.MapListPanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.SplineLibraryIO;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Editor actions.
 */
public final class Actions
{
   /**
    * Collaborators set once in the constructor; the class keeps no mutable state of its own and
    * reads the current project, level, user and settings through module on every call.
    */
   private final PluginTool tool;
   private final WorldEditorModule module;
   private final WorldEditorRenderer worldEditorRenderer;
   private final ScreenController screenController;
   private final Editor editor;
   private final Dialogs dialogs;
   
   public Actions(PluginTool tool, WorldEditorModule module, WorldEditorRenderer worldEditorRenderer,
                  ScreenController screenController, Editor editor, Dialogs dialogs)
   {
      this.tool = tool;
      this.module = module;
      this.worldEditorRenderer = worldEditorRenderer;
      this.screenController = screenController;
      this.editor = editor;
      this.dialogs = dialogs;
   }
   
   /**
    * Default map list callback: loads the selected texture.
    */
   private final MapListPanel.MapListCallback defaultMapListCallback = new MapListPanel.MapListCallback()
   {
      @Override
      public void onTextureSelected(Texture texture)
      {
         // Maps the texture's name to a repository path id and only starts an asynchronous load of
         // the matching repository texture; the returned handle is discarded, and a texture with
         // no repository entry is ignored.
         String pathId = AssetRepository.toPathId(texture.name);
         TextureInRepo tex = module.getTextureInRepo(pathId);
         if (tex != null)
         {
            tex.getTextureAsync();
         }
      }
      
      // No shader work is done for this default callback; callers that need a refresh supply their
      // own MapListCallback.
      @Override
      public void refreshShader()
      {
      }
   };
   
   /**
    * Returns the same shared callback instance on every call.
    */
   public final MapListPanel.MapListCallback getDefaultMapListCallback()
   {
      return defaultMapListCallback;
   }
   
   /**
    * Builds the window title from the current project, level and revision, e.g. an unsaved project
    * with level forest at revision r12 gives *forest [r12] followed by the fixed suffix; without a
    * project a fixed title is used.
    */
   public final void updateTitleForSaveState()
   {
      Project project = module.getProject();
      Level level = module.getLevel();
      
      boolean saved = true;
      // A project with no revision yet is reported as saved, so no star appears before its first
      // revision exists; otherwise the saving state decides.
      if (project == null || project.getVersioning().getRevision() == null)
      {
         saved = true;
      }
      else if (project != null)
      {
         saved = project.getSaving().isSaved();
      }
      
      String title = "";
      if (project != null)
      {
         title += saved ? "" : "*";
         if (level != null)
         {
            // The level name comes from the LevelAsset behind the Level wrapper, so a rename
            // through setLevelName shows here once this method runs again.
            title += level.get().getName();
         }
         
         // The revision id is left empty when a project has no revision yet.
         title = String.format("%s [%s] - Bonzai Engine Editor", title, project.getVersioning().getRevision() == null ? "" : project.getVersioning().getRevision().getRevisionId());
      }
      else
      {
         title = "Bonzai Engine Editor - editor.example - Jane Doe" + (saved ? "" : " (*)");
      }
      
      // The title is pushed to the application window every time, so callers call this after
      // anything that changes the save state, level or revision.
      tool.getApplication().setTitle(title);
   }
   
   //
   // Project
   //
   
   public final void openProject()
   {
      // Opens on the action queue so the folder chooser and error messages can block without
      // holding the caller's thread; the async flag makes the project actually open.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            openProject_T(true);
            return true;
         }
      });
   }
   
   /** @return the project, null on abort or error */
   private Project openProject_T(boolean async)
   {
      // ask dir
      File dir = openProjectDir_T(false);
      // A null directory means the folder chooser was cancelled; the abort dialog is shown and
      // module's project is left unchanged.
      if (dir == null)
      {
         tool.getHud().showDialog(Dialog.abord);
         return null;
      }
      
      // Delegates to the directory overload, which replaces module's project and may return null
      // on an open error.
      return openProject_T(dir, async);
   }
   
   /** @return can be null on user abord */
   final File openProjectDir_T(boolean empty)
   {
      // The chooser fills dirAnswer; get at the end waits for that answer and yields null when the
      // user cancels.
      AnswerSync<File> dirAnswer = new AnswerSync<File>();
      tool.getHud().openFolder
      (
         dirAnswer,
         new Predicate<File>()
         {
            @Override
            public boolean test(File input)
            {
               // With empty true a folder is accepted only if it and none of its ancestors is a
               // project; with empty false the folder itself may be a project but no ancestor may
               // be, e.g. choosing /a/b when /a is a project is rejected.
               return empty ? (input.isDirectory() && !isInProject(input)) : (input.isDirectory() && !isInProject(input.getParentFile()));
            }
            
            private boolean isInProject(File input)
            {
               // Recursion stops at the file-system root, where getParentFile returns null.
               if (input == null) return false;
               
               boolean project = isProject(input);
               // Walks up one parent at a time, so a project anywhere above the folder makes it
               // count as inside a project.
               if (!project) return isInProject(input.getParentFile()); // to avoid project in projects
               
               return project;
            }
            
            private boolean isProject(File input)
            {
               // A folder is a project exactly when a ProjectBundle built on it reports that it
               // exists.
               return new ProjectBundle(input).exists();
            }
         },
         empty, WorldEditorTxt.worldEditorLocation
      );
      return dirAnswer.get();
   }
   
   public final void openProject(File dir)
   {
      // Opens without a callback; failures still surface through the HUD messages of the open
      // path.
      openProject(dir, null);
   }
   
   public final void openProject(final File dir, final IAnswer<Project> answer)
   {
      // The answer, when given, receives the opened project or null on failure, and is called from
      // the queued task after the open finished.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            Project project = Actions.this.openProject_T(dir, true);
            if (answer != null)
            {
               answer.onValid(project);
            }
            return true;
         }
      });
   }
   
   /** @return can be null on error */
   private Project openProject_T(File dir, boolean async)
   {
      // open
      Project project = new Project(module, new ProjectBundle(dir));
      // The new project is installed in module before opening, so module already refers to it
      // while open runs; with async false it is returned without calling open at all.
      module.setProject(project);
      if (async)
      {
         // Each failure state maps to its own HUD message; only the Opened state keeps the
         // project.
         Project.ProjectOpenState openState = project.open();
         if (openState != Project.ProjectOpenState.Opened)
         {
            switch (openState)
            {
               case RepoNotAvailable: tool.getHud().show(WorldEditorTxt.repoNotAvailable); break;
               case VersionTooOldUpgradeTo126: tool.getHud().show(WorldEditorTxt.projectOldUpgrade126); break;
               case ConvertError: tool.getHud().show(WorldEditorTxt.convertFailedQ); break;
               case UnknownError: tool.getHud().show(WorldEditorTxt.unknowOpenErrorQ); break;
            }
            
            // The close is queued as another action instead of running inline, so it runs after
            // this one ends, with saveLog false so no wait or autosave is done for a project that
            // never opened.
            tool.getActions().queueAction(new Task<Boolean>()
            {
               @Override
               protected Boolean execute_T()
               {
                  doCloseProject_T(project, false);
                  return true;
               }
            });
            return null;
         }
      }
      
      return project;
   }
   
   public final void saveProject()
   {
      // Saving runs from the action queue so its wait dialog can block until finished.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            saveProject_t();
            return true;
         }
      });
   }
   
   private void saveProject_t()
   {
      final Project project = module.getProject();
      // With no project open there is nothing to save and the method returns quietly.
      if (project == null) return;
      
      // The user may cancel while pending asynchronous project work is awaited; cancelling is
      // switched off before save so a save once started cannot be cut short, and a cancel during
      // the wait skips the save entirely.
      final Cancelable cancelable = new Cancelable();
      cancelable.setCancelable(true);
      EditorWaitDialog.forSave(tool, cancelable, new Runnable()
      {
         @Override
         public void run()
         {
            project.waitForAsync(cancelable);
            cancelable.setCancelable(false);
            if (!cancelable.isCancelled())
            {
               project.getSaving().save();
            }
         }
      });
   }
   
   public final void closeProject()
   {
      // The task's result is whether the project was closed, false when the user declined the
      // close-without-save question.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            return closeProject_T();
         }
      });
   }
   
   /** @return closed */
   private boolean closeProject_T()
   {
      // The close-without-save question is asked even when no project is open; a valid answer
      // makes the method return true in both cases.
      AnswerSync<Boolean> closeWithoutSaveAnswer = new AnswerSync<Boolean>();
      tool.getHud().askDialog(Dialog.closeWithoutSave, closeWithoutSaveAnswer);
      
      boolean valid = closeWithoutSaveAnswer.isValid();
      if (valid)
      {
         Project project = module.getProject();
         if (project != null)
         {
            doCloseProject_T(project, true);
         }
      }
      return valid;
   }
   
   private void doCloseProject_T(final Project project, final boolean saveLog)
   {
      // Runs inside the exit wait dialog; with saveLog pending async work is awaited and an
      // autosave done first, then versioning is prepared before the project is closed.
      EditorWaitDialog.forExit(tool, new Runnable()
      {
         @Override
         public void run()
         {
            if (saveLog)
            {
               project.waitForAsync();
               project.getSaving().autoSaveOnClose();
            }
            
            project.getVersioning().beforeCheckoutOrClose();
            
            // close
            project.close();
            // The renderer releases the project's resources and answers through sync; module's
            // project is cleared only when that answer is valid, otherwise module keeps the closed
            // project.
            AnswerSync<Void> sync = new AnswerSync<Void>();
            worldEditorRenderer.destroyProjectForClose(project, sync);
            if (sync.isValid()) module.setProject(null);
         }
      });
   }
   
   public final void quit()
   {
      // Project and saved flag are captured when quit is requested, not when the queued task runs;
      // with no project saved is false, so the quit-without-save question is asked.
      final Project project = module.getProject();
      final boolean saved = project != null && project.getSaving().isSaved();
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            AnswerSync<Boolean> quit = new AnswerSync<Boolean>();
            tool.getHud().askDialog(saved ? Dialog.quit : Dialog.quitWithoutSave, quit);
            // Declining either quit dialog ends the task with nothing closed; the null result
            // matches the other branch, which also returns null.
            if (!quit.isValid()) return null;
            
            if (project != null)
            {
               doCloseProject_T(project, true);
            }
            // Quits only after the project close has run, so its autosave and resource release
            // happen before the tool ends.
            tool.getActions().forceQuit();
            
            return null;
         }
      });
   }
   
   //
   // Tools
   //
   
   public final void requestUser()
   {
      // Shows the user panel without waiting for it to be closed.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            requestUser_T(false);
            return true;
         }
      });
   }
   
   /** @param waitForValid block until the user panel is closed */
   public final void requestUser_T(boolean waitForValid)
   {
      // Reads the current project before the panel opens; the Yes branch saves the user through
      // that project's saving.
      final Project project = module.getProject();
      final AnswerSync<Void> sync = new AnswerSync<Void>();

      // fill defaults when the user is not set
      User user = module.getUser();
      // Placeholder name and email are written into module's user before the panel opens, so the
      // panel always starts with filled fields.
      if (!user.isValid())
      {
         user.setUserName("user");
         user.setUserEmail("user@unknown.com");
      }
      
      // request
      UserPanel userPanel = UiReader.uiRead(module, UserPanel.class, false);
      userPanel.init(module);
      // A Yes result saves the user and completes sync as valid; any other result cancels sync;
      // the callback returns true in both cases.
      MessageBox.show(tool, userPanel, MessageBox.MessageType.OkDontshowagain, (type, result) ->
      {
         if (result == MessageBox.MessageResult.Yes)
         {
            project.getSaving().saveUser();
            
            sync.onValid(null);
         }
         else
         {
            sync.onCancel();
         }
         return true;
      }, null);
      
      // wait
      if (waitForValid)
      {
         // With waitForValid the calling thread blocks here until the panel has answered,
         // whichever way.
         sync.get();
      }
   }
   
   public final void restorePrevious()
   {
      // Delegates to the repository from the action queue; an open project is required, since the
      // project is dereferenced without a check.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            module.getProject().getRepository().restorePrevious();
            return true;
         }
      });
   }
   
   public final void restoreNext()
   {
      // Same as restorePrevious but steps forward through the repository's restore points.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            module.getProject().getRepository().restoreNext();
            return true;
         }
      });
   }
   
   //
   // Property
   //   
   
   public final void setLevelName(LevelAsset level, String name)
   {
      // Passing the level's current name throws IllegalArgumentException, so callers must compare
      // before calling.
      if (name.equals(level.getName()))
      {
         throw new IllegalArgumentException(); // constraint
      }
      
      // Marks the change before the repository moves the level, then refreshes the title because
      // the level name is part of it.
      module.onModify();
      
      module.getProject().getAssetRepository().moveLevel(level, name);
      module.getActions().updateTitleForSaveState();
   }
   
   //
   // Scene
   //
   
   public final void addLevel()
   {
      // Does nothing without a project; otherwise commits a new level under a fixed default name
      // and makes it module's current level.
      Project project = module.getProject();
      if (project == null) return;
      
      AssetRepository assetRepository = project.getAssetRepository();
      module.onModify();

      LevelAsset level = new LevelAsset("default_name");
      assetRepository.commitOrUpdateLevel(level);

      module.setLevel(level);
   }
   
   final Level autoCreateLevel()
   {
      // Creates a level only when none is current; with no project addLevel returns early, so the
      // result can still be null.
      if (module.getLevel() == null)
      {
         addLevel();
      }
      return module.getLevel();
   }
   
   public final void removeLevel(final LevelAsset level)
   {
      // Levels not listed by module.getLevels are treated as the gameObject bank and cannot be
      // removed through this action.
      Project project = module.getProject();
      if (project == null) return;
      
      if (isLevelBank(level))
      {
         tool.getHud().showDialog(Dialog.notSupported);
         return;
      }
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // Confirmation runs inside the queued task, after the early project and bank checks
            // already ran on the caller's thread.
            if (!tool.getHud().askBlocking(TTxt.removeConfirmX.get(level.getName())))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            module.onModify();
            
            AssetRepository assetRepository = project.getAssetRepository();
            Level currentLevel = module.getLevel();
            
            // Whether the removed level is the current one is decided before removal, so only then
            // is module's current level cleared afterwards.
            boolean needUpdate = currentLevel != null && currentLevel.get() == level;
            assetRepository.removeLevel(level);
            if (needUpdate) module.setLevel(null);
            
            return true;
         }
      });
   }
   
   //
   // Assets
   //
   
   public final void buildCurrentPlatform()
   {
      // Starts an asynchronous build of all assets for the repository's current platform only.
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      assetRepository.buildAllAsync(assetRepository.getCurrentPlatform());
   }
   
   public final void buildAllPlatforms()
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      
      // Starts one buildAllAsync call for every platform name the repository reports.
      String[] platforms = assetRepository.getPlatforms();
      for (String platform : platforms)
      {
         assetRepository.buildAllAsync(platform);
      }
   }

   public final void cleanAllPlatforms()
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      // Runs directly on the calling thread, unlike cleanUnusedAssetFiles, which goes through the
      // action queue.
      assetRepository.cleanAll();
   }
   
   public final void cleanUnusedAssetFiles()
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // The asset directory cleanup is done by the repository; this task only schedules it
            // and reports true.
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            assetRepository.cleanAssetsDir();
            return true;
         }
      });
   }
   
   //
   // Model actions
   //

   //
   // Action model import
   //
   
   public final void importModelInAsset(String relDir)
   {
      // A fresh import has no existing group and checks whether a model of the same path already
      // exists.
      importModelInAsset(null, relDir, true);
   }
   
   public final void reimportModelInAsset(ModelInRepo modelGroup)
   {
      // A reimport reuses the group's directory and skips the collision check, since the group
      // itself would be the match.
      importModelInAsset(modelGroup, null, false);
   }
   
   private void importModelInAsset(final ModelInRepo modelGroup, final String relDir, final boolean checkNameCollision)
   {
      // The existing group's reader settings prefill the model chooser on reimport; they are read
      // before queuing, on the caller's thread.
      final ModelReaderSettings s = modelGroup == null ? null : modelGroup.getSettingsInRepo();
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // request model
            AnswerSync<ModelReaderSettings> modelSyncAnswer = new AnswerSync<ModelReaderSettings>();
            screenController.requestOpenModel(s, modelSyncAnswer);
            // An invalid answer means the chooser was cancelled, so the abort dialog is shown and
            // nothing is imported.
            if (!modelSyncAnswer.isValid())
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            // async
            Task<Boolean> asyncTask = importModelInAssetAsync_T(modelSyncAnswer.get(), modelGroup, relDir, true, checkNameCollision);
            if (asyncTask != null)
            {
               tool.getWorker().queue(asyncTask);
            }
            
            return true;
         }
      });
   }
   
   private Task<Boolean> importModelInAssetAsync_T(final ModelReaderSettings modelSettings, final ModelInRepo modelGroup, final String relDir, boolean askRelDir, boolean checkNameCollision)
   // sync
   {
      Project project = module.getProject();
      final AssetRepository assetRepository = project.getAssetRepository();
      
      // An explicit relDir wins; otherwise a reimport falls back to the existing group's
      // directory, and askRelDir_T may still prompt and normalise it.
      String relDir_work = relDir == null && modelGroup != null ? modelGroup.getRelDir() : relDir;
      relDir_work = askRelDir_T(relDir_work, askRelDir, modelSettings.stream);
      if (relDir_work == null) return null;
      
      // check collision
      if (checkNameCollision)
      {
         // The collision key is the path id of the chosen directory joined with the source file's
         // name, e.g. directory /chars/ and file hero.fbx are checked as the id of
         // /chars/hero.fbx.
         String collisionCheckPath = AssetRepository.toPathId(new Stream(relDir_work, modelSettings.stream.getName()).getPath());
         ModelInRepo collision = assetRepository.findModel(collisionCheckPath);
         if (collision != null)
         {
            // An existing model with that id must be confirmed away and then removed through its
            // own confirmation chain; declining either cancels the import.
            if (!tool.getHud().askBlocking(WorldEditorTxt.existModelWarnQ.get(collisionCheckPath)))
            {
               return null;
            }
            if (!removeModel_T(collision, true))
            {
               return null;
            }
         }
      }
      
      // import model
      module.onModify();
      ModelImport importAsync;
      if (modelGroup != null)
      {
         // updateModel may hand back a different repository entry for the model; when it does,
         // every level gameObject pointing at the old entry is repointed to the new one.
         importAsync = assetRepository.updateModel(modelGroup, modelSettings, relDir_work);
         
         ModelInRepo sanitizedModelGroup = importAsync.getModelInRepo();
         if (sanitizedModelGroup != modelGroup)
         {
            onModelMoved_T(sanitizedModelGroup, modelGroup);
         }
      }
      else
      {
         // A new model is committed in the chosen directory; the ModelImport returned tracks the
         // asynchronous import.
         importAsync = assetRepository.commitModel(modelSettings, relDir_work);
      }
      
      // after the import completes
      final ModelImport importAsync_f = importAsync;
      Task<Boolean> onImportAsync = new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // Runs only after the import's async task through the dependency added below; on
            // failure the error is shown with the model id and the task ends false.
            if (importAsync_f.isFailed())
            {
               tool.getHud().showError(TTxt.failToLoad.get(importAsync_f.getModelInRepo().getID()), importAsync_f.getException());
               return false;
            }
            
            // succeeded
            ModelInRepo modelGroup = importAsync_f.getModelInRepo();
            
            // reload objects model/physic ..., using this model (can change model structure)
            if (importAsync_f.isSettingsChanged())
            {
               // Only a settings change triggers reloading of dependent gameObjects, because only
               // then can the imported model's structure differ.
               reloadGameObjectForModel(modelGroup);
            }
            
            // inspect new model group
            if (!screenController.isAssetBrowserCurrent())
            {
               // Inspector and tree are updated only when the asset browser is not the current
               // screen.
               screenController.inspectModel(modelGroup, false);
               
               screenController.treeSelectModel(modelGroup);
            }
            
            return true;
         }
      };
      // The dependency keeps this follow-up from running on the worker before the import's own
      // task completes.
      onImportAsync.addDependency(importAsync.getAsyncTask());
      return onImportAsync;
   }

   private String askRelDir_T(String relDir, boolean askRelDir, final Stream stream)
   {
      Project project = module.getProject();
      final AssetRepository assetRepository = project.getAssetRepository();
      
      // No prompt is shown when a relDir is given and askRelDir is false; the value is only
      // normalised.
      if (relDir == null || askRelDir)
      {
         if (relDir == null)
         {
            // pre fill
            Array<String> relDirs = assetRepository.findModelFilename(stream.getName());
            if (!relDirs.isEmpty())
            {
               relDir = relDirs.get(0);
            }
            else
            {
               relDir = "/";
            }
         }
         
         // ask
         relDir = tool.getHud().askInputBlocking(null, WorldEditorTxt.pathInAssetForS.get(stream.getPath()), relDir, true);
         // A null input means the prompt was cancelled, so the abort dialog is shown and null
         // tells callers to stop.
         if (relDir == null)
         {
            tool.getHud().showDialog(Dialog.abord);
            return null;
         }
      }
      // Every returned directory goes through toRelDir, so callers always get the repository's
      // normalised form.
      return AssetRepository.toRelDir(relDir);
   }
   
   /**
    * Asks the user to locate a missing source file.
    * 
    * @return null on abort
    */
   final Stream importAssetStreamNotFound_T(String fileName, String missingStreamPath)
   {
      // Keeps only the part after the last slash, e.g. textures/wood.png becomes wood.png; a name
      // whose only slash is at index 0 is left unchanged.
      int i = fileName.lastIndexOf("/");
      if (i > 0) fileName = fileName.substring(i + 1);
      // Returns null when the user declines to locate the file or cancels the filtered chooser;
      // otherwise a Stream on the chosen file's absolute path.
      if (!tool.getHud().askBlocking(WorldEditorTxt.importFileMissing.get(fileName, missingStreamPath)))
      {
         return null;
      }
      
      AnswerSync<File> answer = new AnswerSync<File>();
      tool.getHud().openFileFiltered(answer, WorldEditorTxt.importFileMissingTitle.get(fileName, missingStreamPath), fileName);
      if (!answer.isValid())
      {
         return null;
      }
      return new Stream(answer.get().getAbsolutePath());
   }

   //
   // Action model select texture dependencies references
   //
   
   final Set<String> selectTextureReferences_T(Set<String> texturesRefs)
   {
      // Shows the reference dialog and blocks on answer.get until it responds, returning the set
      // the dialog reports.
      AnswerSync<Set<String>> answer = new AnswerSync<Set<String>>();
      SelectReferenceDialog panel = UiReader.uiRead(module, SelectReferenceDialog.class, true);
      panel.init(WorldEditorTxt.repoSelectTexRefs, texturesRefs, answer);
      tool.getHud().showMessageBoxContent(panel);
      return answer.get();
   }
   
   //
   // Action model
   //
   
   public final void renameModel(final ModelInRepo modelGroup, final String relDir, final IAnswer<ModelInRepo> answer)
   {
      // Runs on the caller's thread without a queue or confirmation; the repository may return a
      // new entry for the renamed model.
      Project project = module.getProject();
      module.onModify();
      
      ModelInRepo group = project.getAssetRepository().renameModel(modelGroup, relDir);
      // When the entry changed, dependent gameObjects are repointed before the answer is invoked,
      // so the caller sees a consistent level.
      if (group != modelGroup)
      {
         onModelMoved_T(group, modelGroup);
      }
      if (answer != null)// after onModelMoved finished
      {
         answer.onValid(group);
      }
   }
   
   public final void selectModel(String modelID)
   {
      // Looks the model up by id and inspects whatever findModel returns.
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      selectModel(assetRepository.findModel(modelID));
   }
   
   public final void selectModel(ModelInRepo modelGroup)
   {
      // Shows the model in the inspector and also selects it in the asset tree.
      screenController.inspectModel(modelGroup, true);
      
      screenController.treeSelectModel(modelGroup);
   }
   
   public final void exportModel(final ModelInRepo modelGroup)
   {
      // The export starts only after a folder is chosen; the success log is queued on the worker
      // and depends on the export's async task, so it comes after the export.
      tool.getHud().openFolder(new IAnswer<File>()
      {
         @Override
         public void onValid(File folder)
         {
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            
            AssetExport asyncExport = assetRepository.export(folder, modelGroup, true, assetRepository.getCurrentPlatform());
            Task<Boolean> onExportAsync = new Task<Boolean>()
            {
               @Override
               protected Boolean execute_T()
               {
                  tool.getLogger().pushLog(WorldEditorTxt.exportSuccessfull);
                  return true;
               }
            };
            onExportAsync.addDependency(asyncExport.getAsyncTask());
            tool.getWorker().queue(onExportAsync);
         }
      }, null, null);
   }
   
   public final void showSourceInFilesystem(ModelInRepo modelGroup)
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      // The source folder is the repository's model source root joined with the model's relative
      // directory.
      showSourceInFilesystem(new File(assetRepository.getModelDirInSrc(), modelGroup.getRelDir()));
   }
   
   //
   // browse action model
   //
   
   public final void browseTextures(ModelInRepo modelGroup)
   {
      // Nothing is shown when the model references no textures.
      Array<TextureInRepo> textureGroups = modelGroup.getTextureAssets(false);
      if (textureGroups.isEmpty()) return;

      screenController.requestBrowseAssets(textureGroups);
   }
   
   //
   // build action model
   //
   
   public final void rebuild(ModelInRepo modelGroup)
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      
      // Cleans every build output, then forces a rebuild for the current platform only.
      modelGroup.cleanAll();
      modelGroup.forceRebuild(assetRepository.getCurrentPlatform());
      
      // reload objects model/physic ..., using this model (can change model structure)
      reloadGameObjectForModel(modelGroup);
      
      // update ui
      if (!screenController.isAssetBrowserCurrent())
      {
         // Reinspection is skipped when the asset browser is current, as with imports.
         screenController.inspectModel(modelGroup, false);
      }
   }
   
   //
   // remove model
   //
   
   public final void removeModel(final ModelInRepo modelGroup)
   {
      // The inspector is cleared at once, before the queued confirmation, so it stays cleared even
      // if the removal is later declined.
      screenController.inspectModel(null, false);
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            return removeModel_T(modelGroup, true);
         }
      });
   }
   
   /** @return confirmed */
   private boolean removeModelConfirm_T(ModelInRepo modelGroup)
   {
      // confirm1
      if (!modelGroup.isMotionOnly(false))
      {
         if (!dialogs.askBlocking(WorldEditorTxt.removeModel, modelGroup))
         {
            tool.getHud().showDialog(Dialog.abord);
            return false;
         }
      }
      
      if (!dialogs.askBlocking(WorldEditorTxt.removeMotion, modelGroup.getMotions(true)))
      {
         tool.getHud().showDialog(Dialog.abord);
         return false;
      }
      
      if (!dialogs.askBlocking(WorldEditorTxt.removeMotion, modelGroup.getMotionRetargetDependencies()))
      {
         tool.getHud().showDialog(Dialog.abord);
         return false;
      }
      
      // confirm 3
      HashSet<GameObjectAsset> groundGameObjects = new HashSet<GameObjectAsset>();
      // Each bank gameObject using the model adds itself plus every bank and level dependent to
      // the set.
      for (GameObjectAsset groundGameObject : getGameObjectsBankFromModelId_T(modelGroup))
      {
         groundGameObjects.addAll(removeGameObjectBankList_T(groundGameObject));
      }
      keepGameObjectRoots(groundGameObjects); // only keep root, will be child or extend of levels defs
      if (!dialogs.askBlocking(WorldEditorTxt.removeGameObject, groundGameObjects))
      {
         tool.getHud().showDialog(Dialog.abord);
         return false;
      }
      
      // confirm 4
      for (Map.Entry<LevelAsset, HashSet<GameObjectAsset>> levelEntry : getGameObjectsFromModelId_T(modelGroup).entrySet())
      {
         LevelAsset level = levelEntry.getKey();
         Array<GameObjectAsset> gameObjects = new Array<GameObjectAsset>();
         gameObjects.addAll(levelEntry.getValue());
         if (removeGameObjectsConfirm_T(level, gameObjects, true) == null)
         {
            tool.getHud().showDialog(Dialog.abord);
            return false;
         }
      }
      
      return true;
   }
   
   /** @return is removed */
   private boolean removeModel_T(ModelInRepo modelGroup, boolean confirm)
   {
      // confirm
      if (confirm && !removeModelConfirm_T(modelGroup))
      {
         return false;
      }
      
      // Dependent gameObjects are removed before the model so no level or bank object is left
      // pointing at a missing model.
      removeGameObjectsFromModelId_T(modelGroup);
      
      // remove
      module.getProject().getAssetRepository().removeModel(modelGroup);
      
      return true;
   }
   
   public final Model loadModelAsync(final ModelInRepo modelGroup)
   {
      // Delegates to the group, which returns the model being loaded asynchronously.
      return modelGroup.loadAsync();
   }
   
   @EventListener(SelectModelCallbackEvent.class)
   public void selectModel(final IAnswer<AsyncModel> callback)
   {
      // Adapts the model picker to the AsyncModel callback that plugins receive; a cancel in the
      // picker is forwarded unchanged.
      screenController.requestSelectModel(new IAnswer<ModelInRepo>()
      {
         @Override
         public void onValid(ModelInRepo modelGroup)
         {
            callback.onValid(modelGroup.getAsyncModel());
         }
         
         @Override
         public void onCancel()
         {
            callback.onCancel();
         }
      });
   }
   
   public final void loadCompatibleMotions(final ModelInRepo modelGroup, final Model model, final IAnswer<Void> forEach)
   {
      // One task per compatible motion loads it into the given model and then calls forEach once,
      // so forEach runs as many times as there are compatible motions.
      for (MotionInRepo motionGroup : module.getMotionsCompatibleWith(modelGroup))
      {
         Task<Boolean> loadSync = new Task<Boolean>()
         {
            @Override
            protected Boolean execute_T()
            {
               motionGroup.getAsyncMotion().getSync().load(model);
               forEach.onValid(null);
               return true;
            }
         };
         // The load task is registered with the motion's build before being queued, so it is tied
         // to that build.
         motionGroup.dependsOnBuild(loadSync);
         tool.getActions().queueAction(loadSync);
      }
   }
   
   //
   // Action (texture) import
   //
   
   public final void importTextureInAsset(String relDir)
   {
      // Starts a fresh texture import into relDir with a collision check.
      importTextureInAsset(null, relDir);
   }
   
   public final void reimportTextureInAsset(final TextureInRepo textureGroup)
   {
      final Stream[] streamInSrc = textureGroup.getTexturesInSrc();
      // A texture whose source is not a single stream cannot be reimported through the chooser;
      // instead its source folder is opened and a rebuild follows only if the user confirms the
      // files were updated.
      if (streamInSrc.length != 1)
      {
         tool.getActions().queueAction(new Task<Boolean>()
         {
            @Override
            protected Boolean execute_T()
            {
               if (!tool.getHud().askBlocking(WorldEditorTxt.textureReimportCubeFromFs))
               {
                  tool.getHud().showDialog(Dialog.abord);
                  return false;
               }
               
               // Opens the location of the first source stream in the platform file browser.
               File path = new File(streamInSrc[0].getLocation());
               tool.getPlatform().openPathInFiles(path);
               
               if (tool.getHud().askBlocking(WorldEditorTxt.textureReimportCubeUpdated))
               {
                  rebuild(textureGroup);
               }
               
               return true;
            }
         });
         return;
      }
      
      // Single-source textures go through the normal import path with the existing group.
      importTextureInAsset(textureGroup, null);
   }
   
   private void importTextureInAsset(final TextureInRepo textureGroup, final String relDir)
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // request texture
            Stream textureSrc = null;
            // For a reimport the single source stream prefills the texture chooser; more or fewer
            // streams are rejected as not supported.
            if (textureGroup != null)
            {
               Stream[] streamInSrc = textureGroup.getTexturesInSrc();
               if (streamInSrc.length != 1)
               {
                  tool.getHud().showDialog(Dialog.notSupported);
                  return false;
               }
               textureSrc = streamInSrc[0];
            }
            
            AnswerSync<TextureSettings> answerAncor = new AnswerSync<TextureSettings>();
            screenController.requestOpenTexture(answerAncor, textureSrc);
            // An invalid answer means the chooser was cancelled, so the abort dialog is shown and
            // nothing changes.
            if (!answerAncor.isValid())
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            // import & build
            String relDir_work = relDir == null && textureGroup != null ? textureGroup.getRelDir() : relDir;
            // The collision check runs only for new textures, since a reimport would otherwise
            // collide with itself.
            importTextureInAssetAsync_T(textureGroup, answerAncor.get(), relDir_work, true, textureGroup == null);
            return true;
         }
      });
   }
   
   private void importTextureInAssetAsync_T(TextureInRepo textureGroup, TextureSettings settings, String relDir, boolean askRelDir, boolean checkNameCollision)
   {
      Project project = module.getProject();
      final AssetRepository assetRepository = project.getAssetRepository(); 

      // import & build
      String relDir_work = textureGroup != null && !textureGroup.getModelsOf().isEmpty() ? textureGroup.getRelDir() : askRelDir_T(relDir, askRelDir, settings.stream);
      if (relDir_work == null) return;

      // check collision
      if (checkNameCollision)
      {
         // The collision key is built as for models: the path id of the directory joined with the
         // source file name.
         String collisionCheckPath = AssetRepository.toPathId(new Stream(relDir_work, settings.stream.getName()).getPath());
         TextureInRepo collision = assetRepository.findTexture(collisionCheckPath);
         if (collision != null)
         {
            if (!tool.getHud().askBlocking(WorldEditorTxt.existTextureWarnQ.get(collisionCheckPath)))
            {
               return;
            }
            if (!removeTexture_T(collision, true))
            {
               return;
            }
         }
      }

      // import
      module.onModify();
      final TextureInRepo textureGroup_work;
      if (textureGroup != null)
      {
         // Existing textures are updated in place with the new directory and source; new ones are
         // committed with the normal-map flag from the chooser settings.
         textureGroup_work = assetRepository.updateTexture(textureGroup, relDir_work, settings.stream);
      }
      else
      {
         textureGroup_work = assetRepository.commitTexture(relDir_work, settings.stream, settings.normalMap);
      }

      // update ui
      if (!screenController.isAssetBrowserCurrent())
      {
         // Inspector is updated only off the asset browser, but the tree selection always follows
         // the imported texture.
         screenController.inspectTexture(textureGroup_work, 1, false);
      }

      screenController.treeSelectTexture(textureGroup_work);
   }

   //
   // Action texture build
   //
   
   public final void rebuild(TextureInRepo textureGroup)
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      
      // Same clean-then-force-rebuild order as for models, for the current platform only.
      textureGroup.cleanAll();
      textureGroup.forceRebuild(assetRepository.getCurrentPlatform());
      
      // update ui
      if (!screenController.isAssetBrowserCurrent())
      {
         screenController.inspectTexture(textureGroup, 1, false);
      }
   }
   
   //
   // Action (texture) select
   //

   public final void selectTexture(TextureInRepo textureGroup, boolean inspectInMaterial)
   {
      // inspectInMaterial is passed on as 1 and otherwise as 0, e.g. selecting from a material
      // view inspects with mode 1.
      screenController.inspectTexture(textureGroup, inspectInMaterial ? 1 : 0, true);
      
      screenController.treeSelectTexture(textureGroup);
   }
   
   //
   // Action (texture) export
   //
   
   public final void exportTexture(final TextureInRepo textureGroup)
   {
      // Same pattern as model export: export after a folder is chosen, success log queued after
      // the export task.
      tool.getHud().openFolder(new IAnswer<File>()
      {
         @Override
         public void onValid(File folder)
         {
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            
            AssetExport asyncExport = assetRepository.export(folder, textureGroup, assetRepository.getCurrentPlatform());
            Task<Boolean> onExportAsync = new Task<Boolean>()
            {
               @Override
               protected Boolean execute_T()
               {
                  tool.getLogger().pushLog(WorldEditorTxt.exportSuccessfull);
                  return true;
               }
            };
            onExportAsync.addDependency(asyncExport.getAsyncTask());
            tool.getWorker().queue(onExportAsync);
         }
      }, null, null);
   }
   
   //
   // Action (texture) remove
   //
   
   public final void removeTexture(final TextureInRepo textureGroup)
   {
      // Clears the inspector before the queued confirmation runs.
      screenController.inspectTexture(null, false);
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            return removeTexture_T(textureGroup, true);
         }
      });
   }
   
   /** @return confirmed */
   private boolean removeTextureConfirm_T(TextureInRepo textureGroup)
   {
      // dont remove if dependency
      HashSet<ModelInRepo> models = textureGroup.getModelsOf();
      // A texture still used by models is never removed; the user only sees the list of models
      // using it and the method reports false.
      if (!models.isEmpty())
      {
         dialogs.showBlocking(WorldEditorTxt.removeTextureUsedBy.get(textureGroup.getID()), models);
         return false;
      }

      // confirm
      if (!dialogs.askBlocking(WorldEditorTxt.removeTexture, textureGroup))
      {
         tool.getHud().showDialog(Dialog.abord);
         return false;
      }
      return true;
   }
   
   /** @return is removed */
   private boolean removeTexture_T(TextureInRepo textureGroup, boolean confirm)
   {
      // confirm
      if (confirm && !removeTextureConfirm_T(textureGroup))
      {
         return false;
      }
      
      // remove
      module.onModify();
      module.getProject().getAssetRepository().removeTexture(textureGroup);
      return true;
   }
   
   public final void removeTexturesUnreferenced()
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // After one long-operation question, each unreferenced texture still gets its own
            // confirmation because confirm is passed as true; individual refusals only skip that
            // texture.
            if (!tool.getHud().askBlocking(WorldEditorTxt.longOperationQ)) return false;
            
            for (TextureInRepo textureGroup : module.getProject().getAssetRepository().listTexturesUnreferenced())
            {
               removeTexture_T(textureGroup, true);
            }
            return true;
         }
      });
   }
   
   //
   // Action (texture) editor
   //
   
   public final void showSourceInFilesystem(TextureInRepo textureGroup)
   {
      // Opens the texture's source folder, built from the texture source root and its relative
      // directory.
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      showSourceInFilesystem(new File(assetRepository.getTextureDirInSrc(), textureGroup.getRelDir()));
   }
   
   
   //
   // Action texture param
   //
   
   public final void onTextureParamChanged(TextureInRepo textureGroup, boolean mark)
   {
      // mark decides whether this call records the change itself; batch callers pass false after
      // recording once.
      if (mark) module.onModify();
      
      TextureOptions o = textureGroup.getOptions();
      boolean mipmap = o.textureParam.isMipmap();
      
      Array<String> regenerateMipmaps = new Array<String>();
      // Collects the platforms whose build options report that the mipmap setting requires
      // regeneration, e.g. with two platforms where only one's requestMipmap returns true, only
      // that platform is listed.
      for (Map.Entry<String, TextureBuildOptions> e : o.platformOptions.entrySet())
      {
         String p = e.getKey();
         TextureBuildOptions b = e.getValue();
         if (b.requestMipmap(mipmap))
         {
            regenerateMipmaps.add(p);
         }
      }
      // The collected list, possibly empty, is handed to the texture together with the
      // options-changed notice.
      textureGroup.onOptionsChanged(true, regenerateMipmaps);
   }
   
   public final void applyTextureParamTo(final Array<TextureInRepo> textureGroups, final TextureParam textureParam)
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // One modification is recorded for the whole batch; onTextureParamChanged is called
            // with false so it does not record another per texture.
            module.onModify();
            
            final Array<TextureInRepo> textureNeedUpdate = new Array<TextureInRepo>();
            for (TextureInRepo textureGroup : textureGroups)
            {
               TextureOptions o = textureGroup.getOptions();
               // Textures whose parameters already match are skipped entirely, including the GL
               // update.
               if (!o.compareTextureParam(textureParam))
               {
                  o.setTextureParam(textureParam);
                  onTextureParamChanged(textureGroup, false);
                  // Only textures with a loaded TextureID need their GL parameters reapplied;
                  // others pick up the new parameters when they load.
                  TextureID textureID = textureGroup.getTextureAsync().get();
                  if (textureID != null)
                  {
                     textureNeedUpdate.add(textureGroup);
                  }
               }
            }
            
            // GL parameter updates must run on the GL thread; the TextureID is read again there
            // and skipped if it is null.
            tool.runInGLThread((IGLApi gl) ->
            {
               for (TextureInRepo textureGroup : textureNeedUpdate)
               {
                  TextureID textureID = textureGroup.getTextureAsync().get();
                  if (textureID == null) continue;
                  
                  module.getAssets().textures.getTextureLoader().loadTextureParams(gl, textureID, textureGroup.getOptions().textureParam);
               }
            });
            return true;
         }
      });
   }
   
   @EventListener(SelectTextureCallbackEvent.class)
   public void selectTexture(final IAnswer<Texture> textureAnswer)
   {
      // Adapts the texture picker to plugin callbacks; use is called on the texture before it is
      // handed over, and a cancel is forwarded unchanged.
      screenController.requestSelectTexture(new IAnswer<TextureInRepo>()
      {
         @Override
         public void onValid(TextureInRepo textureGroup)
         {
            Texture textureBundle = textureGroup.getTextureAsync();
            textureBundle.use();
            textureAnswer.onValid(textureBundle);
         }
         
         @Override
         public void onCancel()
         {
            textureAnswer.onCancel();
         }
      });
   }
   
   //
   // Motion retarget actions
   //
   
   public final void addMotionRetarget(final ModelInRepo modelGroup)
   {
      // With a model given, the panel is prefilled with it; otherwise the panel starts from null
      // settings.
      NewMotionRetargetPanel.MotionRetargetSettings settings = null;
      if (modelGroup != null)
      {
         settings = new NewMotionRetargetPanel.MotionRetargetSettings();
         settings.modelInRepo = modelGroup;
      }
      
      createOrEditMotionRetargetName(settings, new IAnswer<NewMotionRetargetPanel.MotionRetargetSettings>()
      {
         @Override
         public void onValid(NewMotionRetargetPanel.MotionRetargetSettings r)
         {
            module.onModify();
            
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            // The new retarget gets fresh default motion options from the repository, then is
            // selected in the tree and opened in the retarget studio.
            MotionRetargetInRepo motionGroup = assetRepository.commitMotionRetarget(r.id, r.modelInRepo, r.motionInRepo, r.retargetInfoID, assetRepository.newMotionOptions());
            
            screenController.treeSelectMotion(motionGroup);
            
            screenController.requestMotionRetargetStudio(motionGroup);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void editMotionRetarget(final MotionRetargetInRepo motionRetargetGroup)
   {
      createOrEditMotionRetargetName(new NewMotionRetargetPanel.MotionRetargetSettings(motionRetargetGroup), new IAnswer<NewMotionRetargetPanel.MotionRetargetSettings>()
      {
         @Override
         public void onValid(NewMotionRetargetPanel.MotionRetargetSettings r)
         {
            Project project = module.getProject();
            AssetRepository assetRepository = project.getAssetRepository();
            
            String id = motionRetargetGroup.getID();
            
            MotionRetargetInRepo motionGroup;
            // The stored retarget is updated only when the name id, model, motion or retarget info
            // differs; otherwise no modification is recorded and the studio just reopens.
            if (!Objects.equals(AssetRepository.toNameId(r.id), motionRetargetGroup.getID())
             || !Objects.equals(r.modelInRepo, motionRetargetGroup.getModelInRepo())
             || !Objects.equals(r.motionInRepo, motionRetargetGroup.getMotionInRepo())
             || !Objects.equals(r.retargetInfoID, motionRetargetGroup.getRetargetInfoID())
               )
            {
               module.onModify();
               
               // The update keeps the retarget's existing options; only its links change.
               assetRepository.updateMotionRetarget(id, r.modelInRepo, r.motionInRepo, r.retargetInfoID, motionRetargetGroup.getOptions());
               
               // if name changed
               if (!AssetRepository.toNameId(r.id).equals(id))
               {
                  // The move runs only when the normalised name id differs from the old id, and
                  // the tree reselects only when the move produced a different entry.
                  motionGroup = assetRepository.moveMotionRetarget(r.id, id);
               }
               else
               {
                  motionGroup = motionRetargetGroup;
               }
               
               // if file moved, update explorer
               if (motionGroup != motionRetargetGroup)
               {
                  screenController.treeSelectMotion(motionGroup);
               }
            }
            else
            {
               motionGroup = motionRetargetGroup;
            }
            
            // update editor
            screenController.requestMotionRetargetStudio(motionGroup);
         }
         
         @Override
         public void onCancel()
         {
            // update editor
            screenController.requestMotionRetargetStudio(motionRetargetGroup);
         }
      });
   }

   private void createOrEditMotionRetargetName(NewMotionRetargetPanel.MotionRetargetSettings settings, final IAnswer<NewMotionRetargetPanel.MotionRetargetSettings> callback)
   {
      // Forwards both outcomes of the retarget panel to the given callback.
      NewMotionRetargetPanel.show(module, settings, true, new IAnswer<NewMotionRetargetPanel.MotionRetargetSettings>()
      {
         @Override
         public void onValid(NewMotionRetargetPanel.MotionRetargetSettings r)
         {
            callback.onValid(r);
         }

         @Override
         public void onCancel()
         {
            callback.onCancel();
         }
      });
   }

   //
   // Motion actions
   //
   
   public final void reimportMotionInAsset(MotionInRepo motionGroup)
   {
      // Motions that were not imported cannot be reimported; imported asset motions reimport their
      // whole source model, and other imported kinds fall through without any action.
      if (!motionGroup.isImported())
      {
         tool.getHud().showDialog(Dialog.notSupported);
         return;
      }
      
      if (motionGroup instanceof MotionAssetInRepo)
      {
         MotionAssetInRepo importedMotionGroup = (MotionAssetInRepo) motionGroup;
         reimportModelInAsset(importedMotionGroup.getModelInRepo());
      }
   }
   
   public final void rebuild(MotionInRepo motionGroup)
   {
      // Asset motions rebuild their source model, which also reloads dependent gameObjects;
      // retargets are cleaned and rebuilt for the current platform.
      if (motionGroup instanceof MotionAssetInRepo)
      {
         MotionAssetInRepo importedMotionGroup = (MotionAssetInRepo) motionGroup;
         rebuild(importedMotionGroup.getModelInRepo());
      }
      else if (motionGroup instanceof MotionRetargetInRepo)
      {
         AssetRepository assetRepository = module.getProject().getAssetRepository();
         
         MotionRetargetInRepo retargetMotionGroup = (MotionRetargetInRepo) motionGroup;
         retargetMotionGroup.cleanAll();
         retargetMotionGroup.forceRebuild(assetRepository.getCurrentPlatform());
      }
      else
      {
         // Other motion kinds show not supported and return before the UI update.
         tool.getHud().showDialog(Dialog.notSupported);
         return;
      }
      
      // update ui
      if (!screenController.isAssetBrowserCurrent())
      {
         screenController.inspectMotion(motionGroup, false);
      }
   }
   
   public final void removeMotion(final MotionInRepo motionGroup)
   {
      // Clears the motion inspector before the queued removal runs.
      screenController.inspectMotion(null, false);
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (motionGroup instanceof MotionAssetInRepo)
            {
               // Removing an asset motion removes its whole source model through the model
               // confirmation chain.
               return removeMotion_T((MotionAssetInRepo) motionGroup);
            }
            if (motionGroup instanceof MotionRetargetInRepo)
            {
               return removeMotion_T((MotionRetargetInRepo) motionGroup);
            }
            
            tool.getHud().showDialog(Dialog.notSupported);
            return false;
         }
      });
   }
   
   private boolean removeMotion_T(MotionAssetInRepo motionAssetGroup)
   {
      return removeModel_T(motionAssetGroup.getModelInRepo(), true);
   }
   
   private boolean removeMotion_T(MotionRetargetInRepo motionRetargetGroup)
   {
      // confirm
      if (!dialogs.askBlocking(WorldEditorTxt.removeMotion, motionRetargetGroup))
      {
         tool.getHud().showDialog(Dialog.abord);
         return false;
      }
      
      final Project project = module.getProject();
      module.onModify();
      
      project.getAssetRepository().removeMotionRetarget(motionRetargetGroup);
      return true;
   }
   
   public final void selectMotion(MotionInRepo motionGroup)
   {
      // Shows the motion in the inspector and selects it in the tree.
      screenController.inspectMotion(motionGroup, true);
      
      screenController.treeSelectMotion(motionGroup);
   }
   
   //
   // motion actions export
   //
   
   public final void exportMotion(final MotionInRepo motionGroup)
   {
      // Same export pattern as models and textures.
      tool.getHud().openFolder(new IAnswer<File>()
      {
         @Override
         public void onValid(File folder)
         {
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            
            AssetExport asyncExport = assetRepository.export(folder, motionGroup, assetRepository.getCurrentPlatform());
            Task<Boolean> onExportAsync = new Task<Boolean>()
            {
               @Override
               protected Boolean execute_T()
               {
                  tool.getLogger().pushLog(WorldEditorTxt.exportSuccessfull);
                  return true;
               }
            };
            onExportAsync.addDependency(asyncExport.getAsyncTask());
            tool.getWorker().queue(onExportAsync);
         }
      }, null, null);
   }
   
   public final void showSourceInFilesystem(MotionInRepo motionGroup)
   {
      // Only asset motions have a source on disk, which is their model's source folder; other
      // kinds show not supported.
      if (motionGroup instanceof MotionAssetInRepo)
      {
         MotionAssetInRepo importedMotionGroup = (MotionAssetInRepo) motionGroup;
         showSourceInFilesystem(importedMotionGroup.getModelInRepo());
      }
      else
      {
         tool.getHud().showDialog(Dialog.notSupported);
      }
   }
   
   private void showSourceInFilesystem(final File file)
   {
      // Opening the folder is queued on the action queue rather than done on the caller's thread.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            tool.getPlatform().openPathInFiles(file);
            return true;
         }
      });
   }
   
   //
   // Action asset group global
   //
   
   public final void renameAssetDir(final String relDir, final boolean exactDir)
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // The prompt is prefilled with the old directory; null cancels, and a name that
            // normalises to the same directory does nothing.
            String newName = tool.getHud().askInputBlocking(null, WorldEditorTxt.renameDirQ, relDir, true);
            if (newName == null) return false;
            
            String relDir_work = AssetRepository.toRelDir(relDir);
            String newRelDir = AssetRepository.toRelDir(newName);
            if (relDir_work.equals(newRelDir)) return false;
            
            Project project = module.getProject();
            AssetRepository assetRepository = project.getAssetRepository();
            
            // The modification is recorded before it is known whether any model matches.
            module.onModify();
            boolean applied = false;
            // Each matching model is moved to the new directory and its dependent gameObjects
            // repointed; if none matched, a conflict message names the directory and the task
            // still returns true.
            for (ModelInRepo modelGroup : assetRepository.getModels(!exactDir, exactDir, relDir_work))
            {
               applied = true;
               
               move_T(modelGroup, newRelDir);
            }
            if (!applied)
            {
               tool.getHud().show(WorldEditorTxt.renameDirConflict.get(relDir_work));
            }
            return true;
         }
      });
   }
   
   private void move_T(ModelInRepo modelGroup, String newRelDir)
   {
      Project project = module.getProject();
      AssetRepository assetRepository = project.getAssetRepository();

      // The move reports a ModelInRepo that may differ from the old one; dependents are repointed
      // from the old entry to it.
      ModelInRepo movedModelGroup = assetRepository.moveModel(modelGroup, newRelDir).getModelInRepo();
      onModelMoved_T(movedModelGroup, modelGroup);
   }

   private void onModelMoved_T(ModelInRepo sanitizedModelGroup, ModelInRepo modelInRepo)
   {
      // If no level is current one is created first; gameObjects of the current level are
      // collected for a refresh afterwards.
      Level level = autoCreateLevel();
      Array<GameObjectAsset> inspectGameObjects = new Array<GameObjectAsset>();
      for (LevelAsset l : module.getLevels())
      {
         boolean isCurrentLevel = level != null && l == level.get();
         // For each gameObject depending on the old model, the level's dependency is switched to
         // the new entry and its components rebuilt, then the same is done for gameObjects
         // depending on that gameObject.
         for (GameObjectAsset gameObject : l.getModelDependencies(modelInRepo))
         {
            l.updateDependency(sanitizedModelGroup, modelInRepo);
            ComponentFactory.initComponents(module, gameObject, null);
            if (isCurrentLevel) inspectGameObjects.add(gameObject);
            
            for (GameObjectAsset dependent : l.getGameObjectFromModelDependency(gameObject))
            {
               ComponentFactory.initComponents(module, dependent, null);
               if (isCurrentLevel) inspectGameObjects.add(dependent);
            }
         }
      }
      
      // Refresh notifications are sent only after all levels are processed, and only for
      // gameObjects of the current level.
      for (GameObjectAsset gameObject : inspectGameObjects)
      {
         module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.refresh);
      }
   }
   
   //
   // Action asset group global
   //
   
   public final void removeAssetDir(final String relDir, final boolean exactDir)
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // One confirmation covers the whole directory; models are then removed with confirm
            // false, so their gameObjects go without further dialogs.
            if (!tool.getHud().askBlocking(WorldEditorTxt.removeDirQ.get(relDir))) return false;
            
            Project project = module.getProject();
            AssetRepository assetRepository = project.getAssetRepository();
            for (ModelInRepo group : assetRepository.getModels(!exactDir, exactDir, relDir))
            {
               removeModel_T(group, false);
            }
            return true;
         }
      });
   }
   
   //
   // Action retarget
   //
   
   public final void addRetargetInfo(final IAnswer<AssetNode<RetargetInfo>> callback)
   {
      // Proposes a default name; on confirmation a new empty RetargetInfo is committed under the
      // chosen name and selected in the tree.
      askForRetargetInfoName("retargetinfo-1", true, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            RetargetInfo r = new RetargetInfo();
            assetRepository.commitOrUpdateRetargetInfo(name, r);
            
            screenController.treeSelectRetargetInfo(r);
            
            if (callback != null)
            {
               // The callback receives the id the repository now holds for the new info, paired
               // with the info.
               callback.onValid(new AssetNode<RetargetInfo>(assetRepository.getRetargetInfoID(r), r));
            }
         }
         
         @Override
         public void onCancel()
         {
            // Cancel shows the abort dialog and then forwards the cancel to the callback when
            // present.
            tool.getHud().showDialog(Dialog.abord);
            
            if (callback != null)
            {
               callback.onCancel();
            }
         }
      });
   }
   
   public final void updateRetargetInfo(final String id, final RetargetInfo retargetInfo)
   {
      // Writes the info under the given id directly, with no dialog and no onModify call.
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      assetRepository.commitOrUpdateRetargetInfo(id, retargetInfo);
   }
   
   public final void renameRetargetInfo(final RetargetInfo retargetInfo)
   {
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      // The current id is read before the name panel opens and used as both the prefill and the
      // move source.
      final String id = assetRepository.getRetargetInfoID(retargetInfo);
      
      askForRetargetInfoName(id, true, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            assetRepository.moveRetargetInfo(name, id);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   private void askForRetargetInfoName(String id, boolean checkCollision, final IAnswer<String> callback)
   {
      // Forwards both outcomes of the name panel; the class argument tells the panel which asset
      // kind the name is for.
      NewAssetPanel.show(module, id, checkCollision, new IAnswer<String>()
      {
         @Override
         public void onValid(String r)
         {
            callback.onValid(r);
         }
         @Override
         public void onCancel()
         {
            callback.onCancel();
         }
      }, RetargetInfo.class);
   }
   
   public final void removeRetargetInfo(final RetargetInfo retargetInfo)
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            AssetRepository assetRepository = module.getProject().getAssetRepository();
            String id = assetRepository.getRetargetInfoID(retargetInfo);
            // A null id means the info is not in the repository, so the task ends false without
            // dialogs.
            if (id == null) return false;
            
            if (!dialogs.askBlocking(WorldEditorTxt.removeRetargetInfo, new AssetNode<RetargetInfo>(id, retargetInfo)))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            // warn dependency
            if (!dialogs.askBlocking(WorldEditorTxt.removeMotion, assetRepository.getRetargetInfoDependencies(retargetInfo)))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            module.onModify();
            return assetRepository.removeRetargetInfo(id);
         }
      });
   }
   
   public final void editMotionRetargetFrom(RetargetInfo retargetInfo)
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      String id = assetRepository.getRetargetInfoID(retargetInfo);
      // The user picks one of the retargets using this info, and that retarget's edit dialog
      // opens.
      Array<MotionRetargetInRepo> m = assetRepository.getRetargetInfoDependencies(retargetInfo);
      IAnswer<MotionRetargetInRepo> r = new IAnswer<MotionRetargetInRepo>()
      {
         @Override
         public void onValid(MotionRetargetInRepo result)
         {
            editMotionRetarget(result);
         }
      };
      dialogs.select(r, WorldEditorTxt.selectRetargetInfo.get(id), m);
   }
   
   //
   // Action anim graph
   //
   
   public final void addAnimGraph()
   {
      // A new empty graph is offered under a default name, with the collision check on.
      AnimGraph graph = new AnimGraph();
      addAnimGraph(graph, "animgraph-1", true);
   }
   
   private void addAnimGraph(final AnimGraph graph, String id, boolean checkCollision)
   {
      // Imports pass checkCollision false; the graph is committed only when a name is confirmed.
      askForAnimGraphName(id, checkCollision, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            module.getProject().getAssetRepository().commitOrUpdateAnimGraph(name, graph);
            screenController.treeSelectAnimGraph(graph);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void renameAnimGraph(final AnimGraph graph)
   {
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      // The old id is captured before the name panel so the move and settings migration use it.
      final String id = assetRepository.getAnimGraphID(graph);
      askForAnimGraphName(id, true, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            assetRepository.moveAnimGraph(name, id);
            
            Settings settings = module.getSettings();
            // The editor configuration stored under the old id moves to the new name and the old
            // key is cleared, e.g. a rename from walk to run moves walk's config to run.
            GraphConfig p = settings.getAnimGraphConfig(id);
            if (p != null)
            {
               settings.setAnimGraphConfig(name, p);
               settings.setAnimGraphConfig(id, null);
            }
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void updateAnimGraph(AssetNode<AnimGraph> animGraph, GraphConfig config)
   {
      // Commits the graph and stores its editor config under the same name, without a dialog or
      // onModify call.
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      assetRepository.commitOrUpdateAnimGraph(animGraph.name, animGraph.value);
      
      module.getSettings().setAnimGraphConfig(animGraph.name, config);
   }
   
   private void askForAnimGraphName(String id, boolean checkCollision, final IAnswer<String> callback)
   {
      NewAssetPanel.show(module, id, checkCollision, new IAnswer<String>()
      {
         @Override
         public void onValid(String r)
         {
            callback.onValid(r);
         }
         @Override
         public void onCancel()
         {
            callback.onCancel();
         }
      }, AnimGraph.class);
   }
   
   public final void removeAnimGraph(final AnimGraph animGraph)
   {
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      // The id is resolved before queuing; declining the confirmation returns false without the
      // abort dialog.
      final String id = assetRepository.getAnimGraphID(animGraph);
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!dialogs.askBlocking(WorldEditorTxt.removeAnimGraph, new AssetNode<AnimGraph>(id, animGraph)))
            {
               return false;
            }
            
            module.onModify();
            
            boolean deleted = assetRepository.removeAnimGraph(id);
            
            // The stored editor config is cleared even when the repository reports that nothing
            // was deleted.
            module.getSettings().setAnimGraphConfig(id, null);
            
            return deleted;
         }
      });
   }
   
   public final void exportAnimGraph(final AnimGraph graph)
   {
      final Array filters = GraphPanel.getAnimGraphFilters(false);
      Hud.SaveFile saveGraph = new Hud.SaveFile(new IAnswer<File>()
      {
         @Override
         public void onValid(File output)
         {
            Stream stream = new Stream(output.getAbsolutePath());
            
            // A graph not in the repository takes its id from the file name with the format suffix
            // and the character before it removed, e.g. walk.anim.xml becomes walk.
            String id = module.getProject().getAssetRepository().getAnimGraphID(graph);
            if (id == null)
            {
               id = output.getName();
               
               // remove format
               if (id.endsWith("anim.xml")) id = id.substring(0, id.length() - 8 - 1);
               else if (id.endsWith("anim.json")) id = id.substring(0, id.length() - 9 - 1);
            }
            
            AnimGraphLibraryIO graphLibraryIO = new AnimGraphLibraryIO(id);
            graphLibraryIO.add(new XmlEntry<AnimGraph>(id, graph));
            try
            {
               // The output format is chosen from the stream by ModelLibraryIO.streamToFormat; any
               // failure while writing is shown as an error instead of the success log.
               graphLibraryIO.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
               tool.getLogger().pushLog(WorldEditorTxt.exportSuccessfull);
            }
            catch (Throwable e)
            {
               tool.getHud().showError(e);
            }
         }
      }, null, filters, (Predicate) (module.getProject().getBundle().useJson() ? filters.get(0) : filters.get(1)));
      tool.getHud().saveFileDialog(saveGraph);
   }
   
   public final void importAnimGraph()
   {
      final Array filters = GraphPanel.getAnimGraphFilters(true);
      IAnswer<File> loadGraph = new IAnswer<File>()
      {
         @Override
         public void onValid(File input)
         {
            Stream stream = new Stream(input.getAbsolutePath());
            
            try
            {
               AnimGraphLibraryIO graphLibraryIO = AnimGraphLibraryIO.read(stream);
               for (XmlEntry<?> e : graphLibraryIO.getEntries())
               {
                  // Every entry in the file goes through its own name panel with the collision
                  // check off, keeping the stored name as the proposal.
                  addAnimGraph((AnimGraph) e.value, e.name, false);
               }
            }
            catch (Throwable e)
            {
               tool.getHud().showError(e);
            }
         }
      };
      tool.getHud().openFile(loadGraph, filters, (Predicate) (module.getProject().getBundle().useJson() ? filters.get(0) : filters.get(1)), false);
   }
   
   //
   // Action material
   //
   
   public final void addMaterial(final String id, final IAnswer<Void> preSaveNotifier, final IAnswer<MaterialInRepo> callback)
   {
      // Without an id a default name is proposed; the panel checks for collisions.
      String FUIdId = id == null ? "material-1" : id;
      NewAssetPanel.show(module, FUIdId, true, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            // A preSaveNotifier replaces the onModify call, so the caller records the change
            // itself.
            if (preSaveNotifier != null)
            {
               preSaveNotifier.onValid(null);
            }
            else
            {
               module.onModify();
            }
            
            MaterialInRepo materialGroup = module.getProject().getAssetRepository().commitMaterial(name);
            // A callback receives the new material instead of the tree selecting it.
            if (callback != null)
            {
               callback.onValid(materialGroup);
            }
            else
            {
               screenController.treeSelectMaterial(materialGroup);
            }
         }
         
         @Override
         public void onCancel()
         {
            // On cancel the notifier is told first, then either the callback is cancelled or,
            // without one, the abort dialog is shown.
            if (preSaveNotifier != null)
            {
               preSaveNotifier.onCancel();
            }
            
            if (callback != null)
            {
               callback.onCancel();
            }
            else
            {
               tool.getHud().showDialog(Dialog.abord);
            }
         }
      }, MaterialInRepo.class);
   }
   
   public final void renameMaterial(MaterialInRepo materialGroup, String name)
   {
      // Renames directly on the caller's thread, moving from the material's current id to the new
      // name.
      module.onModify();
      
      final Project project = module.getProject();
      project.getAssetRepository().moveMaterial(name, materialGroup.getID());
   }
   
   public final void removeMaterial(final MaterialInRepo materialGroup)
   {
      // Clears the inspector before the queued confirmations; declining either one returns false
      // without the abort dialog.
      screenController.inspectMaterial(null, false);
      
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!dialogs.askBlocking(WorldEditorTxt.removeMaterial, materialGroup)) return false;
            // The second confirmation lists what depends on the material.
            if (!dialogs.askBlocking(WorldEditorTxt.materialUsedBy, assetRepository.getMaterialDependencies(materialGroup))) return false;
            
            module.onModify();
            return assetRepository.removeMaterial(materialGroup);
         }
      });
   }

   //
   // Action mat graph
   //
   
   public final void addMaterialGraph()
   {
      MaterialGraph r = new MaterialGraph();
      // A new empty material graph is offered under a default name with the collision check on.
      addMaterialGraph(r, "materialgraph-1", true);
   }
   
   private void addMaterialGraph(final MaterialGraph materialGraph, String id, boolean checkCollision)
   {
      askForMaterialGraphName(id, checkCollision, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            // Selects the repository entry returned by the commit rather than the graph object
            // itself.
            MaterialGraphInRepo graphGroup = module.getProject().getAssetRepository().commitOrUpdateMaterialGraph(name, materialGraph);
            screenController.treeSelectMaterialGraph(graphGroup);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void renameMaterialGraph(final MaterialGraphInRepo graphGroup)
   {
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      // The graph's id is read before the panel opens and used for the move and the settings
      // migration.
      final String id = graphGroup.getID();
      
      askForMaterialGraphName(id, true, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            
            assetRepository.moveMaterialGraph(name, id);
            
            Settings settings = module.getSettings();
            // Moves the editor config from the old id to the new name and clears the old key, as
            // for anim graphs.
            GraphConfig p = settings.getMaterialGraphConfig(id);
            if (p != null)
            {
               settings.setMaterialGraphConfig(name, p);
               settings.setMaterialGraphConfig(id, null);
            }
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void updateMaterialGraph(MaterialGraphInRepo graphGroup, GraphConfig config)
   {
      // Writes the group's current graph under its id and stores the editor config under the same
      // id.
      module.getProject().getAssetRepository().commitOrUpdateMaterialGraph(graphGroup.getID(), graphGroup.getMaterialGraph());
      
      module.getSettings().setMaterialGraphConfig(graphGroup.getID(), config);
   }
   
   private void askForMaterialGraphName(String id, boolean checkCollision, final IAnswer<String> callback)
   {
      NewAssetPanel.show(module, id, checkCollision, new IAnswer<String>()
      {
         @Override
         public void onValid(String r)
         {
            callback.onValid(r);
         }
         @Override
         public void onCancel()
         {
            callback.onCancel();
         }
      }, MaterialGraphInRepo.class);
   }
   
   public final void removeMaterialGraph(final MaterialGraphInRepo graphGroup)
   {
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      final String id = graphGroup.getID();
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!dialogs.askBlocking(WorldEditorTxt.removeMaterialGraph, graphGroup)) return false;
            // The second confirmation lists the materials that depend on this graph.
            if (!dialogs.askBlocking(WorldEditorTxt.removeMaterial, assetRepository.getMaterialGraphDependencies(graphGroup))) return false;
            
            module.onModify();
            boolean deleted = assetRepository.removeMaterialGraph(id);
            
            module.getSettings().setMaterialGraphConfig(id, null);
            
            return deleted;
         }
      });
   }
   
   public final void exportMaterialGraph(final MaterialGraphInRepo graphGroup)
   {
      final Array filters = ixledex.tool.ui.matgrapheditor.GraphPanel.getMaterialGraphFilters(false);
      Hud.SaveFile saveGraph = new Hud.SaveFile(new IAnswer<File>()
      {
         @Override
         public void onValid(File output)
         {
            Stream stream = new Stream(output.getAbsolutePath());
            
            // Uses the group's id, falling back to the file name with its format suffix removed,
            // e.g. stone.material.json becomes stone.
            String id = graphGroup.getID();
            if (id == null)
            {
               id = output.getName();
               
               // remove format
               if (id.endsWith("material.xml")) id = id.substring(0, id.length() - 12 - 1);
               else if (id.endsWith("material.json")) id = id.substring(0, id.length() - 13 - 1);
            }
            
            MaterialGraphLibraryIO graphLibraryIO = new MaterialGraphLibraryIO(id);
            graphLibraryIO.add(new XmlEntry<MaterialGraph>(id, graphGroup.getMaterialGraph()));
            try
            {
               graphLibraryIO.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
               tool.getLogger().pushLog(WorldEditorTxt.exportSuccessfull);
            }
            catch (Throwable e)
            {
               tool.getHud().showError(e);
            }
         }
      }, null, filters, (Predicate) (module.getProject().getBundle().useJson() ? filters.get(0) : filters.get(1)));
      tool.getHud().saveFileDialog(saveGraph);
   }
   
   public final void importMaterialGraph()
   {
      final Array filters = ixledex.tool.ui.matgrapheditor.GraphPanel.getMaterialGraphFilters(true);
      IAnswer<File> loadGraph = new IAnswer<File>()
      {
         @Override
         public void onValid(File input)
         {
            Stream stream = new Stream(input.getAbsolutePath());
            
            try
            {
               MaterialGraphLibraryIO graphLibraryIO = MaterialGraphLibraryIO.read(stream);
               for (XmlEntry<?> e : graphLibraryIO.getEntries())
               {
                  // Each entry in the file goes through its own name panel with the collision
                  // check off.
                  addMaterialGraph((MaterialGraph) e.value, e.name, false);
               }
            }
            catch (Throwable e)
            {
               tool.getHud().showError(e);
            }
         }
      };
      tool.getHud().openFile(loadGraph, filters, (Predicate) (module.getProject().getBundle().useJson() ? filters.get(0) : filters.get(1)), false);
   }
   
   //
   // Action spline
   //
   
   public final void addSpline(Spline spline)
   {
      // Proposes a default name for the given spline with the collision check on.
      addSpline(spline, "spline-1", true);
   }
   
   private void addSpline(final Spline spline, String id, boolean checkCollision)
   {
      NewAssetPanel.show(module, id, checkCollision, new IAnswer<String>()
      {
         @Override
         public void onValid(String name)
         {
            module.onModify();
            
            // The spline is committed under the confirmed name and then selected in the tree.
            module.getProject().getAssetRepository().commitOrUpdateSpline(name, spline);
            screenController.treeSelectSpline(spline);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      }, Spline.class);
   }
   
   public final void removeSpline(final Spline spline)
   {
      // Clears the spline inspector before the id lookup and the queued confirmation.
      screenController.inspectSpline(null, false, false);
      
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      final String id = assetRepository.getSplineID(spline);
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!dialogs.askBlocking(WorldEditorTxt.removeSpline, new AssetNode<Spline>(id, spline)))
            {
               return false;
            }
            
            module.onModify();
            return assetRepository.removeSpline(id);
         }
      });
   }
   
   public final void exportSpline(final Spline spline)
   {
      final Array filters = SplineEditor.getSplineFilters();
      
      Hud.SaveFile saveGraph = new Hud.SaveFile(new IAnswer<File>()
      {
         @Override
         public void onValid(File output)
         {
            Stream stream = new Stream(output.getAbsolutePath());
            
            // Uses the spline's repository id, falling back to the file name without its suffix,
            // e.g. path.spline.xml becomes path.
            String id = module.getProject().getAssetRepository().getSplineID(spline);
            if (id == null)
            {
               id = output.getName();
               
               // remove format
               if (id.endsWith("spline.xml")) id = id.substring(0, id.length() - 10 - 1);
               else if (id.endsWith("spline.json")) id = id.substring(0, id.length() - 11 - 1);
            }
            
            SplineLibraryIO splineLibraryIO = new SplineLibraryIO(id);
            splineLibraryIO.add(new XmlEntry<Spline>(id, spline));
            try
            {
               splineLibraryIO.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
               tool.getLogger().pushLog(WorldEditorTxt.exportSuccessfull);
            }
            catch (Throwable e)
            {
               tool.getHud().showError(e);
            }
         }
      }, null, filters, (Predicate) (module.getProject().getBundle().useJson() ? filters.get(0) : filters.get(1)));
      tool.getHud().saveFileDialog(saveGraph);
   }
   
   public final void importSpline()
   {
      final Array filters = SplineEditor.getSplineFilters();
      
      IAnswer<File> loadGraph = new IAnswer<File>()
      {
         @Override
         public void onValid(File input)
         {
            Stream stream = new Stream(input.getAbsolutePath());
            
            try
            {
               // Each spline read from the file is offered through its own name panel with the
               // collision check off.
               SplineLibraryIO splineLibraryIO = SplineLibraryIO.read(stream);
               for (XmlEntry<?> e : splineLibraryIO.getEntries())
               {
                  addSpline((Spline) e.value, e.name, false);
               }
            }
            catch (Throwable e)
            {
               tool.getHud().showError(e);
            }
         }
      };
      tool.getHud().openFile(loadGraph, filters, (Predicate) (module.getProject().getBundle().useJson() ? filters.get(0) : filters.get(1)), false);
   }
   
   //
   // Action spline points
   //
   
   public final void removeControlPointConfirm(ControlPoint point, final IAnswer<Void> answer)
   {
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // Only asks; the answer's onValid or onCancel tells the caller whether to remove the
            // point, and nothing is removed here.
            if (!tool.getHud().askBlocking(TTxt.removeConfirmControlPoint))
            {
               answer.onCancel();
               return false;
            }
            
            answer.onValid(null);
            return true;
         }
      });
   }
   
   public final void removeControlPoints(final Spline spline, final Array<ControlPoint> points)
   {
      final AssetRepository assetRepository = module.getProject().getAssetRepository();
      // The spline id is captured before queuing and used to commit the whole spline after the
      // points are removed.
      final String id = assetRepository.getSplineID(spline);
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!tool.getHud().askBlocking(TTxt.removeConfirmControlPoint))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            module.onModify();
            
            KeyFrame<ControlPoint> controlPoints = spline.getControlPoints();
            for (ControlPoint point : points)
            {
               // The index is looked up again for each point, so earlier removals shifting
               // positions do not matter, e.g. removing a and c from a, b, c removes index 0 then
               // index 1; points no longer found are skipped.
               int i = spline.indexOf(point);
               if (i < 0) continue;
               controlPoints.removeIndex(i);
            }
            assetRepository.commitOrUpdateSpline(id, spline);
            return true;
         }
      });
   }
   
   //
   // GameObject bank actions
   //
   
   /**
    * Ground GameObject
    */
   public void addGameObjectInBank()
   {
      // Adds a bank root gameObject with no post-step.
      addGameObjectInBank(null);
   }
   
   private void addGameObjectInBank(final IAnswer<GameObjectAsset> postApply)
   {
      NewAssetPanel.show(module, "gameObject-1", true, new IAnswer<String>()
      {
         @Override
         public void onValid(String id)
         {
            module.onModify();
            
            // The new gameObject has no parent, so once committed it is a root in the repository's
            // bank.
            GameObjectAsset asset = new GameObjectAsset();
            asset.setName(id);
            
            if (postApply != null)
            {
               postApply.onValid(asset);
            }
            
            // save gameObject after component have fill gameObject
            module.getProject().getAssetRepository().commitOrUpdateGameObject(asset);
            
            screenController.treeSelectGameObject(asset);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      }, GameObjectAsset.class);
   }
   
   public void addGameObjectBankChild(final GameObjectAsset parent)
   {
      addGameObjectBankChild(parent, null);
   }
   
   private void addGameObjectBankChild(final GameObjectAsset parent, final IAnswer<GameObjectAsset> postApply)
   {
      // The edit level must be the bank level; assertLevelBank throws IllegalStateException
      // otherwise, before any panel is shown.
      final Level level = module.getEditLevel();
      assertLevelBank(level.get());
      
      NewAssetPanel2.show(module, "subGameObject-1", true, new IAnswer<String>()
      {
         @Override
         public void onValid(String id)
         {
            if (parent != null)
            {
               // The parent must still belong to the edit level when the name is confirmed.
               assertGameObjectLevel(level.get(), parent);
            }
            
            module.onModify();
            
            GameObjectAsset asset = new GameObjectAsset();
            asset.setName(id);
            level.addGameObject(parent, asset);
            
            if (postApply != null)
            {
               postApply.onValid(asset);
            }
            
            // merge with levels valid extend
            module.getNotifier().syncGameObject(asset, IAssetListener.SyncEvent.add);
            syncGameObjectBankGameObjectAdd(parent, asset);
            Level gameObjectLevel = module.getLevel();
            if (gameObjectLevel != null)
            {
               for (GameObjectAsset levelGameObject : gameObjectLevel.get().getGameObjectFromExtend(parent))
               {
                  module.getNotifier().syncGameObject(levelGameObject, IAssetListener.SyncEvent.refresh);
               }
            }
            
            // select new gameObject
            screenController.treeSelectGameObject(asset);
         }

         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      }, id ->
      {
         // valid when not a path and not already used by a child
         if (id.contains("/") || id.contains("\\")) return false;
         if (parent != null)
         {
            for (GameObjectAsset child : parent.getChilds())
            {
               if (child.getName().equals(id)) return false;
            }
         }
         return true;
      });
   }
   
   /** Creates a level gameObject extending the given bank gameObject. */
   public void instanciateGameObjectFromBank(final GameObjectAsset groundGameObject)
   {
      // The argument must be a bank gameObject; a level gameObject is created in the current or a
      // new level and, once created, made to extend it.
      assertGameObjectBank(groundGameObject);
      
      addGameObject(autoCreateLevel(), null, null, new IAnswer<GameObjectAsset>()
      {
         @Override
         public void onValid(GameObjectAsset gameObject)
         {
            setGameObjectExtend_T(gameObject, groundGameObject);
         }
      });
   }
   
   public void syncGameObjectBankOnChange(GameObjectAsset gameObject)
   {
      // Only gameObjects of the current level whose extend is this exact object, compared by
      // identity, are reinitialised.
      assertGameObjectBank(gameObject);
      
      Level level = module.getLevel();
      if (level != null)
      {
         for (GameObjectAsset levelGameObject : level.get().getGameObjects(null))
         {
            GameObjectAsset g = levelGameObject.getExtend();
            if (g == gameObject)
            {
               level.reinitGameObject(levelGameObject, true);
            }
         }
      }
   }
   
   private void syncGameObjectBankGameObjectAdd(GameObjectAsset parentRoot, GameObjectAsset addGameObject)
   {
      assertGameObjectBank(parentRoot);
      assertGameObjectBank(addGameObject);
      
      // The addition is applied to every level, not only the current one.
      for (LevelAsset level : module.getLevels())
      {
         level.syncGameObjectExtend(parentRoot, addGameObject, true);
      }
   }
   
   private void syncGameObjectBankMove(GameObjectAsset newGameObjectParent, GameObjectAsset gameObjectNewLocation)
   {
      assertGameObjectBank(newGameObjectParent);
      assertGameObjectBank(gameObjectNewLocation);
      
      // The move is applied to every level's extending gameObjects.
      for (LevelAsset level : module.getLevels())
      {
         level.syncGameObjectExtendMove(newGameObjectParent, gameObjectNewLocation);
      }
   }
   
   public final void editGameObjectBankParent(final GameObjectAsset gameObject)
   {
      // ensure valid
      Level l = module.getEditLevel();
      assertLevelBank(l.get());
      assertGameObjectLevel(l.get(), gameObject);
      final Level level = l;
      
      NewGameObjectPanel.editGameObject(module, level, gameObject, new IAnswer<NewGameObjectPanel.GameObjectSettings>()
      {
         @Override
         public void onValid(NewGameObjectPanel.GameObjectSettings r)
         {
            module.onModify();
            
            level.setGameObjectParent(gameObject, r.parent);
            
            module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.move);
            
            // merge with levels valid extend
            final GameObjectAsset rootGameObject = GameObjectAsset.getGameObjectRoot(gameObject);
            syncGameObjectBankMove(rootGameObject, gameObject);
            Level currentLevel = module.getLevel();
            if (currentLevel != null)
            {
               for (GameObjectAsset levelGameObject : currentLevel.get().getGameObjectFromExtend(rootGameObject))
               {
                  module.getNotifier().syncGameObject(levelGameObject, IAssetListener.SyncEvent.refresh);
               }
            }
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public void removeGameObjectFromBank(final GameObjectAsset groundGameObject)
   {
      // The bank check runs on the caller's thread; the confirmation and removal run later on the
      // action queue.
      assertGameObjectBank(groundGameObject);
      
      // warn dependency
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // The confirmation lists only roots of everything that would go, across the bank and
            // all levels.
            if (!dialogs.askBlocking(WorldEditorTxt.removeGameObject, removeGameObjectBankList_T(groundGameObject)))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            module.onModify();
            
            removeGameObjectBank_T(groundGameObject);
            return true;
         }
      });
   }
   
   /**
    * Builds the list shown before a bank removal: the gameObject, its bank dependents, and their
    * level dependents in every level, reduced to roots.
    */
   private HashSet<GameObjectAsset> removeGameObjectBankList_T(GameObjectAsset groundGameObject)
   {
      assertGameObjectBank(groundGameObject);
      AssetRepository assetRepository = module.getProject().getAssetRepository();

      // retrieve dependency
      final HashSet<GameObjectAsset> groundDeps = new HashSet<GameObjectAsset>();
      groundDeps.add(groundGameObject);
      groundDeps.addAll(assetRepository.getGameObjectDependents(groundGameObject));
      
      HashSet<GameObjectAsset> all = new HashSet<GameObjectAsset>();
      for (LevelAsset l : module.getLevels())
      {
         for (GameObjectAsset gameObject : groundDeps)
         {
            all.addAll(l.getDependencies(gameObject));
         }
      }
      all.addAll(groundDeps);
      
      return keepGameObjectRoots(all);
   }
   
   /**
    * Per level, the dependents are reduced to roots and only those roots are removed, since the
    * rest sit beneath them in the set.
    */
   private void removeGameObjectBank_T(GameObjectAsset groundGameObject)
   {
      assertGameObjectBank(groundGameObject);
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      
      Array<GameObjectAsset> destroyable = new Array<GameObjectAsset>();
      
      // retrieve dependency
      final HashSet<GameObjectAsset> groundDeps = new HashSet<GameObjectAsset>();
      groundDeps.add(groundGameObject);
      groundDeps.addAll(assetRepository.getGameObjectDependents(groundGameObject));
      
      // remove gameObjects from level or children of level gameObject
      for (LevelAsset l : module.getLevels()) // remove from level
      {
         HashSet<GameObjectAsset> all = new HashSet<GameObjectAsset>();
         for (GameObjectAsset gameObject : groundDeps)
         {
            all.addAll(l.getDependencies(gameObject));
         }
         
         HashSet<GameObjectAsset> keep = keepGameObjectRoots(all);
         for (GameObjectAsset gameObject : keep)
         {
            l.removeGameObject(gameObject);
         }
         
         destroyable.addAll(keep);
      }
      
      // remove gameObjects in bank or children of bank gameObject
      for (GameObjectAsset gameObject : groundDeps)
      {
         // Bank gameObjects are not reduced to roots: a root is removed from the repository and
         // any other is detached from its parent.
         destroyable.add(gameObject);
         GameObjectAsset parent = gameObject.getParent();
         if (parent == null)
         {
            assetRepository.removeGameObject(gameObject);
            continue;
         }
         parent.removeChild(gameObject);
      }
      
      // notify
      destroyAfterRemoveGameObject_T(destroyable);
   }
   
   //
   // Level gameObject Actions
   //

   private boolean isLevelBank(LevelAsset level)
   {
      // Any level not among module.getLevels, compared by identity, counts as the bank level.
      for (LevelAsset l : module.getLevels())
      {
         if (l == level) return false;
      }
      return true;
   }
   
   private void assertLevelBank(LevelAsset level)
   {
      // Throws IllegalStateException when the level is one of module's listed levels.
      if (!isLevelBank(level)) throw new IllegalStateException();
   }
   
   /**
    * Create gameObject
    * Or create sub gameObject for gameObject bank
    */
   public final void addGameObject(Level level, GameObjectAsset parent, String nameHint)
   {
      // Adds without a post-step; on the bank level this becomes a bank child of parent.
      addGameObject(level, parent, nameHint, null);
   }
   
   public final void addGameObjectWithModel(ModelInRepo model)
   {
      // A level is created when none is current; the model component is added once the gameObject
      // exists and before listeners are notified.
      Level level = autoCreateLevel();
      
      addGameObject(level, null, null, new IAnswer<GameObjectAsset>()
      {
         @Override
         public void onValid(GameObjectAsset gameObject)
         {
            ComponentFactory.createModelComponent(module, gameObject, model);
         }
      });
   }
   
   /**
    * Internal method of add and duplicate gameObject
    */
   private void addGameObject(final Level level, GameObjectAsset parent, final String nameHint, final IAnswer<GameObjectAsset> afterPositionSetIntern)
   {
      // On the bank level the request becomes a bank child creation, ignoring the level and name
      // hint.
      if (isLevelBank(level.get()))
      {
         addGameObjectBankChild(parent, afterPositionSetIntern);
         return;
      }
      
      NewGameObjectPanel.GameObjectSettings r = new NewGameObjectPanel.GameObjectSettings(parent, nameHint);
      NewGameObjectPanel.newGameObject(module, level, r, new IAnswer<NewGameObjectPanel.GameObjectSettings>()
      {
         @Override
         public void onValid(NewGameObjectPanel.GameObjectSettings r)
         {
            if (r.parent != null)
            {
               assertGameObjectLevel(level.get(), r.parent);
            }
            
            module.onModify();
            
            GameObjectAsset asset = new GameObjectAsset();
            asset.setName(r.name);
            // The post-step runs after the gameObject is in the level but before the add
            // notification, so listeners see the finished gameObject.
            level.addGameObject(r.parent, asset);
            
            if (afterPositionSetIntern != null)
            {
               afterPositionSetIntern.onValid(asset);
            }
            
            module.getNotifier().syncGameObject(asset, IAssetListener.SyncEvent.add);
            
            // order editor reload
            screenController.exitToEditor();
            
            // select new gameObject
            screenController.treeSelectGameObject(asset);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void duplicateGameObject(final Level level, final GameObjectAsset gameObject)
   {
      // Instanced gameObjects cannot be duplicated; the original must belong to the given level.
      if (gameObject.isInstanced())
      {
         tool.getHud().showDialog(Dialog.notSupported);
         return;
      }
      
      assertGameObjectLevel(level.get(), gameObject);
      
      addGameObject(level, gameObject.getParent(), null, new IAnswer<GameObjectAsset>()
      {
         @Override
         public void onValid(GameObjectAsset newGameObject)
         {
            // After copying the original into the new gameObject, it is removed and re-added under
            // the same parent so it ends up last among its siblings, then its components are
            // initialised with the level's sandbox.
            LevelActions.duplicateGameObject(module, newGameObject, gameObject, level);
            
            // move gameObject on tree at the end
            GameObjectAsset newParent = newGameObject.getParent();
            level.removeGameObject(newGameObject);
            level.addGameObject(newParent, newGameObject);
            
            LevelActions.initGameObjectComponents(module, newGameObject, level.getSandbox());
         }
      });
   }
   
   public final void convertToGameObjectBank(final Level level, final GameObjectAsset gameObject)
   {
      // Instanced gameObjects cannot be converted; the source must belong to the given level.
      if (gameObject.isInstanced())
      {
         tool.getHud().showDialog(Dialog.notSupported);
         return;
      }
      
      assertGameObjectLevel(level.get(), gameObject);
      
      addGameObjectInBank(new IAnswer<GameObjectAsset>()
      {
         @Override
         public void onValid(GameObjectAsset newGameObject)
         {
            // create as a ground gameObject
            LevelActions.duplicateGameObject(module, newGameObject, gameObject, null);
            // as in setGameObjectExtend_T: the runtime gameObject is rebuilt from the new extend
            Level.destroy(gameObject);
            level.get().setGameObjectExtend(gameObject, newGameObject);
            level.initGameObject(gameObject);
         }
      });
   }
   
   public final void renameGameObject(ChangeTracker changeTracker, final GameObjectAsset gameObject, final String name)
   {
      // Only a bank gameObject that is its own root is renamed through the repository; all others
      // are renamed in place and notified as moved.
      final boolean moveLevelBank = isGameObjectBank(gameObject) && GameObjectAsset.getGameObjectRoot(gameObject) == gameObject;
      
      // The change is recorded on the given tracker, not through module.onModify.
      changeTracker.onChange();
      
      if (moveLevelBank)
      {
         Project project = module.getProject();
         project.getAssetRepository().moveGameObject(gameObject, name);
      }
      else
      {
         gameObject.setName(name);
         module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.move);
      }
   }
   
   public final void editGameObjectParent(final Level level, final GameObjectAsset gameObject)
   {
      // On the bank level the request goes to the bank reparenting flow, which checks the edit
      // level.
      if (isLevelBank(level.get()))
      {
         editGameObjectBankParent(gameObject);
         return;
      }
      
      assertGameObjectLevel(level.get(), gameObject);
      
      NewGameObjectPanel.editGameObject(module, level, gameObject, new IAnswer<NewGameObjectPanel.GameObjectSettings>()
      {
         @Override
         public void onValid(NewGameObjectPanel.GameObjectSettings r)
         {
            module.onModify();
            // Reparents inside the level and notifies a move for that one gameObject.
            level.setGameObjectParent(gameObject, r.parent);
            module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.move);
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void editGameObjectParent(final Level level, final Array<GameObjectAsset> gameObjects)
   {
      // All gameObjects are checked before the panel opens; on confirmation all are reparented
      // first and notified afterwards, so listeners see the final tree.
      for (GameObjectAsset gameObject : gameObjects)
      {
         assertGameObjectLevel(level.get(), gameObject);
      }
      
      NewGameObjectPanel.editGameObjects(module, level, gameObjects, new IAnswer<NewGameObjectPanel.GameObjectSettings>()
      {
         @Override
         public void onValid(NewGameObjectPanel.GameObjectSettings r)
         {
            module.onModify();
            for (GameObjectAsset gameObject : gameObjects)
            {
               level.setGameObjectParent(gameObject, r.parent);
            }
            for (GameObjectAsset gameObject : gameObjects)
            {
               module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.move);
            }
         }
         
         @Override
         public void onCancel()
         {
            tool.getHud().showDialog(Dialog.abord);
         }
      });
   }
   
   public final void setGameObjectExtend(GameObjectAsset gameObject, GameObjectAsset gameObjectBank, boolean nextUndoable)
   {
      // Does nothing when the extend is already that object; nextUndoable decides whether a
      // modification is recorded.
      if (gameObject.getExtend() == gameObjectBank) return;
      
      if (nextUndoable) module.onModify();
      
      setGameObjectExtend_T(gameObject, gameObjectBank);
   }
   
   private void setGameObjectExtend_T(GameObjectAsset gameObject, GameObjectAsset groundGameObject)
   {
      // Works on module's current level, not a passed one; a null groundGameObject skips the bank
      // check and clears the extend.
      Level level = module.getLevel();
      
      assertGameObjectLevel(level.get(), gameObject);
      if (groundGameObject != null)
      {
         assertGameObjectBank(groundGameObject);
      }
      
      // destroy gameObject
      Level.destroy(gameObject);
      
      // set
      level.get().setGameObjectExtend(gameObject, groundGameObject);
      
      // re-init gameObject using ground gameObject components
      level.initGameObject(gameObject);
      
      // resync gameObject
      module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.refresh);
   }
   
   public final void revertGameObjectExtendToDefault(GameObjectAsset gameObject, boolean nextUndoable)
   {
      // Throws IllegalStateException for bank gameObjects, gameObjects with no extend and
      // instanced ones.
      if (isGameObjectBank(gameObject) || gameObject.getExtend() == null || gameObject.isInstanced()) throw new IllegalStateException();
      
      if (nextUndoable) module.onModify();
      
      Level level = module.getLevel();
      
      // destroy gameObject
      Level.destroy(gameObject);
      
      // set
      level.get().revertGameObjectExtendToDefault(gameObject);
      
      // re-init gameObject using ground gameObject components
      level.initGameObject(gameObject);
      
      // resync gameObject
      module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.refresh);
   }
   
   public final void removeGameObject(LevelAsset level, GameObjectAsset gameObject)
   {
      // Bank gameObjects use the bank removal flow with its own dialog; level ones are wrapped in
      // a one-element array.
      if (isLevelBank(level)) // dedicated dialogs
      {
         removeGameObjectFromBank(gameObject);
         return;
      }
      
      Array<GameObjectAsset> tmp = new Array<GameObjectAsset>();
      tmp.add(gameObject);
      removeGameObjects(level, tmp);
   }
   
   public final void removeGameObjects(final LevelAsset level, final Array<GameObjectAsset> gameObjects)
   {
      // On the bank level each gameObject is removed through the bank flow, each queueing its own
      // confirmation.
      if (isLevelBank(level))
      {
         for (GameObjectAsset gameObject : gameObjects)
         {
            removeGameObject(level, gameObject);
         }
         return;
      }
      
      // Membership is checked on the caller's thread, so an invalid gameObject throws before
      // anything is queued.
      for (GameObjectAsset gameObject : gameObjects)
      {
         assertGameObjectLevel(level, gameObject);
      }
      
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            // The confirmation returns the roots of the gameObjects and their dependents, or null
            // when declined.
            HashSet<GameObjectAsset> all = removeGameObjectsConfirm_T(level, gameObjects, true);
            if (all == null)
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }
            
            module.onModify();
            removeGameObject_T(level, all);
            return true;
         }
      });
   }
   
   /** return all gameObject found or null if abord */
   private HashSet<GameObjectAsset> removeGameObjectsConfirm_T(LevelAsset level, final Array<GameObjectAsset> rootGameObjects, boolean confirm)
   {
      for (GameObjectAsset gameObject : rootGameObjects)
      {
         assertGameObjectLevel(level, gameObject);
      }
      
      // Starts from the given gameObjects, adds every level dependent of each, and keeps only
      // roots; with confirm false the roots are returned without a dialog.
      HashSet<GameObjectAsset> all = new HashSet<GameObjectAsset>(rootGameObjects);
      for (GameObjectAsset rootGameObject : rootGameObjects)
      {
         HashSet<GameObjectAsset> dependencies = level.getDependencies(rootGameObject);
         all.addAll(dependencies);
      }

      HashSet<GameObjectAsset> tmp = keepGameObjectRoots(all);
      
      boolean confirmed = !confirm ? true : dialogs.askBlocking(WorldEditorTxt.removeGameObject, tmp);

      return confirmed ? tmp : null;
   }

   private HashSet<GameObjectAsset> keepGameObjectRoots(HashSet<GameObjectAsset> all)
   // keep only the gameObjects without an ancestor in the set
   {
      // Copies the set to an array and clears it, then adds back each member for which
      // Trees.isParentOf reports no other member as its parent, e.g. A, B, C with A the parent of
      // B becomes A, C; the same set is returned.
      GameObjectAsset[] tmpArray = new GameObjectAsset[all.size()];
      all.toArray(tmpArray);
      all.clear();
      for (int i0 = 0, n0 = tmpArray.length; i0 < n0; i0++)
      {
         GameObjectAsset g0 = tmpArray[i0];
         boolean add = true;
         for (int i1 = 0, n1 = tmpArray.length; i1 < n1; i1++)
         {
            if (i0 == i1) continue;
            GameObjectAsset g1 = tmpArray[i1];
            if (Trees.isParentOf(g1, g0))
            {
               add = false;
               break;
            }
         }
         if (add) all.add(g0);
      }
      return all;
   }
   
   private void removeGameObject_T(LevelAsset level, HashSet<GameObjectAsset> all)
   {
      // Every gameObject is checked before any is removed, so a failing check leaves the level
      // untouched.
      for (GameObjectAsset gameObject : all)
      {
         assertGameObjectLevel(level, gameObject);
      }
      
      Array<GameObjectAsset> removed = new Array<GameObjectAsset>();
      for (GameObjectAsset gameObject : all)
      {
         level.removeGameObject(gameObject);
      }
      removed.addAll(all);
      
      destroyAfterRemoveGameObject_T(removed);
   }
   
   private void destroyAfterRemoveGameObject_T(final Array<GameObjectAsset> removed)
   {
      // All gameObjects are notified as removed before any is destroyed, so listeners still see
      // intact objects during the notifications.
      for (GameObjectAsset gameObject : removed)
      {
         module.getNotifier().syncGameObject(gameObject, IAssetListener.SyncEvent.remove);
      }
      
      for (GameObjectAsset gameObject : removed)
      {
         Level.destroy(gameObject);
      }
   }
   
   private void removeGameObjectsFromModelId_T(ModelInRepo modelGroup)
   {
      // Records one modification, then removes bank gameObjects using the model together with
      // their dependents in every level.
      module.onModify();
      for (GameObjectAsset ground : getGameObjectsBankFromModelId_T(modelGroup))
      {
         removeGameObjectBank_T(ground);
      }
      
      // The level map is built after the bank removals, so it only holds level gameObjects still
      // present; they are removed without a dialog.
      for (Map.Entry<LevelAsset, HashSet<GameObjectAsset>> levelEntry : getGameObjectsFromModelId_T(modelGroup).entrySet())
      {
         LevelAsset l = levelEntry.getKey();
         Array<GameObjectAsset> tmp = new Array<GameObjectAsset>();
         tmp.addAll(levelEntry.getValue());
         removeGameObject_T(l, removeGameObjectsConfirm_T(l, tmp, false));
      }
   }

   private HashSet<GameObjectAsset> getGameObjectsBankFromModelId_T(ModelInRepo modelGroup)
   {
      AssetRepository assetRepository = module.getProject().getAssetRepository();
      
      Array<GameObjectAsset> tmp = new Array<GameObjectAsset>();
      // Checks every bank gameObject the repository lists for a dependency on the model.
      tmp.addAll(Arrays.asList(assetRepository.getGameObjects()));
      return LevelAsset.getModelDependencies(modelGroup, tmp);
   }
   
   private HashMap<LevelAsset, HashSet<GameObjectAsset>> getGameObjectsFromModelId_T(ModelInRepo modelGroup)
   {
      HashMap<LevelAsset, HashSet<GameObjectAsset>> dependencies = new HashMap<>();
      for (LevelAsset level : module.getLevels())
      {
         // Only levels with at least one dependent gameObject get an entry in the map.
         HashSet<GameObjectAsset> dep = level.getModelDependencies(modelGroup);

         if (!dep.isEmpty())
         {
            dependencies.put(level, dep);
         }
      }
      return dependencies;
   }
   
   /** Selects the gameObjects of the current level that use one of the given models. */
   public final void selectGameObjectFromModel(Array<ModelInRepo> models)
   {
      // Works on the current level only; a gameObject with no model id is skipped, and an empty
      // result leaves the selection unchanged.
      Level level = module.getLevel();
      if (level == null) return;
      
      Array<GameObjectAsset> gameObjectSelectionFromModel = new Array<GameObjectAsset>();
      for (GameObjectAsset gameObject : level.get().getGameObjects(null))
      {
         String modelId = gameObject.getModelId();
         if (modelId == null) continue;

         for (ModelInRepo m : models)
         {
            if (m.getID().equals(modelId))
            {
               gameObjectSelectionFromModel.add(gameObject);
            }
         }
      }
      
      if (!gameObjectSelectionFromModel.isEmpty())
      {
         editor.getLevelSelection().selectGameObjects(gameObjectSelectionFromModel);
      }
   }
   
   public final void reloadGameObjectForModel(ModelInRepo modelGroup)
   {
      // reload for each level
      onModelMoved_T(modelGroup, modelGroup);
   }
   
   public final void centerView(GameObjectAsset gameObject)
   {
      // Fits the current camera to the bounds of the gameObject.
      editor.getCurrentCameraManager().fitTo(new GameObjectBoundable(gameObject));
   }
   
   public void renderGameObjectBoundingVolume(boolean draw)
   {
      // Applies to gameObjects of the current level that have a model; without a current level
      // nothing changes.
      Level level = module.getLevel();
      if (level == null) return;
      
      for (GameObjectAsset gameObject : level.get().getGameObjects(null))
      {
         ModelInstance gameObjectModel = gameObject.getGameObjectModel();
         if (gameObjectModel == null) continue;
         
         gameObjectModel.getModel().setDrawBoundingVolume(draw);
      }
   }

   public final boolean isGameObjectLevel(GameObjectAsset groundGameObject)
   {
      // True when any of module's listed levels contains the gameObject.
      for (LevelAsset l : module.getLevels())
      {
         if (l.containsGameObject(groundGameObject)) return true;
      }
      return false;
   }
   
   public final void assertGameObjectLevel(GameObjectAsset groundGameObject)
   {
      if (!isGameObjectLevel(groundGameObject)) throw new IllegalStateException();
   }
   
   /**
    * Checks membership of one given level only and throws IllegalStateException when absent.
    */
   private static void assertGameObjectLevel(LevelAsset level, GameObjectAsset groundGameObject)
   {
      if (!level.containsGameObject(groundGameObject)) throw new IllegalStateException();
   }

   public final boolean isGameObjectBank(GameObjectAsset groundGameObject)
   {
      // Looks up the gameObject's root in the repository, so children of bank roots count as bank
      // too.
      return module.getProject().getAssetRepository().containsGameObject(GameObjectAsset.getGameObjectRoot(groundGameObject));
   }
   
   public final void assertGameObjectBank(GameObjectAsset groundGameObject)
   {
      if (!isGameObjectBank(groundGameObject)) throw new IllegalStateException();
   }
   
   //
   // History
   //

   public final void clearHistory()
   {
      final Project project = module.getProject();
      if (project == null) return;
      
      // Same flow as saving: a confirmation, then a wait that can be cancelled, after which
      // deletion can no longer be interrupted and is skipped if the wait was cancelled.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!tool.getHud().askBlocking(WorldEditorTxt.deleteHistoyQ))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }

            final Cancelable cancelable = new Cancelable();
            cancelable.setCancelable(true);
            EditorWaitDialog.forHistoryDelete(tool, cancelable, new Runnable()
            {
               @Override
               public void run()
               {
                  project.waitForAsync(cancelable);
                  cancelable.setCancelable(false);
                  if (!cancelable.isCancelled())
                  {
                     project.getRepository().deleteHistory();
                  }
               }
            });
            return true;
         }
      });
   }

   public final void deleteSnapshotsNow()
   {
      final Project project = module.getProject();
      if (project == null) return;

      // Same cancellable wait as clearHistory, deleting the repository's snapshots instead of its
      // history.
      tool.getActions().queueAction(new Task<Boolean>()
      {
         @Override
         protected Boolean execute_T()
         {
            if (!tool.getHud().askBlocking(WorldEditorTxt.deleteSnapshotsQ))
            {
               tool.getHud().showDialog(Dialog.abord);
               return false;
            }

            final Cancelable cancelable = new Cancelable();
            cancelable.setCancelable(true);
            EditorWaitDialog.forSnapshotsDelete(tool, cancelable, new Runnable()
            {
               @Override
               public void run()
               {
                  project.waitForAsync(cancelable);
                  cancelable.setCancelable(false);
                  if (!cancelable.isCancelled())
                  {
                     project.getRepository().deleteSnapshots();
                  }
               }
            });
            return true;
         }
      });
   }

   final boolean updateProject(final Project project)
   {
      // Runs the module's converter on the project under the convert wait dialog and returns its
      // result.
      return EditorWaitDialog.forConvert(tool, new Supplier<Boolean>()
      {
         @Override
         public Boolean get()
         {
            return module.getConverter().updateProject(project);
         }
      });
   }
}

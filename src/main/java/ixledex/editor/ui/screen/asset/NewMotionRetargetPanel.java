/*
 * Shows a dialog for entering the settings of a motion retarget: an id, a model, a motion and a
 * retarget info. The static show method builds the panel from its UI XML, fills it from optional
 * existing settings and shows it in the HUD's message box. Every widget change runs update, which
 * re-validates all four fields, ticks each check button and stores either a complete settings
 * object or null. When the box is confirmed, apply waits for the chosen model to load, validates
 * again and passes the settings to the callback only if the model still qualifies.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.dialog.Dialogs;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/asset/newmotionretarget-panel.ui.xml")
public class NewMotionRetargetPanel extends Hud.MessageBoxContent {
  /**
   * Plain value holder for the four chosen values; the constructor copies them from a stored
   * retarget so an edit can start from its current values.
   */
  public static class MotionRetargetSettings {
    public String id;
    public ModelInRepo modelInRepo;
    public MotionInRepo motionInRepo;
    public String retargetInfoID;

    public MotionRetargetSettings() {}

    public MotionRetargetSettings(MotionRetargetInRepo motionRetargetInRepo) {
      id = motionRetargetInRepo.getID();
      modelInRepo = motionRetargetInRepo.getModelInRepo();
      motionInRepo = motionRetargetInRepo.getMotionInRepo();
      retargetInfoID = motionRetargetInRepo.getRetargetInfoID();
    }
  }

  /**
   * Set only once the HUD calls init(MessageBox); update and the browse handlers depend on it.
   */
  MessageBox box;

  private IAnswer<MotionRetargetSettings> callback;
  @BindToName("newmotionretarget-error") private Label error;
  /**
   * Kept as passed in, possibly null, so that update can accept an id that matches the retarget
   * being edited.
   */
  private MotionRetargetSettings existing;
  @BindToName("newmotionretarget-id") private TextField id;
  @BindToName("newmotionretarget-idcheck") private CheckButton idCheck;
  @BindToName("newmotionretarget-idlabel") private Label idLabel;
  @BindToName("newmotionretarget-model") ComboBox<ModelInRepo> model;
  @BindToName("newmotionretarget-modelcheck") private CheckButton modelCheck;
  @BindToName("newmotionretarget-modellabel") private Label modelLabel;
  @BindToName("newmotionretarget-modelbrowse") private Label modelbrowse;
  @BindToName("newmotionretarget-motion") ComboBox<MotionInRepo> motion;
  @BindToName("newmotionretarget-motioncheck") private CheckButton motionCheck;
  @BindToName("newmotionretarget-motionlabel") private Label motionLabel;
  @BindToName("newmotionretarget-motionbrowse") private Label motionbrowse;
  @BindToName("newmotionretarget-retarget") ComboBox<AssetNode<RetargetInfo>> retarget;
  @BindToName("newmotionretarget-retargetadd") private Label retargetAdd;
  @BindToName("newmotionretarget-retargetcheck") private CheckButton retargetCheck;
  @BindToName("newmotionretarget-retargetlabel") private Label retargetLabel;
  @Inject private ScreenController screenController;
  /**
   * The last snapshot that passed every check, or null; apply uses null to refuse saving.
   */
  private MotionRetargetSettings settings;
  @Inject private PluginTool tool;
  @Inject WorldEditorModule worldEditorModule;

  /**
   * When hudShow is false and the prefilled values leave the box valid, Yes is chosen at once, so
   * the callback can run without the user doing anything.
   */
  public static void show(WorldEditorModule worldEditorModule,
                          MotionRetargetSettings existing, boolean hudShow,
                          IAnswer<MotionRetargetSettings> callback) {
    final PluginTool tool = worldEditorModule.getTool();
    NewMotionRetargetPanel newMotionRetargetPanel = UiReader.uiRead(worldEditorModule,
        NewMotionRetargetPanel.class, true);
    newMotionRetargetPanel.init(existing, callback);
    MessageBox messageBox = tool.getHud().showMessageBoxContent(newMotionRetargetPanel);
    if (!hudShow && messageBox.isValid()) {
      messageBox.onChoose(MessageBox.MessageResult.Yes);
    }
  }

  @Override
  public MessageBox.MessageType getMessageType() {
    return MessageBox.MessageType.OkCancel;
  }

  private void init(MotionRetargetSettings existing, IAnswer<MotionRetargetSettings> callback) {
    this.callback = callback;
    this.existing = existing;

    // Element lists are filled before any selection is made, since a selection can only refer to
    // listed elements.
    this.motion.setElements(listMotions());
    this.retarget.setElements(worldEditorModule.getRetargetInfos());

    // Only the local copy is replaced, so a new retarget still gets empty widgets while the field
    // stays null and any id clash counts as a failure.
    if (existing == null) {
      existing = new MotionRetargetSettings();
    }

    id.setText(existing.id);
    motion.setSelectedElement(existing.motionInRepo);
    retarget.setSelectedElement(existing.retargetInfoID != null ?
        worldEditorModule.getRetargetInfo(existing.retargetInfoID) :
        null);

    updateModels(existing);
  }

  /**
   * Rebuilds the model list and re-selects, or clears the selection when given null, then
   * re-validates.
   */
  private void updateModels(MotionRetargetSettings existing) {
    model.setElements(listModels());
    model.setSelectedElement(existing == null ? null : existing.modelInRepo);
    update();
  }

  /**
   * Runs update once the box exists, so its valid flag and async callback setting are applied from
   * the start.
   */
  @Override
  public void init(MessageBox messageBox) {
    this.box = messageBox;

    update();
  }

  /**
   * A model that is not loaded yet is kept because its skeleton is still unknown; a loaded model
   * is kept only if it has a skeleton. The browse button is disabled when nothing qualifies.
   */
  private Array<ModelInRepo> listModels() {
    Array<ModelInRepo> r = new Array<ModelInRepo>();
    for (ModelInRepo m : worldEditorModule.getModelsInRepo()) {
      Model model = m.getAsyncModel().getIfLoaded();
      if (model == null || model.skeleton != null) {
        r.add(m);
      }
    }
    modelbrowse.setEnabled(!r.isEmpty());
    return r;
  }

  private Array<MotionInRepo> listMotions() {
    Array<MotionInRepo> r = worldEditorModule.getMotionsInRepo(true, false);
    motionbrowse.setEnabled(!r.isEmpty());
    return r;
  }

  /**
   * Each block validates one field into a fresh settings object; valid stays true only if all four
   * blocks pass.
   */
  final void update() {
    final AssetRepository repository = worldEditorModule.getProject().getAssetRepository();
    boolean valid = true;

    MotionRetargetSettings settings = new MotionRetargetSettings();
    // id
    {
      String string = this.id.getText();
      // The text is normalised first, so the name check and the duplicate lookup both use the
      // normalised id.
      string = string == null ? null : AssetRepository.toNameId(string);
      String id = settings.id = string;
      boolean idOk = (AssetRepository.isValidNameID(id) &&
          (repository.findMotion(id) == null || (
              existing != null &&
              id.equals(existing.id)
          ))
      );
      idCheck.setSelected(idOk);
      valid &= idOk;
    }

    // model
    {
      settings.modelInRepo = model.getSelectedElement();
      boolean idOk = (settings.modelInRepo != null);
      if (idOk) {
        Model model = settings.modelInRepo.getAsyncModel().getIfLoaded();
        // A loaded model without a skeleton is dropped from the list and the selection is cleared;
        // updateModels runs update again, and this run then marks the model as failed.
        if (model != null && model.skeleton == null) {
          updateModels(null);
          idOk = false;
        }
      }
      modelCheck.setSelected(idOk);
      valid &= idOk;
    }

    // motion
    {
      settings.motionInRepo = motion.getSelectedElement();
      boolean idOk = (settings.motionInRepo != null);
      motionCheck.setSelected(idOk);
      valid &= idOk;
    }

    // retarget info
    {
      AssetNode<RetargetInfo> node = retarget.getSelectedElement();
      settings.retargetInfoID = node == null ? null :
          repository.getRetargetInfoID(node.value);
      boolean idOk = (settings.retargetInfoID != null);
      retargetCheck.setSelected(idOk);
      valid &= idOk;
    }

    // A partly valid state is never kept, so apply cannot save incomplete settings.
    this.settings = valid ? settings : null;

    if (valid) {
      error.setText(null);
    } else {
      error.setText(WorldEditorTxt.fieldNotValid.get());
    }

    // Before init(MessageBox) there is no box yet, so only the widgets are updated.
    if (box != null) {
      box.setRunCallbackAsync(true);
      box.setValid(valid);
    }
  }

  @Override
  public boolean onChoose(MessageBox.MessageType messageType,
                          MessageBox.MessageResult messageResult) {
    // Yes saves and No cancels; any other result is not expected for an OkCancel box and throws.
    switch (messageResult) {
      case Yes:
        return apply(true);
      case No:
        return apply(false);
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Returns false to keep the box open when saving is refused, and true once the callback has been
   * told.
   */
  private boolean apply(boolean save) {
    update();
    if (save && this.settings != null) {
      // Blocks behind a wait dialog until the async model finishes loading or fails, so that its
      // skeleton can be checked.
      WaitDialog.run(tool, WorldEditorTxt.waitSaveTitle, WorldEditorTxt.waitSave, () -> {
        AsyncModel asyncModel = settings.modelInRepo.getAsyncModel();
        while (asyncModel.get() == null && !asyncModel.isFailed()) {
          ParserUtils.yield();
        }
      });
      // With the model now loaded, update drops it if it has no skeleton; settings then becomes
      // null and the user is told a skeleton is needed.
      update();

      if (settings == null) {
        tool.getHud().showDialog(Dialogs.notifySkeletonRequiredForRetarget);
        update();
        return false;
      }
      callback.onValid(this.settings);
    } else {
      callback.onCancel();
    }

    return true;
  }

  /**
   * Binds the XML widgets to the annotated fields, then makes every edit of the four inputs re-run
   * validation.
   */
  @BindAutoInit
  public final void widgetAutoInit() {
    bindTo(this);
    idLabel.setTextObject(TTxt.id);
    modelLabel.setTextObject(TTxt.model);
    motionLabel.setTextObject(TTxt.motion);
    retargetLabel.setTextObject(WorldEditorTxt.retargetInfo);

    ChangeListener changeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        update();
      }
    };
    id.addChangeListener(changeListener);
    model.addChangeListener(changeListener);
    motion.addChangeListener(changeListener);
    retarget.addChangeListener(changeListener);
    retargetAdd.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // After a new retarget info is added, the list is reloaded so the new node exists before
        // it is selected.
        worldEditorModule.getActions().addRetargetInfo(new IAnswer<AssetNode<RetargetInfo>>() {
          @Override
          public void onValid(AssetNode<RetargetInfo> answer) {
            retarget.setElements(worldEditorModule.getRetargetInfos());
            retarget.setSelectedElement(answer);
          }
        });
      }
    });

    modelbrowse.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The list passed to the picker is built fresh, and the box is shrunk while the picker is
        // open. It is restored whether the user picks an asset or cancels.
        screenController.requestSelectAsset(listModels(), new IAnswer<ModelInRepo>() {
          @Override
          public void onValid(ModelInRepo answer) {
            box.magnify();
            model.setSelectedElement(answer);
            update();
          }

          @Override
          public void onCancel() {
            box.magnify();
          }
        });
        box.minify();
      }
    });

    motionbrowse.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Same flow as model browsing, using the filtered motion list from the repository.
        screenController.requestSelectAsset(listMotions(), new IAnswer<MotionInRepo>() {
          @Override
          public void onValid(MotionInRepo answer) {
            box.magnify();
            motion.setSelectedElement(answer);
            update();
          }

          @Override
          public void onCancel() {
            box.magnify();
          }
        });
        box.minify();
      }
    });
  }
}

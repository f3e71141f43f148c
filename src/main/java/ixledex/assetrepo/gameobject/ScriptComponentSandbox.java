/*
 * Hosts a script component whose class is chosen at runtime: the serialized className asset is
 * turned into a class name by an injected finder, loaded through a sandbox and instantiated, and
 * lifecycle and sensor callbacks are then passed on to that instance whenever one is held.
 * setSandbox must run before getSandboxClassName, getSandboxClass or loadScript, because those
 * read the finder, sandbox and game object asset it stores. loadScript swaps the held script and
 * reports the new and old instances to the game object asset.
 */
package ixledex.assetrepo.gameobject;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.ISensorListener;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;

public class ScriptComponentSandbox extends ScriptComponent implements ISensorListener {


  /**
   * Holds the same text as the name of the className field below.
   */
  public static final String CLASSNAME_FIELD = "className";

  @SerializableField(value = "Class")
  public ClassAsset className;

  
  private ScriptComponent script;
  private GameObjectAsset gameObjectAsset;
  private Sandbox sandbox;
  private IScriptFinder scriptFinder;

  
  
  
  public final void setSandbox(GameObjectAsset gameObjectAsset, Sandbox sandbox, IScriptFinder scriptFinder){
    this.gameObjectAsset = gameObjectAsset;
    this.sandbox = sandbox;
    this.scriptFinder = scriptFinder;
  }//setSandbox
  
  
  public final String getSandboxClassName(){
    if (className != null) {
      // The finder may return null, which getSandboxClass treats the same as having no class
      // asset.
      return this.scriptFinder.findScript(className.name);
    } else {
      return null;
    }
  }//getSandboxClassName
  
  
  public final Class<? extends ScriptComponent> getSandboxClass(){
    @SuppressWarnings("unchecked")
    Class<? extends ScriptComponent> c;
    
    final String sandboxClassName = getSandboxClassName();
    if (sandboxClassName != null) {
      // Any failure while loading, such as a class the sandbox cannot find, gives null rather than
      // an exception, so callers only have to test for null.
      try {
        c = (Class<? extends ScriptComponent>) sandbox.loadClass(sandboxClassName);
      } catch (Throwable err) {
        c = null;
      }
    } else {
      c = null;
    }
    
    return c;
  }//getSandboxClass

  
  public final void loadScript(){
    // The previous instance is kept so it can be passed to onComponentChanged after the swap.
    final ScriptComponent oldScript = this.script;
    this.script = null;

    ScriptComponent newScript;
    final Class<? extends ScriptComponent> c = getSandboxClass();
    if (c != null) {
      try {
        // Needs a no-argument constructor the caller can reach; any throwable from construction,
        // including one from the script's own constructor, leaves newScript null.
        newScript = c.newInstance();
      } catch (Throwable err) {
        newScript = null;
      }
    } else {
      newScript = null;
    }
    this.script = newScript;
    // Always called, even when the load failed or both instances are null, with the new script
    // before the old one.
    this.gameObjectAsset.onComponentChanged(this, newScript, oldScript);
  }//loadScript
  
  
  public final ScriptComponent getScript() {
    return this.script;
  }//getScript
  
  @Override
  public void onActivate(){
    if (script != null) {
      script.onActivate();
    }
  }

  @Override
  public void onDeactivate(){
    if (script != null) {
      script.onDeactivate();
    }
  }

  @Override
  public void onDestroy(){
    if (script != null) {
      script.onDestroy();
      // Cleared after destruction so any later callback on this wrapper does nothing;
      // super.onDestroy runs whether or not a script was held.
      script = null;
    }
    super.onDestroy();
  }

  @Override
  public void init(){
    if (script != null) {
      // The wrapped script is initialised with this wrapper's game object, not one of its own.
      script.init(getGameObject());
    }
  }
  
  @Override
  public void start(){
    if (script != null) {
      script.start();
    }
  }
  
  
  @Override
  public void updateStep(final long tpf){
    if (script != null) {
      script.updateStep(tpf);
    }
  }//updateStep

  @Override
  public void processInputs(final IInput input){
    if (script != null) {
      script.processInputs(input);
    }
  }//processInputs

  
  @Override
  public void update(final long tpf){
    if (script != null) {
      script.update(tpf);
    }
  }//update
  
  @Override
  public void updateEnd(final long tpf){
    if (script != null) {
      script.updateEnd(tpf);
    }
  }//updateEnd


  @Override
  public void onEnter(final GameObject go){
    if (script != null) {
      // Scripts that do not implement ISensorListener never see sensor enter or exit events.
      if (script instanceof ISensorListener) {
        ((ISensorListener)script).onEnter(go);
      }
    }
  }//onEnter

  @Override
  public void onExit(final GameObject go){
    if (script != null) {
      if (script instanceof ISensorListener) {
        ((ISensorListener)script).onExit(go);
      }
    }
    
  }//onExit

  
  /**
   * Turns the name stored in a ClassAsset into the class name passed to the sandbox's loadClass; a
   * null result means no script is loaded.
   */
  public static interface IScriptFinder {
    public String findScript(String assetScriptName);
  }//IScriptFinder
  
}

/*
 * Editor tool contract: draw, advance per frame with input and elapsed time, and answer an escape
 * press.
 */
package ixledex.editor.ui.screen.editor;

import com.ixledex.io.input.IInput;
import com.ixledex.renderer.Renderer;

public interface IEditorTool {

    public void render(Renderer renderer);

    public void update(IInput input, long deltaTime);

    public boolean onEscape();

}

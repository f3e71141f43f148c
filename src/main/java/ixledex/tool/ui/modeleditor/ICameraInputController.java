package ixledex.tool.ui.modeleditor;

import com.ixledex.ui.UI;

/**
 * Callback interface which informs whether camera input is currently active or not.
 * 
 */
public interface ICameraInputController
{

    /**
     * Returns whether camera input is currently active for the given widget.
     */
    boolean isCameraInputActive(UI widget);

}

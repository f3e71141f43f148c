/*
 * Callback that picking invokes on picked objects implementing it.
 */
package ixledex.editor.ui.screen.editor;

import com.ixledex.math.Area;
import com.ixledex.opengl.helper.PickingEvent;

interface IPickingAction {

    void onPick(PickingEvent event, Area dragRegion);

}

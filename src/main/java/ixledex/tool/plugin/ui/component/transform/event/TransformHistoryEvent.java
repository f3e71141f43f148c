/*
 * Records one change to a transformable object as a history entry holding the transform before and
 * after. restoreAction reapplies the later transform and cancelAction puts back the earlier one,
 * both through setTransform, and the entry is named with the localized transform text.
 */
package ixledex.tool.plugin.ui.component.transform.event;

import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.service.history.event.ActionHistoryEvent;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Transform;

public class TransformHistoryEvent implements ActionHistoryEvent {

    private final ITransformable transformable;
    private final Transform from;
    private final Transform to;

    public TransformHistoryEvent(ITransformable transformable, Transform from, Transform to){
        this.transformable = transformable;
        this.from = from;
        this.to = to;
    }

    @Override
    public LangString name() {
        return TTxt.transform;
    }

    @Override
    public void restoreAction() {
        this.transformable.setTransform(to);
    }

    @Override
    public void cancelAction() {
        this.transformable.setTransform(from);
    }
}

/*
 * Edits the animations of one model. The combo box lists the model's animations and follows the
 * animation set on the model's animation context, and choosing one sets it there. The text fields,
 * skin combo and morph-motion check boxes then show and write that animation's fields. init stores
 * the model and calls updateAnimationList, which refills the list and then calls updateAnimation
 * and updateRemove. Each field edit is wrapped in fireBeforeChange, fireChange and
 * fireAfterChange, while adding or deleting an animation reports to the callback instead. The
 * editable flag, set through setEditable, decides which widgets accept input.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.animation.Animation;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.util.Utils;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@WidgetXml("/ixledex/tool/ui/modeleditor/animation-panel.ui.xml")
public class AnimationPanel extends Panel
{

    /**
     * Set by the owner through setCallback; the panel checks it for null before each call, so
     * having no callback is allowed.
     */
    public interface AnimationEditorCallback
    {
        /**
         * Called when animation has been changed.
         */
        void onAnimationChanged();

        /**
         * Called when animation list has been changed.
         */
        void onAnimationsChanged();
    }

    /**
     * One check box per morph motion of the model, built for a single animation; its checked state
     * means the motion's name is in that animation's morphMotions.
     */
    static class MorphMotionPanel extends CheckBox
    {

        MorphMotionPanel(final Animation animation, final MorphMotion motion)
        {
            this.setAdditionalWidget(new Label());
            this.setTextObject(motion);
            // The initial state is read from the animation once; later changes to morphMotions
            // made elsewhere are not reflected until updateAnimation rebuilds the boxes.
            this.setSelected(animation.morphMotions.contains(motion.getName()));
            // Writes straight into morphMotions by name, with no fireBeforeChange or
            // fireAfterChange around it, so ChangeEventListeners are not told of morph motion
            // toggles.
            this.addChangeListener((ChangeListener)event -> {
                if (this.isSelected())
                {
                    animation.morphMotions.add(motion.getName());
                }
                else
                {
                    animation.morphMotions.remove(motion.getName());
                }
            });
        }

    }

    @BindToName("modelanimation-list")
    private ComboBox<Animation> list;
    @BindToName("modelanimation-motionadd")
    private Menu add;
    @BindToName("modelanimation-motionremove")
    private Menu delete;
    
    @BindToName("modelanimation-nameLabel")
    private Label nameLabel;
    @BindToName("modelanimation-name")
    private TextField name;
    @BindToName("modelanimation-startendLabel")
    private Label startendLabel;
    @BindToName("modelanimation-start")
    private TextField start;
    @BindToName("modelanimation-end")
    private TextField end;
    @BindToName("modelanimation-loopanddurationLabel")
    private Label loopanddurationLabel;
    @BindToName("modelanimation-loop")
    private TextField loop;
    @BindToName("modelanimation-duration")
    private TextField duration;
    @BindToName("modelanimation-speedLabel")
    private Label speedLabel;
    @BindToName("modelanimation-speed")
    private TextField speed;
    @BindToName("modelanimation-skinLabel")
    private Label skinLabel;
    @BindToName("modelanimation-skin")
    private ComboBox<String> skin;
    @BindToName("modelanimation-targetsLabel")
    private Label targetsLabel;
    @BindToName("modelanimation-targets")
    private Panel targets;

    /**
     * May be null; every use copies it to a local and checks it first.
     */
    private AnimationEditorCallback callback;

    private Model model;

    /**
     * Starts true. It is combined with the selection in updateEditableName and with the list size
     * in updateRemove, so those two must be recomputed whenever either input changes.
     */
    private boolean editable = true;

    /**
     * Notified through beforeChange and afterChange around each write to an animation field made
     * by the field and skin listeners.
     */
    private final Array<ChangeEventListener> changeEventListeners = new Array<>();

    /**
     * Set the model.
     * 
     * @param model the model
     */
    public void init(final Model model)
    {
        this.model = model;
        // These setEnabled calls run after updateAnimationList, so they replace the state
        // updateAnimation set: with a model but no selected animation, the fields end up enabled
        // though empty. The skin combo and the remove entry are left to updateEditable and
        // updateRemove.
        final boolean enabled = model != null;
        this.updateAnimationList();
        this.list.setEnabled(enabled);
        this.name.setEnabled(enabled);
        this.start.setEnabled(enabled);
        this.end.setEnabled(enabled);
        this.loop.setEnabled(enabled);
        this.duration.setEnabled(enabled);
        this.speed.setEnabled(enabled);
        this.add.setEnabled(enabled);
    }

    /**
     * Set callback.
     * 
     * @param callback the callback
     */
    public final void setCallback(final AnimationEditorCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Set whether widgets are editable or not.
     * 
     * @param editable true if widgets are editable, false otherwise
     */
    public final void setEditable(final boolean editable)
    {
        this.editable = editable;
        this.updateEditable();
    }

    private void updateAnimationList()
    {
        if (this.model != null)
        {
            // The selection is taken from the animation context, so the list shows whatever
            // animation the context currently holds, or nothing when that is null.
            this.list.setElements(Utils.getAnimations(this.model));
            this.list.setSelectedElement(this.model.getAnimationContext().getAnimation());
        }
        else
        {
            this.list.setElements((Animation[]) null);
            this.list.setSelectedElement(null);
        }
        // updateAnimation must come after the selection is set because it reads the selected
        // element through getAnimation.
        this.updateAnimation();
        this.updateRemove();
    }

    private void updateAnimation()
    {
        final Animation animation = this.getAnimation();
        // The target check boxes are cleared on every refresh so that repeated calls do not stack
        // duplicates; they are only rebuilt when a model and an animation are both present.
        this.targets.removeAll();
        final boolean enabled = this.model != null && animation != null;
        if (enabled)
        {
            final Skeleton skeleton = this.model.skeleton;
            final Array<String> skins = new Array<>();
            // The leading null entry lets the skin combo show and select "no skeleton motion",
            // matching a null skeletonMotion; with a skeleton of 2 motions the list has 3 entries,
            // index 0 being null.
            skins.add(null);
            if (skeleton != null)
            {
                final int numMotions = skeleton.getNumMotions();
                for (int i = 0; i < numMotions; i++)
                {
                    skins.add(skeleton.getMotion(i).getName());
                }
            }

            for (int i = 0; i < this.model.getNumMorphMotions(); i++)
            {
                final MorphMotion motion = this.model.getMorphMotion(i);
                this.targets.add(new MorphMotionPanel(animation, motion));
            }
            this.name.setText(animation.name);
            // Floats are shown with Float.toString, so 1.5f appears as "1.5" and 2f as "2.0".
            this.start.setText(Float.toString(animation.start));
            this.end.setText(Float.toString(animation.end));
            this.loop.setText(Float.toString(animation.loop));
            this.duration.setText(Float.toString(animation.loopDuration));
            this.speed.setText(Float.toString(animation.speed));
            this.skin.setElements(skins);
            this.skin.setSelectedElement(animation.skeletonMotion);
        }
        else
        {
            this.name.setText("");
            this.start.setText("");
            this.end.setText("");
            this.loop.setText("");
            this.duration.setText("");
            this.speed.setText("");
            // Only the skin choices are cleared here; whether the skin combo is enabled is set
            // solely by updateEditable.
            this.skin.setElements((String []) null);
        }
        this.name.setEnabled(enabled);
        this.start.setEnabled(enabled);
        this.end.setEnabled(enabled);
        this.loop.setEnabled(enabled);
        this.duration.setEnabled(enabled);
        this.speed.setEnabled(enabled);
        this.updateEditableName();
    }

    private void updateRemove()
    {
        // The remove entry is usable only while editing is allowed and the list holds at least one
        // animation; with editable true and 0 animations it stays disabled.
        this.delete.setEnabled(this.editable && this.list.getNumElements() > 0);
    }

    private void updateEditable()
    {
        this.start.setEditable(this.editable);
        this.end.setEditable(this.editable);
        this.loop.setEditable(this.editable);
        this.duration.setEditable(this.editable);
        this.speed.setEditable(this.editable);
        // The skin combo is switched off with setEnabled, unlike the text fields, which stay
        // enabled and only become read-only.
        this.skin.setEnabled(this.editable);
        this.updateEditableName();
        this.updateRemove();
    }

    private void updateEditableName()
    {
        final Animation animation = this.getAnimation();
        // The name is editable only with an animation selected and while editing is allowed, and
        // never for an animation named "bind-pose", whose name stays fixed.
        this.name.setEditable(this.editable && animation != null && !Objects.equals(animation.name, "bind-pose"));
    }

    private Animation getAnimation()
    {
        return this.list.getSelectedElement();
    }

    @SuppressWarnings("unchecked")
    @BindAutoInit
    public final void widgetAutoInit()
    {
        this.bindTo(this);
        this.nameLabel.setTextObject(TTxt.name);
        this.startendLabel.setTextObject(TTxt.startEnd);
        this.loopanddurationLabel.setTextObject(TTxt.loopAndDuration);
        this.speedLabel.setTextObject(TTxt.speed);
        this.skinLabel.setTextObject(TTxt.skinMotion);
        this.targetsLabel.setTextObject(TTxt.targetsMotion);
        this.add.setTextObject(TTxt.add);
        this.delete.setTextObject(TTxt.delete);

        this.list.addChangeListener(event -> {
            // The handler proceeds only while isValueAdjusting() is true; in every other case the
            // change is ignored.
            if (!this.list.isValueAdjusting())
            {
                return;
            }
            final Animation animation = this.getAnimation();
            if (this.model != null && animation != null)
            {
                // Selecting an animation makes it the context's current animation and fires a
                // change; the fields are refreshed and the callback told even when nothing is
                // selected.
                this.model.getAnimationContext().setAnimation(animation);
                this.fireChange();
            }
            this.updateAnimation();
            final AnimationEditorCallback callback = this.callback;
            if (callback != null)
            {
                callback.onAnimationChanged();
            }
        });
        this.name.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.name.isValueAdjusting())
            {
                return;
            }
            final String name = this.name.getText();
            // Compared with Objects.equals so that an unchanged name, or two nulls, fires nothing.
            if (!Objects.equals(name, animation.name))
            {
                this.fireBeforeChange();
                animation.name = name;
                this.fireChange();
                this.fireAfterChange();
            }
        });
        this.start.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.start.isValueAdjusting())
            {
                return;
            }
            // The stored start is passed as the fallback, and only a returned value that differs
            // from the stored one is written, so an unchanged value fires no events.
            final float start = this.start.getTextAsFloatOrSet(animation.start);
            // An exact float comparison: typing "2" when start is 2.0f yields an equal value and
            // no events.
            if (start != animation.start)
            {
                this.fireBeforeChange();
                animation.start = start;
                this.fireChange();
                this.fireAfterChange();
            }
        });
        this.end.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.end.isValueAdjusting())
            {
                return;
            }
            final float end = this.end.getTextAsFloatOrSet(animation.end);
            if (end != animation.end)
            {
                this.fireBeforeChange();
                animation.end = end;
                this.fireChange();
                this.fireAfterChange();
            }
        });
        this.loop.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.loop.isValueAdjusting())
            {
                return;
            }
            final float loop = this.loop.getTextAsFloatOrSet(animation.loop);
            if (loop != animation.loop)
            {
                this.fireBeforeChange();
                animation.loop = loop;
                this.fireChange();
                this.fireAfterChange();
            }
        });
        this.duration.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.duration.isValueAdjusting())
            {
                return;
            }
            // The duration field maps to the animation's loopDuration, not to a field named
            // duration.
            final float duration = this.duration.getTextAsFloatOrSet(animation.loopDuration);
            if (duration != animation.loopDuration)
            {
                this.fireBeforeChange();
                animation.loopDuration = duration;
                this.fireChange();
                this.fireAfterChange();
            }
        });
        this.speed.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.speed.isValueAdjusting())
            {
                return;
            }
            final float speed = this.speed.getTextAsFloatOrSet(animation.speed);
            if (speed != animation.speed)
            {
                this.fireBeforeChange();
                animation.speed = speed;
                this.fireChange();
                this.fireAfterChange();
            }
        });
        this.add.addActionListener(event -> {
            // A new animation gets the name "tmp", is added to the model and made the context's
            // current animation, so the list refresh that follows selects it. No field events
            // fire; only the callback's onAnimationsChanged is called.
            final Animation animation = new Animation();
            animation.name = "tmp";
            this.model.addAnimation(animation);
            this.model.getAnimationContext().setAnimation(animation);
            this.updateAnimationList();
            final AnimationEditorCallback callback = this.callback;
            if (callback != null)
            {
                callback.onAnimationsChanged();
            }
        });
        this.delete.addActionListener(event -> {
            final Animation animation = this.getAnimation();
            // Clearing the context's animation after removal makes the list refresh select
            // nothing, which empties the fields and disables them.
            this.model.removeAnimation(animation);
            this.model.getAnimationContext().setAnimation(null);
            this.updateAnimationList();
            final AnimationEditorCallback callback = this.callback;
            if (callback != null)
            {
                callback.onAnimationsChanged();
            }
        });
        this.skin.addChangeListener(event -> {
            final Animation animation = this.getAnimation();
            if (animation == null)
            {
                return;
            }
            if (!this.skin.isValueAdjusting())
            {
                return;
            }
            // The selected skin may be the null first entry, in which case skeletonMotion is set
            // to null.
            final String skin = this.skin.getSelectedElement();
            if (!Objects.equals(skin, animation.skeletonMotion))
            {
                this.fireBeforeChange();
                animation.skeletonMotion = skin;
                this.fireChange();
                this.fireAfterChange();
            }
        });
    }

    @Override
    public final boolean addChangeListener(final ChangeListener listener)
    {
        return super.addChangeListener(listener);
    }

    @Override
    public final boolean removeChangeListener(final ChangeListener listener)
    {
        return super.removeChangeListener(listener);
    }

    /**
     * Add change event listener.
     * 
     * @param listener the listener.
     * 
     * @return true if the listener has been added
     */
    public final boolean addChangeEventListener(final ChangeEventListener listener)
    {
        return this.changeEventListeners.add(listener);
    }

    /**
     * Remove change event listener.
     * 
     * @param listener the listener
     * 
     * @return true if the listener has been removed
     */
    public final boolean removeChangeEventListener(final ChangeEventListener listener)
    {
        return this.changeEventListeners.remove(listener);
    }

    /**
     * Called before the animation field is written, giving each ChangeEventListener the chance to
     * act on the old value.
     */
    private void fireBeforeChange()
    {
        for (final ChangeEventListener listener: this.changeEventListeners)
        {
            listener.beforeChange();
        }
    }

    /**
     * Called after the field is written and after fireChange.
     */
    private void fireAfterChange()
    {
        for (final ChangeEventListener listener: this.changeEventListeners)
        {
            listener.afterChange();
        }
    }

}

/*
 * Names the standard MD3 player animations and provides static helpers that find a character's
 * head, upper, lower and weapon sub-models by name. Other helpers start a named animation on the
 * legs or torso part. Each constant's own name is the lookup key, compared with the animation
 * names stored on each part.
 */
package com.ixledex.model.reader.md3;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public enum Md3Animation {
    BOTH_DEATH1,
    BOTH_DEAD1,
    BOTH_DEATH2,
    BOTH_DEAD2,
    BOTH_DEATH3,
    BOTH_DEAD3,

    TORSO_GESTURE,
    TORSO_ATTACK,
    TORSO_ATTACK2,
    TORSO_DROP,
    TORSO_RAISE,
    TORSO_STAND,
    TORSO_STAND2,

    LEGS_WALKCR,
    LEGS_WALK,
    LEGS_RUN,
    LEGS_BACK,
    LEGS_SWIM,
    LEGS_JUMP,
    LEGS_LAND,
    LEGS_JUMPB,
    LEGS_LANDB,
    LEGS_IDLE,
    LEGS_IDLECR,
    LEGS_TURN,

    ;

    /**
     * The tag names are passed to attachModel as attachment points, while the bone names are given
     * to the part models and used by the getters below to find them again.
     */
    protected static final String TAG_HEAD = "tag_head";
    protected static final String TAG_TORSO = "tag_torso";
    protected static final String TAG_WEAPON = "tag_weapon";

    protected static final String BONE_WEAPON = "weapon";
    protected static final String BONE_HEAD = "head";
    protected static final String BONE_LOWER = "lower";
    protected static final String BONE_UPPER = "upper";

    public static Model getHead(Model model) {
        return Utils.getModel(model, BONE_HEAD);
    }

    public static Model getLower(Model model) {
        return Utils.getModel(model, BONE_LOWER);
    }

    public static Model getUpper(Model model) {
        return Utils.getModel(model, BONE_UPPER);
    }

    public static Model getWeapon(Model model) {
        return Utils.getModel(model, BONE_WEAPON);
    }

    /**
     * Makes current the first animation of the named part whose name equals the constant's name.
     * Returns false when the part is missing or no animation matches, leaving the current
     * animation unchanged.
     */
    private static boolean setPartAnimation(Model model, String modelName, Md3Animation animationName) {
        boolean ok = false;
        Model part = Utils.getModel(model, modelName);
        if (part != null) {
            for (int i = 0; i < part.getNumAnimations(); ++i) {
                Animation animation = part.getAnimation(i);
                if (animation.name.equals(animationName.toString())) {
                    part.getAnimationContext().setAnimation(animation);
                    ok = true;
                    break;
                }
            }
        }
        return ok;
    }

    public static boolean setLegsAnimation(Model model, Md3Animation animationName) {
        return setPartAnimation(model, BONE_LOWER, animationName);
    }

    public static boolean setTorsoAnimation(Model model, Md3Animation animationName) {
        return setPartAnimation(model, BONE_UPPER, animationName);
    }
}

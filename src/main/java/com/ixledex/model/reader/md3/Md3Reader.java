/*
 * Reads MD3 models through collada.Md3Reader, either as a single model or, in character mode, as
 * three part models named head, upper and lower. In character mode the parts are loaded from
 * sibling files derived from the stream name, skinned, and optionally animated from animation.cfg.
 * They are then chained together by tags, and an optional weapon is attached to the upper part.
 * Tag data gathered while loading is kept in one map that the load and attach calls share, so each
 * load must come before the attaches that use it. An optional rotation about X and postProcess
 * finish both modes.
 */
package com.ixledex.model.reader.md3;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class Md3Reader implements IModelReader {
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "md3".equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        model.setCullBackFace(true, true);
        collada.Md3Reader md3Reader = new collada.Md3Reader(settings);
        if (settings.character) {
            String path = Stream.appendsSeparator(md3Reader.settings.stream.getLocation());
            String baseName = md3Reader.settings.stream.getName();
            String qualityName = md3Reader.settings.qualityName;
            String skinName = md3Reader.settings.skinName;

            // File names are built from the stream name, quality and skin. For player.md3 with
            // quality 1 and skin red, the lower part is player_lower_1.md3 and its skin is
            // player_lower_red.skin, both in the stream's folder.
            String extKey = new Stream(baseName).getExtension();
            String skinSuffix = "";
            // A name without an extension is kept whole and md3 is assumed; otherwise everything
            // from the last dot onward is cut off.
            if (extKey.equals("")) {
                extKey = "md3";
            } else {
                baseName = baseName.substring(0, baseName.lastIndexOf("."));
            }

            String extSkin = new Stream(skinName).getExtension();
            if (extSkin.equals("")) {
                extSkin = "skin";
            } else {
                skinName = skinName.substring(0, skinName.lastIndexOf("."));
            }
            // An empty base name gets no underscore, so with no quality the lower part is simply
            // lower.md3.
            if (!baseName.equals("")) {
                baseName += "_";
            }

            if (qualityName == null) {
                qualityName = "";
            } else if (!qualityName.equals("")) {
                qualityName = "_" + qualityName;
            }
            if (skinName != null) {
                skinSuffix = skinName.equals("") ? skinName : "_" + skinName;
            }

            String suffixLower = baseName + "lower" + qualityName + "." + extKey;
            String suffixUpper = baseName + "upper" + qualityName + "." + extKey;
            String suffixHead = baseName + "head" + qualityName + "." + extKey;
            String suffixLowerSkin = path + baseName + "lower" + skinSuffix + "." + extSkin;
            String suffixUpperSkin = path + baseName + "upper" + skinSuffix + "." + extSkin;
            String suffixHeadSkin = path + baseName + "head" + skinSuffix + "." + extSkin;

            // Model
            Model headModel = new Model(model.assets);
            headModel.name = Md3Animation.BONE_HEAD;
            Model upperModel = new Model(model.assets);
            upperModel.name = Md3Animation.BONE_UPPER;
            Model lowerModel = new Model(model.assets);
            lowerModel.name = Md3Animation.BONE_LOWER;

            // Keyed by part model and holding the Md3Tag arrays loaded for it; the weapon is later
            // loaded into this same map so it can be attached.
            HashMap<Model, collada.Md3Reader.Md3Tag[][]> constMap = new HashMap<>();
            md3Reader.load(headModel, new Stream(path, suffixHead), constMap);
            md3Reader.load(upperModel, new Stream(path, suffixUpper), constMap);
            md3Reader.load(lowerModel, new Stream(path, suffixLower), constMap);

            // Skin
            md3Reader.applySkin(lowerModel, suffixLowerSkin, qualityName);
            md3Reader.applySkin(upperModel, suffixUpperSkin, qualityName);
            md3Reader.applySkin(headModel, suffixHeadSkin, qualityName);

            // Read animation.cfg
            if (md3Reader.settings.animated) {
                Stream animationStream = new Stream(path + baseName +"animation.cfg");
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(animationStream.open()));
                    md3Reader.settings.fireStreamAccess(animationStream);
                    // Only the upper and lower parts receive animation definitions from
                    // animation.cfg; the head gets none.
                    collada.Md3Reader.readAnimationConfig(reader, upperModel, lowerModel);
                } finally {
                    animationStream.close();
                }
            }

            // Attach
            md3Reader.attachModel(lowerModel, upperModel, Md3Animation.TAG_TORSO, constMap);
            md3Reader.attachModel(upperModel, headModel, Md3Animation.TAG_HEAD, constMap);

            // Only the lower part is added to the root directly, because the torso was attached to
            // it and the head to the torso just above.
            model.addChild(lowerModel);

            // Weapon
            Model weaponModel = null;
            if (md3Reader.settings.weaponStream != null) {
                weaponModel = new Model(model.assets);
                weaponModel.name = Md3Animation.BONE_WEAPON;
                try {
                    md3Reader.settings.registerPath(model.assets, md3Reader.settings.weaponStream.getLocation());

                    md3Reader.load(weaponModel, md3Reader.settings.weaponStream, constMap);
                    md3Reader.applyMaterialList(weaponModel, md3Reader.settings.weaponStream.withExtension("shader").getPath());

                    // Attach
                    md3Reader.attachModel(upperModel, weaponModel, Md3Animation.TAG_WEAPON, constMap);

                } catch (Throwable t) {
                    // A weapon that fails to load is logged and dropped without failing the whole
                    // character, and its md3 flag is then left unset.
                    Log.printStack(t);
                    weaponModel = null;
                }
            }

            // Default animations: legs idle, torso stand
            if (md3Reader.settings.animated) {
                // These look up the parts named lower and upper from the root model, so they rely
                // on lowerModel having been added as a child above.
                Md3Animation.setLegsAnimation(model, Md3Animation.LEGS_IDLE);
                Md3Animation.setTorsoAnimation(model, Md3Animation.TORSO_STAND);

                headModel.md3 = true;
                upperModel.md3 = true;
                lowerModel.md3 = true;
                if (weaponModel != null) {
                    weaponModel.md3 = true;
                }
            }
        } else {
            md3Reader.load(model, stream, null);
        }

        if (settings.options.isReaderMd3SwapPosition()) {
            Transform t = new Transform();
            // The angle is -π/2 radians, a quarter turn about the X axis, applied to the whole
            // model after loading in either mode.
            t.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
            model.transform(t);
        }

        settings.postProcess(model);
    }
}

/*
 * Builds the viewer's main menu as a Menu subclass whose widgets are declared in an XML resource
 * and bound into fields by name. widgetAutoInit first calls bindTo(this), then gives each bound
 * widget a text object from TTxt or ViewerTxt, then puts the radio buttons into three RadioGroups:
 * rendering mode, bounding-volume shape and projection. The getters return the bound widget
 * instances themselves, so outside code works on the same objects the menu shows. Every field
 * stays null until binding has run, so no getter result or field access is usable before
 * widgetAutoInit.
 */
package ixledex.viewer.ui;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.viewer.ViewerTxt;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/viewer/ui/viewer-menu.ui.xml")
public class ViewerMenu extends Menu {

   /**
    * File entries are typed as Menu even though they are leaf items. Their labels are set in
    * widgetAutoInit from TTxt.open, ViewerTxt.quickOpen and TTxt.save.
    */
   @BindToName("viewermenu-open")  private Menu open;
   @BindToName("viewermenu-quickopen")  private Menu quickopen;
   @BindToName("viewermenu-save")  private Menu save;
   
   /**
    * Display submenu. The eighteen RadioButtons from solid to solidoltbn form one rendering-mode
    * group in widgetAutoInit. The CheckBoxes after them are independent toggles.
    */
   @BindToName("viewermenu-displaymenu") private Menu displaymenu;
   @BindToName("viewermenu-solid") private RadioButton solid;
   @BindToName("viewermenu-solidol") private RadioButton solidol;
   @BindToName("viewermenu-solidt") private RadioButton solidt;
   @BindToName("viewermenu-solidtol") private RadioButton solidtol;
   @BindToName("viewermenu-surfacet") private RadioButton surfacet;
   @BindToName("viewermenu-surfacetol") private RadioButton surfacetol;
   @BindToName("viewermenu-wire") private RadioButton wire;
   @BindToName("viewermenu-point") private RadioButton point;
   @BindToName("viewermenu-bv") private RadioButton bv;
   @BindToName("viewermenu-bvwire") private RadioButton bvwire;
   @BindToName("viewermenu-bvt") private RadioButton bvt;
   @BindToName("viewermenu-bvtol") private RadioButton bvtol;
   @BindToName("viewermenu-solidbvwire") private RadioButton solidbvwire;
   @BindToName("viewermenu-solidbvt") private RadioButton solidbvt;
   @BindToName("viewermenu-solidbvtol") private RadioButton solidbvtol;
   @BindToName("viewermenu-tbn") private RadioButton tbn;
   @BindToName("viewermenu-solidtbn") private RadioButton solidtbn;
   @BindToName("viewermenu-solidoltbn") private RadioButton solidoltbn;
   /**
    * These CheckBoxes, from light to showbv, are added to no RadioGroup, so each keeps its own
    * checked state.
    */
   @BindToName("viewermenu-light") private CheckBox light;
   @BindToName("viewermenu-twosided") private CheckBox twosided;
   @BindToName("viewermenu-cullback") private CheckBox cullback;
   @BindToName("viewermenu-cullfront") private CheckBox cullfront;
   @BindToName("viewermenu-clipping") private CheckBox clipping;
   @BindToName("viewermenu-showaxis") private CheckBox showaxis;
   @BindToName("viewermenu-zup") private CheckBox zup;
   @BindToName("viewermenu-showbv") private CheckBox showbv;
   /**
    * The four bounding-volume shape buttons are grouped in radioGroupBv, apart from the eighteen
    * rendering-mode buttons.
    */
   @BindToName("viewermenu-bbox") private RadioButton bbox;
   @BindToName("viewermenu-bsphere") private RadioButton bsphere;
   @BindToName("viewermenu-bcylinder") private RadioButton bcylinder;
   @BindToName("viewermenu-bcapsule") private RadioButton bcapsule;

   /**
    * Render submenu with two plain entries, labelled from ViewerTxt.gpuReload and
    * ViewerTxt.shaderConf.
    */
   @BindToName("viewermenu-rendermenu") private Menu rendermenu;
   @BindToName("viewermenu-gpureload") private Menu gpureload;
   @BindToName("viewermenu-shadergen") private Menu shadergen;

   /**
    * Animation submenu. animate and the four skeleton and joint CheckBoxes are ungrouped toggles.
    * pluginmenu is bound here but labelled with ViewerTxt.plugin.
    */
   @BindToName("viewermenu-animmenu") private Menu animmenu;
   @BindToName("viewermenu-animate") private CheckBox animate;
   @BindToName("viewermenu-pluginmenu") private Menu pluginmenu;
   @BindToName("viewermenu-skeleton") private CheckBox skeleton;
   @BindToName("viewermenu-jointaxis") private CheckBox jointaxis;
   @BindToName("viewermenu-jointnames") private CheckBox jointnames;
   @BindToName("viewermenu-jointbv") private CheckBox jointbv;

   /**
    * Tools submenu. alpha is the only Slider2: widgetAutoInit gives it no text object, and it is
    * reached only through getAlpha.
    */
   @BindToName("viewermenu-toolsmenu") private Menu toolsmenu;
   @BindToName("viewermenu-frustum")   private CheckBox frustum;
   @BindToName("viewermenu-lighteditor")  private Menu lighteditor;
   @BindToName("viewermenu-alpha") private Slider2 alpha;
   @BindToName("viewermenu-optimenu") private Menu optimenu;
   
   @BindToName("viewermenu-viewmenu") private Menu viewmenu;
   /**
    * The bound name is "viewermenu-pers", not "viewermenu-persp". Changing it to follow the field
    * name would no longer match the XML.
    */
   @BindToName("viewermenu-pers") private RadioButton persp;
   @BindToName("viewermenu-ortho") private RadioButton ortho;
   
   /**
    * menu is the root entry, whose text object is set to null in widgetAutoInit. filemenu gets
    * TTxt.file.
    */
   @BindToName("viewermenu-menu") private Menu menu;
   @BindToName("viewermenu-filemenu") private Menu filemenu;
   
   
   /**
    * The entries from here on are labelled under the extra-menu block of widgetAutoInit. The XML
    * names keep the spelling "tooglealpha".
    */
   @BindToName("viewermenu-alphaL") private Menu alphaL;
   @BindToName("viewermenu-tooglealpha") private Menu tooglealpha;
   @BindToName("viewermenu-alphaoff") private Menu alphaoff;
   @BindToName("viewermenu-alphaon") private Menu alphaon;
   @BindToName("viewermenu-texautoassign") private Menu texautoassign;
   
   /**
    * Model-move entries, labelled mvModelTo, bvO, bvC and bvBotC.
    */
   @BindToName("viewermenu-moveto") private Menu moveto;
   @BindToName("viewermenu-bvorig") private Menu bvorig;
   @BindToName("viewermenu-bvcenter") private Menu bvcenter;
   @BindToName("viewermenu-bvbotcenter") private Menu bvbotcenter;
   
   @BindToName("viewermenu-removeanim") private Menu removeanim;
   
   /**
    * Optimizer entries. optimenu itself is declared with the tools fields, but its label is set
    * just before these.
    */
   @BindToName("viewermenu-bestopti") private Menu bestopti;
   @BindToName("viewermenu-stepbystep") private Menu stepbystep;
   @BindToName("viewermenu-opti1") private Menu opti1;
   @BindToName("viewermenu-opti2") private Menu opti2;
   @BindToName("viewermenu-opti3") private Menu opti3;
   @BindToName("viewermenu-atomical") private Menu atomical;
   @BindToName("viewermenu-rmtexnotloaded") private Menu rmtexnotloaded;
   @BindToName("viewermenu-rmunusedmat") private Menu rmunusedmat;
   @BindToName("viewermenu-mergemat") private Menu mergemat;
   @BindToName("viewermenu-optional") private Menu optional;
   /**
    * The three numbered entries map in order to ViewerTxt.destructive1AnimComp,
    * destructive2AnimComp and destructive3AnimComp.
    */
   @BindToName("viewermenu-destructiveanimcomp1") private Menu destructiveanimcomp1;
   @BindToName("viewermenu-destructiveanimcomp2") private Menu destructiveanimcomp2;
   @BindToName("viewermenu-destructiveanimcomp3") private Menu destructiveanimcomp3;
   
   /**
    * View-control entries, labelled resetView, adjustView and moveToModelCenter. The projection
    * buttons persp and ortho are in the same view submenu.
    */
   @BindToName("viewermenu-resetview") private Menu resetview;
   @BindToName("viewermenu-adjustview") private Menu adjustview;
   @BindToName("viewermenu-moveviewtocenter") private Menu moveviewtocenter;
   /**
    * Every getter returns the field reference unchanged, with no copy or lazy lookup. Before
    * binding has run it returns null.
    */
   public Menu getOpen() {
      return open;
   }

   public Menu getQuickopen() {
      return quickopen;
   }

   public Menu getSave() {
      return save;
   }

   public Menu getDisplaymenu() {
      return displaymenu;
   }

   public RadioButton getSolid() {
      return solid;
   }

   public RadioButton getSolidol() {
      return solidol;
   }

   public RadioButton getSolidt() {
      return solidt;
   }

   public RadioButton getSolidtol() {
      return solidtol;
   }

   public RadioButton getSurfacet() {
      return surfacet;
   }

   public RadioButton getSurfacetol() {
      return surfacetol;
   }

   public RadioButton getWire() {
      return wire;
   }

   public RadioButton getPoint() {
      return point;
   }

   public RadioButton getBv() {
      return bv;
   }

   public RadioButton getBvwire() {
      return bvwire;
   }

   public RadioButton getBvt() {
      return bvt;
   }

   public RadioButton getBvtol() {
      return bvtol;
   }

   public RadioButton getSolidbvwire() {
      return solidbvwire;
   }

   public RadioButton getSolidbvt() {
      return solidbvt;
   }

   public RadioButton getSolidbvtol() {
      return solidbvtol;
   }

   public RadioButton getTbn() {
      return tbn;
   }

   public RadioButton getSolidtbn() {
      return solidtbn;
   }

   public RadioButton getSolidoltbn() {
      return solidoltbn;
   }

   public CheckBox getLight() {
      return light;
   }

   public CheckBox getTwosided() {
      return twosided;
   }

   public CheckBox getCullback() {
      return cullback;
   }

   public CheckBox getCullfront() {
      return cullfront;
   }

   public CheckBox getClipping() {
      return clipping;
   }

   public CheckBox getShowaxis() {
      return showaxis;
   }

   public CheckBox getShowbv() {
      return showbv;
   }

   public RadioButton getBbox() {
      return bbox;
   }

   public RadioButton getBsphere() {
      return bsphere;
   }

   public RadioButton getBcylinder() {
      return bcylinder;
   }

   public RadioButton getBcapsule() {
      return bcapsule;
   }

   public Menu getRendermenu() {
      return rendermenu;
   }

   public Menu getGpureload() {
      return gpureload;
   }

   public Menu getShadergen() {
      return shadergen;
   }

   public Menu getAnimmenu() {
      return animmenu;
   }

   public CheckBox getAnimate() {
      return animate;
   }

   public Menu getPluginmenu() {
      return pluginmenu;
   }

   public CheckBox getSkeleton() {
      return skeleton;
   }

   public CheckBox getJointaxis() {
      return jointaxis;
   }

   public CheckBox getJointnames() {
      return jointnames;
   }

   public CheckBox getJointbv() {
      return jointbv;
   }

   public Menu getToolsmenu() {
      return toolsmenu;
   }

   public CheckBox getFrustum() {
      return frustum;
   }

   public Menu getLighteditor() {
      return lighteditor;
   }

   /**
    * alpha is returned without having had any text object assigned by widgetAutoInit.
    */
   public Slider2 getAlpha() {
      return alpha;
   }

   public Menu getOptimenu() {
      return optimenu;
   }

   public Menu getViewmenu() {
      return viewmenu;
   }

   public RadioButton getPersp() {
      return persp;
   }

   public RadioButton getOrtho() {
      return ortho;
   }

   public Menu getMenu() {
      return menu;
   }

   public Menu getFilemenu() {
      return filemenu;
   }

   public Menu getAlphaL() {
      return alphaL;
   }

   public Menu getTooglealpha() {
      return tooglealpha;
   }

   public Menu getAlphaoff() {
      return alphaoff;
   }

   public Menu getAlphaon() {
      return alphaon;
   }

   public Menu getTexautoassign() {
      return texautoassign;
   }

   public Menu getMoveto() {
      return moveto;
   }

   public Menu getBvorig() {
      return bvorig;
   }

   public Menu getBvcenter() {
      return bvcenter;
   }

   public Menu getBvbotcenter() {
      return bvbotcenter;
   }

   public Menu getRemoveanim() {
      return removeanim;
   }

   public Menu getBestopti() {
      return bestopti;
   }

   public Menu getStepbystep() {
      return stepbystep;
   }

   public Menu getOpti1() {
      return opti1;
   }

   public Menu getOpti2() {
      return opti2;
   }

   public Menu getOpti3() {
      return opti3;
   }

   public Menu getAtomical() {
      return atomical;
   }

   public Menu getRmtexnotloaded() {
      return rmtexnotloaded;
   }

   public Menu getRmunusedmat() {
      return rmunusedmat;
   }

   public Menu getMergemat() {
      return mergemat;
   }

   public Menu getOptional() {
      return optional;
   }

   public Menu getDestructiveanimcomp1() {
      return destructiveanimcomp1;
   }

   public Menu getDestructiveanimcomp2() {
      return destructiveanimcomp2;
   }

   public Menu getDestructiveanimcomp3() {
      return destructiveanimcomp3;
   }

   /**
    * Declared apart from the other display-flag getters, but zup is an ordinary ungrouped CheckBox
    * like them.
    */
   public CheckBox getZup() {
      return zup;
   }

   public Menu getResetview() {
      return resetview;
   }

   public Menu getAdjustview() {
      return adjustview;
   }

   public Menu getMoveviewtocenter() {
      return moveviewtocenter;
   }
   
   @BindAutoInit
   public final void widgetAutoInit() {
      // Must come first: each following line calls a method on a bound field. Any field the
      // binding left null makes that line throw NullPointerException, and the later labels and
      // groups are then never set up.
      bindTo(this);

      // The root menu is explicitly given a null text object, unlike every other widget here,
      // which gets a TTxt or ViewerTxt constant.
      menu.setTextObject(null);
      // Labels mix two sources: TTxt from the tool plugin i18n package for shared strings, and
      // ViewerTxt for viewer-specific ones. Changing which class a constant comes from changes
      // where its translation is looked up.
      filemenu.setTextObject(TTxt.file);
      open.setTextObject(TTxt.open);
      quickopen.setTextObject(ViewerTxt.quickOpen);
      save.setTextObject(TTxt.save);
      
      displaymenu.setTextObject(ViewerTxt.display);
      solid.setTextObject(ViewerTxt.solid);
      solidol.setTextObject(ViewerTxt.solidol);
      solidt.setTextObject(ViewerTxt.solidt);
      solidtol.setTextObject(ViewerTxt.solidtol);
      surfacet.setTextObject(ViewerTxt.surfacet);
      surfacetol.setTextObject(ViewerTxt.surfacetol);
      // The field is named wire but its text constant is ViewerTxt.wired. Likewise bv, bvwire,
      // bsphere and bcylinder use bvs, bvr, bs and bc.
      wire.setTextObject(ViewerTxt.wired);
      point.setTextObject(ViewerTxt.point);
      bv.setTextObject(ViewerTxt.bvs);
      bvwire.setTextObject(ViewerTxt.bvr);
      bvt.setTextObject(ViewerTxt.bvt);
      bvtol.setTextObject(ViewerTxt.bvtol);
      solidbvwire.setTextObject(ViewerTxt.solidBvw);
      solidbvt.setTextObject(ViewerTxt.solidBvt);
      solidbvtol.setTextObject(ViewerTxt.solidBvtol);
      tbn.setTextObject(ViewerTxt.tbn);
      solidtbn.setTextObject(ViewerTxt.solidTbn);
      solidoltbn.setTextObject(ViewerTxt.solidOlTbn);
      light.setTextObject(TTxt.dynamicLight);
      twosided.setTextObject(TTxt.twoSided);
      cullback.setTextObject(TTxt.cullBack);
      cullfront.setTextObject(TTxt.cullFront);
      clipping.setTextObject(ViewerTxt.clipping);
      zup.setTextObject(TTxt.zUp);
      showaxis.setTextObject(TTxt.showAxis);
      showbv.setTextObject(TTxt.showModelBV);
      bbox.setTextObject(TTxt.bbox);
      bsphere.setTextObject(ViewerTxt.bs);
      bcylinder.setTextObject(ViewerTxt.bc);
      bcapsule.setTextObject(ViewerTxt.bcap);
      
      
      rendermenu.setTextObject(TTxt.render);
      gpureload.setTextObject(ViewerTxt.gpuReload);
      shadergen.setTextObject(ViewerTxt.shaderConf);
      
      animmenu.setTextObject(TTxt.animation);
      animate.setTextObject(ViewerTxt.animate);
      pluginmenu.setTextObject(ViewerTxt.plugin);
      skeleton.setTextObject(TTxt.renderSkeleton);
      jointaxis.setTextObject(TTxt.renderJointAxis);
      jointnames.setTextObject(TTxt.renderJointName);
      jointbv.setTextObject(TTxt.renderJointBv);

      toolsmenu.setTextObject(ViewerTxt.tools);
      frustum.setTextObject(ViewerTxt.frustumCull);
      lighteditor.setTextObject(ViewerTxt.lightEditor);
      
      //extra menu
      alphaL.setTextObject(TTxt.transparentAlpha);
      // The constant name is spelled toogleTexAlpha, matching the field and bound name
      // tooglealpha.
      tooglealpha.setTextObject(ViewerTxt.toogleTexAlpha);
      alphaoff.setTextObject(ViewerTxt.texAlphaOff);
      alphaon.setTextObject(ViewerTxt.texAlphaOn);
      texautoassign.setTextObject(ViewerTxt.texAutoAssign);
      
      moveto.setTextObject(ViewerTxt.mvModelTo);
      bvorig.setTextObject(ViewerTxt.bvO);
      bvcenter.setTextObject(ViewerTxt.bvC);
      bvbotcenter.setTextObject(ViewerTxt.bvBotC);
      
      removeanim.setTextObject(ViewerTxt.rmAnim);
      
      // optimenu is labelled here rather than with the other tools fields, so it sits next to the
      // optimizer entries it heads.
      optimenu.setTextObject(ViewerTxt.optimizer);
      bestopti.setTextObject(ViewerTxt.bestOp);
      stepbystep.setTextObject(ViewerTxt.stepByStep);
      
      // The numbered optimizer entries map to distinct operations: opti1 to rmUnused, opti2 to
      // preTransform, opti3 to reformatModel. The numbers alone don't say which operation each
      // entry runs.
      opti1.setTextObject(ViewerTxt.rmUnused);
      opti2.setTextObject(ViewerTxt.preTransform);
      opti3.setTextObject(ViewerTxt.reformatModel);
      
      // atomical and optional are labelled as operation headers (atomicOperation,
      // optionalOperation). The entries after each take their own labels.
      atomical.setTextObject(ViewerTxt.atomicOperation);
      rmtexnotloaded.setTextObject(ViewerTxt.rmTexNotLoaded);
      rmunusedmat.setTextObject(TTxt.rmUnusedMat);
      mergemat.setTextObject(ViewerTxt.mergeMat);
      optional.setTextObject(ViewerTxt.optionalOperation);
      destructiveanimcomp1.setTextObject(ViewerTxt.destructive1AnimComp);
      destructiveanimcomp2.setTextObject(ViewerTxt.destructive2AnimComp);
      destructiveanimcomp3.setTextObject(ViewerTxt.destructive3AnimComp);
      
      viewmenu.setTextObject(TTxt.view);
      resetview.setTextObject(TTxt.resetView);
      adjustview.setTextObject(TTxt.adjustView);
      moveviewtocenter.setTextObject(ViewerTxt.moveToModelCenter);
      // persp and ortho get their labels from TTxt, the shared i18n class, even though persp's
      // bound name is the shortened "viewermenu-pers".
      persp.setTextObject(TTxt.perspective);
      ortho.setTextObject(TTxt.orthographic);
      
      
      // All eighteen rendering-mode buttons share one group, in the same order they are declared.
      // A new mode button must be added here as well as declared and labelled, or it stays outside
      // the group.
      RadioGroup radioGroup = new RadioGroup();
      radioGroup.add(solid);
      radioGroup.add(solidol);
      radioGroup.add(solidt);
      radioGroup.add(solidtol);
      radioGroup.add(surfacet);
      radioGroup.add(surfacetol);
      radioGroup.add(wire);
      radioGroup.add(point);
      radioGroup.add(bv);
      radioGroup.add(bvwire);
      radioGroup.add(bvt);
      radioGroup.add(bvtol);
      radioGroup.add(solidbvwire);
      radioGroup.add(solidbvt);
      radioGroup.add(solidbvtol);
      radioGroup.add(tbn);
      radioGroup.add(solidtbn);
      radioGroup.add(solidoltbn);
      
      // Bounding-volume shapes use a second group, so a shape button and a rendering-mode button
      // are never members of the same group.
      RadioGroup radioGroupBv = new RadioGroup();
      radioGroupBv.add(bbox);
      radioGroupBv.add(bsphere);
      radioGroupBv.add(bcylinder);
      radioGroupBv.add(bcapsule);
      
      
      // The third group holds only the two projection buttons. All three groups are local
      // variables: no field keeps them and no getter returns them, so they can't be reached from
      // outside this method.
      RadioGroup radioGroup3 = new RadioGroup();
      radioGroup3.add(persp);
      radioGroup3.add(ortho);
   }
}

/*
 * Sets up the render state for the current surface before geometry is drawn, and decides which
 * geometry each render pass draws. applySurface reads the renderer's surface, shader, pass and
 * global alpha, then writes lighting, blending, alpha test, material colours and textures through
 * the shared RenderStateCache. It also sets the renderer's useNormals, useTexCoords, tiling and
 * offset fields, which the draw step uses. Fixed-pipeline GL calls are cached through flags such
 * as lightingEnabled, lightModelDirty, surface, surfaceBound and materialAlpha, which are shared
 * with other code that uses the same state cache. isVisibleInPass and hasVisibleSurface filter
 * geometry, and beginBlend and endBlend bracket blended drawing.
 */
package collada;

import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.texture.TextureID;

public final class MaterialSetup {
   private final Renderer renderer;

   public MaterialSetup(Renderer renderer) {
      this.renderer = renderer;
   }

   /**
    * Sets up untextured-lighting state for a null surface or a plain surface with no shader, then
    * binds its diffuse maps.
    */
   private final void applyMaps(MapList mapList) {
      RenderStateCache stateCache = this.renderer.stateManager;
      // A global alpha below 1 means the whole object is faded, and that alpha is used instead of
      // the material alpha.
      boolean translucent = this.renderer.stateManager.alpha < 1.0F;
      RenderState renderState;
      // When there is no render state, alpha testing is also switched off, so nothing left over
      // from an earlier surface discards pixels.
      if ((renderState = this.renderer.renderState) != null) {
         stateCache.setColorWithAlpha(renderState.color, translucent);
      } else {
         stateCache.setDefaultColor();
         stateCache.setAlphaTestEnabled(false);
      }

      stateCache.disableLighting();
      stateCache.resetLightModel();
      stateCache.setMaterial(translucent, false);
      // Normals follow lighting, and lighting was just turned off, so they are left out too.
      this.renderer.useNormals = stateCache.lightingEnabled;
      this.bindDiffuseMaps(mapList);
   }

   /**
    * Does nothing when a shader is bound. Without a diffuse map, texture unit 0 is left untouched
    * unless the map list is null or the vertices have no texture coordinates.
    */
   private final void bindDiffuseMaps(MapList mapList) {
      RenderStateCache stateCache = this.renderer.stateManager;
      boolean hasShader = this.renderer.shader != null;
      if (hasShader) {
         return;
      }

      if (mapList != null && this.renderer.hasTexCoords) {
         if (mapList.hasActiveMap(Map.MapType.Diffuse)) {
            // Tiling and offsets are copied only when a diffuse map is bound. In the other cases
            // the renderer keeps its earlier values.
            this.renderer.useTexCoords = true;
            // A second diffuse map is only checked for once a first one is active, and it goes on
            // texture unit 1.
            if (mapList.hasActiveMap(Map.MapType.Diffuse2)) {
               Map diffuse2 = mapList.get(Map.MapType.Diffuse2);
               stateCache.setTexture(diffuse2.getTextureID(), 1);
            }

            Map diffuse;
            stateCache.setTexture((diffuse = mapList.get(Map.MapType.Diffuse)).getTextureID(), 0);
            this.renderer.uTile = diffuse.uTile;
            this.renderer.vTile = diffuse.vTile;
            this.renderer.offsetX = diffuse.uOffset;
            this.renderer.offsetY = diffuse.vOffset;
            return;
         }
      } else {
         stateCache.unbindTexture(0);
      }

   }

   /**
    * Does nothing unless colour override is enabled. A null surface is set up like an untextured
    * plain surface.
    */
   final void applySurface() {
      if (this.renderer.stateManager.colorOverrideEnabled) {
         ISurface surface;
         if ((surface = this.renderer.surface) == null) {
            this.applyMaps(null);
         } else {
            if (this.renderer.standardSurface) {
               SurfaceStandard standard = (SurfaceStandard)surface;
               RenderStateCache stateCache = this.renderer.stateManager;
               boolean translucent = this.renderer.stateManager.alpha < 1.0F;
               boolean hasShader = this.renderer.shader != null;
               MapList mapList = standard.getMapList();
               if (standard.isReceiveLight()) {
                  // The GL call is made only in the fixed pipeline and only on the change from off
                  // to on. The cached flag is set in every case, so the next surface sees lighting
                  // as on.
                  if (stateCache.fixedPipeline && !stateCache.lightingEnabled) {
                     stateCache.gl.glEnable(IGL.GL_LIGHTING);
                  }

                  stateCache.lightingEnabled = true;
                  if (standard.isTwoSided()) {
                     // lightModelDirty records that two-sided lighting is set, so the GL call is
                     // issued once and resetLightModel can later undo it.
                     if (stateCache.fixedPipeline && !stateCache.lightModelDirty) {
                        stateCache.gl.glcLightModel(IGL.GL_LIGHT_MODEL_TWO_SIDE, 1.0F);
                     }

                     stateCache.lightModelDirty = true;
                  } else {
                     stateCache.resetLightModel();
                  }
               } else {
                  stateCache.disableLighting();
               }

               boolean opacityMapActive = hasShader && this.renderer.shader.isActive(ShaderCaps.OpacityMap);
               boolean needsBlend = standard.hasAlpha() || translucent;

               TextureID.AlphaMode mapAlphaMode = standard.getMapAlphaMode(opacityMapActive);
               // Blending is switched on here only in passes other than the transparent pass, but
               // the material colour alpha is set either way. For example, a transparency of 0.25
               // with no global fade gives alpha 0.75.
               if (!stateCache.blendEnabled && (needsBlend || mapAlphaMode == TextureID.AlphaMode.AlphaBlend)) {
                  if (this.renderer.pass != Renderer.Pass.Transparent) {
                     this.beginBlend();
                  }

                  stateCache.setColor2(1.0F, 1.0F, 1.0F, translucent ? this.renderer.stateManager.alpha : 1.0F - standard.getTransparency());
               }

               // Alpha testing is used only without a shader and only when the surface does not
               // already need blending.
               boolean alphaTest = !hasShader && !needsBlend && mapAlphaMode == TextureID.AlphaMode.AlphaTest;
               stateCache.setAlphaTestEnabled(alphaTest);
               // Material colours are uploaded again only when the surface changes, or when the
               // faded alpha differs from the alpha last uploaded, which avoids repeated identical
               // GL calls.
               if (stateCache.surface != standard || translucent && stateCache.alpha != stateCache.materialAlpha) {
                  stateCache.materialAlpha = translucent ? stateCache.alpha : 1.0F - standard.getTransparency();
                  GLc glc;
                  (glc = stateCache.gl.getGLc()).setMaterialAlpha(stateCache.materialAlpha);
                  glc.setMaterialDiffuse(standard.diffuse.r, standard.diffuse.g, standard.diffuse.b);
                  glc.setMaterialAmbient(standard.ambient.r, standard.ambient.g, standard.ambient.b);
                  glc.setMaterialSpecular(standard.specular.r, standard.specular.g, standard.specular.b);
                  glc.setMaterialShininess(standard.getShininess());
                  glc.setMaterialEmission(standard.emission.r, standard.emission.g, standard.emission.b);
               }

               stateCache.surface = standard;
               // Clearing surfaceBound makes the next plain surface with a shader apply its
               // default material, colour and lighting again.
               stateCache.surfaceBound = false;
               this.renderer.useNormals = stateCache.lightingEnabled;
               this.bindDiffuseMaps(mapList);
            } else {
               Surface plainSurface = (Surface)surface;
               RenderStateCache stateCache = this.renderer.stateManager;
               boolean translucent = this.renderer.stateManager.alpha < 1.0F;
               if (this.renderer.shader != null) {
                  TextureID.AlphaMode alphaMode = plainSurface.getAlphaMode();
                  if (!stateCache.blendEnabled && alphaMode.isBlend() && this.renderer.pass != Renderer.Pass.Transparent) {
                     this.beginBlend();
                  }

                  stateCache.setAlphaTestEnabled(alphaMode == TextureID.AlphaMode.AlphaTest);
                  stateCache.setAlphaMode(alphaMode);
                  // The defaults are applied once per run of plain surfaces and skipped while
                  // surfaceBound stays true.
                  if (!stateCache.surfaceBound) {
                     stateCache.setMaterial(translucent, true);
                     stateCache.setDefaultColor();
                     stateCache.disableLighting();
                     stateCache.resetLightModel();
                  }

                  stateCache.surface = plainSurface;
                  stateCache.surfaceBound = true;
                  // Tiling and offsets are reset to identity: scale 1 and no shift.
                  this.renderer.uTile = 1.0F;
                  this.renderer.vTile = 1.0F;
                  this.renderer.offsetX = 0.0F;
                  this.renderer.offsetY = 0.0F;
                  this.renderer.useTexCoords = true;
                  this.renderer.useNormals = true;
               } else {
                  MapList mapList = plainSurface.getMapList();
                  this.applyMaps(mapList);
               }
            }

         }
      }
   }

   /**
    * With colour override on, geometry is drawn in the pass that matches its transparency and only
    * if its alpha is above 0. With override off, it is drawn only in the All and Opaque passes.
    */
   final boolean isVisibleInPass() {
      if (this.renderer.stateManager.colorOverrideEnabled) {
         float alpha = this.renderer.stateManager.alpha;
         boolean translucent = alpha < 1.0F;
         alpha = 1.0F;
         ISurface surface = this.renderer.surface;
         boolean transparent;
         if (surface != null && !this.renderer.standardSurface) {
            TextureID.AlphaMode alphaMode = ((Surface)surface).getAlphaMode();
            transparent = translucent || alphaMode.isBlend();
            alpha = translucent ? this.renderer.stateManager.alpha : 1.0F;
         } else {
            // This branch also handles a null surface, which counts as opaque with alpha 1 unless
            // the object is globally faded.
            SurfaceStandard standard = (SurfaceStandard)surface;
            boolean opacityMapActive = this.renderer.shader != null && this.renderer.shader.isActive(ShaderCaps.OpacityMap);
            transparent = translucent || standard != null && (standard.hasAlpha() || standard.getMapAlphaMode(opacityMapActive) == TextureID.AlphaMode.AlphaBlend);
            // A standard surface with transparency 1 gets alpha 0 here and is therefore never
            // drawn.
            alpha = translucent ? this.renderer.stateManager.alpha : (standard != null ? 1.0F - standard.getTransparency() : 1.0F);
         }

         if (this.renderer.pass == Renderer.Pass.Opaque && transparent) {
            // Transparent geometry met in the opaque pass is counted before it is skipped.
            ++this.renderer.transparentBatchCount;
            return false;
         } else if (this.renderer.pass == Renderer.Pass.Transparent && !transparent) {
            return false;
         } else {
            return alpha > 0.0F;
         }
      } else {
         return this.renderer.pass == Renderer.Pass.All || this.renderer.pass == Renderer.Pass.Opaque;
      }
   }

   final boolean hasVisibleSurface(GeometryData data) {
      IMaterial material;
      // Geometry with no material or no surface is treated as visible.
      ISurface surface = (material = data.getMaterial()) == null ? null : material.getSurface(this.renderer.options.getSurface());
      // The class is compared exactly, so subclasses of SurfaceStandard are always treated as
      // visible.
      SurfaceStandard standard = surface != null && surface.getClass() == SurfaceStandard.class ? (SurfaceStandard)surface : null;
      return standard == null || !(standard.getTransparency() >= 1.0F);
   }

   final void checkBlendState() {
      // Only reads the flag; no state is changed here.
      boolean colorOverrideEnabled = this.renderer.stateManager.colorOverrideEnabled;
   }

   public final void beginBlend() {
      RenderStateCache stateCache = this.renderer.stateManager;
      stateCache.enableBlend();
      // Depth writes are off while blending, so blended surfaces do not write depth.
      stateCache.setDepthWrite(false);
   }

   public final void endBlend() {
      RenderStateCache stateCache = this.renderer.stateManager;
      stateCache.disableBlend();
      stateCache.setDepthWrite(true);
      // The colour is reset as well, because applySurface may have set an alpha colour when it
      // started blending.
      stateCache.resetColor();
   }
}

/*
 * Generates GLSL for the surfaces of standard materials and checks the text for what each setting
 * should bring in. This covers texture lookups per map, light count guards, per pixel against per
 * vertex lighting, alpha testing, and a shader for each surface type. litSurface makes the default
 * surface lit, with one textured map per pair of arguments, and config makes a generator
 * configuration from a lighting algorithm and a light limit. Some tests pass generate a
 * ShaderParam for one surface. Others pass the whole material, which fills every surface's shader
 * and its per-light-count variants.
 */
package com.ixledex.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Shaders generated from a {@link ShaderGeneratorConfig} for the surfaces of materials.
 */
public class ShaderGeneratorLookTest {

   /**
    * Arguments come in pairs of a map type and an RGB mode, and each pair adds a map with a 4x4
    * texture whose id is "t" plus the pair's start index (t0, t2, ...). The material's default
    * surface is changed in place and returned.
    */
   private static SurfaceStandard litSurface(MaterialStandard material, Object... mapsAndRgbModes) {
      SurfaceStandard s = material.getSurfaceDefault();
      s.setReceiveLight(true);
      for (int i = 0; i < mapsAndRgbModes.length; i += 2) {
         Map map = new Map((Map.MapType) mapsAndRgbModes[i]);
         map.setTexture(new Texture(new TextureID("t" + i, 1, IGL.GL_TEXTURE_2D, 4, 4, 1, (TextureID.RgbMode) mapsAndRgbModes[i + 1],
               TextureID.AlphaMode.No)));
         s.getMapList().put(map);
      }
      return s;
   }

   /**
    * Only the lighting algorithm and the light limit are set; every other field keeps its default.
    */
   private static ShaderGeneratorConfig config(ShaderGeneratorConfig.LightingAlgo algo, int lights) {
      ShaderGeneratorConfig c = new ShaderGeneratorConfig();
      c.lightingAlgo = algo;
      c.maxNumLights = lights;
      return c;
   }

   @Test
   public void generatesLitShaderWithItsMaps() {
      SurfaceStandard s = litSurface(new MaterialStandard("m"), Map.MapType.Diffuse, TextureID.RgbMode.Rgb,
            Map.MapType.Normal, TextureID.RgbMode.Rgb);
      MaterialShader shader = new ShaderGenerator(config(ShaderGeneratorConfig.LightingAlgo.PerPixel, 2))
            .generate(null, ShaderParam.standard(s));
      String frag = shader.getFragment();
      assertTrue(frag.contains("texture2D(diffuseMap"));
      assertTrue(frag.contains("texture2D(normalMap"));
      // With a limit of 2, the fragment code guards a second light but not a third, and the vertex
      // code defines the limit itself.
      assertTrue(frag.contains("#if IXLEDEX_NUM_LIGHTS > 1"));
      assertFalse(frag.contains("#if IXLEDEX_NUM_LIGHTS > 2"));
      assertTrue(shader.getVertex().contains("#define IXLEDEX_MAX_NUM_LIGHTS 2"));

      // the key names the features: same surface, same key; another algorithm, another key
      assertEquals(shader.getName(), new ShaderGenerator(config(ShaderGeneratorConfig.LightingAlgo.PerPixel, 2))
            .generate(null, ShaderParam.standard(s)).getName());
      // Per vertex lighting moves the light material names into the vertex code.
      // lightMaterial1_diffuse exists because a limit of 2 gives lights 0 and 1.
      MaterialShader perVertex = new ShaderGenerator(config(ShaderGeneratorConfig.LightingAlgo.PerVertex, 2))
            .generate(null, ShaderParam.standard(s));
      assertNotEquals(shader.getName(), perVertex.getName());
      assertTrue(perVertex.getVertex().contains("lightMaterial1_diffuse"));
      assertFalse(perVertex.getFragment().contains("lightMaterial"));
   }

   @Test
   public void unlitSurfacesTakeTheConfiguredColor() {
      SurfaceStandard s = new MaterialStandard("m").getSurfaceDefault();
      ShaderGeneratorConfig c = config(ShaderGeneratorConfig.LightingAlgo.PerPixel, 4);
      // The default surface is used as created, without setReceiveLight(true). Its fragment must
      // then take the emission colour chosen here and have no light material in it.
      c.noLightingColorSource = ShaderGeneratorConfig.NoLightingColorSource.MaterialEmission;
      String frag = new ShaderGenerator(c).generate(null, ShaderParam.standard(s)).getFragment();
      assertTrue(frag.contains("materialEmission"));
      assertFalse(frag.contains("lightMaterial"));
   }

   @Test
   public void blackAndWhiteOpacityMapIsAlphaTested() {
      ShaderGenerator generator = new ShaderGenerator(config(ShaderGeneratorConfig.LightingAlgo.PerPixel, 1));
      // A black and white opacity map can be cut with discard; a grey one needs blending, so its
      // fragment code has no discard.
      SurfaceStandard cutout = litSurface(new MaterialStandard("a"), Map.MapType.Opacity, TextureID.RgbMode.BlackWhite);
      assertTrue(generator.generate(null, ShaderParam.standard(cutout)).getFragment().contains("discard"));
      SurfaceStandard blended = litSurface(new MaterialStandard("b"), Map.MapType.Opacity, TextureID.RgbMode.Grey);
      assertFalse(generator.generate(null, ShaderParam.standard(blended)).getFragment().contains("discard"));
   }

   /** GLSL ES refuses an undefined name in #if, so every count a shader tests must be defined. */
   private static void assertCountsDefined(String code) {
      // For each "#if NAME >", the code before the match must contain "#define NAME " with a
      // trailing space, so a define of a longer name with the same prefix does not count.
      Matcher m = Pattern.compile("#if (\\w+) >").matcher(code);
      while (m.find())
         assertTrue(m.group(1), code.substring(0, m.start()).contains("#define " + m.group(1) + " "));
   }

   @Test
   public void everyVariantDefinesItsLightCount() {
      MaterialStandard material = new MaterialStandard("m");
      SurfaceStandard s = litSurface(material);
      // Generating for the whole material fills the surface's variants, which getSurfaceShader
      // then reads for light counts 0 to the limit.
      new ShaderGenerator(config(ShaderGeneratorConfig.LightingAlgo.PerPixel, 2)).generate(null, material);
      for (int lights = 0; lights <= 2; lights++) {
         Shader variant = s.getSurfaceShader(null, lights, 0);
         assertCountsDefined(variant.getVertexCode());
         assertCountsDefined(variant.getFragmentCode());
         // The trailing newline keeps a define of 1 from matching one of 10.
         assertTrue(variant.getFragmentCode().contains("#define IXLEDEX_NUM_LIGHTS " + lights + "\n"));
         // A second call returns the same object, so variants are cached rather than generated
         // again.
         assertSame(variant, s.getSurfaceShader(null, lights, 0));
      }
      // A count above the limit of 2 maps to the variant for 2.
      assertSame(s.getSurfaceShader(null, 2, 0), s.getSurfaceShader(null, 9, 0));
   }

   @Test
   public void generatesAShaderForEverySurfaceTypeOfAMaterial() {
      MaterialStandard material = new MaterialStandard("m");
      litSurface(material, Map.MapType.Diffuse, TextureID.RgbMode.Rgb, Map.MapType.Opacity, TextureID.RgbMode.BlackWhite);
      // generate on a whole material returns a boolean, expected true once the shaders are made.
      assertTrue(new ShaderGenerator(config(ShaderGeneratorConfig.LightingAlgo.PerPixel, 1)).generate(null, material));
      String lit = material.getSurface(SurfaceTypes.SURFACE_DEFAULT).getShader().getFragment();
      assertTrue(lit.contains("lightMaterial0"));
      // The MRT surface writes to more than one render target, seen from gl_FragData[1].
      assertTrue(material.getSurface(SurfaceTypes.SURFACE_MRT).getShader().getFragment().contains("gl_FragData[1]"));
      // The no-material surface drops lighting but keeps the opacity map, so cut-outs still show.
      String noMaterial = material.getSurface(SurfaceTypes.SURFACE_NO_MATERIAL).getShader().getFragment();
      assertFalse(noMaterial.contains("lightMaterial"));
      assertTrue(noMaterial.contains("opacityMap"));
   }
}

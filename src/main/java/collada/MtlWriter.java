/*
 * Writes every material of a model to a stream as text blocks. Each block holds the name line,
 * "illum 2", an optional "Tr" line, the "Ka", "Kd" and "Ks" color lines, shininess, and one line
 * per texture map of a recognized type. Only each material's default surface is read. The settings
 * object is told of the stream access once, before the first material is written.
 */
package collada;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class MtlWriter
{
	public static void writeMtl(ModelWriterSettings settings, Model model, Stream file) throws IOException
	{
		// Try-with-resources closes the writer chain when the block exits, including on an
		// exception.
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(file.openOut())))
		{
			settings.fireStreamAccess(file);

			// Locale.US makes %f always use a period as the decimal separator, whatever the
			// default locale.
			Locale locale = Locale.US;
			for (int m = 0; m < model.getNumMaterials(); m++)
			{
				MaterialStandard material = model.getMaterial(m);
				SurfaceStandard surface = material.getSurfaceDefault();

				out.write(String.format(locale, "%s %s", "newmtl", ObjWriter.formatMaterialName(material))); out.newLine();
				out.write(String.format(locale, "%s 2", "illum")); out.newLine();

				if (surface.getTransparency() != 0f)
				{
					// Writes one minus transparency: a transparency of 0.25 gives "Tr 0.750000".
					out.write(String.format(locale, "%s %f", "Tr", 1f-surface.getTransparency())); out.newLine();
				}

				out.write(String.format(locale, "%s %f %f %f", "Ka", surface.ambient.r, surface.ambient.g, surface.ambient.b)); out.newLine();
				out.write(String.format(locale, "%s %f %f %f", "Kd", surface.diffuse.r, surface.diffuse.g, surface.diffuse.b)); out.newLine();
				out.write(String.format(locale, "%s %f %f %f", "Ks", surface.specular.r, surface.specular.g, surface.specular.b)); out.newLine();
				out.write(String.format(locale, "%s %f", "Ns", surface.getShininess())); out.newLine();

				for(Map map : surface.getMapList())
				{
					String texname = map.getTextureName();
					// Maps without a texture name are skipped, so they produce no line.
					if (texname == null) continue;

					switch (map.type)
					{
						case Diffuse: out.write(String.format(locale, "%s %s", "map_Kd", texname)); break;
						case Diffuse2: out.write(String.format(locale, "%s %s", "map_Kd2", texname)); break;
						case Reflect: out.write(String.format(locale, "%s %s", "refl", texname)); break;
						case Refract: out.write(String.format(locale, "%s %s", "refract", texname)); break;
						case Normal: out.write(String.format(locale, "%s %s", "map_bump", texname)); break;
						case Specular: out.write(String.format(locale, "%s %s", "map_Ks", texname)); break;
						case Opacity: out.write(String.format(locale, "%s %s", "map_opacity", texname)); break;
						case Height: out.write(String.format(locale, "%s %s", "map_height", texname)); break;
						// A continue here also skips the newLine below, so map types not listed
						// leave no empty line.
						default: continue;
					}

					out.newLine();
				}

				// This blank line ends each material block.
				out.newLine();
			}
		}
	}
}

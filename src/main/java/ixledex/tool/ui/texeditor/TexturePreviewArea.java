/*
 * Previews a texture inside a 3D panel. A flat texture is drawn as a quad sized by an ImageLayout.
 * A cube map is drawn as a skybox that the user turns by dragging. When setUv supplies geometry,
 * each face's UV triangle is drawn over the texture, or as filled triangles in coverage mode. A
 * left-button release stores a point in requestPick; the next render runs the Picker, whose
 * callback calls renderUV in picking mode, where every edge and corner carries a color ID tied to
 * a Selected. Dragging with a face picked moves its UVs in place; otherwise, in RealSize, dragging
 * scrolls the view. update() sets info labels, projection and menu state each frame.
 */
package ixledex.tool.ui.texeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.renderer.loading.LoadingProgress;
import ixledex.tool.plugin.ui.widget.ImageLayout;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.camera.Projection;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.material.Map;
import com.ixledex.math.Area;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.geometry.Skybox;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

import java.util.Set;

public class TexturePreviewArea extends Panel3D implements ISceneViewRenderable {

	/**
	 * UV edits in translate are clamped into [0, 1] after each move, so dragging a corner past the
	 * texture edge pins it on the border.
	 */
	private static final boolean CLAMP_UV = true;

	/**
	 * Starts as FitWithRatio, the same choice the constructor makes in the radio group.
	 */
	private ImageLayout ratio = ImageLayout.FitWithRatio;
	/**
	 * Scroll offset in pixels, passed to ImageLayout.getSizeAndOffset; changed only by drags in
	 * RealSize with no face picked, bounded by clampDisplacement, and reset by init unless
	 * scrollable.
	 */
	private int moveX;
	private int moveY;

	private PluginTool tool;
	private Texture texture;
	private boolean showAlphaChannel;

	private Map map;
	private GeometryData[] geometryDatas;
	/**
	 * A value of 1 selects texCoords2; any other value selects texCoords (see getTexCoords).
	 */
	private int uvSet;
	private Color3 color;

	private boolean showInfos;
	private boolean showInfosOnOver;
	private final Panel infosPanel = new Panel();
	private final Label infoFormat = new Label();
	private final Label infoSize = new Label();
	private final Label infoSizeInBytes = new Label();

	/**
	 * When true, faces are drawn as filled triangles over a red quad, picking is refused and no
	 * selection is drawn.
	 */
	private boolean coverageMode;

	private boolean showLoading;

	/**
	 * Cube-map view angles in radians: x is pitch, y is yaw; changed by drags and reset by init.
	 */
	private final Vec2 angles = new Vec2();
	/**
	 * Drag anchor: cleared on every press, set only on a left press that can start a drag, and
	 * moved on each drag so dx and dy are per-event deltas.
	 */
	private Point lastMouse;

	/**
	 * Current pick result; vertex -1 means the whole face, 0 to 2 one corner of it; null after a
	 * missed pick.
	 */
	private Selected selected;
	/**
	 * Pending pick from a left release; render consumes and clears it before drawing the UVs.
	 */
	private Point requestPick;

	private final Picker picker =
			new Picker(new Pickable() {

				@Override
				public boolean pickEvent(IGLApi api, PickingEvent pickingType, Area dim) {
					// Picking proceeds only for a left click while UV geometry is present and
					// coverage mode is off.
					picker.setPickAccuracy(5);
					return geometryDatas != null && pickingType == PickingEvent.LeftClick && !coverageMode;
				}

				@Override
				public void pickMissed(IGLApi api, PickingEvent pickingType,
										 Area dim) {
					selected = null;
				}

				@Override
				public void renderObjects(IGLApi api, SceneView sv, Picker picker) {
					// The outer picker field is passed, not the argument; a non-null picker is
					// what switches renderUV into picking mode and color-ID output.
					renderUV(api, sv, TexturePreviewArea.this.picker);
				}

				@Override
				public void processPicked(IGLApi api, PickingEvent pickingType, Area dim, Object objectID, Set<Object> objectIDSet) {
					// objectID is one of the Selected keys registered through getColorId in
					// renderUv or renderPickablePoint.
					selected = (Selected) objectID;
				}
			});

	private final RadioButton fit, fitWithRatio, realSize;
	private final RadioGroup ratioGroup;
	private final CheckBox showAlpha;
	private final Menu ratioMenu;

	private final LoadingProgress loadingProgress;

	public TexturePreviewArea() {
		SceneView sceneView = getSceneView();
		sceneView.getProjection().getOrthographicMatrix();
		// The skybox is drawn around the origin with the view pulled back 1.7071 on z (see
		// render), so the near plane must lie within that distance.
		sceneView.getProjection().getPerspective().setZNear(0.8f);

		// Registers this panel so the scene view calls render(api, sceneView).
		sceneView.setRenderable(this);

		this.setClearAuto(true);

		infoFormat.getConstraint().anchor = Anchor.Right;
		infoSize.getConstraint().anchor = Anchor.Right;
		infoSizeInBytes.getConstraint().anchor = Anchor.Right;

		LinearLayout linearLayout;
		// Bottom-right corner, inset by 5 scaled pixels; the labels inside are right-anchored.
		infosPanel.setLocation(-UI.scale(5), UI.scale(5));
		infosPanel.setLocationAnchor(Anchor.BotRight);
		infosPanel.setLocationRefAnchor(Anchor.BotRight);
		linearLayout = new LinearLayout(Orientation.verticalDown);
		infosPanel.setLayout(linearLayout);
		infosPanel.add(infoFormat);
		infosPanel.add(infoSizeInBytes);
		infosPanel.add(infoSize);
		this.add(infosPanel);

		fit = new RadioButton(new Label());
		fit.setTextObject(ImageLayout.Fit);
		fit.setCheckStyle("menuRadioButton-default");

		fitWithRatio = new RadioButton(new Label());
		fitWithRatio.setTextObject(ImageLayout.FitWithRatio);
		fitWithRatio.setCheckStyle("menuRadioButton-default");

		realSize = new RadioButton(new Label());
		realSize.setTextObject(ImageLayout.RealSize);
		realSize.setCheckStyle("menuRadioButton-default");

		ratioGroup = new RadioGroup();
		ratioGroup.add(fit);
		ratioGroup.add(fitWithRatio);
		ratioGroup.add(realSize);
		// Maps the radio selection back onto the ratio field.
		ratioGroup.addChangeListener(event -> {
			RadioButton selected = ratioGroup.getSelected();
			if (selected == fit) {
				setRatio(ImageLayout.Fit);
			} else if (selected == fitWithRatio) {
				setRatio(ImageLayout.FitWithRatio);
			} else if (selected == realSize) {
				setRatio(ImageLayout.RealSize);
			}
		});
		ratioGroup.setSelected(fitWithRatio);

		showAlpha = new CheckBox(new Label());
		showAlpha.setTextObject(TTxt.showAlpha);
		showAlpha.setCheckStyle("menuCheckButton-default");
		showAlpha.addChangeListener(event -> setShowAlphaChannel(showAlpha.isSelected()));

		ratioMenu = new Menu();
		ratioMenu.setTextObject(TTxt.ratio);
		ratioMenu.add(fit);
		ratioMenu.add(fitWithRatio);
		ratioMenu.add(realSize);

		MenuPopup popupMenu = new MenuPopup();
		popupMenu.add(showAlpha);
		popupMenu.add(ratioMenu);
		setMenuPopup(popupMenu);

		loadingProgress = new LoadingProgress(false, false);
		// Reports loading while a Texture object exists but its GL texture is not yet available.
		loadingProgress.setIsLoading(() -> texture != null && texture.get() == null);
	}

	/**
	 * Scroll offset resets only outside RealSize, so a scrolled real-size view keeps its place
	 * when the texture changes; cube-map angles always reset.
	 */
	public final void init(PluginTool tool, Texture texture) {
		this.tool = tool;
		this.texture = texture;

		if (!isScrollable()) {
			moveX = 0;
			moveY = 0;
		}

		angles.set(0, 0);
	}

	private void setShowAlphaChannel(boolean showAlphaChannel) {
		this.showAlphaChannel = showAlphaChannel;
	}

	public final boolean isShowAlphaChannel() {
		return showAlphaChannel;
	}

	/**
	 * Keeps the radio group in step when the ratio is set in code.
	 */
	private void setRatio(ImageLayout ratio) {
		this.ratio = ratio;
		switch (ratio) {
			case Fit:
				ratioGroup.setSelected(fit);
				break;
			case FitWithRatio:
				ratioGroup.setSelected(fitWithRatio);
				break;
			case RealSize:
				ratioGroup.setSelected(realSize);
				break;
		}
	}

	public final ImageLayout getRatio() {
		return ratio;
	}

	public final void setShowAlphaVisible(boolean visible) {
		showAlpha.setVisible(visible);
	}

	public final void setUv(Map map, GeometryData[] geometryDatas, int uvSet, Color3 color, boolean coverageMode) {
		this.map = map;
		// Null and empty arrays both become null, which everywhere means no UV overlay: render
		// draws the plain texture and picking and face drags are off.
		this.geometryDatas = (geometryDatas == null || geometryDatas.length <= 0) ? null : geometryDatas;
		this.uvSet = uvSet;
		this.color = color;
		this.coverageMode = coverageMode;
	}

	public final void setShowInfos(boolean showInfos, boolean onOverOnly) {
		this.showInfos = showInfos;
		this.showInfosOnOver = onOverOnly;
	}

	public final Panel getInfosPanel() {
		return infosPanel;
	}

	public final void setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
	}

	public final boolean hasFaceSelection() {
		// The face index is validated against its geometry so that callers, such as drag handling,
		// can index safely. The geometry index is checked against the geometry array.
		return geometryDatas != null && selected != null && selected.geom >= 0 && selected.geom < geometryDatas.length && selected.face >= 0 && (selected.face < geometryDatas[selected.geom].getFaceData().faces.getNumFaces());
	}

	public final boolean isScrollable() {
		return ratio == ImageLayout.RealSize;
	}

	private Vec2Array getTexCoords(VertexData v) {
		return uvSet == 1 ? v.texCoords2 : v.texCoords;
	}

	@Override
	public void update(UI grid, long deltaTime) {
		boolean hasTex = texture != null && texture.get() != null;

		// Shown only with a loaded texture and showInfos on, and, when onOverOnly is set, only
		// while the mouse is over the panel.
		boolean displayInfoPanel = hasTex && showInfos && (!showInfosOnOver || isMouseOver());
		infosPanel.setVisible(displayInfoPanel);

		if (displayInfoPanel) {
			TextureID vte = texture.get();

			infoFormat.setText(TextureParamEnums.FormatEnum.get(vte.getFormat()).name());
			// Integer division: 1536 bytes shows as "1 kb".
			infoSizeInBytes.setText((vte.getSizeInBytes() / 1024) + " kb");
			infoSize.setText(vte.getWidth() + " x " + vte.getHeight() + " pixels");
		}

		if (hasTex) {
			TextureID vte = texture.get();
			// Cube maps switch to perspective and disable the ratio menu and alpha option; the
			// alpha option also needs an alpha channel.
			boolean cubemap = vte.target == IGL.GL_TEXTURE_CUBE_MAP;

			Projection proj = getSceneView().getProjection();
			if (cubemap) {
				proj.getPerspectiveMatrix();
			} else {
				proj.getOrthographicMatrix();
			}
			boolean colorAlpha = vte.hasAlphaChannel();

			ratioMenu.setEnabled(!cubemap);
			showAlpha.setEnabled(!cubemap && colorAlpha);
		} else {
			ratioMenu.setEnabled(false);
			showAlpha.setEnabled(false);
		}

		super.update(grid, deltaTime);
	}

	@Override
	public void render(IGLApi api, SceneView sceneView) {
		// Without a GL texture, the loading indicator is drawn only if showLoading is set and a
		// tool was given through init.
		TextureID texID = texture == null ? null : texture.get();
		if (texID == null) {
			if (showLoading && tool != null) {
				loadingProgress.update(tool.getTimer());
				loadingProgress.render(api, sceneView.getViewport(), tool.getUI());
			}
			return;
		}
		if (texID.target == IGL.GL_TEXTURE_CUBE_MAP) {
			// Pushed so the skybox transform does not leak out. The view is translated back on z
			// and pitched, then yaw is multiplied in; t comes from shared LocalMemory and is reset
			// to identity before each use.
			MatrixStack modelview = api.getGL().getGLc().getModelview();
			modelview.push();
			{
				LocalMemory localMemory = LocalMemory.get();
				Mat4x4 t = localMemory.mtx_1;
				t.setIdentity();
				final Vec3 v = localMemory.vec_1;

				v.set(0, 0, -1.7071f);
				t.setTranslationWorld(v);
				t.setRotationX(angles.x);
				modelview.set(t);

				t.setIdentity();
				t.setRotationY(angles.y);
				modelview.multiply3x4(t);
				ShapeRenderer.renderShape(api, texID, 3, null, new Skybox(Vec3.ZERO, 1));
			}
			modelview.pop();

		} else {
			if (geometryDatas != null) {
				if (requestPick != null) {
					// The pick pass runs before the visible draw, and clearing requestPick makes
					// one release give one pick.
					picker.processPicking(api, sceneView, PickingEvent.LeftClick, new Area(requestPick.x, requestPick.y, 0, 0));
					requestPick = null;
				}
				renderUV(api, sceneView, null);
			} else {
				renderTexture(api, sceneView);
			}
		}
	}

	private void renderTexture(IGLApi api, SceneView sceneView) {
		IGL gl = api.getGL();
		Size canvasSize = new Size();
		Vec3 offset = new Vec3();

		ratio.getSizeAndOffset(sceneView, texture.get(), moveX, moveY, canvasSize, offset);

		// With alpha on, blending (ZERO, SRC_ALPHA) makes the second quad leave destination times
		// texture alpha, darkening the first quad where the texture is transparent; blending is
		// then turned off and the function restored to SRC_ALPHA, ONE_MINUS_SRC_ALPHA.
		boolean showAlpha = this.showAlphaChannel;
		if (showAlpha) {
			ShapeRenderer.renderShape(api, texture.get(), 2, null, new IShapeRepresentation[]{new Quad(new Vec3(canvasSize.width, 0, 0), new Vec3(0, canvasSize.height, 0), Vec2.ZERO).at(offset)});
			gl.glEnable(IGL.GL_BLEND);
			gl.glBlendFunc(IGL.GL_ZERO, IGL.GL_SRC_ALPHA);
		}
		ShapeRenderer.renderShape(api, texture.get(), 2, null, new IShapeRepresentation[]{new Quad(new Vec3(canvasSize.width, 0, 0), new Vec3(0, canvasSize.height, 0), Vec2.ONE).at(offset)});
		if (showAlpha) {
			gl.glDisable(IGL.GL_BLEND);
			gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	/**
	 * A null picker means a visible draw, with the texture or a red coverage quad underneath; a
	 * non-null picker means the picking pass, with no background and the modelview pushed and
	 * shifted 0.25 on z.
	 */
	private void renderUV(IGLApi api, SceneView sceneView, Picker picker) {
		boolean pickingMode = picker != null;
		IGL gl = api.getGL();
		MatrixStack modelview = gl.getGLc().getModelview();
		TextureID texID = texture.get();

		Size canvasSize = new Size();
		Vec3 offset = new Vec3();

		ratio.getSizeAndOffset(sceneView, texID, moveX, moveY, canvasSize, offset);
		int w = canvasSize.width;
		int h = canvasSize.height;
		// Offsets are truncated to whole pixels, like every UV position computed below.
		int x = (int) offset.x;
		int y = (int) offset.y;
		if (!pickingMode) {
			IShapeRepresentation shape = new Quad(new Vec3(w, 0, 0), new Vec3(0, h, 0), Vec2.ONE).at(offset);

			if (coverageMode) {
				ShapeRenderer.renderShape(api, true, null, (IShapeRepresentation) shape.withColor(new Color4b().set(1f, 0f, 0f, 1f)));
			} else {
				ShapeRenderer.renderShape(api, texID, 2, null, shape);
			}
		}
		LocalMemory localMemory = LocalMemory.get();
		Mat4x4 t = localMemory.mtx_1;
		final Vec3 v = localMemory.vec_1;

		if (pickingMode) {
			t.setIdentity();
			v.set(0, 0, 0.25f);
			t.setTranslationWorld(v);
			modelview.push();
			modelview.multiply3x4(t);
		}

		final BatchUtil util = BatchUtil.get();
		Batch batch = Renderer.get().getBatch();

		for (int i = 0; i < geometryDatas.length; i++) {
			GeometryData geometryData = geometryDatas[i];
			VertexData v0 = geometryData.getVertices();
			Faces faces = geometryData.getFaceData().faces;
			Vec2Array texCoords = getTexCoords(v0);

			// Geometries without faces are skipped, so the batch never gets an empty reservation.
			if (faces.getNumFaces() == 0) {
				continue;
			}

			int faceCount = faces.getNumFaces();
			if (coverageMode) {
				renderCoverage(api, batch, faces, texCoords, w, h, x, y);
			} else {
				if (pickingMode) {
					gl.glLineWidth(2);
				}
				renderUv(api, batch, faces, texCoords, w, h, x, y, i, picker);
				if (pickingMode) {
					gl.glLineWidth(1);
				}

				// This shift is multiplied without its own push, so each geometry's corner points
				// sit a further 0.25 on z, accumulating across geometries until the single pop.
				if (pickingMode) {
					t.setIdentity();
					v.set(0, 0, 0.25f);
					t.setTranslationWorld(v);
					modelview.multiply3x4(t);
					gl.glPointSize(5);
					renderPickablePoint(api, batch, faces, texCoords, i, w, h, x, y, picker);
					gl.glPointSize(1);
				}
				// The selection is drawn only with its own geometry, and its face index is checked
				// against that geometry's face count.
				if (selected != null && selected.geom == i && selected.face >= 0 && selected.face < faceCount) {
					int[] tri = util.face;
					faces.get(selected.face, tri);

					gl.glLineWidth(2);
					gl.glPointSize(6);
					renderSelection(api, batch, texCoords, tri, w, h, x, y);
					gl.glPointSize(1);
					gl.glLineWidth(1);
				}
			}
		}

		if (pickingMode) {
			modelview.pop();
		}
	}

	/**
	 * Each triangle becomes three line segments: j runs 0 to 3, so vertID goes 0,1,2,0, and
	 * corners 1 and 2 are emitted twice, giving v0 v1, v1 v2, v2 v0 (six vertices, matching vc).
	 * The color ID is -1 when not picking.
	 */
	private void renderUv(IGLApi api, Batch batch, Faces faces, Vec2Array texCoords, int w, int h, int x, int y, int geomID, Picker picker) {
		BatchUtil util = BatchUtil.get();
		int faceCount = faces.getNumFaces();

		int vc = 6 * faceCount;
		batch.reserve(vc, vc, Batch.PolygonType.LINES);
		batch.alloc(false, false, true);
		for (int i = 0; i < faceCount; i++) {
			faces.get(i, util.face);

			int colorID = -1;
			if (picker != null) {
				colorID = picker.getColorId(new Selected(geomID, i, -1));
			}

			for (int j = 0; j <= 3; j++) {
				final int vertID = j % 3;
				Vec2 uv = texCoords.get(util.face[vertID], util.uv);
				float u = autoBound(uv.x);
				float v = autoBound(uv.y);
				// Pixel position is x + u*uTile*w: u 0.5, uTile 2, w 256, x 10 gives 266.
				batch.putVertex(util.pos(x + (int) (u * map.uTile * w), y + (int) (v * map.vTile * h), 0), null, null, util.c(colorID));
				if (vertID != 0) {
					batch.putVertex(util.pos(x + (int) (u * map.uTile * w), y + (int) (v * map.vTile * h), 0), null, null, util.c(colorID));
				}
			}
		}
		batch.putLines();

		if (batch.rewind()) {
			batch.render(api, false, false);
		}
		batch.free();
	}

	private void renderCoverage(IGLApi api, Batch batch, Faces faces, Vec2Array texCoords, int w, int h, int x, int y) {
		final BatchUtil util = BatchUtil.get();
		int faceCount = faces.getNumFaces();

		// One vertex per triangle corner, filled triangles with no per-vertex color.
		int vc = 3 * faceCount;
		batch.reserve(vc, vc, Batch.PolygonType.TRIANGLES);
		batch.alloc(false, false, false);
		for (int i = 0; i < faceCount; i++) {
			faces.get(i, util.face);

			for (int vertID : util.face) {
				Vec2 uv = texCoords.get(vertID, util.uv);
				float u = autoBound(uv.x);
				float v = autoBound(uv.y);
				batch.putVertex(util.pos(x + (int) (u * map.uTile * w), y + (int) (v * map.vTile * h), 0), null, null, null);
			}
		}
		batch.putTriangles();

		if (batch.rewind()) {
			batch.render(api, false, false);
		}
		batch.free();
	}

	/**
	 * One point per triangle corner, each registered as Selected(geom, face, corner), so a hit on
	 * a point picks that corner instead of the whole face.
	 */
	private void renderPickablePoint(IGLApi api, Batch batch, Faces faces, Vec2Array texCoords, int geomID, int w, int h, int x, int y, Picker picker) {
		BatchUtil util = BatchUtil.get();
		int faceCount = faces.getNumFaces();

		int vc = 3 * faceCount;
		batch.reserve(vc, vc, Batch.PolygonType.POINTS);
		batch.alloc(false, false, true);
		for (int i = 0; i < faceCount; i++) {
			faces.get(i, util.face);

			for (int j = 0; j < 3; j++) {
				int colorID = -1;
				if (picker != null) {
					colorID = picker.getColorId(new Selected(geomID, i, j));
				}

				Vec2 uv = texCoords.get(util.face[j], util.uv);
				float u = autoBound(uv.x);
				float v = autoBound(uv.y);
				batch.putVertex(util.pos(x + (int) (u * map.uTile * w), y + (int) (v * map.vTile * h), 0), null, null, util.c(colorID));
			}
		}
		batch.putPoints();

		if (batch.rewind()) {
			batch.render(api, false, false);
		}
		batch.free();
	}

	/**
	 * A corner pick draws one red point; a whole-face pick, vertex -1, draws a red line loop
	 * around the triangle.
	 */
	private void renderSelection(IGLApi api, Batch batch, Vec2Array texCoords, int[] tri, int w, int h, int x, int y) {
		BatchUtil util = BatchUtil.get();

		if (selected.vertex >= 0 && selected.vertex < 3) {

			Vec2 uv = texCoords.get(tri[selected.vertex], util.uv);
			float u = autoBound(uv.x);
			float v = autoBound(uv.y);
			batch.reserve(1, 1, Batch.PolygonType.POINTS);
			batch.alloc(false, false, true);
			batch.putVertex(util.pos(x + (int) (u * map.uTile * w), y + (int) (v * map.vTile * h), 0), null, null, util.c(1f, 0f, 0f, 1f));
			batch.putPoint(0);
			if (batch.rewind()) {
				batch.render(api, false, false);
			}
			batch.free();

		} else {
			batch.reserve(3, 6, Batch.PolygonType.LINES);
			batch.alloc(false, false, true);
			for (int i = 0; i < tri.length; i++) {
				Vec2 uv = texCoords.get(tri[i], util.uv);
				float u = autoBound(uv.x);
				float v = autoBound(uv.y);
				batch.putVertex(util.pos(x + (int) (u * map.uTile * w), y + (int) (v * map.vTile * h), 0), null, null, util.c(1f, 0f, 0f, 1f));
			}
			batch.putLineLoop();

			if (batch.rewind()) {
				batch.render(api, false, false);
			}
			batch.free();
		}
	}

	@Override
	protected boolean onMousePressed(UI grid, MouseEvent event) {
		boolean done = super.onMousePressed(grid, event);

		lastMouse = null;

		// The drag anchor is recorded only for a left press on a cube map, with UV geometry, or in
		// RealSize; otherwise it stays null and drags do nothing here.
		if (!isCubemap() && geometryDatas == null && ratio != ImageLayout.RealSize) {
			return done;
		}

		// left button
		if (event.getButton() == 1) {
			lastMouse = event.getPoint();
		}

		return done;
	}

	@Override
	protected boolean onMouseDragged(UI grid, MouseEvent event) {
		boolean done = super.onMouseDragged(grid, event);

		if (isCubemap()) {
			if (lastMouse != null) {
				int dx = event.getX() - lastMouse.x;
				int dy = event.getY() - lastMouse.y;
				lastMouse.set(event.getX(), event.getY());
				// pitch limited to +-pi/2, yaw wrapped to 2*pi
				float x = MathFunc.clamp(((angles.x - dy / 100.f)), -1.5707964f, 1.5707964f);
				float y = ((angles.y + dx / 100.f)) % 6.2831855f;
				angles.set(x, y);
			}
		} else {
			SceneView sceneView = getSceneView();
			if (geometryDatas != null || ratio == ImageLayout.RealSize) {
				if (lastMouse != null) {
					int dx = event.getX() - lastMouse.x;
					int dy = event.getY() - lastMouse.y;
					lastMouse.set(event.getX(), event.getY());

					// The delta becomes a fraction of the drawn canvas: dx 32 on a 256-pixel
					// canvas gives 0.125. hasFaceSelection's bounds check keeps translate's
					// indexing in range.
					if (hasFaceSelection()) {
						Size canvasSize = new Size();
						Vec3 offset = new Vec3();

						ratio.getSizeAndOffset(sceneView, texture.get(), moveX, moveY, canvasSize, offset);
						translate((float) dx / canvasSize.width, (float) dy / canvasSize.height);
					} else if (isScrollable()) {
						moveX += dx;
						moveY += dy;
						clampDisplacement(sceneView);
					} else {
						// With no face picked and no scrolling, the drag is not marked as
						// consumed.
						return done;
					}
					done = true;
				}
			}
		}

		return done;
	}

	/**
	 * A positive offset that pushes the texture past the screen edge is pulled back toward 0. A
	 * negative one that leaves a gap is pushed toward 0. Example: screenW 800, texW 1000, moveX 50
	 * loses min(50, 250) = 50, giving 0.
	 */
	private void clampDisplacement(SceneView sceneView) {
		Viewport viewport = sceneView.getViewport();
		int screenW = viewport.width, screenH = viewport.height;

		TextureID texID = texture.get();
		int texW = texID.getWidth(), texH = texID.getHeight();

		if (moveX > 0 && moveX + texW > screenW) {
			moveX -= MathFunc.min(moveX, moveX + texW - screenW);
		}

		if (moveX < 0 && moveX + texW < screenW) {
			moveX += MathFunc.min(-moveX, screenW - moveX - texW);
		}

		if (moveY > 0 && moveY + texH > screenH) {
			moveY -= MathFunc.min(moveY, moveY + texH - screenH);
		}

		if (moveY < 0 && moveY + texH < screenH) {
			moveY += MathFunc.min(-moveY, screenH - moveY - texH);
		}
	}

	/**
	 * Canvas fractions are divided by the tiling, since positions are drawn at u*uTile*w; with
	 * uTile 2, a 0.125 drag moves u by 0.0625. Coordinates are edited by index, so faces sharing a
	 * corner index move with it. onVerticesChanged then signals the change.
	 */
	private void translate(float du, float dv) {
		GeometryData geomData = geometryDatas[selected.geom];
		VertexData verts = geomData.getVertices();
		Face face = geomData.getFaceData().faces.get(selected.face, new Face());
		Vec2Array texCoords = getTexCoords(verts);

		du /= map.uTile;
		dv /= map.vTile;

		Vec2 vt = new Vec2();

		if (selected.vertex >= 0 && selected.vertex < 3) {
			int index = face.getIndice(selected.vertex);
			texCoords.get(index, vt);
			vt.add(du, dv);
			if (CLAMP_UV) {
				vt.set(MathFunc.clamp(vt.x, 0, 1), MathFunc.clamp(vt.y, 0, 1));
			}
			texCoords.set(index, vt);
		} else {
			for (int i = 0; i < 3; i++) {
				int index = face.getIndice(i);
				texCoords.get(index, vt);
				vt.add(du, dv);
				if (CLAMP_UV) {
					vt.set(MathFunc.clamp(vt.x, 0, 1), MathFunc.clamp(vt.y, 0, 1));
				}
				texCoords.set(index, vt);
			}
		}
		geomData.onVerticesChanged(false);
	}

	@Override
	protected boolean onMouseReleased(UI grid, MouseEvent event) {
		boolean done = super.onMouseReleased(grid, event);

		// Only a left release over the panel with UV geometry schedules a pick; render performs
		// it.
		if (isMouseOver()) {
			// left button
			if (event.getButton() == 1) {
				if (texture != null && geometryDatas != null) {
					requestPick = event.getPoint();
				}
			}
		}

		return done;
	}

	private boolean isCubemap() {
		return texture != null && texture.get() != null && texture.get().target == IGL.GL_TEXTURE_CUBE_MAP;
	}

	// wraps a texture coordinate into [0, 1]
	private float autoBound(float v) {
		// Steps by whole units: -0.25 becomes 0.75 and 1.5 becomes 0.5, while 0 and 1 stay; 2.0
		// stops at 1.0, so whole numbers above 0 map to 1.
		while (v < 0) {
			v += 1;
		}
		while (v > 1) {
			v -= 1;
		}
		return v;
	}

	/**
	 * Key registered with the picker for each edge set and corner; equality and hash use all three
	 * fields.
	 */
	static class Selected {
		final int geom, face, vertex;

		Selected(int geom, int face, int vertex) {
			this.geom = geom;
			this.face = face;
			this.vertex = vertex;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			Selected other = (Selected) obj;
			return other.geom == geom && other.face == face && other.vertex == vertex;
		}

		@Override
		public int hashCode() {
			// Built in a long, then the high half is XORed into the low half before narrowing to
			// int.
			long r = 1;
			r = r * 31 + geom;
			r = r * 31 + face;
			r = r * 31 + vertex;
			return (int) (r ^ (r >> 32));
		}
	}
}

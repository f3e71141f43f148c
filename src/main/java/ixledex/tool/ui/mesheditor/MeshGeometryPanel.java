/*
 * Shows the selected mesh's name, joint link and volume, plus a table of one vertex attribute
 * picked in a combo box, and writes table edits straight back into the mesh. widgetAutoInit binds
 * the widgets and wires their listeners, so it has to run before init, which stores the editor and
 * mesh and fills the fields. Each time the mesh or the combo selection changes, syncTable builds a
 * fresh GeometryTableModel. That model joins the chosen attribute of every geometry into one run
 * of rows, and its get and set calls walk the geometries again to find the owning array and its
 * local index.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.ParserUtils;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Table;
import com.ixledex.ui.widget.TableModel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-geometry.ui.xml")
public class MeshGeometryPanel extends Panel {

	/**
	 * Each ID equals the combo index of its entry in widgetAutoInit, where index 0 is the null
	 * entry, so changing that list's order means renumbering these.
	 */
	private static final int POS_ID = 1;
	private static final int TEX_ID = 2;
	private static final int TEX2_ID = 3;
	private static final int NRM_ID = 4;
	private static final int CLR_ID = 5;
	private static final int TAN_ID = 6;
	private static final int FACE_ID = 7;
	private static final int BONE_ID = 8;
	private static final int SKL_POS_ID = 9;
	private static final int SKL_NRM_ID = 10;

	@BindToName("meshgeom-name")
	private TextField name;
	@BindToName("meshgeom-nameLabel")
	private Label nameLabel;
	@BindToName("meshgeom-linktojoint")
	private TextField linktojoint;
	@BindToName("meshgeom-linktojointLabel")
	private Label linktojointLabel;
	@BindToName("meshgeom-volume")
	private TextField volume;
	@BindToName("meshgeom-volumeLabel")
	private Label volumeLabel;
	@BindToName("meshgeom-geomtable")
	private Table geomtable;
	@BindToName("meshgeom-geomtype")
	private ComboBox<Object> geomtype;
	@BindToName("meshgeom-geomtypeLabel")
	private Label geomtypeLabel;

	/**
	 * Both are replaced on every init call, and mesh may be null when nothing is selected; the
	 * name listener and the table model read them from here.
	 */
	private MeshEditor meshEditor;
	private Mesh mesh;

	public void init(MeshEditor meshEditor, Mesh mesh) {
		this.meshEditor = meshEditor;
		this.mesh = mesh;

		// A null mesh empties the text fields, shows a volume of "0" and disables the name field,
		// but the table is still rebuilt, and a null mesh gives it zero rows.
		boolean selected = mesh != null;

		if (selected) {
			name.setText(mesh.name);
			linktojoint.setText(mesh.getLinkToJoint());
		} else {
			name.setText("");
			linktojoint.setText("");
		}

		// The volume is requested as an oriented volume of the default type; when there is no mesh
		// or no volume comes back, "0" is shown instead.
		IVolume vol = selected
				? mesh.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT))
				: null;
		if (vol != null) {
			volume.setText(Float.toString(vol.getVolume()));
		} else {
			volume.setText("0");
		}

		name.setEnabled(selected);

		// This runs last so the table model is built from the mesh just stored above.
		syncTable();
	}

	/**
	 * Index 0 is the null combo entry, and a model built for it has no columns and no rows.
	 */
	public void clearGeometryTable() {
		geomtype.setSelectedIndex(0);
	}

	/**
	 * The model fixes its row count and column titles when it is built, so any change of mesh or
	 * attribute type needs a new model rather than a refresh.
	 */
	private void syncTable() {
		geomtable.setTableModel(new GeometryTableModel(mesh, geomtype.getSelectedIndex()));
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		volumeLabel.setTextObject(TTxt.volume);
		nameLabel.setTextObject(TTxt.name);
		linktojointLabel.setTextObject(TTxt.linkToJoint);
		geomtypeLabel.setTextObject(TTxt.vertexData);
		// The leading null takes index 0 and so means no attribute; the next ten entries line up
		// with POS_ID through SKL_NRM_ID.
		geomtype.setElements(null,
				TTxt.positions,
				TTxt.texCoords,
				TTxt.texCoords2,
				TTxt.normals,
				TTxt.colors,
				TTxt.tangents,
				TTxt.faceIndices,
				TTxt.boneIDWeight,
				TTxt.bindPosePos,
				TTxt.bindPoseNrm
		);

		// The name is copied to the mesh only while the field reports its value as adjusting, and
		// the editor's mesh tree is then refreshed to show the new name.
		name.addChangeListener(event -> {
			if (!name.isValueAdjusting()) {
				return;
			}

			mesh.name = name.getText();
			meshEditor.callback.updateMeshTree();
		});

		// Any change of attribute choice replaces the table model at once.
		geomtype.addChangeListener(event -> syncTable());
	}

	/**
	 * Table view over one attribute of all of a mesh's geometries. Rows run across the geometries
	 * in iteration order, and column 0 holds the row number.
	 */
	static class GeometryTableModel implements TableModel {

		private final int type;
		private final String[] columnNames;
		private final int numRows;
		private final Mesh mesh;

		/**
		 * Scratch buffers are reused by every get and set call, so each call overwrites the values
		 * the previous one left behind.
		 */
		private final Vec3 _vec = new Vec3();
		private final Vec2 _vec2 = new Vec2();
		private final Face _face = new Face();
		private final byte[] _clr = new byte[4];

		/**
		 * Adds up the length of the chosen array over all geometries. Geometries whose array is
		 * null add nothing, and the lookups skip them the same way, so the row numbering stays
		 * aligned.
		 */
		GeometryTableModel(Mesh mesh, int type) {
			int r = 0;

			if (mesh != null) {
				Iterable<GeometryData> geo = mesh.getGeometries();
				for (GeometryData geometryData : geo) {
					VertexData v = geometryData.getVertices();
					switch (type) {
						case POS_ID:
							if (v.positions != null) {
								r += v.positions.length;
							}
							break;

						case TEX_ID:
							if (v.texCoords != null) {
								r += v.texCoords.length;
							}
							break;

						case TEX2_ID:
							if (v.texCoords2 != null) {
								r += v.texCoords2.length;
							}
							break;

						case NRM_ID:
							if (v.normals != null) {
								r += v.normals.length;
							}
							break;

						case TAN_ID:
							if (v.tangents != null) {
								r += v.tangents.length;
							}
							break;

						case CLR_ID:
							if (v.colors != null) {
								r += v.colors.length;
							}
							break;

						case BONE_ID:
							if (v.hasSkinning()) {
								// one row per joint slot, four slots per skin vertex
								r += v.skin.skinVertices.length * 4;
							}
							break;
						case SKL_POS_ID:
							if (v.hasSkinning() && v.getBindPosePos() != null && v.positions != null) {
								r += v.positions.length;
							}
							break;
						// Uses the same count as SKL_POS_ID, so these rows use
						// positions.length as well.
						case SKL_NRM_ID:
							if (v.hasSkinning() && v.getBindPoseNrm() != null && v.positions != null) {
								r += v.positions.length;
							}
							break;

						// Every geometry contributes its face count here, with no null check on
						// the face data.
						case FACE_ID:
							Faces faces = geometryData.getFaceData().faces;
							r += faces.getNumFaces();
							break;
					}
				}
			}

			// numRows is a snapshot of the counts; if arrays change length later, the model has to
			// be rebuilt through syncTable.
			this.mesh = mesh;
			this.type = type;
			numRows = r;
			// Vector attributes get X/Y/Z, texture coordinates U/V, colors four 0–255 channels,
			// and faces their three corner indices.
			switch (type) {
				case POS_ID:
				case NRM_ID:
				case TAN_ID:
				case SKL_POS_ID:
				case SKL_NRM_ID:
					columnNames = new String[]{"#", "X", "Y", "Z"};
					break;
				case TEX_ID:
				case TEX2_ID:
					columnNames = new String[]{"#", "U", "V"};
					break;

				case CLR_ID:
					columnNames = new String[]{"#", "R", "G", "B", "A"};
					break;

				case BONE_ID:
					columnNames = new String[]{"#", TTxt.joint.get(), TTxt.weight.get()};
					break;

				case FACE_ID:
					columnNames = new String[]{"#", "0", "1", "2"};
					break;

				// Type 0, the null combo entry, and any unknown type end up with no columns.
				default:
					columnNames = new String[0];
					break;
			}
		}

		@Override
		public int getNumColumns() {
			return columnNames.length;
		}

		@Override
		public String getTitle(int column) {
			return columnNames[column];
		}

		@Override
		public int getNumRows() {
			return numRows;
		}

		/**
		 * Finds the owning geometry by subtracting each geometry's count from the row. Example
		 * with two geometries of 3 and 5 positions and row 4: for the first, 0+3<=4, so r becomes
		 * 3 and the loop moves on; for the second, 3+5>4, so local index 4-3=1 is read. Column 0
		 * returns the global row, 4.
		 */
		@Override
		public Object getElement(int row, int column) {
			if (mesh != null) {
				Iterable<GeometryData> geo = mesh.getGeometries();
				int r = 0;
				for (GeometryData geometryData : geo) {
					VertexData v = geometryData.getVertices();
					switch (type) {
						case POS_ID:
							if (v.positions != null) {
								final int n = v.positions.length;
								// The condition is true when the row lies past this geometry's
								// range, so the count is added to the offset and the next geometry
								// is tried.
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.positions.get(row - r, _vec);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec.x;
									case 2:
										return _vec.y;
									case 3:
										return _vec.z;
								}
							}
							break;
						case NRM_ID:
							if (v.normals != null) {
								final int n = v.normals.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.normals.get(row - r, _vec);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec.x;
									case 2:
										return _vec.y;
									case 3:
										return _vec.z;
								}
							}
							break;
						case TAN_ID:
							if (v.tangents != null) {
								final int n = v.tangents.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.tangents.get(row - r, _vec);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec.x;
									case 2:
										return _vec.y;
									case 3:
										return _vec.z;
								}
							}
							break;
						case SKL_POS_ID:
							if (v.hasSkinning() && v.getBindPosePos() != null && v.positions != null) {
								final int n = v.positions.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.getBindPosePos().get(row - r, _vec);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec.x;
									case 2:
										return _vec.y;
									case 3:
										return _vec.z;
								}
							}
							break;
						case SKL_NRM_ID:
							if (v.hasSkinning() && v.getBindPoseNrm() != null && v.positions != null) {
								final int n = v.positions.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.getBindPoseNrm().get(row - r, _vec);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec.x;
									case 2:
										return _vec.y;
									case 3:
										return _vec.z;
								}
							}
							break;
						case TEX_ID:
							if (v.texCoords != null) {
								final int n = v.texCoords.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.texCoords.get(row - r, _vec2);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec2.x;
									case 2:
										return _vec2.y;
								}
							}
							break;
						case TEX2_ID:
							if (v.texCoords2 != null) {
								final int n = v.texCoords2.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								v.texCoords2.get(row - r, _vec2);
								switch (column) {
									case 0:
										return row;
									case 1:
										return _vec2.x;
									case 2:
										return _vec2.y;
								}
							}
							break;

						case CLR_ID:
							if (v.colors != null) {
								final int n = v.colors.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								// Color channels are read as raw bytes into the four-slot buffer.
								v.colors.get(row - r, _clr);
								switch (column) {
									case 0:
										return row;
									case 1:
										// The mask turns the signed byte into 0–255, so a stored
										// byte of -1 is shown as 255.
										return _clr[0] & 0xff;
									case 2:
										return _clr[1] & 0xff;
									case 3:
										return _clr[2] & 0xff;
									case 4:
										return _clr[3] & 0xff;
								}
							}
							break;

						case BONE_ID:
							if (v.hasSkinning()) {
								SkinVertices skinVertices = v.skin.skinVertices;
								int numElements = skinVertices.length * 4;
								if (r + numElements <= row) {
									r += numElements;
									continue;
								}
								// Each skin vertex takes four rows, one per joint slot. Local row
								// 10 gives skin vertex 10/4=2 and slot 10%4=2.
								int _row = row - r;
								int skinVertexIndex = _row / 4;
								int skinVertexSubIndex = _row % 4;

								int matrixID = skinVertices.getMatrixID(skinVertexIndex,
										skinVertexSubIndex);
								float wt = skinVertices.getWeight(skinVertexIndex, skinVertexSubIndex);

								// Column 0 here is the global row divided by four, not the local
								// skin vertex index.
								switch (column) {
									case 0:
										return row / 4; // skin vertex index
									case 1:
										return matrixID;
									case 2:
										return wt;
								}
							}
							break;
						case FACE_ID:
							Faces faces = geometryData.getFaceData().faces;
							final int n = faces.getNumFaces();
							if (r + n <= row) {
								r += n;
								continue;
							}
							faces.get(row - r, _face);
							switch (column) {
								case 0:
									return row;
								case 1:
									return _face.getIndice(0);
								case 2:
									return _face.getIndice(1);
								case 3:
									return _face.getIndice(2);
							}
							break;
					}
				}

			}
			// Returned when nothing matches: no mesh, type 0, or a row beyond all geometries.
			return TTxt.empty;
		}

		/**
		 * Uses the same row walk as getElement. It reads the current element into scratch,
		 * replaces only the edited component and writes the whole element back. A row beyond all
		 * geometries leaves the mesh unchanged.
		 */
		@Override
		public void setElement(int row, int column, String value) {
			if (mesh != null) {
				Iterable<GeometryData> geo = mesh.getGeometries();
				int r = 0;
				for (GeometryData geometryData : geo) {
					VertexData v = geometryData.getVertices();
					switch (type) {
						case POS_ID:
							if (v.positions != null) {
								final int n = v.positions.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.positions.get(_row, _vec);
								switch (column) {
									case 1:
										_vec.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec.y = ParserUtils.toFloat(value);
										break;
									case 3:
										_vec.z = ParserUtils.toFloat(value);
										break;
								}
								// The write-back runs even when the column matched no case, so an
								// edit to column 0 stores the element unchanged.
								v.positions.set(_row, _vec);
								return;
							}
							break;
						case NRM_ID:
							if (v.normals != null) {
								final int n = v.normals.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.normals.get(_row, _vec);
								switch (column) {
									case 1:
										_vec.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec.y = ParserUtils.toFloat(value);
										break;
									case 3:
										_vec.z = ParserUtils.toFloat(value);
										break;
								}
								v.normals.set(_row, _vec);
								return;
							}
							break;
						case TAN_ID:
							if (v.tangents != null) {
								final int n = v.tangents.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.tangents.get(_row, _vec);
								switch (column) {
									case 1:
										_vec.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec.y = ParserUtils.toFloat(value);
										break;
									case 3:
										_vec.z = ParserUtils.toFloat(value);
										break;
								}
								v.tangents.set(_row, _vec);
								return;
							}
							break;
						case SKL_POS_ID:
							if (v.hasSkinning() && v.getBindPosePos() != null && v.positions != null) {
								final int n = v.positions.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.getBindPosePos().get(_row, _vec);
								switch (column) {
									case 1:
										_vec.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec.y = ParserUtils.toFloat(value);
										break;
									case 3:
										_vec.z = ParserUtils.toFloat(value);
										break;
								}
								v.getBindPosePos().set(_row, _vec);
								return;
							}
							break;
						case SKL_NRM_ID:
							if (v.hasSkinning() && v.getBindPoseNrm() != null && v.positions != null) {
								final int n = v.positions.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.getBindPoseNrm().get(_row, _vec);
								switch (column) {
									case 1:
										_vec.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec.y = ParserUtils.toFloat(value);
										break;
									case 3:
										_vec.z = ParserUtils.toFloat(value);
										break;
								}
								v.getBindPoseNrm().set(_row, _vec);
								return;
							}
							break;
						case TEX_ID:
							if (v.texCoords != null) {
								final int n = v.texCoords.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.texCoords.get(_row, _vec2);
								switch (column) {
									case 1:
										_vec2.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec2.y = ParserUtils.toFloat(value);
										break;
								}
								v.texCoords.set(_row, _vec2);
								return;
							}
							break;
						case TEX2_ID:
							if (v.texCoords2 != null) {
								final int n = v.texCoords2.length;
								if (r + n <= row) {
									r += n;
									continue;
								}
								int _row = row - r;
								v.texCoords2.get(_row, _vec2);
								switch (column) {
									case 1:
										_vec2.x = ParserUtils.toFloat(value);
										break;
									case 2:
										_vec2.y = ParserUtils.toFloat(value);
										break;
								}
								v.texCoords2.set(_row, _vec2);
								return;
							}
							break;
						case CLR_ID:
							if (v.colors != null) {
								final int n = v.colors.length;
								if (r + n <= row) {
									r += n;
									continue;
								}

								int _row = row - r;
								v.colors.get(_row, _clr);
								switch (column) {
									case 1:
										// The parsed integer is clamped to 0–255 before the byte
										// cast. For example, 300 becomes 255 and is stored as byte
										// -1, which getElement shows as 255 again.
										_clr[0] = (byte) MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255);
										break;
									case 2:
										_clr[1] = (byte) MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255);
										break;
									case 3:
										_clr[2] = (byte) MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255);
										break;
									case 4:
										_clr[3] = (byte) MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255);
										break;
								}
								v.colors.set(_row, _clr);
								return;
							}
							break;

						case BONE_ID:
							if (v.hasSkinning()) {
								SkinVertices skinVertices = v.skin.skinVertices;
								int numElements = skinVertices.length * 4;
								if (r + numElements <= row) {
									r += numElements;
									continue;
								}
								int _row = row - r;
								int skinVertexIndex = _row / 4;
								int skinVertexSubIndex = _row % 4;
								// Joint ID and weight are written straight into the skin data for
								// the slot found from the row; editing column 0 changes nothing.
								switch (column) {
									case 1:
										skinVertices.setMatrixID(skinVertexIndex, skinVertexSubIndex,
												ParserUtils.toInt(value));
										break;
									case 2:
										skinVertices.setWeight(skinVertexIndex, skinVertexSubIndex,
												ParserUtils.toFloat(value));
										break;
								}
								return;
							}
							break;

						case FACE_ID:
							Faces faces = geometryData.getFaceData().faces;
							final int n = faces.getNumFaces();
							if (r + n <= row) {
								r += n;
								continue;
							}
							int _row = row - r;
							faces.get(_row, _face);
							switch (column) {
								case 1:
									_face.setIndice(0, ParserUtils.toInt(value));
									break;
								case 2:
									_face.setIndice(1, ParserUtils.toInt(value));
									break;
								case 3:
									_face.setIndice(2, ParserUtils.toInt(value));
									break;
							}
							// The face is read, changed in one corner and stored back at the same
							// local index.
							faces.set(_row, _face);
							return;
					}
				}
			}
		}

		/**
		 * No tooltips are given for any cell.
		 */
		@Override
		public Object getTooltip(int row, int column) {
			return null;
		}

		@Override
		public boolean isElementEditable(int row, int column) {
			return column != 0;
		}
	}

}

/*
 * Panel that lists the uniforms of a shader state and edits the selected one. syncUniforms fills
 * the uniform combo box from the state, sorted, and then calls syncUniform, which also runs
 * whenever the selection changes. syncUniform shows the uniform's type and rebuilds the editor
 * area with one field matching that type. Editing that field passes the value back to the uniform
 * through updateValue.
 */
package ixledex.shader.ui;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;
import ixledex.tool.ui.widget.IntField;
import ixledex.tool.ui.widget.PercentField;

import com.ixledex.math.Int;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collections;

@WidgetXml("/ixledex/shader/ui/uniform-panel.ui.xml")
public class UniformPanel extends Panel {

	@BindToName("uniformpanel-uniformEditor")
	private Panel uniformEditor;
	@BindToName("uniformpanel-uniformTypes")
	private ComboBox<ShaderType> uniformTypes;
	@BindToName("uniformpanel-uniforms")
	private ComboBox<ShaderUniform<?>> uniforms;

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		uniforms.addChangeListener(event -> syncUniform());
		// The type combo box only displays the selected uniform's type; it receives every
		// ShaderType value once at init.
		uniformTypes.setElements(ShaderType.values());
	}

	public final void syncUniforms(ShaderState state) {
		Array<ShaderUniform<?>> uniformsList = new Array<ShaderUniform<?>>();
		// A null state leaves the list empty, which clears the combo box and then the editor area.
		if (state != null) {
			for (int i = 0; i < state.getNumUniforms(); i++)
				uniformsList.add(state.getUniform(i));
			// Sorted by ShaderUniform's natural ordering, so the combo box order does not depend
			// on the state's index order.
			Collections.sort(uniformsList);
		}
		uniforms.setElements(uniformsList);
		syncUniform();
	}

	private void syncUniform() {
		final ShaderUniform<?> uniform = uniforms.getSelectedElement();
		Panel field = null;
		if (uniform != null)
			uniformTypes.setSelectedElement(uniform.getType());
		else
			uniformTypes.setSelectedElement(null);

		// Cleared on every call, so at most one field is shown, and none when nothing is selected.
		uniformEditor.removeAll();
		if (uniform != null) {
			// afterChange hands the uniform's current value to updateValue; the raw cast lets a
			// wildcard-typed uniform accept its own value.
			ChangeEventListener fieldCallback = new ChangeEventListener() {
				@Override
				public void beforeChange() {
				}

				@Override
				public void afterChange() {
					((ShaderUniform) uniform).updateValue(uniform.getValue());
				}
			};
			// Float uniforms get a PercentField and Int uniforms an IntField. Each cast assumes
			// the value class matches the ShaderType. Types without a case leave field null, so
			// the editor stays empty.
			switch (uniform.getType()) {
			case Float:
				PercentField percentField = new PercentField();
				field = percentField;
				percentField.setPercent(((ShaderUniform<Percent>) uniform).getValue());
				percentField.addChangeEventListener(fieldCallback);
				break;
			case Int:
				IntField intField = new IntField();
				field = intField;
				intField.setInt(((ShaderUniform<Int>) uniform).getValue());
				intField.addChangeEventListener(fieldCallback);
				break;
			case vec2:
				Vec2Field vec2 = new Vec2Field();
				field = vec2;
				vec2.setVector(((ShaderUniform<Vec2>) uniform).getValue());
				vec2.addChangeEventListener(fieldCallback);
				break;
			case vec3:
				Vec3Field vec3 = new Vec3Field();
				field = vec3;
				vec3.setVector(((ShaderUniform<Vec3>) uniform).getValue());
				vec3.addChangeEventListener(fieldCallback);
				break;
			case vec4:
				Vec4Field vec4 = new Vec4Field();
				field = vec4;
				vec4.setVector(((ShaderUniform<Vec4>) uniform).getValue());
				vec4.addChangeEventListener(fieldCallback);
				break;
			default:
				break;
			}

			// The field fills the width and takes all spare space in both directions through
			// weights of 1.
			if (field != null) {
				Constraint constraint = field.getConstraint();
				constraint.fillWidth = true;
				constraint.weightX = 1;
				constraint.weightY = 1;
				uniformEditor.add(field);
			}
		}
	}
}

/*
 * Builds a grid of input widgets from an array of Parameter descriptions, one row per parameter.
 * Each Parameter is mapped to its ParameterWidget so subclasses can read or set values through
 * get. STRING, FLOAT and INT get a text field beside a name label, BOOLEAN gets a check box that
 * holds the label, and COMMENT shows only the label across both columns. Edits reported while a
 * field or box is adjusting reach the ParameterChangeListener together with the Parameter that
 * changed.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.i18n.LangString;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ParameterPanel extends Panel{
	public static enum Type{
		STRING,
		COMMENT,
		FLOAT,
		INT,
		BOOLEAN
		;
	}
	
	public static interface Parameter{
		public String getId();
		public Type getType();
		/** @return optional description when hovering over the label */
		public LangString getDescription();
		/** @return name that is displayed in the parameter panel */
		public LangString getName();
	}
	
	public static interface ParameterChangeListener{
		public void onChange(ChangeEvent changeEvent, Parameter parameter);
	}
	
	public static final class ParameterWidget{
		private final Parameter parameter;
		private final Label label;
		private final Widget widget;
		
		/**
		 * gridy is the row shared by the label and the input widget.
		 */
		ParameterWidget(Parameter parameter, ParameterChangeListener listener, int gridy){
			this.parameter = parameter;
			label = new Label();
			label.setTextObject(parameter.getName());
			label.getConstraint().gridY = gridy;
			label.getConstraint().anchor = Anchor.Left;
			// The description becomes a bordered tooltip on the name label.
			if(parameter.getDescription()!=null) setTooltipText(parameter.getDescription());
			switch(parameter.getType()){
			case STRING:
			case FLOAT:
			case INT:
				TextField tf = new TextField();
				tf.setDelayEvents(true);
				tf.addChangeListener(c->{
					// Only changes reported while adjusting are forwarded to the listener.
					if(tf.isValueAdjusting()){
						listener.onChange(c, parameter);
					}
				});
				widget = tf;
				break;
			case BOOLEAN:
				CheckBox cb = new CheckBox();
				cb.add(label);
				cb.addChangeListener(c->{
					if(cb.isValueAdjusting()){
						listener.onChange(c, parameter);						
					}
				});
				widget = cb;
				break;
			case COMMENT:
				widget = label;
				break;
			default:throw new IllegalStateException();
			}
			// BOOLEAN and COMMENT widgets contain or are the label, so they span two columns. The
			// other types sit in column 1 beside their label.
			if(parameter.getType()==Type.BOOLEAN || parameter.getType()==Type.COMMENT) widget.getConstraint().gridWidth = 2;
			else widget.getConstraint().gridX = 1;
			widget.getConstraint().gridY = gridy;
			widget.getConstraint().fillWidth = true;
			widget.getConstraint().weightX = 1;
		}
		
		/**
		 * def is the fallback for FLOAT and INT text and is ignored for the other types. The cast
		 * to T is unchecked, so asking for the wrong type fails with ClassCastException where the
		 * result is used.
		 */
		public <T> T get(Object def){
			switch(parameter.getType()){
			case STRING: return (T) ((TextField)widget).getText();
			case FLOAT: return (T) (Float) ((TextField)widget).getTextAsFloatOrSet((Float) def);
			case INT: return (T) (Integer) ((TextField)widget).getTextAsIntOrSet((Integer)def);
			case BOOLEAN: return (T) (Boolean) ((CheckBox)widget).isSelected();
			case COMMENT: return (T) ((Label)widget).getText();
			default:throw new IllegalStateException();
			}
		}
		
		/**
		 * val must be the boxed class for the type. A null for FLOAT, INT or BOOLEAN fails on
		 * unboxing.
		 */
		public void set(Object val){
			switch(parameter.getType()){
			case STRING: ((TextField)widget).setText((String)val);
			break;
			case FLOAT: ((TextField)widget).setText(Float.toString((Float)val));
			break;
			case INT: ((TextField)widget).setText(Integer.toString((Integer)val));
			break;
			case BOOLEAN: ((CheckBox)widget).setSelected((boolean)val);
			break;
			case COMMENT: ((Label)widget).setText((String)val);
			break;
			default:throw new IllegalStateException();
			}
		}
		
		public void setTooltipText(Object txt){
			Label tooltip = new Label(txt);
			tooltip.setStyle("labelWithBorder-default");
			label.setTooltip(tooltip);
		}
	}
	
	/**
	 * Keyed by the Parameter objects passed to init, through their equals and hashCode.
	 */
	private final HashMap<Parameter, ParameterWidget> map = new HashMap<>();
	
	protected ParameterPanel(){
		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());
	}
	
	public void init(Parameter[] params, ParameterChangeListener changeListener){
		// Clears earlier widgets and mappings, so calling init again replaces the whole panel.
		removeAll();
		map.clear();
		int y = 0;
		for(Parameter param : params){
			// y starts at 0 and decreases, so each parameter gets its own gridY: 0, -1, -2 and so
			// on.
			ParameterWidget pw = new ParameterWidget(param, changeListener, y--);
			if(param.getType()!=Type.BOOLEAN && param.getType()!=Type.COMMENT) add(pw.label);//boolean and comment widgets show the label themselves
			add(pw.widget);
			map.put(param, pw);
		}
	}
	
	/**
	 * Returns null for a Parameter that was not in the last init.
	 */
	protected ParameterWidget get(Parameter p){
		return map.get(p);
	}
}

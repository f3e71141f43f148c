/*
 * Builds a widget tree from a stream of UI tag events. parseTag creates widgets for widget, popup,
 * menupopup and tooltip tags, installs a layout for layout tags, and routes field and method tags
 * by their enclosing tag. Those tags go to the top widget, its constraint or the current layout.
 * parseTagEnd pops the finished widget, runs its BindAutoInit methods when allowed, and attaches
 * it to the widget beneath it. widgetStack and autoInitStack are pushed and popped together, so
 * open and end events must arrive properly nested.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.Texture;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class WidgetTagParser implements ITagParser
{
	/**
	 * Widgets whose opening tag has been seen but not its end tag; the top one receives field and
	 * method tags and becomes the parent of the next finished child.
	 */
	private final Array<Widget> widgetStack = new Array<Widget>();
	/**
	 * One flag per widgetStack entry; false for nested widgets loaded from their own WidgetXml
	 * resource, whose BindAutoInit methods are then skipped.
	 */
	private final Array<Boolean> autoInitStack = new Array<Boolean>();
	private final UI ui;
	private final ReflectionBinder loader;
	/**
	 * Set by the most recent layout tag and kept after it closes, so layout-parented tags reach
	 * the last layout built.
	 */
	private ILayout currentLayout;
	/**
	 * Takes the first widget opened; if it is already non-null when parsing starts, the root tag
	 * fills that existing widget instead of creating one.
	 */
	public Widget rootWidget;
	
	public WidgetTagParser(AssetManager assets, ReflectionBinder loader)
	{
		// A private UI with a fresh Theme over the given assets; it is passed to each
		// instantiation and property parse.
		ui = new UI(new Theme(), assets);
		this.loader = loader;
	}	
	
	/**
	 * Parses a value represented as a string into an object of the given
	 * type.
	 * @param valueStr a string representation of the value.
	 * @param type the type to be returned. This may be a primitive type or
	 * its wrapper, String, a math type, Color4, Sprite, Insets, Stream or an enum.
	 * @param host UI whose assets are used to look up sprite textures.
	 * @param attrName name of the attribute, used to determine whether to scale
	 * the value. Only certain properties are scaled.
	 * @return an object representing the value in code, or null for "null".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static final Object parseValue(String valueStr, Class<?> type, UI host, String attrName)
	{
		// Checked before the type, so even a String target cannot receive the literal text "null".
		if("null".equals(valueStr))
		{
			return null;
		}
		
		// Parse primitive types.
		if(type == String.class)
		{
			return valueStr;
		}
		else if(type == boolean.class || type == Boolean.class)
		{
			return ParserUtils.parseBool(valueStr);
		}
		else if(type == short.class || type == Short.class)
		{
			// The narrowing cast keeps the low 16 bits: "70000" becomes 70000 - 65536 = 4464.
			return (short)ParserUtils.parseInt(valueStr);
		}
		else if(type == int.class || type == Integer.class)
		{
			return ParserUtils.parseInt(valueStr);
		}
		else if(type == float.class || type == Float.class)
		{
			return ParserUtils.parseFloat(valueStr);
		}
		
		// Math objects
		else if(type == Point.class)
		{
			Vec2i point = TagUtil.parseVec2i(valueStr);
			return new Point(point.x, point.y);
		}
		else if(type == Vec2.class)
		{
			return TagUtil.parseVec2(valueStr);
		}
		else if(type == Vec3.class)
		{
			return TagUtil.parseVec3(valueStr);
		}
		else if(type == Vec4.class)
		{
			return TagUtil.parseVec4(valueStr);
		}
		else if(type == Quat.class)
		{
			Vec4 vec = TagUtil.parseVec4(valueStr);
			return new Quat(vec.x, vec.y, vec.z, vec.w);
		}
		else if(type == Size.class)
		{
			Vec2i size = TagUtil.parseVec2i(valueStr);
			// Only positive components are scaled, so zero and negative values pass unchanged; a
			// parsed size of (0, 20) on "size" keeps x at 0 and scales only y.
			if(isScaledAttribute(attrName))
			{
				if(size.x > 0)
				{
					size.x = UI.scale(size.x);
				}
				
				if(size.y > 0)
				{
					size.y = UI.scale(size.y);
				}
			}
			return new Size(size.x, size.y);
		}
		else if(type == Color4.class)
		{
			// Keywords return clones, so callers may mutate the result without altering the shared
			// constants; text matching no listed keyword falls through to numeric parsing.
			switch(UiIO.ValueKeyword.parseKeyword(valueStr))
			{
				case transparent: return Color4.TRANSPARENT.clone();
				case black: return Color4.BLACK.clone();
				case darkGrey: return Color4.DARK_GREY.clone();
				case grey: return Color4.GREY.clone();
				case lightGrey: return Color4.LIGHT_GREY.clone();
				case white: return Color4.WHITE.clone();
				case green: return Color4.GREEN.clone();
				case red: return Color4.RED.clone();
				case blue: return Color4.BLUE.clone();
				case magenta: return Color4.MAGENTA.clone();
				case cyan: return Color4.CYAN.clone();
				case yellow: return Color4.YELLOW.clone();
			}
			return TagUtil.parseColor4(valueStr);
		}
		
		// Other classes
		else if(type == Sprite.class)
		{
			final Texture texture;
			// Looks the string up as a texture name in host's assets, so host must be non-null for
			// this branch.
			texture = host.getAssets().textures.get(valueStr);
			return new Sprite(texture);
		}
		else if(type == Insets.class)
		{
			Vec4i insets = TagUtil.parseVec4i(valueStr);
			// Unlike Size, all four components are scaled regardless of sign.
			if(isScaledAttribute(attrName))
			{
				return new Insets(UI.scale(insets.x),
								  UI.scale(insets.y),
								  UI.scale(insets.z),
								  UI.scale(insets.w));
			}
			return new Insets(insets.x, insets.y, insets.z, insets.w);
		}
		else if(type == Stream.class)
		{
			return new Stream(valueStr);
		}
		else if(type.isEnum())
		{
			// Enum.valueOf needs the constant's exact name, including case, and throws
			// IllegalArgumentException otherwise.
			return Enum.valueOf((Class<Enum>)type, valueStr);
		}
		else
		{
			// Types not listed above, such as double, long, byte or char, end here.
			throw new RuntimeException("Class not recognized: " + type);
		}
	}
	
	/**
	 * @return true if the attribute's values should be scaled.
	 */
	private final static boolean isScaledAttribute(String attrName)
	{
		// Only these four names trigger UI.scale, and only in the Size and Insets branches.
		return	"size".equals(attrName) ||
				"minSize".equals(attrName) ||
				"maxSize".equals(attrName) ||
				"insets".equals(attrName);
	}
	
	/**
	 * @param tag tag name, used as sub-package for relative class IDs.
	 * @param extClassId class ID. If it starts with '.', it is prefixed with
	 * the UI package and the tag name.
	 * @return fully qualified class ID, or null if extClassId is null.
	 */
	private final static String resolveClassName(String tag, String extClassId)
	{
		// Requires a non-empty ID, since charAt(0) throws on an empty string. For example, tag
		// "widget" with ".Button" gives "com.ixledex.ui.widget.Button".
		if(extClassId != null && extClassId.charAt(0) == '.')
		{
			return "com.ixledex.ui." + tag + extClassId;
		}
		else
		{
			return extClassId;
		}
	}
	
	@Override
	public final Class[] getAttributeClasses()
	{
		return new Class[] {UiIO.AttribName.class};
	}

	@Override
	public final Enum getTag(String tagText)
	{
		// parseTag and parseTagEnd cast the returned value to UiIO.UiTag.
		return UiIO.UiTag.findTag(tagText);
	}

	@Override
	public final void parseEnd()
	{		
	}

	@Override
	public final void parseTag(Enum tag, TagAttributes tagAttribs)
	{
		switch((UiIO.UiTag)tag)
		{
			case widget:
			case popup:
			case menupopup:
			case tooltip:
			{
				boolean autoInit = true;
				// A relative ID such as ".Button" is expanded under the widget package before the
				// compatibility mapping; the null check below runs on the mapped name.
				final String classId = Serializer.classNameForCompatibility
				(
					resolveClassName
					(
						"widget",
						tagAttribs.getAttribValueAsString(UiIO.AttribName.classId)
					)
				);
				final String name = tagAttribs.getAttribValueAsString(UiIO.AttribName.name);
				
				// Load widget
				if(classId == null)
				{
					throw new RuntimeException("missing classId attribute");
				}
				else
				{
					final Class widgetClass = loader.loadClass(classId);
					Widget widget;
					WidgetXml widgetXml = (WidgetXml)widgetClass.getAnnotation(WidgetXml.class);
					
					// Nested widgets with their own XML are loaded from it and not auto-initialized here
					if(!widgetStack.isEmpty() && widgetXml != null)
					{
						autoInit = false;
						try
						{
							widget = UiIO.load(new Stream(widgetXml.value()), ui.getAssets(), loader);
						}
						catch(IOException e)
						{
							throw new RuntimeException(e);
						}
					}
					else if(widgetStack.isEmpty() && rootWidget != null)
					{
						// A widget made in code is filled from its own file (see Panel)
						widget = rootWidget;
					}
					else
					{
						widget = Panel.createForFile(widgetClass, () -> (Widget)loader.instantiate(widgetClass, ui, null));
					}
					
					if(name != null)
					{
						widget.setName(name);
					}
					
					// Add widget to stack.
					if(widgetStack.isEmpty())
					{
						// The first widget tag must be of kind widget; a popup, menupopup or
						// tooltip at the root throws, after its widget has already been created
						// and named.
						if(tag != UiIO.UiTag.widget)
						{
							throw new RuntimeException("Root must be a widget");
						}
						rootWidget = widget;
					}
					widgetStack.push(widget);
					autoInitStack.push(autoInit);
				}
				break;
			}
			case layout:
			{
				final Widget widget = widgetStack.peek();
				// Load layout
				{
					final String layoutClassId = Serializer.classNameForCompatibility
					(
						resolveClassName
						(
							"layout",
							tagAttribs.getAttribValueAsString(UiIO.AttribName.classId)
						)
					);
					
					final ReflectionBinder loader = this.loader;
					final Class layoutClass = loader.loadClass(layoutClassId);
					final ILayout layout = (ILayout)loader.instantiate(layoutClass, ui, null);
					// Installed through a reflective setLayout call on the enclosing widget, then
					// remembered so later field and method tags under this layout tag reach it.
					loader.callMethod(widget, "setLayout", layout);
					this.currentLayout = layout;
				}
				break;
			}
			case field:
			{
				final String fieldName = tagAttribs.getAttribValueAsString(UiIO.AttribName.name);
				final String fieldValue = tagAttribs.getAttribValueAsString(UiIO.AttribName.value);
				// Index 1 is the tag one level up, the element enclosing this one, and it chooses
				// the target object.
				final Enum parentTag = tagAttribs.getTagAt(1);
				
				// Any other enclosing tag leaves the value unapplied, since this switch has no
				// default.
				switch((UiIO.UiTag)parentTag)
				{
					case widget:
					case popup:
					case menupopup:
					case tooltip:
						final Widget widget = widgetStack.peek();
						loader.setParsedProperty(widget, fieldName, fieldValue, ui);
						break;
					case constraint:
						// A constraint tag creates no object of its own; its fields go to the
						// constraint of the enclosing widget on top of the stack.
						final Constraint constraint = widgetStack.peek().getConstraint();
						this.loader.setParsedProperty(constraint, fieldName, fieldValue, ui);
						break;
					case layout:
						final ILayout layout = this.currentLayout;
						this.loader.setParsedProperty(layout, fieldName, fieldValue, ui);
						break;
				}
				break;
			}
			case method:
			{
				final String methodName = tagAttribs.getAttribValueAsString(UiIO.AttribName.name);
				final String methodArgs = tagAttribs.getAttribValueAsString(UiIO.AttribName.value);
				final Enum tagParent = tagAttribs.getTagAt(1);
				switch((UiIO.UiTag)tagParent)
				{
					case widget:
					case popup:
					case menupopup:
					case tooltip:
						final Widget widget = widgetStack.peek();
						loader.callMethod(widget, methodName, methodArgs);
						break;
					case constraint:
						final Constraint constraint = widgetStack.peek().getConstraint();
						loader.callMethod(constraint, methodName, methodArgs);
						break;
					case layout:
						final ILayout layout = this.currentLayout;
						loader.callMethod(layout, methodName, methodArgs);
						break;
				}
				break;
			}
		}
	}

	/**
	 * Tag body content is ignored; all input arrives through attributes.
	 */
	@Override
	public final void parseTagContains(Enum tag, TagContains tagContains)
	{
	}

	@Override
	public final void parseTagEnd(Enum tag, TagAttributes tagAttribs)
	{		
		switch((UiIO.UiTag)tag)
		{
			case widget:
			case popup:
			case menupopup:
			case tooltip:
				// The end tag follows all children, so BindAutoInit methods run after the widget's
				// fields, layout and children are in place.
				final Widget myWidget = widgetStack.pop();
				if(autoInitStack.pop())
				{
					final Iterable<Method> methods = Reflection.findMethodWithAnnotation(myWidget.getClass(), BindAutoInit.class);
					for(Method method : methods)
					{
						try
						{
							Reflection.invoke(myWidget, method);
						}
						catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
						{
							// A failing init method is logged, and the remaining annotated methods
							// still run.
							Log.printStack(e);
						}
					}
				}
				// Popping the root empties the stack, so the root is not attached anywhere and
				// stays reachable through rootWidget.
				if(!widgetStack.isEmpty())
				{
					Widget parent = widgetStack.peek();
					switch((UiIO.UiTag)tag)
					{
						case widget:
							// Plain child widgets are added through a reflective call to the
							// parent's "add" method; the other kinds use dedicated setters.
							loader.callMethod(parent, "add", myWidget);
							break;
						case popup:
							parent.setPopup(myWidget);
							break;
						case menupopup:
							parent.setMenuPopup((MenuPopup) myWidget);
							break;
						case tooltip:
							parent.setTooltip(myWidget);
							break;
					}
				}
				break;
		}
	}
}

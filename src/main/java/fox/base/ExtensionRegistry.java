/*
 * Parses plugin XML into extension points keyed by each extension's "point" attribute, and lets
 * callers look them up by that name. parseFile walks pull-parser events with a stack. Each start
 * tag pushes an Extension (for "extension") or a ConfigElement (for any other tag but "plugins"),
 * and each end tag pops it and attaches it to the object below. Finished extensions are appended
 * to the ExtensionPoint for their point name, which is created on first use. Every load writes
 * into the one shared map, so loading several files adds to the extensions instead of replacing
 * them.
 */
package fox.base;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExtensionRegistry {

	/**
	 * Maps each point name to its extension point; filled only by parseFile and read by
	 * getExtensionPoint.
	 */
	private Map<String, IExtensionPoint> extensionPointMap = new HashMap<String, IExtensionPoint>();

	public void load(File file, String encoding) throws XmlPullParserException, IllegalFormatException, IOException {
		// The file is read through a buffered stream and parsed exactly as the InputStream
		// overload does.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		load(in, encoding);
	}

	public void load(InputStream in, String encoding) throws XmlPullParserException, IllegalFormatException, IOException {
		parseFile(in, encoding, extensionPointMap);
	}

	/**
	 * Parse the xml file, and add extension point children in the given map.
	 */
	private void parseFile(InputStream input, String encoding, Map<String, IExtensionPoint> extensionPointMap) throws XmlPullParserException,
			IllegalFormatException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName yields the local name, so a prefixed tag still matches
		// "extension" or "plugins".
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(input, encoding);
		// start_document
		int eventType = parser.getEventType();
		// A freshly set-up parser must sit at START_DOCUMENT; anything else is reported as
		// IllegalFormatException.
		if (eventType != XmlPullParser.START_DOCUMENT) {
			throw new IllegalFormatException("Not starting with 'start_document'");
		}
		// Holds the open extension and config elements from outermost to innermost; "plugins" is
		// never pushed, so an extension directly inside it sits at the bottom.
		Stack<StackNode> stack = new Stack<StackNode>();
		eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (!"plugins".equals(name)) {
					if ("extension".equals(name)) {
						Extension extension = new Extension();
						int attrCount = parser.getAttributeCount();
						String point = "";
						for (int i = 0; i < attrCount; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							// The point attribute is matched case-insensitively and is also kept
							// among the extension's attributes; without it, point keeps its
							// initial value.
							if ("point".equalsIgnoreCase(attrName)) {
								point = attrValue;
							}
							// A repeated attribute name keeps the last value, since the map put
							// overwrites.
							extension.setAttribute(attrName, attrValue);
						}

						StackNode node = new StackNode();
						node.name = point;
						node.obj = extension;

						stack.push(node);
					} else {
						int attrCount = parser.getAttributeCount();
						ConfigElement configElement = new ConfigElement();
						configElement.setName(name);
						for (int i = 0; i < attrCount; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							configElement.setAttribute(attrName, attrValue);
						}

						StackNode node = new StackNode();
						node.name = name;
						node.obj = configElement;

						stack.push(node);
					}
				}
				break;

			case XmlPullParser.END_TAG:
				name = parser.getName();
				if ("plugins".equals(name))
					;
				else if ("extension".equals(name)) {
					// Assumes well-formed nesting: the top node is the Extension pushed by the
					// matching start tag.
					StackNode node = stack.pop();
					Extension extension = (Extension) node.obj;
					// Example: two extension blocks with point="p", in one file or across loads,
					// become two entries of the same ExtensionPoint "p", in document order.
					ExtensionPoint extensionPoint = (ExtensionPoint) extensionPointMap.get(node.name);
					if (extensionPoint == null) {
						extensionPoint = new ExtensionPoint();
						extensionPointMap.put(node.name, extensionPoint);
					}
					extensionPoint.addExtension(extension);
				} else {
					if (!stack.isEmpty()) {
						StackNode node = stack.pop();
						// The popped element is attached to the node beneath it, either an
						// Extension's config element list or a parent element's children under its
						// own tag name; with nothing beneath it, the element is dropped.
						if (!stack.isEmpty()) {
							StackNode parentNode = stack.peek();
							if (parentNode.obj instanceof Extension) {
								Extension extension = (Extension) parentNode.obj;
								ConfigElement ce = (ConfigElement) node.obj;
								extension.addConfigElement(ce);
							} else {
								// Example: extension p containing item containing sub gives p one
								// config element, item, and item.getChildren("sub") returns sub.
								if (parentNode.obj instanceof IConfigElement) {
									ConfigElement parentElement = (ConfigElement) parentNode.obj;
									ConfigElement e = (ConfigElement) node.obj;
									parentElement.addChildren(node.name, e);
								}
							}
						}
						break;
					}
				}
			case XmlPullParser.TEXT: {
				if (!stack.isEmpty()) {
					StackNode node = stack.peek();
					if (node.obj instanceof IConfigElement) {
						ConfigElement e = (ConfigElement) node.obj;
						// Each text event replaces the top element's text, so a later run such as
						// whitespace after a child tag overwrites earlier text.
						e.setText(parser.getText());
					}
				}
			}
			default:
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Returns null for a point name that no loaded extension declared.
	 */
	public IExtensionPoint getExtensionPoint(String pointName) {
		return extensionPointMap.get(pointName);
	}

	private class ExtensionPoint implements IExtensionPoint {
		private List<IExtension> children = new ArrayList<IExtension>();

		@Override
		public IExtension[] getExtensions() {
			// Returns a new array, so callers cannot change the stored list through it.
			return children.toArray(new IExtension[0]);
		}

		public void addExtension(IExtension extension) {
			children.add(extension);
		}

	}

	private class Extension implements IExtension {

		private Map<String, String> attributes = new HashMap<String, String>();
		private List<IConfigElement> children = new ArrayList<IConfigElement>();

		@Override
		public IConfigElement[] getConfigElements() {
			return children.toArray(new IConfigElement[0]);
		}

		public void addConfigElement(IConfigElement configElement) {
			children.add(configElement);
		}

		@Override
		public List<String> attributeKeys() {
			// A fresh copy of the keys, in HashMap order rather than document order.
			List<String> tmp = new ArrayList<String>();
			tmp.addAll(attributes.keySet());
			return tmp;
		}

		@Override
		public String getAttribute(String key) {
			return attributes.get(key);
		}

		public void setAttribute(String key, String value) {
			attributes.put(key, value);
		}

	}

	private class ConfigElement implements IConfigElement {

		private String name;
		private String text;
		private Map<String, String> attributes = new HashMap<String, String>();
		/**
		 * Child elements grouped by tag name, each list in document order.
		 */
		private Map<String, List<IConfigElement>> childrenMap = new HashMap<String, List<IConfigElement>>();

		@Override
		public List<String> attributeKeys() {
			List<String> tmp = new ArrayList<String>();
			tmp.addAll(attributes.keySet());
			return tmp;
		}

		@Override
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		@Override
		public String getAttribute(String key) {
			return attributes.get(key);
		}

		public void setAttribute(String key, String value) {
			attributes.put(key, value);
		}

		@Override
		public IConfigElement[] getChildren(String name) {
			// An unknown name yields an empty array, never null.
			List<IConfigElement> list = childrenMap.get(name);
			if (list == null) {
				return new IConfigElement[0];
			}
			return list.toArray(new IConfigElement[0]);
		}

		public void addChildren(String name, IConfigElement configElement) {
			List<IConfigElement> cs = childrenMap.get(name);
			if (cs == null) {
				cs = new ArrayList<IConfigElement>();
				childrenMap.put(name, cs);
			}
			cs.add(configElement);
		}
	}

	/**
	 * Pairs a stack entry with its key: the point name for an extension, the tag name for a config
	 * element.
	 */
	private class StackNode {
		public String name;
		public Object obj;
	}
}

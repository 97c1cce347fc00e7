/*
 * Read-only view of one parsed XML element: name, text, attributes, named children.
 */
package fox.base;

import java.util.List;

public interface IConfigElement {
	String getName();
	String getText();
	List<String> attributeKeys();
	String getAttribute(String key);
	IConfigElement[] getChildren(String name);
}

/*
 * Read-only view of one parsed extension: its attributes and nested configuration elements.
 */
package fox.base;

import java.util.List;

public interface IExtension {
	public IConfigElement[] getConfigElements();

	public List<String> attributeKeys();

	public String getAttribute(String key);
}

/*
 * Reads the custom view extension point once, at construction. It keeps a map from each config
 * element's name attribute to its class attribute, so that get can turn a view type name into a
 * class name. When the point is absent the map stays empty and every lookup returns null. When a
 * name repeats, the class of the last element read wins.
 */
package fox.app.plugins.navigate;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.HashMap;
import java.util.Map;

public class CustomViewExtension {
    private static String CUSTOM_VIEW_POINT = "fox.extension.custom.view";
    private Map<String, String> register = new HashMap<String, String>();
    private String defaultName;

    public CustomViewExtension(Context context) throws Exception {
        String firstName = null;
        ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
        IExtensionPoint extensionPoint = extensionLoader.getExtensionPoint(CUSTOM_VIEW_POINT);
        if (extensionPoint == null) {
            return;
        }

        IExtension[] iExtensions = extensionPoint.getExtensions();
        for (IExtension ext : iExtensions) {
            IConfigElement[] nodes = ext.getConfigElements();
            for (IConfigElement node : nodes) {
                String name = node.getAttribute("name");
                if (firstName == null) {
                    firstName = name;
                }
                String className = node.getAttribute("class");
                register.put(name, className);
            }
        }
    }

    public String get(String name) {
        return register.get(name);
    }
}

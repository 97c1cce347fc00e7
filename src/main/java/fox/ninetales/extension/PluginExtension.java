/*
 * Keeps a registry of plugin declarations keyed by plugin name. It is filled from the plugin
 * extension point when constructed and can take later additions through add. For each declaration,
 * loadFromConfig resolves the scope list, the onload flag and the nested property values before
 * storing a PluginEntry, so a name declared twice keeps only the last one read. get looks up one
 * entry and getAll returns a snapshot map.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.extension.loader.PropertyLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginExtension {
    private static String PLUGIN_POINT = "fox.extension.plugin";
    private Map<String, PluginEntry> register = new HashMap<String, PluginEntry>();

    public PluginExtension(Context context)throws Exception{
        loadFromConfig(context);
    }

    /**
     * Public, so it can run again; re-reading overwrites entries with the same names and leaves
     * the others in place.
     */
    public void loadFromConfig(Context context)throws Exception{
        IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(PLUGIN_POINT);
        if(point == null) return;
        IExtension[] extensions = point.getExtensions();
        for( IExtension extension : extensions){
            IConfigElement[] nodes = extension.getConfigElements();
            for( IConfigElement node : nodes){
                String name = node.getAttribute("name");
                String clazz = node.getAttribute("class");
                String text = node.getAttribute("text");
                String scopeText = node.getAttribute("scope");
                FXAppType[] scopes = null;
                // A missing, blank or exactly "*" scope means the default types; the "*" test is
                // made on the untrimmed text.
                if (scopeText == null || scopeText.trim().length() == 0 ||
                        "*".equalsIgnoreCase(scopeText)) {
                    scopes = getDefaultScope();
                } else {
                    // Otherwise the text is split on commas and each trimmed part is parsed, so
                    // "a, b" yields the parts "a" and "b".
                    String[] scopeNames = scopeText.split(",");
                    List<FXAppType> list = new ArrayList<FXAppType>();
                    for (int i = 0; i < scopeNames.length; i++) {
                        String part = scopeNames[i].trim();
                        FXAppType scope = FXAppType.parse(part);
                        list.add(scope);
                    }
                    scopes = list.toArray(new FXAppType[0]);
                }
                boolean onload = false;
                String onloadText = node.getAttribute("onload");
                // Any value other than true in any letter case, including a missing attribute,
                // leaves onload false.
                if ("true".equalsIgnoreCase(onloadText)) {
                    onload = true;
                }
                Map<String, Object> properties = new HashMap<String, Object>();
                PropertyLoader.load(node, "property", properties);
                PluginEntry pluginEntry = new PluginEntry(name, text, clazz, properties, scopes, onload);
                register.put(name, pluginEntry);
            }
        }
    }

    private FXAppType[] getDefaultScope() {
        return new FXAppType[] {
            FXAppType.H5_APP, FXAppType.WEB_APP, FXAppType.PAGE
        };
    }


    public PluginEntry get(String name){
        return register.get(name);
    }

    /**
     * A shallow copy: callers can change the returned map without touching the registry, but the
     * PluginEntry objects are shared.
     */
    public Map<String,PluginEntry>getAll(){
        Map<String,PluginEntry> copy = new HashMap<String, PluginEntry>();
        copy.putAll(register);
        return copy;
    }

    public void add(String name,PluginEntry entry){
        register.put(name,entry);
    }
}

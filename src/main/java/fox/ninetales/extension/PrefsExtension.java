/*
 * Collects preference values declared under the preferences extension point into one map, built
 * once in the constructor. Each node's key maps to the value PropertyLoader.parseValue makes from
 * the node and its type attribute.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.extension.loader.PropertyLoader;

import java.util.HashMap;
import java.util.Map;

public class PrefsExtension {
    private static String PREFS_POINT = "fox.extension.preferences";
    private Map<String,Object> properties = new HashMap<String, Object>();
    public PrefsExtension(Context context) throws Exception{
        IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(PREFS_POINT);
        // With no preferences point the map stays empty.
        if(point == null) return;
        IExtension[] extensions = point.getExtensions();
        for( IExtension extension : extensions){
            IConfigElement[] nodes = extension.getConfigElements();
            for( IConfigElement node : nodes){
                String key = node.getAttribute("key");
                String type = node.getAttribute("type");
                Object value = PropertyLoader.parseValue(node, type);
                // A key declared more than once keeps the last value read.
                properties.put(key,value);
            }
        }
    }
    public Object get(String name){
        return properties.get(name);
    }
    /**
     * Returns a copy, so callers cannot alter the stored preferences map.
     */
    public Map<String,Object> getAll(){
        Map<String,Object> map =  new HashMap<String, Object>() ;
        map.putAll(properties);
        return map;
    }
}

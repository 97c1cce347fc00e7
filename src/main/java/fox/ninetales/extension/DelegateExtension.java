/*
 * Maps each declared service interface to one implementation, read once from the delegate
 * extension point when the object is built. Where several declarations name the same interface,
 * loadDelegateExtension keeps the one with the highest priority. get then looks the result up by
 * interface name and returns null for interfaces never declared.
 */
package fox.ninetales.extension;

import android.content.Context;
import android.util.Log;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.HashMap;
import java.util.Map;

public class DelegateExtension {
    private static String DELEGATE_POINT = "fox.extension.delegate";
    private Map<String,DelegateEntry> delegateEntryMap;
    public DelegateExtension(Context context){
        delegateEntryMap = loadDelegateExtension(context);
    }


    public DelegateEntry get(String interfaceName){
        return delegateEntryMap.get(interfaceName);
    }

    private Map<String,DelegateEntry> loadDelegateExtension(Context context){
        Map<String,DelegateEntry> map = new HashMap<String, DelegateEntry>();
        try{
            IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(DELEGATE_POINT);
            IExtension[] extensions = point.getExtensions();
            for( IExtension extension : extensions){
                IConfigElement[] nodes = extension.getConfigElements();
                for( IConfigElement node : nodes){
                    String interfaceName = node.getAttribute("interface");
                    String className = node.getAttribute("class");
                    int priority = 0;
                    String priorityText = node.getAttribute("priority");
                    if(priorityText != null){
                        try{
                            priority = Integer.parseInt(priorityText);
                        }catch(Exception ex){}
                    }
                    DelegateEntry delegateEntry = map.get(interfaceName);
                    // Only a strictly larger priority replaces: 1000 then 500 keeps 1000, while
                    // two entries at 0 keep the first one read.
                    if( delegateEntry == null || delegateEntry.getPriority() < priority){
                        delegateEntry = new DelegateEntry(interfaceName,className,priority);
                        map.put(interfaceName,delegateEntry);
                    }
                }
            }
        }catch(Exception e){
            Log.e("fox",e.getMessage(),e);
        }
        return map;
    }
}

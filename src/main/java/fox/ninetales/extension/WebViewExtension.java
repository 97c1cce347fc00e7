/*
 * Registers web view implementations by name from the webview extension point and picks a default
 * one. get(name) returns the class name for a name, and get() or get(null) returns the default's
 * class name.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.HashMap;
import java.util.Map;

public class WebViewExtension {
    private static String WEBVIEW_POINT = "fox.extension.webview";
    private Map<String,String> register = new HashMap<String, String>();
    private String defaultName;
    public WebViewExtension(Context context)throws Exception{
        String firstName = null;
        IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(WEBVIEW_POINT);
        if(point == null) return;
        IExtension[] extensions = point.getExtensions();
        ///获取所以的webview插件
        for( IExtension extension : extensions){
            IConfigElement[] nodes = extension.getConfigElements();
            for( IConfigElement node : nodes){
                String name = node.getAttribute("name");
                if(firstName == null)firstName = name; //第一个定义视为默认的
                String className = node.getAttribute("class");
                String defaultFlag = node.getAttribute("default");
                // When several nodes set default to true, the last one read wins.
                if("true".equalsIgnoreCase(defaultFlag)){
                    defaultName = name;
                }
                register.put(name,className);
            }
        }
        // Without any default flag the first declared name becomes the default; with no
        // declarations at all it stays null and get() finds nothing.
        if(defaultName == null){
            defaultName = firstName;
        }
    }

    public String get(String name){
        if(name == null) name = defaultName;
        return register.get(name);
    }
    public String get(){
        return get(null);
    }
}

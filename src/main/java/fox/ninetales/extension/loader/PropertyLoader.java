/*
 * Turns configuration elements into Java values. load reads every child with a given tag name as a
 * key/type property into the caller's map. parseValue converts one element, either building a list
 * or map from its item children or converting its text through ObjectConvert.str2Object.
 */
package fox.ninetales.extension.loader;

import fox.base.IConfigElement;
import fox.ninetales.prototype.ObjectConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
        property标签的处理
        <property key="datasource">example/resources/datasource.properties</property>
        <property key="old">1234</property>
        <property key="longval" type="long">1234</property>
        <property key="float" type="float">3.14</property>
        <property key="boolean" type="bool">true</property>
 */
public class PropertyLoader {

    public static void load(IConfigElement root,String propertyName,Map<String,Object> properties){
        IConfigElement[] items = root.getChildren(propertyName);
        // With no matching children the map is left unchanged; a repeated key keeps the last
        // value.
        if(items == null || items.length == 0) return ;
        for(int i = 0 ; i < items.length; i++){
            String key = items[i].getAttribute("key");
            String type = items[i].getAttribute("type");
            Object value = parseValue(items[i], type);
            properties.put(key, value);
        }
    }

    public static Object parseValue(IConfigElement element,String type){
        // Type names are compared case-sensitively, so only exact list and map build collections;
        // any other type, or none, goes to str2Object.
        if("list".equals(type)){
            List<Object> list = new ArrayList<Object>();
            IConfigElement[] items = element.getChildren("item");
            if(items != null && items.length > 0){
                for(int i = 0; i < items.length; i++){
                    // Each item is converted by its own type attribute: an item with type long and
                    // text 5 gives str2Object("5", "long").
                    String text = items[i].getText();
                    String subType = items[i].getAttribute("type");
                    Object res = ObjectConvert.str2Object(text,subType);
                    list.add(res);
                }
            }
            return list;
        }else if("map".equals(type)){
            Map<String,Object> map = new HashMap<String, Object>();
            IConfigElement[] items = element.getChildren("item");
            if(items != null && items.length > 0){
                for(int i = 0; i < items.length; i++){
                    // Items sharing a key overwrite each other; an element with no items yields an
                    // empty map, as the list case yields an empty list.
                    String key = items[i].getAttribute("key");
                    String value = items[i].getText();
                    String subType = items[i].getAttribute("type");
                    Object res = ObjectConvert.str2Object(value, subType);
                    map.put(key,res);
                }
            }
            return map;
        }else{
            return ObjectConvert.str2Object(element.getText(), type);
        }
    }

}

/*
 * Builds the boot order for entries declared under the boot extension point. The constructor reads
 * each entry's name and its depend children, then orders them so every entry comes after the
 * entries it depends on. checkAndConstructDependRelation does that ordering depth-first and throws
 * when a dependency is unregistered or forms a cycle, so one bad declaration fails the whole
 * constructor. The ordered names become BootEntry objects holding name and class, which get()
 * hands out.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BootExtension {
    private static String BOOT_POINT = "fox.extension.boot";


    /**
     * Filled once by the constructor in dependency-first order; stays empty when the boot
     * extension point is absent.
     */
    private List<BootEntry> list = new ArrayList<BootEntry>();

    public BootExtension(Context context)throws Exception{


        // Both maps are keyed by the name attribute, so a later entry with the same name replaces
        // the earlier one's class and dependencies.
        Map<String,IConfigElement> configMap = new HashMap<String, IConfigElement>();
        Map<String,Set<String>> relationMap = new HashMap<String, Set<String>>();

        IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(BOOT_POINT);
        if(point == null) return;
        IExtension[] extensions = point.getExtensions();
        for( IExtension extension : extensions){
            IConfigElement[] nodes = extension.getConfigElements();
            for( IConfigElement node : nodes){
                String name = node.getAttribute("name");
                configMap.put(name,node);
                Set<String> dependSet = new HashSet<String>();
                IConfigElement[] children = node.getChildren("depend");
                for( IConfigElement child : children){
                    String depend = child.getAttribute("name");
                    dependSet.add(depend);
                }
                relationMap.put(name,dependSet);
            }
        }
        //检查循环依赖并重新构造依赖关系
        List<String> loadList = new LinkedList<String>();
        // Keys come from a HashMap, so entries with no dependency between them may load in any
        // order; only the depends-before rule is kept.
        for(String name : relationMap.keySet()){
            if(loadList.contains(name)) continue;
            Set<String> dependRelationSet = new HashSet<String>();
            // Example: A depends on B and B on C; starting at A the walk reaches C first, so
            // loadList becomes [C, B, A].
            checkAndConstructDependRelation(name,relationMap,dependRelationSet,loadList);

        }
        int size = loadList.size();
        for( int i = 0; i < size; i ++){
            String name = loadList.get(i);
            String clazz = configMap.get(name).getAttribute("class");
            BootEntry entry = new BootEntry(name,clazz);
            list.add(entry);
        }
    }

    /**
     * Depth-first walk that appends name to loadList after all its dependencies. dependRelationSet
     * holds the entries on the path from the root to name, so only a dependency back onto that path
     * is a cycle; one reached by two different paths (A needs B and C, both need D) is not.
     */
    private static void checkAndConstructDependRelation(String name, Map<String, Set<String>> relationMap,
                                                       Set<String> dependRelationSet,
                                                       List<String> loadList)throws Exception{
        Set<String> dependSet = relationMap.get(name);

        if(dependSet != null){
            //将模块放到临时集合中，只要能放进临时集合说明当前依赖路径没有出现循环依赖，否则抛出异常
            if( !dependRelationSet.add(name) ){
                throw new Exception("预启动模块存在循环依赖关系，请检查预启动模块["+name+"]的依赖关系");
            }
            for(String depend : dependSet){
                if( !relationMap.containsKey(depend) ){                             //没有注册的预启动模块抛出异常
                    throw new Exception("预启动模块["+depend+"],没有注册");
                }else if(name.equals(depend)){                                      //循环依赖抛出异常
                    throw new Exception("预启动模块存在循环依赖关系，请检查预启动模块["+name+"]的依赖关系");
                }else{                                                              //检查依赖模块的关系
                    checkAndConstructDependRelation(depend,relationMap,dependRelationSet,loadList);
                }
            }
            // Dropping name once its dependencies are done keeps the set to the current branch;
            // with A→B→A the second visit of A fails the add above and throws.
            dependRelationSet.remove(name);
        }
        //依赖关系没有问题，则将改模块放到加载列表中
        if(!loadList.contains(name))
            loadList.add(name);
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller show up here.
     */
    public List<BootEntry> get(){
        return list;
    }
}
